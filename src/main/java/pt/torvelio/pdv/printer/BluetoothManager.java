/*
 * Tracks Bluetooth devices that might be receipt printers and connects to one by name. The
 * constructor loads the bonded devices into the shared devices list and registers a receiver. The
 * receiver then adds devices that discovery reports once initialize() has started it.
 * getPrinters() filters that same list into PrinterInfo entries. selectPrinter() hands a matching
 * device to BluetoothService. The BluetoothHandler callbacks then update the connected and
 * deviceConnected flags that isConnected() and canPrint() report.
 */
package pt.torvelio.pdv.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import pt.torvelio.pdv.Logger;
import pt.torvelio.pdv.bluetooth.BluetoothHandler;
import pt.torvelio.pdv.bluetooth.BluetoothService;
import pt.torvelio.pdv.PrinterConstants.ConnectionType;

public class BluetoothManager implements BluetoothHandler.ConnectionListener {
    private BluetoothService connection = null;
    /**
     * Set by onDeviceConnected and cleared by both the lost and unable-to-connect callbacks.
     */
    private boolean connected;
    private ArrayList<PrinterInfo> printers;
    private ArrayList<BluetoothDevice> devices;
    private Context context;
    /**
     * Cleared only on connection loss, so a failed connect leaves it at its previous value while
     * connected becomes false.
     */
    private boolean deviceConnected;
    private BluetoothAdapter bluetoothAdapter = null;
    private ArrayList<BluetoothDevice> bondedDevices = null;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // nothing to do when discovery starts
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.log(receiverContext, "PrinterBluetoothService - discovery finished.");
            } else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A device is added only if no listed device has the same address, compared
                // ignoring case, so repeated ACTION_FOUND broadcasts for one device keep a single
                // entry.
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean known = false;
                Iterator<BluetoothDevice> iterator = devices.iterator();

                while(iterator.hasNext()) {
                    BluetoothDevice d = iterator.next();
                    if(d.getAddress().equalsIgnoreCase(foundDevice.getAddress())) {
                        known = true;
                    }
                }

                if(!known) {
                    devices.add(foundDevice);
                    Logger.log(receiverContext, "PrinterBluetoothService - receiverDiscovery -> device: " + foundDevice.getName() + " " + foundDevice.getAddress());
                }
            }

        }
    };

    /**
     * The order matters: bonded devices are loaded before addBondedDevices merges them into
     * devices, and both happen before the receiver starts adding discovered ones.
     */
    public BluetoothManager(Context context) {
        this.context = context;
        printers = new ArrayList<>();
        devices = new ArrayList<>();
        bondedDevices = new ArrayList<>();

        deviceConnected = false;
        connection = new BluetoothService(context, new BluetoothHandler(this));
        // Null on hardware without Bluetooth; loadBondedDevices and initialize check for this and
        // do nothing.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        loadBondedDevices();
        addBondedDevices();
        registerDiscoveryReceiver();
    }

    // adds imaging printers, uncategorized and miscellaneous devices to the printer list
    private void collectDiscoveredPrinters() {
        for (BluetoothDevice d : devices) {
            // By operator precedence the 1664 check applies only to the IMAGING branch; any
            // UNCATEGORIZED or MISC device passes regardless of its device class.
            if (d.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                    && d.getBluetoothClass().getDeviceClass() == 1664
                    || d.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED
                    || d.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.MISC) {
                try {
                    if(d != null && d.getName() != null && !d.getName().isEmpty()) {
                        // Devices with a null or empty name are listed under their address
                        // instead, so every entry has a display name.
                        printers.add(new PrinterInfo(d.getName(), ConnectionType.BLUETOOTH.getValue(), "", d.getAddress()));
                    } else {
                        printers.add(new PrinterInfo(d.getAddress(), ConnectionType.BLUETOOTH.getValue(), "", d.getAddress()));
                    }
                } catch (Exception e) {
                    Logger.log(this.context, "PrinterBluetoothService -> btDiscoveryReceiver -> error: " + e.getMessage());
                }
            }
        }
    }

    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered on the application context rather than the context passed in.
        this.context.getApplicationContext().registerReceiver(discoveryReceiver, filter);
    }

    /**
     * Matches the device name ignoring case and returns the first hit. An empty list gives null,
     * and so does any exception such as a null identifier meeting a named device, after it is
     * logged.
     */
    public BluetoothDevice findDevice(String identifier, Context context) {
        try {
            if(devices != null && devices.size() > 0) {
                Iterator<BluetoothDevice> iterator = devices.iterator();

                while(iterator.hasNext()) {
                    BluetoothDevice nextOne = iterator.next();
                    if(nextOne.getName() != null && nextOne.getName().toLowerCase().equals(identifier.toLowerCase())) {
                        return nextOne;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(context, "Bluetooth Connection - Select Printer error " + e.getMessage());
        }

        return null;
    }

    @Override
    public void onDeviceConnected() {
        Logger.log(this.context, "PrinterBluetoothService - onDeviceConnected: true");
        deviceConnected = true;
        connected = true;
        Toast.makeText(this.context, "Bluetooth was paired", Toast.LENGTH_LONG).show();
    }

    /**
     * Only devices with a non-null name can match, compared ignoring case, and the first match
     * wins. True means only that a device matched and connect was called; the connection result
     * comes through the listener callbacks.
     */
    public boolean selectPrinter(String identifier) {
        Iterator<BluetoothDevice> iterator = devices.iterator();

        BluetoothDevice device;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            device = iterator.next();
        } while(device.getName() == null || !device.getName().equalsIgnoreCase(identifier));

        Logger.log(this.context, "PrinterBluetoothService - device selected: " + device.getName());
        // An existing connected session is disconnected before the new connect.
        if(connection.getState() == BluetoothService.STATE_CONNECTED) {
            connection.disconnect();
        }

        connection.connect(device);
        return true;
    }

    @Override
    public void onDeviceEvent() {

    }

    @Override
    public void onDeviceConnectionLost() {
        Logger.log(this.context, "PrinterBluetoothService - onDeviceConnectionLost: false");
        deviceConnected = false;
        connected = false;
        Toast.makeText(this.context, "Bluetooth was unpaired", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceUnableToConnect() {
        connected = false;
        Logger.log(this.context, "PrinterBluetoothService - onDeviceUnableToConnect");
    }

    public BluetoothService getConnection() {
        if(this.connection != null) {
            return this.connection;
        }

        return null;
    }

    /**
     * Returns without change when there is no adapter or Bluetooth is off. Otherwise it appends to
     * bondedDevices without clearing it, so each extra call adds the bonded devices again.
     */
    public void loadBondedDevices() {
        if(this.bluetoothAdapter == null) {
            return;
        }
        if(!this.bluetoothAdapter.isEnabled()) {
            return;
        }
        Set<BluetoothDevice> bonded = this.bluetoothAdapter.getBondedDevices();
        if(bonded.size() > 0) {
            Iterator<BluetoothDevice> iterator = bonded.iterator();

            while(iterator.hasNext()) {
                BluetoothDevice device = iterator.next();
                Logger.log(this.context, "Bluetooth Connection - device " + device.getName() + " " + device.getAddress());
                bondedDevices.add(device);
            }
        }
    }

    /**
     * The returned list is the internal one, so its contents change on the next call.
     */
    public ArrayList<PrinterInfo> getPrinters() {
        // Each call scans devices again into an emptied list, so a device is listed once.
        printers.clear();
        collectDiscoveredPrinters();
        return printers;
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

    // Devices found by discovery reach discoveryReceiver.
    public void initialize() {
        // Does nothing while Bluetooth is off; enabling it later needs another call here, and
        // loadBondedDevices plus addBondedDevices to pick up bonded devices.
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) bluetoothAdapter.startDiscovery();
    }

    public boolean isConnected(){
        return connected;
    }

    public boolean canPrint() {return deviceConnected;}

    public void addBondedDevices(){
        for (BluetoothDevice bd: bondedDevices) {
            // The contains check stops duplicates in devices even when bondedDevices holds the
            // same device twice.
            if(!devices.contains(bd)) devices.add(bd);
        }
    }

    public void disconnect(){
        // cancel runs only when the connection reports itself available, while stop always runs.
        if(connection.isAvailable()) connection.cancel();
        connection.stop();
    }
}
