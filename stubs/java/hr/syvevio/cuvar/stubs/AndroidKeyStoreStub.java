/*
 * Stand-in for the device's Android key store, which Robolectric does not have: a provider named
 * "AndroidKeyStore" with an in-memory KeyStore and KeyGenerators for HmacSHA256 and AES that take a
 * KeyGenParameterSpec, create the key under its alias and hand back keys the JDK's Mac and Cipher
 * use. install() puts it first among the providers before the app's classes run.
 */
package hr.syvevio.cuvar.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    /**
     * Keys last only as long as the JVM, while the Android key store keeps them across app
     * restarts.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        for (String algorithm : new String[] {"HmacSHA256", "AES"}) {
            putService(new Service(this, "KeyGenerator", algorithm, Generator.class.getName(), null, null) {
                @Override public Object newInstance(Object parameter) {
                    return new Generator(algorithm);
                }
            });
        }
    }

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreStub(), 1);
    }

    private static final class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override protected void engineInit(SecureRandom secureRandom) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        /**
         * Only the spec's key size and alias are read; its purposes, block modes, paddings and
         * user-authentication settings go unchecked, whereas the Android key store refuses any Mac
         * or Cipher use the spec does not allow.
         */
        @Override protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom secureRandom) {
            if (!(parameters instanceof KeyGenParameterSpec)) {
                throw new IllegalArgumentException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) parameters;
            if (secureRandom != null) random = secureRandom;
        }

        @Override protected void engineInit(int keySize, SecureRandom secureRandom) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key bytes sit in a plain SecretKeySpec, so getEncoded returns them; keys from
            // the Android key store never leave it and give null from getEncoded.
            SecretKey key = new SecretKeySpec(bytes, algorithm);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override public void engineLoad(InputStream stream, char[] password) {
        }

        @Override public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override public int engineSize() {
            return KEYS.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
