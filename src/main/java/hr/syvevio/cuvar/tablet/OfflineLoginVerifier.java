/*
 * Keeps one offline login for a single account: register stores a random salt and an HMAC-SHA256
 * over salt, trimmed lower-cased username, a zero byte and password, keyed by an Android Keystore
 * key. verify recomputes that value and compares it. Approval is a separate flag set through
 * setApproved, and verify refuses everything until it is true. All state lives in one private
 * SharedPreferences file, and the synchronized methods share it. On the fifth failure in a row,
 * further attempts are blocked for one minute.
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
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class OfflineLoginVerifier {
    private static final String SHARED_PREFERENCES = "cuvar-offline-login-v1";
    private static final String KEY_ALIAS = "cuvar-offline-login-v1";
    private static final long RETRY_DELAY_MS = 60_000L;

    private final SharedPreferences preferences;

    OfflineLoginVerifier(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    synchronized boolean hasAccount() {
        return preferences.contains("account");
    }

    /**
     * True only when the stored account equals accountId and its approved flag is set; a null id
     * gives false.
     */
    synchronized boolean isApproved(String accountId) {
        return accountId != null
                && accountId.equals(preferences.getString("account", ""))
                && preferences.getBoolean("approved", false);
    }

    synchronized boolean register(String username, String password, String accountId) {
        if (!valid(username, password) || accountId == null || !accountId.matches("[a-fA-F0-9-]{20,80}")) {
            return false;
        }
        try {
            byte[] salt = new byte[32];
            new SecureRandom().nextBytes(salt);
            byte[] verifier = verifier(username, password, salt, true);
            // Read before clear() so approval survives re-registering the same account id, while a
            // different id starts unapproved.
            boolean approved = isApproved(accountId);
            // clear() also drops the attempt counter and any block, so a new registration starts
            // with no failures.
            return preferences.edit().clear()
                    .putString("account", accountId)
                    .putBoolean("approved", approved)
                    .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString("verifier", Base64.encodeToString(verifier, Base64.NO_WRAP))
                    .commit();
        } catch (Exception error) {
            // The store is wiped on failure so no half-written account remains, and hasAccount
            // then returns false.
            preferences.edit().clear().commit();
            return false;
        }
    }

    synchronized void setApproved(String accountId, boolean approved) {
        // A null accountId skips the id check and applies to whatever account is stored; a
        // different id is ignored.
        if (!hasAccount() || (accountId != null && !accountId.equals(preferences.getString("account", "")))) {
            return;
        }
        preferences.edit().putBoolean("approved", approved).commit();
    }

    synchronized String verify(String username, String password) {
        if (!preferences.getBoolean("approved", false)) {
            return "unavailable";
        }
        long now = System.currentTimeMillis();
        // The block is checked before the input, so even correct credentials get wait until the
        // minute has passed.
        if (preferences.getLong("blockedUntil", 0) > now) {
            return "wait";
        }
        if (!valid(username, password)) {
            return "invalid";
        }
        try {
            byte[] expected = Base64.decode(preferences.getString("verifier", ""), Base64.NO_WRAP);
            // With create false a missing Keystore key is not regenerated, and any exception while
            // computing the MAC is returned as unavailable.
            byte[] candidate = verifier(
                    username,
                    password,
                    Base64.decode(preferences.getString("salt", ""), Base64.NO_WRAP),
                    false
            );
            if (MessageDigest.isEqual(expected, candidate)) {
                preferences.edit().remove("attempts").remove("blockedUntil").commit();
                return preferences.getString("account", "unavailable");
            }
            int attempts = preferences.getInt("attempts", 0) + 1;
            SharedPreferences.Editor editor = preferences.edit();
            // Example: four stored failures plus this one makes 5, so the counter resets to 0 and
            // logins are blocked until now plus 60000 ms; failures one to four only raise the
            // counter.
            if (attempts >= 5) {
                editor.putInt("attempts", 0).putLong("blockedUntil", now + RETRY_DELAY_MS);
            } else {
                editor.putInt("attempts", attempts).remove("blockedUntil");
            }
            return editor.commit() ? "invalid" : "unavailable";
        } catch (Exception error) {
            return "unavailable";
        }
    }

    /**
     * The trimmed username must be 3 to 80 characters starting with a letter or digit, and the
     * password needs at least 5 code points and at most 72 UTF-8 bytes, so "abcd" fails.
     */
    static boolean valid(String username, String password) {
        return username != null
                && username.trim().matches("(?i)[a-z0-9][a-z0-9._@+-]{2,79}")
                && password != null
                && password.codePointCount(0, password.length()) >= 5
                && password.getBytes(StandardCharsets.UTF_8).length <= 72;
    }

    private static byte[] verifier(String username, String password, byte[] salt, boolean create)
            throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (key == null && create) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                    "AndroidKeyStore"
            );
            generator.init(new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN
            ).setDigests(KeyProperties.DIGEST_SHA256)
                    .setKeySize(256)
                    .build());
            key = generator.generateKey();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        mac.update(salt);
        // Register and verify normalise the username the same way, so case and surrounding spaces
        // do not change the MAC.
        mac.update(username.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        // A zero byte separates the username from the password.
        mac.update((byte) 0);
        return mac.doFinal(password.getBytes(StandardCharsets.UTF_8));
    }
}
