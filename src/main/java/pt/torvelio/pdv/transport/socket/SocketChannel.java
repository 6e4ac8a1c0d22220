/*
 * Sends buffered bytes over a TCP connection to a host and port. open resolves the host, connects,
 * and uses the socket's stream as the inherited output, and close releases both. Openness follows
 * the socket, not the output stream.
 */
package pt.torvelio.pdv.transport.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import pt.torvelio.pdv.transport.BufferedChannel;

public class SocketChannel extends BufferedChannel {

    private String host;
    private int port;

    private Socket socket = null;

    public SocketChannel(String host, int port) {
        super();
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean open() {
        // An open channel returns true without reconnecting.
        if (isOpen()) return true;

        try {
            this.socket = new Socket();
            this.socket.connect(new InetSocketAddress(InetAddress.getByName(this.host), this.port));

            this.output = socket.getOutputStream();

            // Discards any bytes appended before the connection was made.
            this.buffer = new byte[0];

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            // close sets socket and output to null only while its own steps succeed.
            this.close();

            // So both are cleared here again in case close failed partway.
            this.socket = null;
            this.output = null;

            return false;
        }
    }

    @Override
    public boolean isOpen() {
        // open leaves the socket set only after a successful connect, so this is true only between
        // a successful open and close.
        return this.socket != null;
    }

    public boolean close() {
        // Unsent bytes are dropped even if closing then fails.
        this.buffer = new byte[0];

        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
