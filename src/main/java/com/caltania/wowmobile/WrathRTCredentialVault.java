/*
 * Keeps one e-mail and password pair on disk as an encrypted envelope made of the header, a
 * 12-byte IV, then AES-GCM ciphertext with its tag. save encodes the pair as two length-prefixed
 * UTF-8 fields, encrypts them with the header as associated data, and atomically replaces the
 * file; load checks size and header, decrypts, and decodes. Every public operation holds one
 * class-wide lock, so saves, loads, existence checks and clears never interleave, even across
 * instances. Temporary plaintext buffers are zero-filled in finally blocks, and every failure
 * reaches callers as a VaultException carrying one Error code.
 */
package com.caltania.wowmobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores the remembered sign-in e-mail and password, encrypted with an AES-GCM
 * key held in the Android Keystore. The file header is authenticated as AAD.
 */
public final class WrathRTCredentialVault {
    /**
     * Static rather than per instance, so two vault objects pointing at the same directory still
     * take turns on the file and key.
     */
    private static final Object LOCK = new Object();
    /**
     * Written in front of the IV and also passed as AAD, so changing any header byte makes the GCM
     * tag check fail, besides the explicit comparison in load.
     */
    private static final byte[] MAGIC = new byte[]{'E','N','R','C','R','E','D','1'};
    private static final int GCM_TAG_BITS = 128;
    private static final int IV_BYTES = 12;
    /**
     * Worked out: 8 + 12 + 4 + 1016 + 4 + 16384 + 16 = 17444 bytes, which is the header, the IV,
     * two length prefixes, the largest e-mail and password payloads decode accepts, and the
     * 16-byte tag.
     */
    private static final int MAX_FILE_BYTES = MAGIC.length + IV_BYTES + 4 + 1016 + 4 + 16384 + 16;

    /**
     * get(false) must return null when no key exists instead of creating one, because load turns
     * that null into KEY_UNAVAILABLE.
     */
    interface KeyProvider {
        SecretKey get(boolean create) throws GeneralSecurityException, IOException;
        void delete() throws GeneralSecurityException, IOException;
    }

    private static final class AndroidKeys implements KeyProvider {
        private KeyStore store() throws GeneralSecurityException, IOException {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks;
        }
        @Override public SecretKey get(boolean create) throws GeneralSecurityException, IOException {
            String alias = "wrathrt.credentials.aesgcm.v1";
            Key key = store().getKey(alias, null);
            // An entry under the alias that is not a secret key is reported as a key failure and
            // is never replaced.
            if (key instanceof SecretKey) return (SecretKey) key;
            if (key != null) throw new GeneralSecurityException();
            if (!create) return null;
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return generator.generateKey();
        }
        @Override public void delete() throws GeneralSecurityException, IOException {
            store().deleteEntry("wrathrt.credentials.aesgcm.v1");
        }
    }

    private final File directory;
    private final KeyProvider keys;

    public enum Error { INVALID_INPUT, STORAGE, KEY_UNAVAILABLE, INVALID_DATA }

    public static final class VaultException extends IOException {
        public final Error code;
        private VaultException(Error code) {
            // Any code not matched here, which is only INVALID_DATA, gets the verification
            // message.
            super(code == Error.INVALID_INPUT ? "Check the sign-in details."
                    : code == Error.STORAGE ? "Could not access the remembered sign-in."
                    : code == Error.KEY_UNAVAILABLE ?
                            "The saved sign-in key is unavailable. Sign in again."
                            : "The saved sign-in could not be verified. Sign in again.");
            this.code = code;
        }
    }

    /** The caller owns the password and should close this to wipe it. */
    public static final class Credentials implements AutoCloseable {
        public final String email;
        /**
         * close zero-fills this same array in place, so the password reads as NUL characters
         * afterwards; the email String cannot be wiped.
         */
        public final char[] password;

        private Credentials(String email, char[] password) {
            this.email = email;
            this.password = password;
        }

