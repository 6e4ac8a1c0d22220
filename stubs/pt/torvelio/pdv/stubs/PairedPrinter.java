/*
 * Stand-in for a paired Bluetooth printer (a device, not to be had here). pair() pairs a device of
 * the given name and a printer's device class on Robolectric's Bluetooth adapter; as the shadow of
 * BluetoothDevice (@Config(shadows = PairedPrinter.class)) it writes what each of the device's
 * sockets receives to the given file. A printer paired with no file is out of reach: its sockets
 * fail to connect.
 */
package pt.torvelio.pdv.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class PairedPrinter extends ShadowBluetoothDevice {
    private static final int IMAGING_PRINTER = 0x040680;
    private static final Map<String, File> OUTPUTS = new ConcurrentHashMap<>();
    /** Every socket opened to a paired printer, oldest first. */
    public static final List<BluetoothSocket> SOCKETS = new CopyOnWriteArrayList<>();

    @RealObject private BluetoothDevice device;

    public static BluetoothDevice pair(String name, String address, File output) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(IMAGING_PRINTER);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        if (output != null) OUTPUTS.put(address, output);
        return device;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createRfcommSocketToServiceRecord(uuid);
        SOCKETS.add(socket);
        File output = OUTPUTS.get(device.getAddress());
        if (output == null) {
            // Robolectric's socket throws this on connect once it is closed.
            shadowOf(socket).setConnectException(new IOException("printer out of reach"));
            socket.close();
            return socket;
        }
        InputStream received = shadowOf(socket).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[4096];
            int n;
            try (FileOutputStream out = new FileOutputStream(output, true)) {
                while ((n = received.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // the socket's stream ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid);
    }
}
