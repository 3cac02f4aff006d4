// Stand-in for the app's servers that can't be had here: the site API (https://site.example),
// the account check (https://app-origin.example/api/me), public media (https://media.example)
// and the tavern update server (https://updates.example). One HTTPS server on 127.0.0.1:443;
// the JVM reaches it through stubs/hosts and a trust store holding its certificate (stubs/run).
// Usage: node server.js --pfx FILE --passphrase TEXT [--accounts FILE] [--media DIR] [--updates DIR]
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].slice(2)] = process.argv[i + 1];
const accountsFile = args.accounts || path.join(__dirname, 'accounts.json');
const signingKey = fs.readFileSync(path.join(__dirname, 'update-key.pem'));
const stored = new Map();

const sha256 = (bytes) => crypto.createHash('sha256').update(bytes).digest('hex');
const send = (res, status, body, type = 'application/json') => {
  const bytes = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': bytes.length });
  res.end(res.req.method === 'HEAD' ? undefined : bytes);
};

// GET /api/me: the account of the bearer session id, from the accounts file.
function me(req, res) {
  const accounts = JSON.parse(fs.readFileSync(accountsFile, 'utf8'));
  const sid = (req.headers.authorization || '').replace(/^Bearer /, '');
  const account = Object.prototype.hasOwnProperty.call(accounts, sid) ? accounts[sid] : null;
  if (!account) return send(res, 401, { error: 'unauthorized' });
  send(res, 200, account);
}

// Signed update manifests, built at request time from the update folder: its files/ tree and the
// sequence in its sequence file.
function envelope(payload) {
  const bytes = Buffer.from(JSON.stringify(payload));
  const signature = crypto.sign('sha256', bytes, signingKey);
  return Buffer.from(JSON.stringify({ payload: bytes.toString('base64'), signature: signature.toString('base64') }));
}
function listFiles(root, prefix = '') {
  return fs.readdirSync(path.join(root, prefix), { withFileTypes: true }).flatMap((entry) => {
    const name = prefix ? `${prefix}/${entry.name}` : entry.name;
    return entry.isDirectory() ? listFiles(root, name) : [name];
  }).sort();
}
function updates(req, res, rest) {
  const match = /^\/downloads\/app-updates\/stable\/tavern\/([a-f0-9]{64})\/(.+)$/.exec(rest);
  const folder = args.updates;
  const sequenceFile = folder && path.join(folder, 'sequence');
  if (!match || !fs.existsSync(sequenceFile)) return send(res, 404, { error: 'not published' });
  const [, baseline, file] = match;
  const sequence = Number(fs.readFileSync(sequenceFile, 'utf8').trim());
  const root = path.join(folder, 'files');
  const files = listFiles(root).map((name) => {
    const bytes = fs.readFileSync(path.join(root, name));
    return { name, hash: sha256(bytes), size: bytes.length };
  });
  const index = envelope({ purpose: 'luoci-tavern-v1', baseline, sequence, files });
  if (file === 'version.json') {
    return send(res, 200, envelope({ purpose: 'luoci-tavern-version-v1', baseline, sequence, indexSha256: sha256(index) }));
  }
  if (file === `indexes/${sequence}.json`) return send(res, 200, index);
  const wanted = /^files\/([a-f0-9]{64})$/.exec(file);
  const found = wanted && files.find((entry) => entry.hash === wanted[1]);
  if (!found) return send(res, 404, { error: 'not found' });
  send(res, 200, fs.readFileSync(path.join(root, found.name)), 'application/octet-stream');
}

// Public media from the media folder.
function media(req, res, rest) {
  const root = path.resolve(args.media || path.join(__dirname, 'media'));
  const file = path.resolve(root, '.' + decodeURIComponent(rest));
  if (!file.startsWith(root + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    return send(res, 404, { error: 'not found' });
  }
  send(res, 200, fs.readFileSync(file), 'application/octet-stream');
}

// Any other target: POST and PUT store the body under the path, GET and HEAD return it.
function storage(req, res, key, body) {
  if (req.method === 'POST' || req.method === 'PUT') {
    stored.set(key, { type: req.headers['content-type'] || 'application/octet-stream', body });
    return send(res, 200, { size: body.length, sha256: sha256(body) });
  }
  const entry = stored.get(key);
  if (!entry || (req.method !== 'GET' && req.method !== 'HEAD')) return send(res, 404, { error: 'not found' });
  send(res, 200, entry.body, entry.type);
}

const server = https.createServer({ pfx: fs.readFileSync(args.pfx), passphrase: args.passphrase }, (req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    try {
      const host = (req.headers.host || '').replace(/:443$/, '');
      const rest = new URL(req.url, 'https://' + host).pathname;
      if (host === 'app-origin.example' && rest === '/api/me') return me(req, res);
      // A publisher's uploads to the update server are served as they were uploaded.
      if (host === 'updates.example' && req.method === 'GET' && !stored.has(host + rest)) return updates(req, res, rest);
      if (host === 'media.example') return media(req, res, rest);
      storage(req, res, host + rest, Buffer.concat(chunks));
    } catch (error) {
      send(res, 500, { error: String(error.message || error) });
    }
  });
});
// Idle connections stay open longer than OkHttp keeps them pooled (5 minutes), as a long-lived server's do.
server.keepAliveTimeout = 10 * 60 * 1000;
server.listen(Number(args.port || 443), '127.0.0.1', () => console.log('site stand-in listening on 127.0.0.1:' + server.address().port));
