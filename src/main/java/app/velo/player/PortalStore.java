/*
 * Keeps portal credentials encrypted with AES-GCM in shared preferences, one entry per portal
 * code. save seals a small JSON object of user, pass and expiry under a fresh 12-byte IV and
 * stores IV plus ciphertext as Base64; read reverses this with the same key. Both take the key
 * from key, which creates a random 32-byte key file in the no-backup directory on first use and
 * reads it back on every call.
 */
package app.velo.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Portal credentials per portal code, stored encrypted on the device: AES-GCM under a key the app
 * keeps in its no-backup storage.
 */
final class PortalStore {
    private final SharedPreferences preferences;
    private final File keyFile;
    /**
     * Supplies both the IVs and the key made on first use.
     */
    private final SecureRandom random = new SecureRandom();

    PortalStore(Context context) {
        preferences = context.getSharedPreferences("velo_portals", Context.MODE_PRIVATE);
        keyFile = new File(context.getNoBackupFilesDir(), "velo_portals.key");
    }

    /**
     * Only checks presence; an entry that no longer decrypts still counts.
     */
    boolean has(String code) { return preferences.contains(code); }

    /** null when nothing is stored; throws when what is stored cannot be opened. */
    JSONObject read(String code) throws Exception {
        String stored = preferences.getString(code, null);
        if (stored == null) return null;
        // Layout: bytes 0 to 11 are the IV, and the rest is ciphertext followed by the 16-byte GCM
        // tag.
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        // doFinal verifies the tag, so an altered entry or a different key throws instead of
        // returning wrong text; a 40-byte JSON seals to 56 bytes, a 68-byte entry.
        return new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
    }

    void save(String code, String user, String pass, String expiry) throws Exception {
        // A fresh random IV for every save, since GCM must never reuse an IV with the same key.
        byte[] iv = new byte[12]; random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(new JSONObject().put("user", user).put("pass", pass).put("expiry", expiry).toString().getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length); System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        // commit instead of apply, so a failed write reaches the caller as an exception at once.
        if (!preferences.edit().putString(code, Base64.encodeToString(data, Base64.NO_WRAP)).commit()) throw new IllegalStateException();
    }

    void remove(String code) { preferences.edit().remove(code).apply(); }

    /** The key is made once; without it, what is stored cannot be opened again. */
    private synchronized SecretKeySpec key() throws Exception {
        // synchronized keeps two threads from both creating a key and overwriting each other's
        // file.
        if (!keyFile.exists()) {
            byte[] fresh = new byte[32]; random.nextBytes(fresh);
            try (FileOutputStream out = new FileOutputStream(keyFile)) { out.write(fresh); }
        }
        // The key size comes from the file's length; 32 bytes gives AES-256.
        byte[] stored = new byte[(int) keyFile.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(keyFile))) { in.readFully(stored); }
        return new SecretKeySpec(stored, "AES");
    }
}