        @Override public void close() { Arrays.fill(password, '\0'); }

        @Override public String toString() {
            // Hides both fields so that logging or string concatenation never prints the e-mail or
            // password.
            return "Remembered sign-in [redacted]";
        }
    }

    public WrathRTCredentialVault(Context context) {
        // The no-backup directory keeps the encrypted file out of automatic backups.
        this(context.getNoBackupFilesDir(), new AndroidKeys());
    }

    /**
     * Package-private so another directory and KeyProvider can be supplied instead of the Android
     * Keystore.
     */
    WrathRTCredentialVault(File directory, KeyProvider keys) {
        this.directory = directory;
        this.keys = keys;
    }

    public void save(String email, char[] password) throws VaultException {
        // The limits keep decode's caps reachable: UTF-8 uses at most 3 bytes per Java char, so
        // 4096 chars need at most 12288 of the 16384 password bytes, and 254 chars need at most
        // 762 of the 1016 e-mail bytes.
        if (!validEmail(email) || password == null || password.length == 0 ||
                password.length > 4096) throw new VaultException(Error.INVALID_INPUT);
        synchronized (LOCK) {
            byte[] plain = null;
            byte[] ciphertext = null;
            byte[] envelope = null;
            Path temporary = null;
            try {
                // Resolving the path first creates the directory and runs the link checks before
                // any key is generated.
                Path file = path(true);
                plain = encode(email, password);
                SecretKey key = keys.get(true);
                if (key == null) throw new GeneralSecurityException();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // The same MAGIC bytes must be added in load before decryption, or the tag check
                // fails.
                cipher.updateAAD(MAGIC);
                // The tag is appended, so the ciphertext is 16 bytes longer than plain: a 5-byte
                // e-mail and an 8-byte password give plain 21, ciphertext 37, envelope 57.
                ciphertext = cipher.doFinal(plain);
                byte[] iv = cipher.getIV();
                // load reads the IV as exactly 12 bytes at offset 8, so any other length would
                // make the file unreadable.
                if (iv == null || iv.length != IV_BYTES) throw new GeneralSecurityException();
                envelope = ByteBuffer.allocate(MAGIC.length + IV_BYTES + ciphertext.length)
                        .put(MAGIC).put(iv).put(ciphertext).array();
                // Keeping the temporary file in the same directory lets ATOMIC_MOVE work; when it
                // cannot, the move throws an IOException that becomes STORAGE.
                temporary = file.getParent().resolve(
                        ".wrathrt-credentials-" + UUID.randomUUID() + ".new");
                // createFile fails on an existing name rather than writing into a file that is
                // already there.
                Files.createFile(temporary);
                try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                    output.write(envelope);
                    // Forces the bytes to the device before the rename exposes them under the real
                    // name.
                    output.getFD().sync();
                }
                // Readers see either the complete old envelope or the complete new one, never a
                // partial write.
                Files.move(temporary, file,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (CharacterCodingException e) {
                // The UTF-8 encoder reports unpaired surrogates this way, so malformed text is
                // treated as bad input.
                throw new VaultException(Error.INVALID_INPUT);
            } catch (GeneralSecurityException | ProviderException e) {
                throw new VaultException(Error.KEY_UNAVAILABLE);
            } catch (IOException | SecurityException e) {
                throw new VaultException(Error.STORAGE);
            } finally {
                wipe(plain);
                wipe(ciphertext);
                wipe(envelope);
                if (temporary != null) {
                    // After a successful move the temporary file no longer exists, so this only
                    // removes leftovers from a failed write.
                    try { Files.deleteIfExists(temporary); } catch (IOException | SecurityException ignored) {}
                }
            }
        }
    }

    public Credentials load() throws VaultException {
        synchronized (LOCK) {
            byte[] envelope = null;
            byte[] plain = null;
            try {
                Path file = path(false);
                // A missing file returns null, which callers can tell apart from every failure.
                if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
                long size = Files.size(file);
                // IV, GCM tag and the two length prefixes are the minimum after the header.
                if (size < MAGIC.length + IV_BYTES + 24 || size > MAX_FILE_BYTES) {
                    throw new VaultException(Error.INVALID_DATA);
                }
                // The size was capped at MAX_FILE_BYTES just above, so the int cast and the extra
                // byte cannot overflow.
                ByteBuffer buffer = ByteBuffer.allocate((int) size + 1);
                try (SeekableByteChannel channel = Files.newByteChannel(file)) {
                    while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                        // Room for one extra byte reveals a file that grew after its size was read.
                    }
                }
                // A short read or a file that grew both leave position different from size and are
                // rejected.
                if (buffer.position() != size) {
                    throw new VaultException(Error.INVALID_DATA);
                }
                envelope = Arrays.copyOf(buffer.array(), (int) size);
                Arrays.fill(buffer.array(), (byte) 0);
                // The header is checked before the key lookup, so a foreign file reports
                // INVALID_DATA without touching the Keystore.
                for (int i = 0; i < MAGIC.length; i++) {
                    if (envelope[i] != MAGIC[i]) throw new VaultException(Error.INVALID_DATA);
                }
                // Passing false never creates a key, so a file whose key was deleted reports
                // KEY_UNAVAILABLE.
                SecretKey key = keys.get(false);
                if (key == null) throw new VaultException(Error.KEY_UNAVAILABLE);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV is taken directly from envelope bytes 8 through 19.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
                        GCM_TAG_BITS, envelope, MAGIC.length, IV_BYTES));
                cipher.updateAAD(MAGIC);
                // Everything from offset 20 is ciphertext plus tag; a 57-byte file passes 37
                // bytes.
                plain = cipher.doFinal(envelope, MAGIC.length + IV_BYTES,
                        envelope.length - MAGIC.length - IV_BYTES);
                return decode(plain);
            } catch (VaultException e) {
                throw e;
            } catch (AEADBadTagException | CharacterCodingException e) {
                throw new VaultException(Error.INVALID_DATA);
            } catch (GeneralSecurityException | ProviderException e) {
                throw new VaultException(Error.KEY_UNAVAILABLE);
            } catch (IOException | SecurityException e) {
                throw new VaultException(Error.STORAGE);
            } finally {
                wipe(envelope);
                // The returned password is a separate char array from characters, so wiping plain
                // leaves it intact.
                wipe(plain);
            }
        }
    }

    public boolean exists() {
        synchronized (LOCK) {
            try {
                // path throws when the name exists as a link or non-regular file, and that is
                // reported as false.
                return Files.isRegularFile(path(false), LinkOption.NOFOLLOW_LINKS);
            } catch (IOException | SecurityException e) {
                return false;
            }
        }
    }

    public void clear() throws VaultException {
        synchronized (LOCK) {
            // Both the file and the key are removed even if the first step fails; a file error
            // takes precedence over a key error in the thrown code.
            Error failure = null;
            try {
                Files.deleteIfExists(path(false));
            } catch (IOException | SecurityException e) {
                failure = Error.STORAGE;
            }
            try {
                keys.delete();
            } catch (GeneralSecurityException | IOException | ProviderException | SecurityException
                    e) {
                if (failure == null) failure = Error.KEY_UNAVAILABLE;
            }
            if (failure != null) throw new VaultException(failure);
        }
    }

    private Path path(boolean createDirectory) throws IOException {
        if (directory == null) throw new IOException();
        Path dir = directory.toPath();
        // Only save creates the directory; when it is missing, the other operations get a path
        // that simply does not exist.
        if (createDirectory && !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(dir);
        }
        // A linked or non-directory parent is refused so that writes stay inside the real
        // directory.
        if (Files.isSymbolicLink(dir) ||
                (Files.exists(dir, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException();
        }
        Path file = dir.resolve("wrathrt-credentials-v1.bin");
        if (Files.isSymbolicLink(file) ||
                (Files.exists(file, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException();
        }
        return file;
    }

    private static boolean validEmail(String email) {
        if (email == null || email.isEmpty() || email.length() > 254) return false;
        for (int i = 0; i < email.length(); i++) {
            // Only C0 control characters and DEL are rejected; any other character passes, and
            // there is no check for an @ sign.
            if (email.charAt(i) < 0x20 || email.charAt(i) == 0x7F) return false;
        }
        return true;
    }

    private static byte[] encode(String email, char[] password) throws CharacterCodingException {
        byte[] userBytes = null;
        byte[] passwordBytes = null;
        try {
            userBytes = utf8(CharBuffer.wrap(email));
            passwordBytes = utf8(CharBuffer.wrap(password));
            // ByteBuffer writes big-endian, so the layout is a 4-byte e-mail length, the e-mail
            // bytes, a 4-byte password length, then the password bytes.
            return ByteBuffer.allocate(8 + userBytes.length + passwordBytes.length)
                    .putInt(userBytes.length).put(userBytes)
                    .putInt(passwordBytes.length).put(passwordBytes)
                    .array();
        } finally {
            wipe(userBytes);
            wipe(passwordBytes);
        }
    }

    private static byte[] utf8(CharBuffer input) throws CharacterCodingException {
        ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().encode(input);
        try {
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return bytes;
        } finally {
            // The returned bytes are a copy, so zeroing the encoder's backing array does not
            // affect them.
            if (encoded.hasArray()) Arrays.fill(encoded.array(), (byte) 0);
        }
    }

    private static char[] characters(ByteBuffer input) throws CharacterCodingException {
        // Malformed UTF-8 throws CharacterCodingException, which load reports as INVALID_DATA.
        CharBuffer decoded = StandardCharsets.UTF_8.newDecoder().decode(input);
        try {
            char[] chars = new char[decoded.remaining()];
            decoded.get(chars);
            return chars;
        } finally {
            if (decoded.hasArray()) Arrays.fill(decoded.array(), '\0');
        }
    }

    private static Credentials decode(byte[] plain) throws VaultException,
            CharacterCodingException {
        ByteBuffer buffer = ByteBuffer.wrap(plain);
        if (buffer.remaining() < 8) throw new VaultException(Error.INVALID_DATA);
        int userLength = buffer.getInt();
        // Subtracting 4 keeps room for the password prefix: for plain 21 bytes, 17 remain after
        // the first int, so userLength may be at most 13.
        if (userLength <= 0 || userLength > 1016 ||
                userLength > buffer.remaining() - 4) {
            throw new VaultException(Error.INVALID_DATA);
        }
        char[] email = characters(ByteBuffer.wrap(plain, buffer.position(), userLength));
        char[] password = null;
        boolean credentialReturned = false;
        try {
            ((Buffer) buffer).position(buffer.position() + userLength);
            int passwordLength = buffer.getInt();
            // The password must use exactly the remaining bytes, so trailing data is rejected.
            if (passwordLength <= 0 || passwordLength > 16384 ||
                    passwordLength != buffer.remaining()) {
                throw new VaultException(Error.INVALID_DATA);
            }
            password = characters(ByteBuffer.wrap(plain, buffer.position(),
                    passwordLength));
            String address = new String(email);
            // The decoded values must pass the same rules save applies to its input.
            if (!validEmail(address) || password.length == 0 ||
                    password.length > 4096) {
                throw new VaultException(Error.INVALID_DATA);
            }
            Credentials credential = new Credentials(address, password);
            credentialReturned = true;
            return credential;
        } finally {
            // The e-mail chars are always wiped because the String holds its own copy; the
            // password is wiped only when no Credentials object took ownership of it.
            Arrays.fill(email, '\0');
            if (!credentialReturned && password != null) Arrays.fill(password, '\0');
        }
    }

    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }
}
