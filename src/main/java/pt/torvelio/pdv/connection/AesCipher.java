package pt.torvelio.pdv.connection;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final SecureRandom RANDOM = new SecureRandom();
    private SecretKeySpec key;
    private IvParameterSpec iv;
    public boolean useFixedIv;

    /**
     * Initiates the AES encryption class with the key specified.
     *
     * @param key Key to encrypt/decrypt with
     */
    public AesCipher(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = this.newIv();
    }

    /**
     * Generate random bytes.
     *
     * @param amount Desired amount of bytes
     * @return Array of bytes
     */
    private byte[] randomBytes(int amount) {
        byte[] bytes = new byte[amount];

        RANDOM.nextBytes(bytes);

        return bytes;
    }

    /**
     * Concats two byte arrays.
     *
     * @param first  Left side array
     * @param second Right side aray
     * @return Merged byte array
     */
    private byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            outputStream.write(first);
            outputStream.write(second);

            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
    * Initializes a random IV (initiator vector) for the key.
    *
    * @return Initialized IV (initiator vector)
    */
    private IvParameterSpec newIv() {
        return new IvParameterSpec(randomBytes(this.ivLength()));
    }

    /**
    * Returns the IV (initiator vector) length to be used in encryption/decryption.
    *
    * @return IV lengh
    */
    public int ivLength() {
        return this.key.getEncoded().length / 2;
    }

    /**
    * Decrypts a Base64 encoded string.
    *
    * @param encryptedText The entire message to desencrypt, encoded in Base64
    * @return Decrypted strings
    */
    public String decryptString(String encryptedText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rawBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        byte[] decryptedBytes = this.decrypt(rawBytes);

        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

    /**
    * Decrypts the cipher text.
    *
    * @param cipherText Cipher text (IV followed by the encrypted data)
    * @return Byte Array
    */
    public byte[] decrypt(byte[] cipherText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        byte[] iv = Arrays.copyOfRange(cipherText, 0, this.ivLength());
        this.iv = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);

        return cipher.doFinal(Arrays.copyOfRange(cipherText, this.ivLength(), cipherText.length));
    }

    /**
    * Encrypts a string to be sent using encoded to Base64.
    *
    * @param text Text to encrypt/encode
    * @return Encrypted text
    */
    public String encryptString(String text) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] rawBytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] encryptedText = this.encrypt(rawBytes);

        return Base64.encodeToString(encryptedText, Base64.DEFAULT);
    }

    /**
    * Encrypts a byte array with AES.
    *
    * @param plainText Plain text data to be encrypted.
    * @return Byte array with IV + ciphertext
    */
    public byte[] encrypt(byte[] plainText) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.iv  = this.newIv();

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);

        byte[] cipherText = cipher.doFinal(plainText);
        cipherText = this.concat(this.iv.getIV(), cipherText);

        return cipherText;
    }
}
