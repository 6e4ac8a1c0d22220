/*
 * Collects outgoing bytes in memory and sends them in one write when flush is called. Subclasses
 * supply open() and set the output stream, and isOpen reports whether that stream exists.
 */
package pt.torvelio.pdv.transport;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BufferedChannel {

    protected OutputStream output;
    protected byte[] buffer;

    public BufferedChannel() {
        this.output = null;
        this.buffer = new byte[0];
    }

    public void append(byte[] bytes) {
        // Each append copies the whole existing buffer into a new array, so the buffer always
        // holds every byte appended since the last flush, in order.
        byte[] dest = new byte[bytes.length + this.buffer.length];
        System.arraycopy(this.buffer, 0, dest, 0, this.buffer.length);
        System.arraycopy(bytes, 0, dest, this.buffer.length, bytes.length);
        this.buffer = dest;
    }

    public abstract boolean open();

    public boolean isOpen() {
        return this.output != null;
    }

    public void flush() {
        try {
            this.output.write(buffer, 0, this.buffer.length);
            this.output.flush();

            // Gambiarra para esperar tempo suficiente que a impressora receba os bytes enviados.
            int waitMs = (int) Math.floor(this.buffer.length / 16f);

            // The buffer is cleared only after a successful write. If write throws, the bytes stay
            // and are resent by the next flush.
            this.buffer = new byte[0];

            // The pause is one millisecond per 16 bytes, rounded down. For example, 100 bytes
            // gives 6 ms, and under 16 bytes gives no pause.
            if (waitMs > 0) {
                Thread.sleep(waitMs);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
