/*
 * Connects ConnectionManager and SecureClient to RelayServer. With a matching key, the device
 * registers its id and messages travel both ways. With a different key, connect returns false.
 * After stop, no thread may be left trying to reconnect. Each test closes the relay through
 * try-with-resources.
 */
package pt.torvelio.pdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.torvelio.pdv.connection.ConnectionManager;
import pt.torvelio.pdv.connection.SecureClient;
import pt.torvelio.pdv.stubs.RelayServer;

/** ConnectionManager and SecureClient against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void authenticatesShakesHandsAndCarriesMessagesBothWays() throws Exception {
        try (RelayServer relay = new RelayServer("PASSWORD_PLACEHOLDER", "SALT_PLACEHOLDER")) {
            ConnectionManager manager = new ConnectionManager(app, "127.0.0.1");
            assertTrue(manager.connect());
            // Registration is polled for rather than assumed as soon as connect returns.
            TestSupport.waitUntil("the relay knows the device", () -> DeviceIdProvider.getDeviceId(app).equals(relay.deviceToken));

            relay.send("VPNCMD|CHECK");
            // The relay's command is read back through getReceived.
            TestSupport.waitUntil("the command arrives", () -> "VPNCMD|CHECK".equals(manager.getReceived()));
            manager.sendMessage("resposta");
            assertEquals("resposta", relay.next(10000));
            manager.stop();
        }
    }

    @Test
    public void refusesAServerWithAnotherKey() throws Exception {
        try (RelayServer relay = new RelayServer("outra senha", "SALT_PLACEHOLDER")) {
            // A relay keyed with another password makes the handshake fail, so connect returns
            // false.
            assertFalse(new ConnectionManager(app, "127.0.0.1").connect());
        }
        // With no relay left, the connection fails and closing the client is quiet.
        SecureClient client = new SecureClient(app, "PASSWORD_PLACEHOLDER", "SALT_PLACEHOLDER");
        assertFalse(client.connect("127.0.0.1", RelayServer.PORT));
        client.close();
    }

    @Test
    public void theSharedManagerConnectsAndStaysStoppedAfterStop() throws Exception {
        try (RelayServer relay = new RelayServer("PASSWORD_PLACEHOLDER", "SALT_PLACEHOLDER")) {
            // Threads alive before the test are recorded, so only threads started during the test
            // are searched below.
            Set<Thread> earlier = Thread.getAllStackTraces().keySet();
            new ConnectionManager(app, "127.0.0.1");
            ConnectionManager manager = ConnectionManager.getInstance(app);
            assertTrue(manager.connect());
            TestSupport.waitUntil("the relay knows the device", () -> relay.deviceToken != null);

            manager.stop();
            TestSupport.waitUntil("the relay sees the device go", () -> relay.deviceToken == null);
            // The pause gives any reconnect attempt time to start before the stacks are inspected.
            Thread.sleep(500);
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // Any new thread with ConnectionManager.reconnect on its stack after stop fails
                // the test.
                for (StackTraceElement frame : earlier.contains(thread.getKey()) ? new StackTraceElement[0] : thread.getValue()) {
                    assertFalse("reconnecting after stop", frame.getClassName().endsWith("ConnectionManager") && frame.getMethodName().equals("reconnect"));
                }
            }
        }
    }
}
