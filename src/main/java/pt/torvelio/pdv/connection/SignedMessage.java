package pt.torvelio.pdv.connection;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a message symmetrically and/or validates it.
 */
public class SignedMessage {
    public String body = "";
    public String hash = "";
    public String error = "";
    public boolean valid;

    /**
     * Validates a message against its signature.
     *
     * @param rawMessage String containing the message and signature
     */
    public SignedMessage(String rawMessage) {
        // No ID and signature sent
        if(rawMessage.length() < 28) {
            this.valid = false;
            this.error = "Message too small";
            return;
        }

        this.hash = rawMessage.substring(0, 28);
        this.body = rawMessage.substring(28);

        // Check if the hashes match
        String computedHash = computeHash(this.body).replace("\n", "");

        if(!this.hash.equals(computedHash)) {
            this.valid = false;
            this.error = "Hash does not match. Computed hash: " + computedHash + ". Received Hash: " + this.hash;
            return;
        }

        this.valid = true;
    }

    /**
     * Signs a new message and outputs it as a string message + signature.
     *
     * @param message String to sign
     * @return Signed message + signature
     */
    public static String sign(String message) {
        return SignedMessage.computeHash(message).replace("\n", "") + message;
    }

    /**
     * Hashes a message.
     *
     * @param message Message to hash
     * @return Encoded SHA1 in Base64
     */
    private static String computeHash(String message) {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            byte[] hashBytes = hash.digest(message.getBytes(StandardCharsets.UTF_8));

            return Base64.encodeToString(hashBytes, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return "";
        }
    }
}
