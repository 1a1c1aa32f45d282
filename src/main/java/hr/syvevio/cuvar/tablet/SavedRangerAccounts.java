/*
 * Stores several ranger accounts, each as one SharedPreferences entry keyed by its id and holding
 * AES-GCM-encrypted JSON with username, password, display name and an approved flag. The public
 * methods load and store entries through read and save, which both use one Android Keystore AES
 * key via initialize and bind each ciphertext to its id. verifyOffline finds an account by
 * username or display name, compares the stored password, and keeps its own failure counter and
 * one-minute block in the same file. list returns a sorted JSON summary without passwords.
 */
package hr.syvevio.cuvar.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedRangerAccounts {
    private static final String STORE = "cuvar-saved-accounts-v1";
    private static final String KEY = "cuvar-saved-accounts-v1-aes";
    private final SharedPreferences preferences;

    /**
     * Decrypted form of one entry; an empty password marks an account whose password must be
     * entered again.
     */
    record Account(String id, String username, String password, String name, boolean approved) {
    }

    SavedRangerAccounts(Context context) {
        preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Ids are 20 to 80 hex digits or hyphens, and the counter keys stored alongside fail this
     * check, so loops over all keys skip them.
     */
    static boolean validId(String id) {
        return id != null && id.matches("[a-fA-F0-9-]{20,80}");
    }

    synchronized boolean remember(String id, String username, String password, String name) {
        if (!validId(id) || !OfflineLoginVerifier.valid(username, password)) {
            return false;
        }
        // Only the approval is carried over from an existing entry, while username, password and
        // name are replaced.
        Account previous = read(id);
        // A null or blank name falls back to the trimmed username, and the label is cut to 120
        // characters.
        String label = name == null || name.trim().isEmpty() ? username.trim() : name.trim();
        return save(new Account(
                id,
                username.trim(),
                password,
                label.substring(0, Math.min(120, label.length())),
                previous != null && previous.approved()
        ));
    }

    synchronized void setApproved(String id, boolean approved) {
        Account account = read(id);
        // Saves only when the flag changes. If revoking cannot be saved, the entry is removed so a
        // stale approved copy cannot still log in; a failed grant leaves the entry as it was.
        if (account != null && account.approved() != approved
                && !save(new Account(
                id,
                account.username(),
                account.password(),
                account.name(),
                approved
        )) && !approved) {
            forget(id);
        }
    }

    synchronized boolean forget(String id) {
        return validId(id) && preferences.edit().remove(id).commit();
    }

    synchronized Account approvedAccount(String id) {
        Account account = usableAccount(id);
        return account != null && account.approved() ? account : null;
    }

    synchronized Account usableAccount(String id) {
        Account account = read(id);
        // Unknown, undecryptable and password-cleared accounts all give null.
        return account == null || account.password().isEmpty() ? null : account;
    }

    synchronized String verifyOffline(String username, String password) {
        // These length caps run before any decryption and count chars, not the 72-byte limit
        // applied by valid.
        if (username == null || password == null
                || username.length() > 120 || password.length() > 72) {
            return "invalid";
        }
        long now = System.currentTimeMillis();
        if (preferences.getLong("offline-blocked-until", 0) > now) {
            return "wait";
        }
        String subject = username.trim();
        Account byUsername = null;
        Account byName = null;
        boolean duplicateUsername = false;
        boolean duplicateName = false;
        // Every entry is decrypted, and keys that are not valid ids, such as the counters, read as
        // null and are skipped.
        for (String id : preferences.getAll().keySet()) {
            Account account = read(id);
            if (account == null) {
                continue;
            }
            // An account matching by username never also counts as a name match. Example: if "ana"
            // is one account's username and another's name, the username wins; two usernames "ana"
            // and "ANA" set duplicateUsername.
            if (subject.equalsIgnoreCase(account.username())) {
                duplicateUsername |= byUsername != null;
                byUsername = account;
            } else if (subject.equalsIgnoreCase(account.name())) {
                duplicateName |= byName != null;
                byName = account;
            }
        }
        // Ambiguous matches are rejected rather than guessed.
        if (duplicateUsername || (byUsername == null && duplicateName)) {
            return "invalid";
        }
        Account account = byUsername != null ? byUsername : byName;
        if (account == null) {
            return "unknown";
        }
        // A found but unapproved or password-cleared account returns before the counter is
        // touched.
        if (!account.approved() || account.password().isEmpty()) {
            return "unavailable";
        }
        byte[] expected = account.password().getBytes(StandardCharsets.UTF_8);
        byte[] actual = password.getBytes(StandardCharsets.UTF_8);
        boolean matches;
        try {
            // The finally block zeroes both byte copies even if the comparison throws.
            matches = MessageDigest.isEqual(expected, actual);
        } finally {
            Arrays.fill(expected, (byte) 0);
            Arrays.fill(actual, (byte) 0);
        }
        if (matches) {
            // The counter and block are shared by all accounts in this store, so one success
            // clears them for every account.
            preferences.edit().remove("offline-attempts").remove("offline-blocked-until").commit();
            return account.id();
        }
        int attempts = preferences.getInt("offline-attempts", 0) + 1;
        SharedPreferences.Editor editor = preferences.edit();
        // The fifth failure resets the counter and blocks for 60000 ms, and a failed commit
        // reports unavailable.
        if (attempts >= 5) {
            editor.putInt("offline-attempts", 0)
                    .putLong("offline-blocked-until", now + 60_000);
        } else {
            editor.putInt("offline-attempts", attempts);
        }
        return editor.commit() ? "invalid" : "unavailable";
    }

    /**
     * The entry stays in list with needsPassword true, but approvedAccount, usableAccount and
     * verifyOffline stop accepting it; if the save fails the entry is removed instead.
     */
    synchronized void requirePassword(String id) {
        Account account = read(id);
        if (account == null) {
            return;
        }
        if (!save(new Account(
                id,
                account.username(),
                "",
                account.name(),
                false
        ))) {
            forget(id);
        }
    }

    synchronized String list() {
        ArrayList<Account> accounts = new ArrayList<>();
        for (String id : preferences.getAll().keySet()) {
            Account account = read(id);
            if (account != null) {
                accounts.add(account);
            }
        }
        // Sorted by name ignoring case, then by username with case; entries that fail to decrypt
        // are left out, and a JSON error skips only that entry.
        accounts.sort(Comparator.comparing(Account::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Account::username));
        JSONArray result = new JSONArray();
        for (Account account : accounts) {
            try {
                result.put(new JSONObject()
                        .put("id", account.id())
                        .put("name", account.name())
                        .put("username", account.username())
                        .put("approved", account.approved())
                        .put("needsPassword", account.password().isEmpty()));
            } catch (Exception ignored) {
            }
        }
        return result.toString();
    }

    private boolean save(Account account) {
        byte[] bytes = null;
        try {
            bytes = new JSONObject()
                    .put("username", account.username())
                    .put("password", account.password())
                    .put("name", account.name())
                    .put("approved", account.approved())
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            // With a null IV the cipher picks a new IV for each save, and that IV is stored with
            // the ciphertext.
            Cipher cipher = initialize(Cipher.ENCRYPT_MODE, account.id(), null);
            byte[] encrypted = cipher.doFinal(bytes);
            // Stored as base64 IV, a dot, then base64 ciphertext with its tag; base64 has no dot,
            // so read splits on the first one.
            return preferences.edit()
                    .putString(account.id(), encode(cipher.getIV()) + "." + encode(encrypted))
                    .commit();
        } catch (Exception error) {
            return false;
        } finally {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    private Account read(String id) {
        if (!validId(id)) {
            return null;
        }
        byte[] plaintext = null;
        try {
            // A missing entry reads as the empty string, which gives one part and returns null.
            String[] parts = preferences.getString(id, "").split("\\.", 2);
            if (parts.length != 2) {
                return null;
            }
            Cipher cipher = initialize(
                    Cipher.DECRYPT_MODE,
                    id,
                    Base64.decode(parts[0], Base64.NO_WRAP)
            );
            // doFinal checks the GCM tag, so altered data, an entry copied under another id or a
            // replaced key throws, and the catch returns null.
            plaintext = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            JSONObject encoded = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            return new Account(
                    id,
                    encoded.getString("username"),
                    encoded.getString("password"),
                    encoded.getString("name"),
                    encoded.getBoolean("approved")
            );
        } catch (Exception error) {
            return null;
        } finally {
            if (plaintext != null) {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The key is generated only when encrypting; decrypting with no key fails, so read returns
     * null instead of creating a key that could not open old data.
     */
    private static Cipher initialize(int mode, String id, byte[] iv) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY, null);
        if (key == null && mode == Cipher.ENCRYPT_MODE) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (iv == null) {
            cipher.init(mode, key);
        } else {
            // Decryption needs the stored IV and the 128-bit tag length that GCM used when
            // encrypting.
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
        }
        // The account id is bound to the ciphertext as associated data.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
}
