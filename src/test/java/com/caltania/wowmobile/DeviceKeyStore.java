/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore service and AES KeyGenerator
 * service share one in-memory map from alias to secret key. Generating a key with a
 * KeyGenParameterSpec stores it under the spec's alias, and the key store then reads, lists and
 * deletes those entries. Both services build a new SPI object per getInstance call, and each SPI
 * is an inner class, so all of them see the map of the same provider instance. Every access to the
 * map synchronizes on the map itself.
 */
package com.caltania.wowmobile;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: secret keys made
 * by KeyGenerator.getInstance(alg, "AndroidKeyStore") with a KeyGenParameterSpec are kept under
 * their alias in memory, and KeyStore.getInstance("AndroidKeyStore") finds and deletes them. Used
 * by the credential vault of the sign-in job.
 */
final class DeviceKeyStore extends Provider {
    /**
     * Used as both the provider name and the KeyStore type; lookups by this name only reach the
     * provider once it has been added to the security providers.
     */
    static final String NAME = "AndroidKeyStore";
    /**
     * Shared by every Store and Generator made from this provider instance, so keys last only as
     * long as the provider.
     */
    private final Map<String, SecretKey> keys = new HashMap<>();

    DeviceKeyStore() {
        super(NAME, "1.0", "device key store stand-in");
        // newInstance is overridden so each SPI is created as an inner object bound to this
        // provider's map, which construction from the class name alone could not do.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Only the AES algorithm is registered, so requests to this provider for any other key
        // algorithm fail.
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    private final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { synchronized (keys) { return keys.get(alias); } }
        @Override public void engineDeleteEntry(String alias) { synchronized (keys) { keys.remove(alias); } }
        @Override public boolean engineContainsAlias(String alias) { synchronized (keys) { return keys.containsKey(alias); } }
        @Override public Enumeration<String> engineAliases() { synchronized (keys) { return Collections.enumeration(keys.keySet()); } }
        @Override public int engineSize() { synchronized (keys) { return keys.size(); } }
        /**
         * Every entry is a key entry, so this is the same test as containsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The cast throws ClassCastException for any key that is not a SecretKey.
            synchronized (keys) { keys.put(alias, (SecretKey) key); }
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing, so KeyStore.load(null) succeeds and the map is never written
         * out.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        /**
         * Only the parameter-spec init is accepted; init by random source or by key size throws,
         * so callers must pass a KeyGenParameterSpec.
         */
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException(); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other spec type makes this cast throw.
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException(); }
        @Override protected SecretKey engineGenerateKey() {
            // Key length in bytes comes from the spec's size in bits, e.g. 256 gives 32 bytes;
            // generating before init fails on the null spec.
            byte[] material = new byte[spec.getKeySize() / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            // Stored under the spec's alias, replacing any earlier key there, so KeyStore lookups
            // find the key just made.
            synchronized (keys) { keys.put(spec.getKeystoreAlias(), key); }
            return key;
        }
    }
}
