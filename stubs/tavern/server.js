// Stand-in for the bundled tavern runtime (a Node.js program that can't be had here), packed into
// the APK's assets as tavern/project and run by TavernRuntimeService.
// Usage: node server.js --port N --data DIR --connection FILE (the file LuociTavernPlugin writes).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].slice(2)] = process.argv[i + 1];
const connection = JSON.parse(fs.readFileSync(args.connection, 'utf8'));
// Settings: "key: value" lines of config.yaml beside this file.
const config = Object.fromEntries(fs.readFileSync(__dirname + '/config.yaml', 'utf8').split('\n')
  .map((line) => /^([A-Za-z]+):\s*(.*)$/.exec(line)).filter(Boolean).map((m) => [m[1], m[2]]));
let session = null;

const same = (a, b) => a.length === b.length && crypto.timingSafeEqual(Buffer.from(a), Buffer.from(b));
const cookie = (req, name) => ((req.headers.cookie || '').split(/;\s*/).find((c) => c.startsWith(name + '=')) || '')
  .slice(name.length + 1);
const escape = (text) => String(text).replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);

const server = http.createServer((req, res) => {
  const body = [];
  req.on('data', (chunk) => body.push(chunk));
  req.on('end', () => {
    const url = new URL(req.url, connection.publicOrigin);
    if (req.method === 'GET' && url.pathname === '/health') {
      const challenge = String(req.headers['x-luoci-challenge'] || '');
      const proof = crypto.createHmac('sha256', connection.sessionToken).update(challenge).digest('hex');
      res.writeHead(200, { 'X-Luoci-Proof': proof, 'Content-Type': 'application/json' });
      return res.end(JSON.stringify({ ok: true }));
    }
    if (req.method === 'POST' && url.pathname === '/_luoci/session') {
      if (!same(String(req.headers['x-luoci-control-token'] || ''), connection.sessionToken)) {
        res.writeHead(403);
        return res.end();
      }
      const request = JSON.parse(Buffer.concat(body).toString('utf8') || '{}');
      session = request.clear ? null : { id: request.id, name: request.name, sid: request.sid, localToken: request.localToken };
      res.writeHead(200, { 'Content-Type': 'application/json' });
      return res.end(JSON.stringify({ signedIn: Boolean(session) }));
    }
    if (req.method === 'GET' && url.pathname === '/') {
      // Only the app's tavern page carries the session's local token, as a cookie.
      if (!session || !same(cookie(req, 'luoci_local'), session.localToken)) {
        res.writeHead(403);
        return res.end();
      }
      res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
      return res.end(`<!doctype html><meta charset="utf-8"><title>${escape(config.title)}</title>
<h1>${escape(config.title)}</h1><p>${escape(session.name)}</p><textarea oninput="dirty=true"></textarea>
<script>let dirty=false;window.LuociTavern={hasUnsavedData:()=>dirty};</script>`);
    }
    res.writeHead(404);
    res.end();
  });
});
server.listen(Number(args.port), config.listen || '127.0.0.1', () => {
  fs.writeFileSync(connection.readyFile, JSON.stringify({ port: Number(args.port), pid: process.pid, data: args.data }));
});
