/*
 * Encrypts and decrypts backups with AES-256-GCM under a key stretched from a password by
 * PBKDF2-HMAC-SHA256. encrypt picks a random salt and nonce and writes header, salt, nonce, then
 * ciphertext with tag; decrypt reads salt and nonce back from the same fixed offsets and derives
 * the same key through deriveKey. Both pass the header as associated data, so a wrong password or
 * altered bytes make doFinal throw.
 */
package app.backup;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Password-based AES-GCM encryption, format: magic + salt + nonce + encrypted data. **/
public final class BackupCipher {
    public static final BackupCipher INSTANCE = new BackupCipher();

    /**
     * Leading header of every file; its length sets all later offsets, and it is also
     * authenticated as GCM associated data.
     */
    private static final byte[] magic = "HISAB_BACKUP_V1\n".getBytes(StandardCharsets.US_ASCII);

    private BackupCipher() {
    }

    public final byte[] encrypt(byte[] plain, String password) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Caps plaintext at 32 MiB (33,554,432 bytes); decrypt's upper size bound assumes the same
        // cap.
        if (plain.length > 32 * 1024 * 1024) throw new IllegalArgumentException("TOO_LARGE");
        SecureRandom rnd = new SecureRandom();
        byte[] salt = new byte[16];
        rnd.nextBytes(salt);
        byte[] nonce = new byte[12];
        rnd.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.ENCRYPT_MODE,
            deriveKey(password, salt),
            new GCMParameterSpec(128, nonce)
        );
        cipher.updateAAD(magic);
        byte[] ciphertext = cipher.doFinal(plain);
        // Output length is header + 16 salt + 12 nonce + plain.length + 16 tag; a 100-byte input
        // with the 16-byte header gives 160 bytes.
        return concat(concat(concat(magic, salt), nonce), ciphertext);
    }

    public final byte[] decrypt(byte[] file, String password) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The 28 is salt plus nonce and the 16 is the tag, so an empty plaintext gives the
        // smallest accepted file (60 bytes with this header); anything beyond a 32 MiB payload is
        // refused.
        if (file.length < magic.length + 28 + 16 || file.length > magic.length + 28 + 16 + 32 * 1024 * 1024) {
            throw new IllegalArgumentException("INVALID_FILE");
        }
        if (!Arrays.equals(Arrays.copyOfRange(file, 0, magic.length), magic)) {
            throw new IllegalArgumentException("INVALID_FILE");
        }
        byte[] salt = Arrays.copyOfRange(file, magic.length, magic.length + 16);
        byte[] nonce = Arrays.copyOfRange(file, magic.length + 16, magic.length + 28);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            deriveKey(password, salt),
            new GCMParameterSpec(128, nonce)
        );
        cipher.updateAAD(magic);
        // Ciphertext and trailing tag start right after the nonce; a tag mismatch makes doFinal
        // throw a BadPaddingException subtype and no plaintext is returned.
        return cipher.doFinal(file, magic.length + 28, file.length - magic.length - 28);
    }

    /** PBKDF2-HMAC-SHA256, with a software fallback if the provider does not know it. */
    private SecretKeySpec deriveKey(String password, byte[] salt)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (password.length() < 8) {
            throw new IllegalArgumentException("PASSWORD");
        }
        // Iteration count and 256-bit length must stay the same for files already written to keep
        // decrypting.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600_000, 256);
        try {
            byte[] encoded;
            try {
                encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            } catch (NoSuchAlgorithmException e) {
                // PBKDF2-HMAC-SHA256, one block.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                // One PBKDF2 block suffices because HMAC-SHA256 yields 32 bytes, exactly the
                // 256-bit key; block index 1 is appended big-endian to the salt.
                byte[] u = mac.doFinal(concat(salt, new byte[] {0, 0, 0, 1}));
                byte[] t = Arrays.copyOf(u, u.length);
                // U1 already sits in t, so the loop runs the remaining 599,999 rounds, XOR-ing
                // each new HMAC into t.
                for (int i = 1; i < 600_000; i++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < t.length; j++) t[j] = (byte) (t[j] ^ u[j]);
                }
                encoded = t;
            }
            SecretKeySpec key = new SecretKeySpec(encoded, "AES");
            // SecretKeySpec keeps its own copy of the bytes, so wiping the derived array does not
            // blank the returned key.
            Arrays.fill(encoded, (byte) 0);
            return key;
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
