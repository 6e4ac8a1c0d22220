package pt.torvelio.pdv.connection;

import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * A message with a symmetric signature and a sequence number (to make sure nobody replays a message) and prepends the
 * client/server ID to make sure the same message is not sent by both the server and the client.
 */
public class SequencedMessage extends SignedMessage {
    /**
     * The sequence number (or counter) of this message from the client/server. This is used to make sure no messages
     * are replays.
     */
    public long sequence = 0;
    public boolean authenticated = false;

    /**
     * Parses a string into a valid sequenced message or not.
     *
     * @param rawMessage Message + signature
     * @param sequence Expected sequence
     * @param asServer Whether or not this is believed to be a message sent as a server, to verify client ID matches
     */
    public SequencedMessage(String rawMessage, long sequence, boolean asServer) {
        super(rawMessage);

        // Message was too small
        if(this.body.length() < 18) {
            this.error = "Message too small";
            return;
        }

        String clientId   = this.body.substring(0, 6);
        String rawNumber  = this.body.substring(6, 18);
        this.sequence     = ByteBuffer.wrap(Base64.decode(rawNumber, Base64.DEFAULT)).getLong();
        this.body         = this.body.substring(18);

        if(!this.valid) {
            return;
        }

        if(this.sequence <= sequence) {
            this.error = "Message count error";
            return;
        }

        if(!clientId.equals("server") && !clientId.equals("droide")) {
            this.error = "Unrecognized ID: " + clientId;
            return;
        }

        // Messages sent by the client have a client ID, and messages sent by the server have a server ID
        if((clientId.equals("droide") && !asServer) || (clientId.equals("server") && asServer)) {
            this.error = "Incorrect ID used";
            return;
        }

        this.authenticated = true;
    }

    /**
     * Creates a SequencedMessage with a hash.
     *
     * @param number Sequence number
     * @param message Message to encode
     * @param asServer Whether or not this is being sent as the server or a client
     * @return Base64 encoded, signed and sequenced message
     */
    public static String encode(long number, String message, boolean asServer) {
        message = message.replace("\n", "");
        String sender = asServer ? "server" : "droide";
        byte[] numberBytes = SequencedMessage.longToBytes(number);
        String b64Number = Base64.encodeToString(numberBytes, Base64.NO_WRAP);

        return SignedMessage.sign(sender + b64Number + message);
    }

    /**
     * Converts a long integer into its byte array format.
     *
     * @param number Number to convert
     * @return Array of bytes
     */
    private static byte[] longToBytes(long number) {
        return new byte[] {
            (byte) (number >>> 56),
            (byte) (number >>> 48),
            (byte) (number >>> 40),
            (byte) (number >>> 32),
            (byte) (number >>> 24),
            (byte) (number >>> 16),
            (byte) (number >>> 8),
            (byte) number
        };
    }
}
