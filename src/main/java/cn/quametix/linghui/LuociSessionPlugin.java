/*
 * Stores two encrypted records in no-backup app storage: a session id and a JSON account list,
 * each in its own AtomicFile. Both use one AES key that key() creates in the Android Keystore on
 * first use. Both share one layout: the 12-byte IV taken from the cipher, then the ciphertext with
 * its 16-byte GCM tag. The storage methods are synchronized, so reads, writes and deletions on one
 * plugin instance do not interleave. Two more methods open outside links, one through
 * GoogleLoginBrowser and one for a short list of URI schemes.
 */
package cn.quametix.linghui;

import android.content.Intent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Keeps the session id and the local account list in app-private no-backup storage,
 * encrypted with AES-GCM under an Android Keystore key. Records that fail to decrypt
 * are deleted and reported as empty.
 */
@CapacitorPlugin(name = "LuociSession")
public class LuociSessionPlugin extends Plugin {
    /**
     * Changing this alias would make every existing record fail to decrypt and be deleted on the
     * next read.
     */
    private static final String ALIAS = "luoci.app.session.v2";

    /**
     * A new AtomicFile is built on each call, but all of them point at the same path, so the state
     * lives only on disk.
     */
    private AtomicFile file() {
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "luoci-session-v2"));
    }

    /**
     * The key needs no user authentication. The Keystore picks a random IV for each encryption,
     * which is why write reads the IV back from the cipher instead of supplying one.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded, with a null parameter, before aliases can
        // be queried.
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    @PluginMethod
    public synchronized void read(PluginCall call) {
        try {
            // A missing file means no session and is not an error.
            if (!file().getBaseFile().exists()) {
                Diagnostics.get(getContext()).session("");
                call.resolve(new JSObject().put("sid", ""));
                return;
            }
            byte[] data = file().readFully();
            // 12-byte IV, 16-byte tag and at least one byte of ciphertext.
            if (data.length < 29) throw new GeneralSecurityException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Bytes 0 to 11 are the IV and the rest is ciphertext plus tag; a wrong key or any
            // altered byte makes doFinal throw, which takes the delete path below.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
            String sid = new String(
                cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8);
            Diagnostics.get(getContext()).session(sid);
            // Only a 64-character hex value is returned; any other decrypted text gives an empty
            // sid, though the file is kept.
            call.resolve(new JSObject().put("sid", sid.matches("[a-fA-F0-9]{64}") ? sid : ""));
        } catch (GeneralSecurityException e) {
            // An unreadable or tampered record is dropped and treated as no session.
            file().delete();
            Diagnostics.get(getContext()).session("");
            call.resolve(new JSObject().put("sid", ""));
        } catch (Exception e) {
            // I/O and other non-crypto failures reject without deleting, so a passing error does
            // not discard a valid record.
            call.reject("暂时无法读取登录状态");
        }
    }

    @PluginMethod
    public synchronized void write(PluginCall call) {
        String sid = call.getString("sid", "");
        if (!sid.matches("[a-fA-F0-9]{64}")) {
            call.reject("登录状态无效");
            return;
        }
        FileOutputStream out = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Worked size: a 64-character sid becomes 64 ciphertext bytes plus a 16-byte tag, so
            // the file holds 12 + 80 = 92 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // startWrite writes to a temporary file; the previous record stays in place until
            // finishWrite swaps the new one in.
            out = file().startWrite();
            out.write(cipher.getIV());
            out.write(cipher.doFinal(sid.getBytes(StandardCharsets.UTF_8)));
            file().finishWrite(out);
            Diagnostics.get(getContext()).session(sid);
            call.resolve();
        } catch (Exception e) {
            // Do not let a failed update masquerade as a successfully persisted credential.
            if (out != null) file().failWrite(out);
            call.reject("暂时无法保存登录状态");
        }
    }

    @PluginMethod
    public synchronized void clear(PluginCall call) {
        // Deleting a missing file is harmless, so clear works when no session exists.
        file().delete();
        Diagnostics.get(getContext()).session("");
        call.resolve();
    }

    private AtomicFile accountsFile() {
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "luoci-accounts-v1"));
    }

    // The account list uses the same Keystore key and record layout as the session,
    // in its own file.
    @PluginMethod
    public synchronized void readAccounts(PluginCall call) {
        try {
            if (!accountsFile().getBaseFile().exists()) {
                call.resolve(new JSObject().put("value", ""));
                return;
            }
            byte[] data = accountsFile().readFully();
            if (data.length < 29) throw new GeneralSecurityException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
            String value = new String(
                cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)),
                StandardCharsets.UTF_8);
            // The decrypted text is returned as stored; unlike the session, no format check runs
            // on read.
            call.resolve(new JSObject().put("value", value));
        } catch (GeneralSecurityException e) {
            // An unreadable or tampered list is dropped and treated as empty.
            accountsFile().delete();
            call.resolve(new JSObject().put("value", ""));
        } catch (Exception e) {
            call.reject("暂时无法读取账号列表");
        }
    }

    @PluginMethod
    public synchronized void writeAccounts(PluginCall call) {
        String value = call.getString("value", "");
        // The limit counts UTF-8 bytes, not characters: 10,000 three-byte characters (30,000
        // bytes) pass, and 11,000 (33,000 bytes) do not.
        if (value.getBytes(StandardCharsets.UTF_8).length > 32768) {
            call.reject("账号列表过大");
            return;
        }
        FileOutputStream out = null;
        try {
            // An empty value removes the list instead of storing an encrypted empty string;
            // readAccounts reports the missing file as "".
            if (value.isEmpty()) {
                accountsFile().delete();
                call.resolve();
                return;
            }
            // Rejects anything that is not a JSON object.
            new JSONObject(value);
            // A parse failure above throws JSONException into the generic catch before any file is
            // opened, so the old list is kept.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            out = accountsFile().startWrite();
            out.write(cipher.getIV());
            out.write(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
            accountsFile().finishWrite(out);
            call.resolve();
        } catch (Exception e) {
            if (out != null) accountsFile().failWrite(out);
            call.reject("暂时无法保存账号列表");
        }
    }

    @PluginMethod
    public void openGoogleLogin(PluginCall call) {
        // The launch runs on the UI thread, and the call is resolved or rejected inside the
        // runnable once the attempt has finished.
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(GoogleLoginBrowser.resolve(getContext().getPackageManager(), call.getString("url", "")));
                call.resolve();
            } catch (Exception e) {
                call.reject("暂时无法打开授权浏览器，请检查默认浏览器设置");
            }
        });
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        try {
            Uri uri = Uri.parse(call.getString("url", ""));
            // Schemes are compared exactly as written, so a link with no scheme, or one written
            // "MAILTO:", is rejected; http and https are not in the list.
            if (!Arrays.asList("mailto", "tg", "alipays", "weixin").contains(uri.getScheme())) {
                call.reject("链接无法打开");
                return;
            }
            // CATEGORY_BROWSABLE limits the targets to activities that accept links; if none
            // matches, startActivity throws and the call is rejected.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (Exception e) {
            call.reject("未找到可以打开此链接的应用");
        }
    }
}
