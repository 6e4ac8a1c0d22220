package pt.torvelio.pdv.connection;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectionManager {
    private static ConnectionManager instance;
    private static SecureClient client;
    private static Thread listenerThread;
    private static String received;
    private String host;
    private Context context;
    private volatile boolean stopped = false;

    private ConnectionManager(Context context) {
        this.context = context;
    }

    public ConnectionManager(Context appContext, String host) {
        this.context = appContext;
        this.resolveHost(host);
        // getInstance hands on the manager that knows the host
        instance = this;
    }

    public static ConnectionManager getInstance(Context appContext) {
        if(instance == null) {
            instance = new ConnectionManager(appContext);
        }

        return instance;
    }

    /**
     * Resolves the name of a host to its IP.
     *
     * @param hostname Host name to resolve
     * @return void
     */
    private void resolveHost(String hostname) {
        try {
            InetAddress remoteIp = InetAddress.getByName("127.0.0.1");
            boolean reachable = false;

            // Determine if it's an IP or a hostname
            try {
                remoteIp = InetAddress.getByName(hostname);
                reachable = true;
            } catch (UnknownHostException e) {
                // This is not a valid IP address
            }

            // This is a hostname, we need to resolve it
            if (!reachable) {
                InetAddress[] addresses = InetAddress.getAllByName(hostname);

                // Check if we got any addresses
                if(addresses.length > 0) {
                    remoteIp = addresses[0];
                }
            }

            this.host = remoteIp.toString().replace("/", "");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Resolved again on each connect
            this.host = hostname;
        }
    }

    /**
     * Closes the socket and any existing threads.
     *
     * @return void
     */
    private void disconnect() {
        // Try to close the streams
        try {
            if(this.client != null) {
                this.client.close();
                this.client = null;
            }

            // Stop the listener thread
            if(this.listenerThread != null) {
                this.listenerThread.interrupt();
                this.listenerThread = null;
            }
        } catch (Exception e) {
            ClientLogger.log(this.context, String.format("Client dropping connection exception. %s", e.getMessage()));
        }
    }

    /**
     * The listener function that waits for messages from the server without blocking the UI. Every authenticated
     * message is appended to the received text. If reading fails, a reconnection is started unless stop was called.
     *
     * @return void
     */
    private void listen() {
        while(true) {
            try {
                SequencedMessage message = this.client.receive();

                if(!message.authenticated) {
                    // Ignore messages with the wrong format
                    continue;
                }

                if(this.received != null && !this.received.isEmpty()) {
                    this.received = this.received + "\n" + message.body;
                } else {
                    this.received = message.body;
                }
            } catch(Exception e) {
                ClientLogger.log(this.context, String.format("Client exception. %s", e.getMessage()));
                if(!this.stopped) {
                    this.reconnect();
                }

                // A new listener is started on reconnection, so this one ends here
                break;
            }
        }
    }

    /**
     * Stops the current listeners and closes the socket.
     *
     * @return void
     */
    public void stop() {
        this.stopped = true;

        try {
            this.disconnect();
        } catch (Exception e) {
            ClientLogger.log(this.context, String.format("Client exception. %s", e.getMessage()));
        }
    }

    /**
     * Sends a message via the socket.
     *
     * @param message String to send
     * @return void
     */
    public void sendMessage(String message) {
        // Don't attempt to send blank messages
        if(message.isEmpty()) {
            return;
        }

        this.client.send(message);
    }

    /**
     * Returns the latest message that the server has sent us.
     *
     * @return The received text
     */
    public String getReceived() {
        return received;
    }

    /**
     * Clears the message that the server has sent us.
     *
     * @return void
     */
    public void clearReceived() {
        this.received = "";
    }

    /**
     * Connects to the server.
     *
     * @return True if the connection was established and authenticated
     */
    public boolean connect() {
        // Initialize SecureClient with password and salt
        client = new SecureClient(this.context, "PASSWORD_PLACEHOLDER", "SALT_PLACEHOLDER");
        client.connect(this.host, 10245);

        if(client.connectAndAuthenticate()) {
            ClientLogger.log(this.context,"Connected and encrypted to " + this.host + ":10245");
            // Start the polling on a thread
            listenerThread = new Thread() {
                @Override
                public void run() {
                    listen();
                }
            };

            listenerThread.start();
        }
        else{
            ClientLogger.log(this.context,"Failed to connect to " + this.host + ":10245");
            return false;
        }

        this.sendMessage("");

        return true;
    }

    /**
     * If the connection to the server fails, the application will continuously try to 
     * reconnect. Every 60 seconds, it will attempt another connection, until stop is called.
     *
     * @return void
     */
    public void reconnect() {
        try {
            this.disconnect();

            // When called from the listener thread, disconnect interrupted this very thread; clear that flag
            Thread.interrupted();

            // Keep trying every interval until one succeeds
            try {
                while(true) {
                    this.disconnect();
                    ClientLogger.log(this.context, "Trying to reconnect to " + this.host + ":10245");
                    Thread.sleep(60000);

                    if(this.stopped || this.connect()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            ClientLogger.log(this.context, String.format("Client exception. %s", e.getMessage()));
        }
    }
}
