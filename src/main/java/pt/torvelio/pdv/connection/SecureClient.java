package pt.torvelio.pdv.connection;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
* Client that handles authentication and encryption via a socket.
*/
public class SecureClient {
    private InputStream inputStream;
    private OutputStream outputStream;
    private BufferedReader reader;
    private BufferedWriter writer;
    private Socket socket;
    private String host;
    private int port;
    private String clientId;
    private long receiveCounter = 0;
    private long sendCounter = 0;
    private Context context;
    private AesCipher cipher;

    /**
     * Instantiates a new SecureClient.
     *
     * @param password Password to use to encrypt the communications
     * @param salt Salt to randomise the password
     */
    public SecureClient(Context appContext, String password, String salt) {
        this.context = appContext;
        byte[] key = this.deriveKey(password, salt, 1009, 256);
        cipher = new AesCipher(key);
        cipher.useFixedIv = false;
    }

    /**
     * Generates a random string as Base64.
     *
     * @param keyLength The amount of random bytes to generate
     * @return String with Base64 characters
     */
    private static String randomBase64(int keyLength) {
        SecureRandom random = new SecureRandom();
        byte[] keyBytes = new byte[keyLength];
        random.nextBytes(keyBytes);

        return Base64.encodeToString(keyBytes, Base64.DEFAULT); 
    }

