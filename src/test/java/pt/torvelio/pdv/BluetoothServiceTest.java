/*
 * Exercises BluetoothManager, BluetoothService and BluetoothConnection on Robolectric. setUp pairs
 * a reachable printer and an unreachable one and creates a fresh manager. The connect helper
 * selects the reachable printer and waits for it. The tests then print over a separate socket,
 * switch to the unreachable printer, and end the stream of the service's socket.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pt.torvelio.pdv.printer.BluetoothConnection;
import pt.torvelio.pdv.printer.BluetoothManager;
import pt.torvelio.pdv.printer.BluetoothPrintJob;
import pt.torvelio.pdv.stubs.PairedPrinter;

/** BluetoothManager, BluetoothService and BluetoothConnection on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PairedPrinter.class)
public class BluetoothServiceTest {
    private Application app;
    private File output;
    private BluetoothManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        output = File.createTempFile("printer", ".bin");
        PairedPrinter.pair("Impressora", "00:11:22:33:44:55", output);
        PairedPrinter.pair("Longe", "00:11:22:33:44:66", null);
        manager = new BluetoothManager(app);
    }

    private void connect() throws Exception {
        // The lowercase name checks that selection ignores case.
        assertTrue(manager.selectPrinter("impressora"));
        // Waits for both flags, because connecting and being able to print are reported
        // separately.
        TestSupport.waitUntil("the printer connects", () -> manager.isConnected() && manager.canPrint());
        assertEquals("Bluetooth was paired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectsAndPrintsOverItsOwnSocket() throws Exception {
        connect();
        // A second RFCOMM socket, independent of the one BluetoothService keeps open.
        BluetoothConnection printer = new BluetoothConnection(manager.getAdapter(), manager.findDevice("Impressora", app));
        assertTrue(printer.connect());
        // The widths 48 and 32 match the printed() call below.
        new BluetoothPrintJob(printer, 203, 48, 32, 0).print("[C]Ola\n</cut>");
        String expected = TestSupport.printed("[C]Ola\n</cut>", 48, 32);
        TestSupport.waitUntil("the printer gets the bytes", () -> TestSupport.hexOf(output).equals(expected));
    }

    @Test
    public void printerOutOfReachEndsInUnableToConnect() throws Exception {
        connect();
        assertTrue(manager.selectPrinter("Longe"));
        // Connecting again cancels the open socket without a loss report. The failed attempt,
        // being the latest, sets the state back to 0.
        TestSupport.waitUntil("the attempt fails", () -> !manager.isConnected() && manager.getConnection().getState() == 0);
    }

    @Test
    public void droppedConnectionIsReportedLost() throws Exception {
        connect();
        // The newest socket is the service's. Closing its feeder ends the input stream, so the
        // read loop in BluetoothService ends and reports what=5.
        shadowOf(PairedPrinter.SOCKETS.get(PairedPrinter.SOCKETS.size() - 1)).getInputStreamFeeder().close();
        TestSupport.waitUntil("the loss is reported", () -> !manager.canPrint());
        // The loss must also reach the user as a toast.
        assertEquals("Bluetooth was unpaired", ShadowToast.getTextOfLatestToast());
    }
}
