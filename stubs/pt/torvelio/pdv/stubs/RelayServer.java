/*
 * Stand-in for the POS server's relay (a server that commands devices, not to be had here). It
 * listens on 127.0.0.1:10245 and speaks SecureClient's protocol from the server's side with the
 * project's own AesCipher, SignedMessage and SequencedMessage: the encrypted, signed greeting, then
 * the sequenced handshake. It then sends each command line it is given as a sequenced server message
 * and prints each message that the device sends. Run alone (see README), it reads the command lines
 * from standard input.
 */
package pt.torvelio.pdv.stubs;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import pt.torvelio.pdv.connection.AesCipher;
import pt.torvelio.pdv.connection.SequencedMessage;
import pt.torvelio.pdv.connection.SignedMessage;

public class RelayServer implements Closeable {
    public static final int PORT = 10245;

    private final ServerSocket server;
    private final AesCipher cipher;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private volatile Socket session;
    private BufferedWriter writer;
    private long sendCounter;
    /** The token that the connected device sent, or null. */
    public volatile String deviceToken;

    public RelayServer(String password, String salt) throws Exception {
        // The key is derived as SecureClient derives it.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 1009, 256);
        cipher = new AesCipher(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        Thread accept = new Thread(this::serve);
        accept.setDaemon(true);
        accept.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                session = socket;
                talk(socket);
            } catch (Exception e) {
                if (!server.isClosed()) System.out.println("relay: session ended: " + e);
            }
        }
    }

    private void talk(Socket socket) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        sendCounter = 0;

        // The plain hello: the client's id and its random.
        String hello = reader.readLine();
        if (hello == null || !hello.startsWith("droide")) return;
        String serverRandom = random12();
        writeLine(serverRandom + encrypt(SignedMessage.sign("server" + hello.substring(6))));

        // The client's id, our random and its token, signed and encrypted.
        SignedMessage reply = new SignedMessage(cipher.decryptString(reader.readLine()));
        if (!reply.valid || !reply.body.startsWith("droide" + serverRandom)) {
            System.out.println("relay: authentication refused");
            return;
        }
        writeLine(encrypt(SignedMessage.sign("server" + random12())));

        // The sequenced handshake: our challenge comes back first in the reply; we send the rest.
        String challenge = random12();
        send(challenge);
        long receiveCounter = 0;
        SequencedMessage answer = new SequencedMessage(reader.readLine(), receiveCounter, true);
        if (!answer.authenticated || !answer.body.startsWith(challenge)) {
            System.out.println("relay: handshake failed " + answer.error);
            return;
        }
        receiveCounter = answer.sequence;
        send(answer.body.substring(12));
        deviceToken = new String(Base64.decode(reply.body.substring(18), Base64.DEFAULT));
        System.out.println("relay: device " + deviceToken + " connected");

        String line;
        while ((line = reader.readLine()) != null) {
            SequencedMessage message = new SequencedMessage(line, receiveCounter, true);
            if (!message.authenticated) continue;
            receiveCounter = message.sequence;
            System.out.println("device: " + message.body);
            received.add(message.body);
        }
        deviceToken = null;
        System.out.println("relay: device disconnected");
    }

    private static String random12() {
        byte[] bytes = new byte[9];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private String encrypt(String text) throws Exception {
        return cipher.encryptString(text).replace("\n", "");
    }

    private synchronized void writeLine(String line) throws IOException {
        writer.write(line);
        writer.newLine();
        writer.flush();
    }

    /** Sends a command line to the connected device. */
    public synchronized void send(String command) throws IOException {
        writeLine(SequencedMessage.encode(++sendCounter, command, true).replace("\n", ""));
    }

    /** The next message that the device sent, or null after the timeout. */
    public String next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (session != null) session.close();
    }

    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer("PASSWORD_PLACEHOLDER", "SALT_PLACEHOLDER");
        System.out.println("relay: listening on 127.0.0.1:" + PORT + "; type a command line to send it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (relay.deviceToken == null) System.out.println("relay: no device connected");
            else relay.send(line);
        }
        relay.close();
    }
}