    /**
     * Auto-generate a key to be used to encrypt/decrypt information.
     *
     * @param password    Password to use to generate the key
     * @param salt        Salt to use to generate the key
     * @param times       Number of times the key should iterate on itself
     * @param strengthBit Strength this key
     * @return The generated key or null on failuer
     **/
    private byte[] deriveKey(String password, String salt, int times, int strengthBit) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), times, strengthBit);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            return keyFactory.generateSecret(keySpec).getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Close all connections and open streams.
     *
     * @return void
     */
    public void close() {
        // Nothing was opened when connect failed or was never called
        if(this.reader == null) {
            return;
        }

        try {
            // Ends a read that the listener is blocked in, which holds the reader's lock
            this.socket.close();
        } catch(IOException e) {
            // No big deal, just a close
        }

        try {
            this.reader.close();
        } catch(IOException e) {
            // No big deal, just a close
        }

        try {
            this.writer.close();
        } catch(IOException e) {
            // No big deal, just a close
        }

        try {
            this.inputStream.close();
        } catch(IOException e) {
            // No big deal, just a close
        }

        try {
            this.outputStream.close();
        } catch(IOException e) {
            // No big deal, just a close
        }
    }

    /**
     * Sends a message through the socket.
     *
     * @param message String to send
     * @return void
     */
    public void send(String message) {
        // Increase the message counter
        this.sendCounter++;

        try {
            // Sequence the messages and remove line breaks
            String outMessage = SequencedMessage.encode(this.sendCounter, message, false).replace("\n", "");

            // Send the line to the server
            this.writer.write(outMessage);
            this.writer.newLine();
            this.writer.flush();
        } catch(Exception e) {
            // Don't display the error to the user
            e.printStackTrace();
        }
    }

    /**
     * Connects to host and port specified and returns whether or not the connection was successful.
     *
     * @param host Hostname or IP
     * @param port Port number
     * @return boolean
     */
    public boolean connect(String host, int port) {
        try {
            this.host = host;
            this.port = port;

            // Create a new socket which will connect once the streams are initiated
            this.socket = new Socket(this.host, this.port);

            // Create the input and output streams
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();

            // Create the readers/writers
            this.reader = new BufferedReader(new InputStreamReader(this.inputStream));
            this.writer = new BufferedWriter(new OutputStreamWriter(this.outputStream));
            return true;
        } catch(IOException e) {
            ClientLogger.log(this.context, String.format("Client exception. %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Starts a handshake process with the server.
     *
     * @param clientFirst If true, we send the first challenge; otherwise we wait for the server's challenge
     * @return boolean
     */
    public boolean handshake(boolean clientFirst) {
        SequencedMessage message = null;

        try {
            // We send our challenge first
            if(clientFirst) {
                // We generate 9 random bytes, that will look like 12 of Base64
                String ourMessage = randomBase64(9).replace("\n", "");
                this.send(ourMessage);

                // The server echoes our message followed by its own challenge
                // Then we need to respond with just their challenge
                message = this.receive();

                if(!message.authenticated || !message.body.substring(0, 12).equals(ourMessage)) {
                    ClientLogger.log(this.context, "Handshake failed: " + message.error);
                    return false;
                }

                String serverMessage = message.body.substring(12);
                this.send(serverMessage);

                return true;
            } else {
                // The server is waiting for our message
                message = this.receive();
                String serverMessage = message.body;

                if(!message.authenticated || serverMessage.length() != 12) {
                    ClientLogger.log(this.context, "Handshake failed: " + message.error);
                    return false;
                }

                // Generate our own message and join it with their response
                String ourMessage = randomBase64(9).replace("\n", "");
                String finalMessage = serverMessage + ourMessage;

                this.send(finalMessage);

                // Wait for their response
                message = this.receive();

                if(!message.authenticated || !message.body.equals(ourMessage)) {
                    ClientLogger.log(this.context, "Handshake failed: " + message.error);
                    return false;
                }

                return true;
            }
        } catch(Exception e) {
            ClientLogger.log(this.context, String.format("Client exception. %s", e.getMessage()));
            return false;
        }
    }

    public boolean authenticate() {
        this.clientId = "droide";

        String clientRandom = randomBase64(9).replace("\n", "");
        String serverRandom;

        try {
            // Send our message, which is the client ID plus a random string, in plain text
            String clientIdAndRandom = this.clientId + clientRandom;

            this.writer.write(clientIdAndRandom);
            this.writer.newLine();
            this.writer.flush();

            // Get the server's response, which is their random string followed by an encrypted, signed message
            String serverMessageReply = this.reader.readLine();
            serverRandom = serverMessageReply.substring(0, 12);

            String encryptedPart    = serverMessageReply.substring(12);
            String decryptedMessage = this.cipher.decryptString(encryptedPart);

            // Verify the decrypted message was signed
            SignedMessage signedServerClientRandom = new SignedMessage(decryptedMessage);
            String signedBody = signedServerClientRandom.body;

            if(!signedServerClientRandom.valid) {
                return false;
            }

            // The signed message must carry the server ID
            String serverId = signedBody.substring(0, 6);

            if(!serverId.equals("server")) {
                return false;
            }

            // Check if the client random matches what we sent in our first message
            if(!signedBody.substring(6).equals(clientRandom)) {
                return false;
            }

            // Send back our client ID, the server random and the client token, signed and encrypted
            String clientToken    = ClientToken.create(this.context).replace("\n","");
            String signedReply    = SignedMessage.sign(this.clientId + serverRandom + clientToken);
            String encryptedReply = cipher.encryptString(signedReply).replace("\n", "");

            this.writer.write(encryptedReply);
            this.writer.newLine();
            this.writer.flush();

            // Wait for the server's encryption reply
            String serverSignedEncryptedReply   = this.reader.readLine();
            String serverSignedReply            = cipher.decryptString(serverSignedEncryptedReply);
            SignedMessage serverSignedResponse  = new SignedMessage(serverSignedReply);

            // Verify the reply was signed and the ID is the same as we initially received
            if(!serverSignedResponse.valid || !serverSignedResponse.body.substring(0, 6).equals(serverId)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Waits for a message reply from the socket, and verifies its hash and sequence. Returns null if reading from
     * the socket fails.
     *
     * @return SequencedMessage
     */
    public SequencedMessage receive() {
        try {
            // Wait for a message
            String initialMessage = this.reader.readLine();

            SequencedMessage message = new SequencedMessage(initialMessage, this.receiveCounter, false);

            if(message.authenticated) {
                this.receiveCounter = message.sequence;
            }

            return message;
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Authenticates with the server and completes the handshake.
     *
     * @return boolean
     */
    public boolean connectAndAuthenticate() {
        try {
            // Authenticate with the server
            if (!this.authenticate()) {
                return false;
            }

            // Complete the mutual handshake
            if (!this.handshake(false)) {
                return false;
            }

            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
