/*
 * Helpers shared by the Robolectric tests of HardwareService. They start the service, send it
 * commands over TCP on port 8888, drop order files into the app's files folder, fake the attached
 * printers and the Wi-Fi address, and serve files over HTTP. A test compares the hex of what a
 * printer received with the hex that a real PrintJob produces for the same markup. The service
 * answers on its own threads, so results are awaited with waitUntil, which also runs the main
 * looper.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import pt.torvelio.pdv.stubs.PairedPrinter;
import pt.torvelio.pdv.stubs.UsbPrinter;
import pt.torvelio.pdv.transport.BufferedChannel;

/** What the tests share: the host's part for HardwareService, and a channel that keeps its bytes. */
class TestSupport {
    /**
     * Polls the condition every 20 ms for up to 30 s and fails the test with the given description
     * once the deadline passes. Idling the main looper on each round lets work posted to the main
     * thread, such as toasts, run in between.
     */
    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static HardwareService startService(String server) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HardwareService.class).putExtra("Server", server);
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, and returns the instance
        // so that a test can call onDestroy on it later; the "Server" extra may be null.
        return Robolectric.buildService(HardwareService.class, intent).create().startCommand(0, 1).get();
    }

    /** Sends one command line to the service's port and returns its answer. */
    static String send(String line) throws Exception {
        // The service may not be listening yet, so a refused connection is retried every 50 ms for
        // up to 10 s. Each command opens a fresh socket, and only the first line of the answer is
        // read.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 8888)) {
                new PrintWriter(socket.getOutputStream(), true).println(line);
                return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            } catch (java.net.ConnectException e) {
                assertTrue("port 8888 not listening", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    static File writeFile(String folder, String name, String content) throws Exception {
        // The folder sits under the app's files directory and mkdirs creates it on first use; a
        // file of the same name is overwritten.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    static String hexOf(File file) {
        try {
            // A file not yet created reads as the empty string, so equality checks inside
            // waitUntil stay false until the printer stub writes.
            return file.exists() ? pt.torvelio.pdv.printer.PrintJob.toHex(Files.readAllBytes(file.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static String hexOf(String text) {
        return pt.torvelio.pdv.printer.PrintJob.toHex(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * A paired Bluetooth printer "Impressora", a USB printer "Epson TM-T20", and 127.0.0.1 as the
     * Wi-Fi address, so that network printers are looked for on 127.0.0.0/24.
     */
    static void attachPrinterOfEachKind() throws Exception {
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", File.createTempFile("printer", ".bin"));
        UsbPrinter.attach("Epson", "TM-T20", File.createTempFile("usb", ".bin"));
        reportWifiAddress("127.0.0.1");
    }

    /** Makes WifiManager report this address, as on a Wi-Fi network. */
    static void reportWifiAddress(String address) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The ESC/POS bytes of a markup text, as a job of that paper prints them at 203 dpi. */
    static String printed(String markup, float widthMm, int charsPerLine) {
        // Runs a real PrintJob at 203 dpi into an in-memory channel, with 0 as the last
        // constructor argument, to get the bytes expected for that paper width and characters per
        // line.
        Memory channel = new Memory();
        new pt.torvelio.pdv.printer.PrintJob(channel, 203, widthMm, charsPerLine, 0).print(markup);
        return channel.hex();
    }

    /** A PNG of the given size, black on white. */
    static byte[] png(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // Every pixel is black; the quality of 100 is ignored for PNG, which is lossless.
        bitmap.eraseColor(android.graphics.Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stands in for the POS server's files: each path answers its bytes, chunked, with no length given. */
    static HttpServer serve(Map<String, byte[]> files) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.forEach((path, body) -> http.createContext(path, exchange -> {
            // A response length of 0 makes HttpServer send the body chunked, with no
            // Content-Length, so the reader learns the size only when the stream ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        }));
        http.start();
        return http;
    }

    /** A raw TCP printer: keeps the bytes of every connection. */
    static class NetworkPrinter implements Closeable {
        final ServerSocket server = new ServerSocket();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        NetworkPrinter(String host, int port) throws Exception {
            server.bind(new InetSocketAddress(host, port));
            // One thread accepts connections until close makes accept throw. Each connection then
            // gets its own thread, which copies bytes until the peer closes, so bytes from several
            // connections all end up in received.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> {
                            byte[] buffer = new byte[4096];
                            int n;
                            try (InputStream in = socket.getInputStream()) {
                                while ((n = in.read(buffer)) >= 0) {
                                    // Several connection threads may write at once while hex reads
                                    // from the test thread, so every access locks on the buffer.
                                    synchronized (received) {
                                        received.write(buffer, 0, n);
                                    }
                                }
                            } catch (Exception e) {
                                // connection closed
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    // printer closed
                }
            }).start();
        }

        String hex() {
            synchronized (received) {
                return pt.torvelio.pdv.printer.PrintJob.toHex(received.toByteArray());
            }
        }

        @Override
        public void close() throws java.io.IOException {
            // Closing the server socket ends the accept loop; connections already open finish on
            // their own threads.
            server.close();
        }
    }

    /** A channel that keeps what is flushed to it. */
    static class Memory extends BufferedChannel {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public boolean open() {
            // Points the channel's output at the in-memory buffer and always reports success, so
            // whatever BufferedChannel flushes lands in bytes.
            output = bytes;
            return true;
        }

        String hex() {
            return pt.torvelio.pdv.printer.PrintJob.toHex(bytes.toByteArray());
        }
    }
}
