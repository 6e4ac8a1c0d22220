/*
 * Runs as an Android service that takes print requests and sends them to printers over USB,
 * Bluetooth, TCP sockets or a local printing service. Requests arrive as pipe-separated commands,
 * either as lines from clients of a local TCP server or as messages buffered by a VPN connection
 * manager. handleCommand and handleVpnCommand turn them into printer settings, downloads or image
 * strips. Print work reaches PrintQueueThread as text files in three folders under the app's files
 * directory (printer, products and remote), each tied to its own set of printer settings kept in
 * fields. For USB printers, the text instead waits in a pending buffer until a broadcast receiver
 * gets the permission answer, and the service's monitor guards those buffers.
 */
package pt.torvelio.pdv;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pt.torvelio.pdv.printer.BluetoothConnection;
import pt.torvelio.pdv.printer.BluetoothManager;
import pt.torvelio.pdv.printer.BluetoothPrintJob;
import pt.torvelio.pdv.printing.Document;
import pt.torvelio.pdv.printer.PrintJob;
import pt.torvelio.pdv.printer.PrinterInfo;
import pt.torvelio.pdv.printer.PrinterScanner;
import pt.torvelio.pdv.transport.xcheng.PrinterManager;
import pt.torvelio.pdv.transport.socket.SocketChannel;
import pt.torvelio.pdv.transport.usb.UsbChannel;
import pt.torvelio.pdv.transport.usb.UsbPrinterFinder;
import pt.torvelio.pdv.printer.escpos.EscPosImageEncoder;
import pt.torvelio.pdv.printing.markup.XchengImageEncoder;
import pt.torvelio.pdv.connection.ConnectionManager;

public class HardwareService extends Service
{
    /**
     * Settings of the main printer, filled field by field by command 1040, where an empty field
     * keeps the value already here. printerWidth is the paper width paired with printerLineChars:
     * 48 characters give 68, 32 give 48 and 24 give 34. printerIp and printerPort are used only
     * for TCP printing.
     */
    private int printerType;
    private String printerName;
    private int printerEncoding;
    private int printerDpi = 203;
    private float printerLineChars = 48.0F;
    private float printerWidth = 68.0F;
    private String printerIp;
    private int printerPort = 9100;

    /**
     * Settings of the remote printer, chosen by setupRemotePrinter for commands 103 and 109 and
     * for VPN SAVE messages. They govern the image scaling in printImage and downloadAndPrintImage
     * and the printing of every file in the remote folder.
     */
    private int remotePrinterType;
    private String remotePrinterName;
    private int remotePrinterEncoding;
    private int remotePrinterDpi = 203;
    private float remotePrinterLineChars = 48.0F;
    private float remotePrinterWidth = 68.0F;

    /**
     * Product printer settings copied from the name of the product file being printed. They are
     * kept in fields so that productUsbPermissionReceiver can use them after the permission answer
     * arrives, and each later product file overwrites them.
     */
    private String productPrinterName;
    private int productPrinterEncoding;
    private int productPrinterDpi = 203;
    private float productPrinterLineChars = 48.0F;
    private float productPrinterWidth = 68.0F;
    /**
     * Identifier of this device, compared with the target field of VPN SAVE messages and returned
     * by VPN CHECK.
     */
    private String deviceId;
    /**
     * Server address for the VPN client, taken from the start intent; while it is null or empty,
     * VPN connecting, sending, polling and stopping are all skipped.
     */
    private String vpnServer;
    /**
     * Volatile because onDestroy clears it on the main thread while PrintQueueThread reads it in
     * its loop test; the loop ends once the field no longer points at the running thread.
     */
    private volatile Thread printThread;
    /**
     * Set by the most recent ServerThread after it binds; the socket of an earlier ServerThread is
     * no longer reachable from this field.
     */
    private ServerSocket listeningSocket;
    private BluetoothManager bluetoothManager;
    /**
     * Connection made by the latest connectBluetooth call and shared by all three queues.
     * bluetoothConnectionName records which printer name it was made for. bluetoothReady is set
     * after the first connect and wait, so the main and remote queues reconnect only when the
     * wanted name changes.
     */
    private BluetoothConnection bluetoothConnection;
    private String bluetoothConnectionName;
    private boolean bluetoothReady = false;
    /**
     * Entries of the form name=type from the last searchPrinters run, which command 101 sends back
     * joined by pipes.
     */
    private ArrayList<String> printerList = new ArrayList<>();
    private PrinterScanner printerScanner;
    /**
     * Names of queue files already printed since this start. A listed name is skipped in every
     * folder, so a file whose delete failed is not printed twice.
     */
    private ArrayList<String> processedFiles;
    /**
     * Text waiting for a USB permission answer, with one buffer per printer role. PrintQueueThread
     * appends to each buffer and the matching receiver empties it after a print, both while
     * holding the service's monitor.
     */
    private String pendingPrintData = "";
    private String pendingProductPrintData = "";
    private String pendingRemotePrintData = "";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns no binder, so clients cannot bind to the service; it works only as a started
        // service.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            // Clearing printThread is what stops PrintQueueThread, whose loop runs only while the
            // field points to it. The interrupt cuts short any one-second sleep the thread is in,
            // and the thread catches and prints that exception.
            if (printThread != null) {
                printThread.interrupt();
                printThread = null;
            }

            try {
                // Each unregister has its own try because a receiver is registered only once its
                // permission was requested. Unregistering one that never was throws
                // IllegalArgumentException, which is printed here while the other receivers are
                // still removed.
                this.unregisterReceiver(mainUsbPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                this.unregisterReceiver(productUsbPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                this.unregisterReceiver(remoteUsbPermissionReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Stops the VPN connection manager, but only when a server address was given at start.
            stopVpnClient();

            // Ends the ServerThread, so the next start's server takes the port
            if (listeningSocket != null) {
                listeningSocket.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // A null intent keeps the server address set by an earlier start.
            vpnServer = intent.getStringExtra("Server");
        }

        Logger.log(this, "Starting HardwareService...");

        deviceId = DeviceIdProvider.getDeviceId(HardwareService.this);

        // Started empty on every start command, so names printed before this start are no longer
        // skipped.
        processedFiles = new ArrayList<>();

        // A fresh Bluetooth manager replaces any earlier one. It must exist before searchPrinters,
        // because the PrinterScanner made on the first search keeps the manager it was given.
        bluetoothManager = new BluetoothManager(getApplicationContext());
        bluetoothManager.initialize();

        // A new server thread starts on each start command. If an earlier one still holds the
        // port, the new thread's bind throws and it ends, and the earlier thread keeps serving.
        new ServerThread().start();

        // Only one queue thread runs; a repeated start command keeps the one already running.
        if (printThread == null) {
            printThread = new PrintQueueThread();
            printThread.start();
        }

        searchPrinters();

        startVpnClient();

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    private String handleCommand(String command)
    {
        try {
            if (command != null && !command.isEmpty()) {
                // Strips the optional ANDROID_START| and |ANDROID_END wrappers, so wrapped and
                // bare commands are handled alike.
                command = command.replace("ANDROID_START|", "")
                        .replace("|ANDROID_END", "");

                // The limit of -1 keeps trailing empty fields. For 1040|Name|1||||| the split
                // gives eight parts, with parts[3] to parts[7] empty. The default split would drop
                // those fields, and reading parts[3] would then throw.
                String[] parts = command.split("\\|", -1);

                if (parts.length > 0) {
                    // Codes 803, 1301, 1302 and VPNCMD are not logged. None of them has a case in
                    // the switch below, so they end with ERROR.
                    if (!parts[0].equals("803") &&
                        !parts[0].equals("1301") &&
                        !parts[0].equals("1302") &&
                        !parts[0].equals("VPNCMD")) {
                        Logger.log(this, String.format("Command received: %s", parts[0]));
                    }

                    switch (parts[0]) {
                        // Returns 10,000 asterisks as a fixed-size reply for testing the link.
                        case "100":
                            Logger.log(this, "Testing communication...");
                            StringBuilder sb = new StringBuilder(10000);
                            for (int i = 0; i < 10000; i++) {
                                sb.append("*");
                            }
                            return sb.toString();
                        case "101":
                            // The reply lists the printers from the previous search, each as
                            // name=type followed by a pipe. searchPrinters then rescans, so the
                            // next 101 sees current devices. A bare 101 that falls through has no
                            // parts[1], so the read below throws and the reply is ERROR.
                            Logger.log(this, "Getting printer list.");
                            StringBuilder itemList = new StringBuilder();
                            for (String printer: printerList) {
                                itemList.append(String.format("%s|", printer));
                            }
                            searchPrinters();
                            if (itemList.length() > 0) {
                                return itemList.toString();
                            }
                            // An empty list falls through to the printer setup.
                        case "1040":
                            // Fields in order: name, connection type, encoding, DPI, characters
                            // per line, IP address and port. The name is always replaced, while an
                            // empty later field keeps the current value. A non-numeric value
                            // throws, which leaves the fields before it already changed and
                            // returns ERROR.
                            printerName = parts[1];
                            Logger.log(this, String.format("Printer: %s.", printerName));

                            String printerTypeStr = parts[2];
                            if (!printerTypeStr.isEmpty()) {
                                printerType = Integer.parseInt(printerTypeStr);
                            }
                            Logger.log(this, String.format("Printer Type: %d.", printerType));

                            String printerEncodingStr = parts[3];
                            if (!printerEncodingStr.isEmpty()) {
                                printerEncoding = Integer.parseInt(printerEncodingStr);
                                Logger.log(this, String.format("Printer Encoding: %d.", printerEncoding));
                            }

                            String printerDpiStr = parts[4];
                            if (!printerDpiStr.isEmpty()) {
                                printerDpi = Integer.parseInt(printerDpiStr);
                                Logger.log(this, String.format("Printer DPI: %d.", printerDpi));
                            }

                            String printerLineCharsStr = parts[5];
                            if (!printerLineCharsStr.isEmpty()) {
                                // The count is parsed as an int and stored in the float field. The
                                // string then picks the paper width: 24 gives 34, 32 gives 48 and
                                // 48 gives 68. Any other count leaves printerWidth as it was.
                                printerLineChars = Integer.parseInt(printerLineCharsStr);
                                Logger.log(this, String.format("Printer Line Chars: %f.", printerLineChars));

                                switch (printerLineCharsStr) {
                                    case "24":
                                        printerWidth = 34.0F;
                                        break;
                                    case "32":
                                        printerWidth = 48.0F;
                                        break;
                                    case "48":
                                        printerWidth = 68.0F;
                                        break;
                                }
                            }

                            String printerIpStr = parts[6];
                            if (!printerIpStr.isEmpty()) {
                                printerIp = printerIpStr;
                                Logger.log(this, String.format("Printer IP Address: %s.", printerIp));
                            }

                            String printerPortStr = parts[7];
                            if (!printerPortStr.isEmpty()) {
                                printerPort = Integer.parseInt(printerPortStr);
                                Logger.log(this, String.format("Printer Port: %d.", printerPort));
                            }

                            // USB asks for device permission now, though nothing is printed until
                            // a file is queued, so this first answer finds an empty buffer.
                            // Bluetooth only selects the printer; connecting is left to command
                            // 1041 or to the queue thread.
                            if (printerType == PrinterConstants.ConnectionType.USB.getValue()) {
                                requestMainUsbPermission();
                            } else if (printerType == PrinterConstants.ConnectionType.BLUETOOTH.getValue()) {
                                bluetoothManager.selectPrinter(printerName);
                            }
                            return "OK";
                        case "1041":
                            // Connects to the printer named by the last 1040. The reply is OK
                            // whether or not a device was found, because connectBluetooth catches
                            // its own failures.
                            connectBluetooth(printerName);
                            return "OK";
                        case "103":
                            Logger.log(this, "Received remote file to print.");
                            // Fields: parts[1] is the printer name, parts[3] the source file path,
                            // parts[4] the image URL and the optional parts[5] the paper size, 80
                            // when missing. A backslash path such as C:\docs\ticket.pdf yields
                            // ticket.png, which is only logged.
                            String printerSize = parts.length > 5 ? parts[5] : "80";
                            setupRemotePrinter(parts[1], printerSize);
                            String filePath = parts[3];
                            String receivedFileName = filePath.substring(filePath.lastIndexOf("\\") + 1).replace(".pdf", ".png");
                            String imageUrl = parts[4];
                            Logger.log(this, String.format("Received file: %s", receivedFileName));
                            // The download runs on this thread, so the reply is sent only after
                            // the strips are written to the remote folder.
                            downloadAndPrintImage(imageUrl);
                            return "OK";
                        case "109":
                            // Fields: parts[1] is the printer name, parts[2] the paper size code
                            // (80, 58 or 40) and parts[3] the URL of a ready print file.
                            String printerNameFunc = parts[1];
                            String printerSizeFunc = parts[2];
                            setupRemotePrinter(printerNameFunc, printerSizeFunc);
                            String fileUrl = parts[3];

                            Logger.log(this, "Received remote ESCPOS data to print.");

                            // Blocks until the file is saved; the queue thread later prints it
                            // with whatever remote settings are current then.
                            this.downloadRemoteFile(fileUrl);
                            return "OK";
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing field or a number that cannot be parsed, is logged
            // and answered with ERROR, the same reply as for a code with no case.
            Logger.log(this, String.format("Error! %s", e.getMessage()));
        }
        return "ERROR";
    }

    private String sendVpnCommand(String command, int timeoutMillis)
    {
        try {
            // Returns an empty string when no server is set, no manager exists, nothing arrives in
            // time or sending throws.
            if (vpnServer != null && !vpnServer.isEmpty()) {
                ConnectionManager manager = ConnectionManager.getInstance(HardwareService.this);
                if (manager != null) {
                    manager.sendMessage(command);

                    // The first read catches a reply that is already buffered. Otherwise the loop
                    // below keeps reading until one arrives or timeoutMillis passes.
                    // processVpnBuffer reads and clears the same buffer on the queue thread, so a
                    // given message may be taken by either.
                    String response = manager.getReceived();
                    if (response != null && !response.isEmpty()) {
                        manager.clearReceived();
                        Logger.log(this, String.format("VPN Client Send Buffer Response: %s", response));
                        return response;
                    } else {
                        // The wait is in milliseconds: ClientConnectionThread passes 60, so the
                        // loop polls for about 60 ms with no pause between reads.
                        long timeout = System.currentTimeMillis() + timeoutMillis;

                        do {
                            response = manager.getReceived();
                            if (response != null && !response.isEmpty()) {
                                manager.clearReceived();
                                Logger.log(this, String.format("VPN Client Send Buffer Response: %s", response));
                                return response;
                            }
                        } while ((response == null || response.isEmpty()) && System.currentTimeMillis() < timeout);

                        manager.clearReceived();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(this, String.format("Error! %s", e.getMessage()));
        }
        return "";
    }

    /**
     * Polling loop that prints queued files from three folders in turn, each with its own printer
     * settings, and handles VPN messages between passes. Each pass calls processVpnBuffer, then
     * prints from printer, products and remote. An exception anywhere in a pass is logged, and the
     * next pass starts again from the top.
     */
    public class PrintQueueThread extends Thread
    {
        @Override
        public void run()
        {
            // Runs until onDestroy lets the service forget this thread
            while (printThread == this) {
                // VPN messages are handled on this thread before the folders are listed, so strips
                // written by a SAVE can be printed in the remote section of this same pass.
                processVpnBuffer();
                try {
                    File printerDir = new File(getFilesDir() + "/printer/");
                    // listFiles returns null when the folder does not exist, and that skips the
                    // whole section.
                    File[] printerFiles = printerDir.listFiles();
                    if (printerFiles != null) {
                        for (File printerFile: printerFiles) {
                            if (!processedFiles.contains(printerFile.getName())) {
                                FileInputStream fileInputStream = new FileInputStream(printerFile);
                                BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
                                String line;
                                String fileContent = "";
                                // Lines are joined with no separator, so line breaks stored in the
                                // file are dropped. Only the two-character sequence backslash-n
                                // becomes a newline. For example, one stored line A\nB prints as A
                                // and B on two lines, while two stored lines A and B print as AB.
                                while ((line = br.readLine()) != null) {
                                    fileContent += line;
                                }
                                br.close();
                                fileContent = fileContent.replace("\\n", "\n");
                                // An empty file is neither marked nor deleted, so it is read again
                                // on every pass.
                                if (!fileContent.isEmpty()) {
                                    Logger.log(HardwareService.this, String.format("Found a file %s.", printerFile.getName()));

                                    if (printerType == PrinterConstants.ConnectionType.USB.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", printerFile.getName()));
                                        // Joined to what still waits for the USB permission's answer, which prints it all in order.
                                        synchronized (HardwareService.this) {
                                            pendingPrintData = pendingPrintData.isEmpty() ? fileContent : pendingPrintData + "\n" + fileContent;
                                        }
                                        // Permission is requested again for every USB file. One
                                        // grant prints all the pending text at once, so later
                                        // answers find the buffer empty and do nothing.
                                        requestMainUsbPermission();
                                    } else if (printerType == PrinterConstants.ConnectionType.BLUETOOTH.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", printerFile.getName()));

                                        // Reconnects only before the first Bluetooth print or when
                                        // the connection was made for another name, such as the
                                        // product or remote printer.
                                        if (!bluetoothReady || !printerName.equals(bluetoothConnectionName)) {
                                            connectBluetooth(printerName);
                                            try {
                                                Thread.sleep(1000);
                                                bluetoothReady = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // With no connection object, because no device was found,
                                        // nothing is sent, but the file is still marked and
                                        // deleted below.
                                        if (bluetoothConnection != null) {
                                            if (!bluetoothManager.isConnected()) {
                                                // If the manager reports no link, connectBluetooth
                                                // is retried back to back for up to 30 seconds. The
                                                // thread then waits one more second before it tries
                                                // to print.
                                                long timeout = System.currentTimeMillis() + 30 * 1000L;

                                                do {
                                                    connectBluetooth(printerName);
                                                } while (!bluetoothManager.isConnected() && System.currentTimeMillis() < timeout);

                                                try {
                                                    Thread.sleep(1000);
                                                    bluetoothReady = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Sends only when the manager reports it can print;
                                            // otherwise nothing goes out, but the file is still
                                            // deleted.
                                            if (bluetoothManager.canPrint()) {
                                                BluetoothPrintJob job = new BluetoothPrintJob(bluetoothConnection, printerDpi, printerWidth, (int) printerLineChars, printerEncoding);
                                                job.print(fileContent);
                                            }
                                        }
                                    } else if (printerType == PrinterConstants.ConnectionType.TCP.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", printerFile.getName()));

                                        // A new socket channel is made for each file, from the IP
                                        // address and port set by command 1040.
                                        SocketChannel socketChannel = new SocketChannel(printerIp, printerPort);
                                        PrintJob job = new PrintJob(socketChannel, printerDpi, printerWidth, (int) printerLineChars, printerEncoding);
                                        job.print(fileContent);
                                    } else if (printerType == PrinterConstants.ConnectionType.LOCAL.getValue()) {
                                        // Local printing goes only to the printer service with
                                        // this exact name, and any other local name prints
                                        // nothing. The one-second sleep falls after the Document
                                        // and its PrinterManager are created and before printing.
                                        if (printerName.equals("com.xcheng.printerservice")) {
                                            Document document = new Document(
                                                    new PrinterManager(getApplicationContext()),
                                                    printerDpi, printerWidth, (int) printerLineChars, printerEncoding);
                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            document.print(fileContent);
                                        }
                                    }

                                    // Every non-empty file that prints without throwing reaches
                                    // this point whatever the printer type or outcome, so a print
                                    // that sent nothing is not retried. An exception thrown while
                                    // printing skips this step and leaves the file for the next
                                    // pass.
                                    processedFiles.add(printerFile.getName());
                                    Logger.log(HardwareService.this, String.format("Printed file %s. Deleting...", printerFile.getName()));
                                    printerFile.delete();
                                }
                            }
                        }
                    }

                    // Product files carry their own printer in the file name, so each one may go
                    // to a different printer from the main one.
                    File productDir = new File(getFilesDir() + "/products/");
                    File[] productFiles = productDir.listFiles();
                    if (productFiles != null) {
                        for (File productFile: productFiles) {
                            if (!processedFiles.contains(productFile.getName())) {
                                // The file name carries the printer settings, separated by '-'.
                                String[] productParts = productFile.getName().split("-");

                                // Field 0 is not read. The rest are: 1 name, 2 type, 3 encoding, 4
                                // DPI, 5 characters per line, 6 IP address, 7 port and 8 MAC
                                // address, each empty when missing. For X-Bar-2-0-203-32 the
                                // printer is Bar, with type 2, encoding 0, DPI 203 and 32
                                // characters, which gives width 48 and port 9100. A hyphen inside
                                // the name shifts every later field.
                                if (productParts.length > 0) {
                                    String productPrinterNameFile = productParts.length > 1 ? productParts[1] : "";
                                    String productPrinterTypeFile = productParts.length > 2 ? productParts[2] : "";
                                    String productPrinterEncodingFile = productParts.length > 3 ? productParts[3] : "";
                                    String productPrinterDpiFile = productParts.length > 4 ? productParts[4] : "";
                                    String productPrinterLineCharsFile = productParts.length > 5 ? productParts[5] : "";
                                    String productPrinterIpFile = productParts.length > 6 ? productParts[6] : "";
                                    String productPrinterPortFile = productParts.length > 7 ? productParts[7] : "";
                                    String macAddress = productParts.length > 8 ? productParts[8] : "";

                                    Logger.log(HardwareService.this, String.format("Product Printer: %s.", productPrinterNameFile));
                                    productPrinterName = productPrinterNameFile;

                                    // Type, encoding, DPI and characters fall back to 0, 0, 203
                                    // and 48 when their field is empty. Unlike command 1040, these
                                    // defaults replace the earlier product values instead of
                                    // keeping them.
                                    int productPrinterType = 0;
                                    if (!productPrinterTypeFile.isEmpty()) {
                                        productPrinterType = Integer.parseInt(productPrinterTypeFile);
                                    }
                                    Logger.log(HardwareService.this, String.format("Product Printer Type: %d.", productPrinterType));

                                    int productPrinterEncoding = 0;
                                    if (!productPrinterEncodingFile.isEmpty()) {
                                        productPrinterEncoding = Integer.parseInt(productPrinterEncodingFile);
                                        Logger.log(HardwareService.this, String.format("Product Printer Encoding: %d.", productPrinterEncoding));
                                    }
                                    HardwareService.this.productPrinterEncoding = productPrinterEncoding;

                                    int productPrinterDpi = 203;
                                    if (!productPrinterDpiFile.isEmpty()) {
                                        productPrinterDpi = Integer.parseInt(productPrinterDpiFile);
                                        Logger.log(HardwareService.this, String.format("Product Printer DPI: %d.", productPrinterDpi));
                                    }
                                    HardwareService.this.productPrinterDpi = productPrinterDpi;

                                    float productPrinterLineChars = 48.0F;
                                    if (!productPrinterLineCharsFile.isEmpty()) {
                                        productPrinterLineChars = Integer.parseInt(productPrinterLineCharsFile);
                                        Logger.log(HardwareService.this, String.format("Product Printer Line Chars: %f.", productPrinterLineChars));
                                    }
                                    HardwareService.this.productPrinterLineChars = productPrinterLineChars;

                                    // This local printerWidth hides the main printer's field
                                    // within this block. Any count other than 24 or 32, including
                                    // an empty field, gives 68.
                                    float printerWidth = 68.0F;
                                    switch (productPrinterLineCharsFile) {
                                        case "24":
                                            printerWidth = 34.0F;
                                            break;
                                        case "32":
                                            printerWidth = 48.0F;
                                            break;
                                        default:
                                            printerWidth = 68.0F;
                                            break;
                                    }
                                    HardwareService.this.productPrinterWidth = printerWidth;

                                    String productPrinterIp = "";
                                    if (!productPrinterIpFile.isEmpty()) {
                                        productPrinterIp = productPrinterIpFile;
                                        Logger.log(HardwareService.this, String.format("Product Printer IP Address: %s.", productPrinterIp));
                                    }
                                    // IP address and port stay local and are used only by the TCP
                                    // branch below; 9100 is the default port.
                                    int productPrinterPort = 9100;
                                    if (!productPrinterPortFile.isEmpty() ) {
                                        productPrinterPort = Integer.parseInt(productPrinterPortFile);

                                        Logger.log(HardwareService.this, String.format("Product Printer Port: %d.", productPrinterPort));
                                    }

                                    // A SHARED product printer only has its MAC address logged.
                                    // None of the print branches below handles that type, so its
                                    // file is marked and deleted without output.
                                    if (productPrinterType == PrinterConstants.ConnectionType.SHARED.getValue()) {
                                        if (!macAddress.isEmpty()) {
                                            Logger.log(HardwareService.this, String.format("Product Printer MAC Address: %s.", macAddress));
                                        }
                                    } else if (productPrinterType == PrinterConstants.ConnectionType.BLUETOOTH.getValue()) {
                                        bluetoothManager.selectPrinter(productPrinterNameFile);
                                    }

                                    FileInputStream fileInputStream = new FileInputStream(productFile);
                                    BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
                                    String line;
                                    String fileContent = "";

                                    while ((line = br.readLine()) != null) {
                                        fileContent += line;
                                    }

                                    br.close();

                                    fileContent = fileContent.replace("\\n", "\n");

                                    if (!fileContent.isEmpty()) {
                                        Logger.log(HardwareService.this, String.format("Found a file %s.", productFile.getName()));
                                        if (productPrinterType == PrinterConstants.ConnectionType.USB.getValue()) {
                                            Logger.log(HardwareService.this, String.format("Printing file %s.", productFile.getName()));
                                            // Joined to what still waits for the USB permission's answer, which prints it all in order.
                                            synchronized (HardwareService.this) {
                                                pendingProductPrintData = pendingProductPrintData.isEmpty() ? fileContent : pendingProductPrintData + "\n" + fileContent;
                                            }
                                            // productUsbPermissionReceiver prints with the product
                                            // fields as they stand when the answer arrives, and a
                                            // later product file may already have changed them.
                                            requestProductUsbPermission();
                                        } else if (productPrinterType == PrinterConstants.ConnectionType.BLUETOOTH.getValue()) {
                                            Logger.log(HardwareService.this, String.format("Printing file %s.", productFile.getName()));
                                            // Unlike the main and remote queues, every Bluetooth
                                            // product file reconnects and waits one second, and
                                            // bluetoothReady is left unchanged. The product name
                                            // that connectBluetooth records makes the next main or
                                            // remote file reconnect.
                                            connectBluetooth(productPrinterNameFile);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            if (bluetoothConnection != null) {
                                                if (!bluetoothManager.isConnected()) {
                                                    long timeout = System.currentTimeMillis() + 30 * 1000L;

                                                    do {
                                                        connectBluetooth(productPrinterNameFile);
                                                    } while (!bluetoothManager.isConnected() && System.currentTimeMillis() < timeout);

                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                if (bluetoothManager.canPrint()) {
                                                    BluetoothPrintJob job = new BluetoothPrintJob(bluetoothConnection, productPrinterDpi, printerWidth, (int) productPrinterLineChars, productPrinterEncoding);
                                                    job.print(fileContent);
                                                }
                                            }
                                        } else if (productPrinterType == PrinterConstants.ConnectionType.TCP.getValue()) {
                                            Logger.log(HardwareService.this, String.format("Printing file %s.", productFile.getName()));
                                            // A new socket channel per file, to the IP address and
                                            // port taken from the file name; an empty IP address
                                            // is passed on unchanged.
                                            SocketChannel socketChannel = new SocketChannel(productPrinterIp, productPrinterPort);
                                            PrintJob job = new PrintJob(socketChannel, productPrinterDpi, printerWidth, (int) productPrinterLineChars, productPrinterEncoding);
                                            job.print(fileContent);
                                        } else if (productPrinterType == PrinterConstants.ConnectionType.LOCAL.getValue()) {
                                            // As in the main queue, only the local printer service
                                            // with this exact name is supported.
                                            if (productPrinterNameFile.equals("com.xcheng.printerservice")) {
                                                Document document = new Document(
                                                        new PrinterManager(getApplicationContext()),
                                                        productPrinterDpi, printerWidth, (int) productPrinterLineChars, productPrinterEncoding);
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                document.print(fileContent);
                                            }
                                        }

                                        processedFiles.add(productFile.getName());
                                        Logger.log(HardwareService.this, String.format("Printed file %s. Deleting...", productFile.getName()));
                                        productFile.delete();
                                    }
                                }
                            }
                        }
                    }

                    // Files here come from downloadRemoteFile, saveLocalPrintFile and the image
                    // strips of printImage and downloadAndPrintImage. All of them print with the
                    // current remote settings, which a newer remote command may have changed since
                    // the file was queued.
                    File remoteDir = new File(getFilesDir() + "/remote/");
                    File[] remoteFiles = remoteDir.listFiles();

                    if (remoteFiles != null) {
                        // In the order written: an image's strips PRINT<date><n> share the time up to the second.
                        Arrays.sort(remoteFiles, Comparator.comparingLong(File::lastModified)
                                .thenComparingInt((File f) -> f.getName().length()).thenComparing(File::getName));
                        // With equal modification times, PRINT<time>9.txt comes before
                        // PRINT<time>10.txt because the shorter name sorts first. Comparing names
                        // alone would put strip 10 before strip 9.
                        for (File remoteFile: remoteFiles) {
                            if (!processedFiles.contains(remoteFile.getName())) {
                                FileInputStream fileInputStream = new FileInputStream(remoteFile);
                                BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
                                String line;
                                String fileContent = "";

                                while ((line = br.readLine()) != null) {
                                    fileContent += line;
                                }

                                br.close();

                                fileContent = fileContent.replace("\\n", "\n");

                                if (!fileContent.isEmpty()) {
                                    Logger.log(HardwareService.this, String.format("Found a file %s.", remoteFile.getName()));

                                    if (remotePrinterType == PrinterConstants.ConnectionType.USB.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", remoteFile.getName()));

                                        // Joined to what still waits for the USB permission's answer, which prints it all in order.
                                        synchronized (HardwareService.this) {
                                            pendingRemotePrintData = pendingRemotePrintData.isEmpty() ? fileContent : pendingRemotePrintData + "\n" + fileContent;
                                        }

                                        // setupRemotePrinter may already have asked for this
                                        // permission when the command arrived. That earlier answer
                                        // prints only if this text was already appended by then.
                                        requestRemoteUsbPermission();
                                    } else if (remotePrinterType == PrinterConstants.ConnectionType.BLUETOOTH.getValue()) {
                                        Logger.log(HardwareService.this, String.format("Printing file %s.", remoteFile.getName()));

                                        // Same reconnect rule as the main queue, keyed on the
                                        // remote printer name.
                                        if (!bluetoothReady || !remotePrinterName.equals(bluetoothConnectionName)) {
                                            connectBluetooth(remotePrinterName);

                                            try {
                                                Thread.sleep(1000);
                                                bluetoothReady = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (bluetoothConnection != null) {
                                            if (!bluetoothManager.isConnected()) {
                                                long timeout = System.currentTimeMillis() + 30 * 1000L;

                                                do {
                                                    connectBluetooth(remotePrinterName);
                                                } while (!bluetoothManager.isConnected() && System.currentTimeMillis() < timeout);

                                                try {
                                                    Thread.sleep(1000);
                                                    bluetoothReady = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if (bluetoothManager.canPrint()) {
                                                // Uses remotePrinterWidth, which setupRemotePrinter
                                                // sets from the paper size code.
                                                BluetoothPrintJob job = new BluetoothPrintJob(bluetoothConnection, remotePrinterDpi, remotePrinterWidth, (int) remotePrinterLineChars, remotePrinterEncoding);
                                                job.print(fileContent);
                                            }
                                        }
                                    } else if (remotePrinterType == PrinterConstants.ConnectionType.TCP.getValue()) {
                                        // Remote files are not sent to TCP printers.
                                    } else if (remotePrinterType == PrinterConstants.ConnectionType.SHARED.getValue()) {
                                        // Remote files are not sent to shared printers.
                                    } else if (remotePrinterType == PrinterConstants.ConnectionType.LOCAL.getValue()) {
                                        // setupRemotePrinter gives this name the LOCAL type when
                                        // no scanned printer matched it.
                                        if (remotePrinterName.equals("com.xcheng.printerservice")) {
                                            Document document = new Document(
                                                    new PrinterManager(getApplicationContext()),
                                                    remotePrinterDpi, remotePrinterWidth, (int) remotePrinterLineChars, remotePrinterEncoding);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            document.print(fileContent);
                                        }
                                    }

                                    // TCP and SHARED remote files also reach this point, so they
                                    // are deleted without being sent.
                                    processedFiles.add(remoteFile.getName());
                                    Logger.log(HardwareService.this, String.format("Printed file %s. Deleting...", remoteFile.getName()));
                                    remoteFile.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The exception ends only this pass, and the while loop starts the next one at
                    // once.
                    Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints the main printer's pending text once USB permission is granted. A denial, a missing
     * device extra or an empty buffer prints nothing, and the text stays queued for a later grant.
     */
    private final BroadcastReceiver mainUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // All three receivers listen for the same action, so one answer reaches every receiver
            // that is registered, and each one prints only its own buffer.
            if ("pt.torvelio.pdv.USB_PERMISSION".equals(action)) {
                // Holds the service's monitor, so PrintQueueThread cannot append text between the
                // print and the clearing of the buffer.
                synchronized (HardwareService.this) {
                    UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                if (pendingPrintData != null && !pendingPrintData.isEmpty()) {
                                    // The printer is looked up again by name rather than taken
                                    // from the intent's device. The line width passed is one less
                                    // than the configured count, for example 47 for 48. The buffer
                                    // is emptied only after print returns, so after an exception
                                    // the text stays and goes out with the next grant.
                                    PrintJob printJob = new PrintJob(UsbPrinterFinder.findPrinter(HardwareService.this, printerName), printerDpi, printerWidth, (int) (printerLineChars - 1), printerEncoding);
                                    printJob.print(pendingPrintData);
                                    pendingPrintData = "";
                                }
                            } catch (Exception ex) {
                                Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same steps as the main receiver, but for the product buffer and the product fields, which
     * hold the values from the last product file read.
     */
    private final BroadcastReceiver productUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("pt.torvelio.pdv.USB_PERMISSION".equals(action)) {
                synchronized (HardwareService.this) {
                    UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                if (pendingProductPrintData != null && !pendingProductPrintData.isEmpty()) {
                                    // The line count is again one less than the stored value, so
                                    // 32 characters become 31.
                                    PrintJob printJob = new PrintJob(UsbPrinterFinder.findPrinter(HardwareService.this, productPrinterName), productPrinterDpi, productPrinterWidth, (int) (productPrinterLineChars - 1), productPrinterEncoding);
                                    printJob.print(pendingProductPrintData);
                                    pendingProductPrintData = "";
                                }
                            } catch (Exception ex) {
                                Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Same pattern for the remote buffer, using the settings chosen by setupRemotePrinter.
     */
    private final BroadcastReceiver remoteUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("pt.torvelio.pdv.USB_PERMISSION".equals(action)) {
                synchronized (HardwareService.this) {
                    UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbManager != null && usbDevice != null) {
                            try {
                                if (pendingRemotePrintData != null && !pendingRemotePrintData.isEmpty()) {
                                    PrintJob printJob = new PrintJob(UsbPrinterFinder.findPrinter(HardwareService.this, remotePrinterName), remotePrinterDpi, remotePrinterWidth, (int) (remotePrinterLineChars - 1), remotePrinterEncoding);
                                    printJob.print(pendingRemotePrintData);
                                    pendingRemotePrintData = "";
                                }
                            } catch (Exception ex) {
                                Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles every message the VPN connection has buffered and replies to each one. A line goes
     * first to handleVpnCommand, and when that returns empty, to handleCommand, so ordinary
     * command codes can also arrive over the VPN. Each reply is sent, even when it is ERROR.
     */
    private void processVpnBuffer()
    {
        try {
            if (vpnServer != null && !vpnServer.isEmpty()) {
                ConnectionManager manager = ConnectionManager.getInstance(HardwareService.this);
                if (manager != null) {
                    String buffer = manager.getReceived();
                    if (buffer != null && !buffer.isEmpty()) {
                        String[] listItems = buffer.split("\n");

                        // The buffer is cleared right after it is read and before the slower
                        // handling, so new messages can collect while this batch runs. An
                        // exception from one item skips the items after it.
                        manager.clearReceived();

                        for (String item: listItems) {
                            String result = handleVpnCommand(item);
                            if (result.isEmpty()) {
                                result = handleCommand(item);
                            }
                            manager.sendMessage(result);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(this, String.format("Error! %s", e.getMessage()));
        }
    }

    /**
     * Connects on a separate thread, so onStartCommand does not wait for connect to return.
     * Nothing happens when no server address was given.
     */
    private void startVpnClient()
    {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (vpnServer != null && !vpnServer.isEmpty()) {
                        Logger.log(HardwareService.this, String.format("Starting VPN Client. Connecting to %s...", vpnServer));
                        ConnectionManager manager = new ConnectionManager(HardwareService.this, vpnServer);
                        try {
                            manager.connect();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.log(HardwareService.this, String.format("Error! %s", e.getMessage()));
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(this, String.format("Error! %s", e.getMessage()));
        }
    }

    /**
     * Stops the manager that getInstance returns, if there is one; skipped when no server address
     * was set.
     */
    private void stopVpnClient()
    {
        try {
            if (vpnServer != null && !vpnServer.isEmpty()) {
                ConnectionManager manager = ConnectionManager.getInstance(HardwareService.this);
                if (manager != null) {
                    Logger.log(this, "Stopping VPN Client...");
                    manager.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(this, String.format("Error! %s", e.getMessage()));
        }
    }

    /**
     * Handles VPNCMD messages and returns empty for anything it does not answer, so
     * processVpnBuffer passes that line on to handleCommand.
     */
    private String handleVpnCommand(String input)
    {
        if (input.contains("VPNCMD")) {
            // Fields: parts[1] is the verb. For SAVE, parts[2] is the target device id, parts[3]
            // the printer name, parts[5] the file name, parts[6] the Base64 content and parts[7]
            // the action; parts[4] is not read. This split drops trailing empty fields, and a
            // message with too few fields throws out to processVpnBuffer.
            String[] parts = input.split("\\|");

            if ("SAVE".equals(parts[1])) {
                String action = parts[7];
                // Action 1 stores the decoded bytes as a print file, and action 2 treats them as
                // an image to scale and split. Other actions, or a SAVE meant for another device
                // id, return empty.
                if (action.equals("1") || action.equals("2")) {
                    if (deviceId.equals(parts[2])) {
                        byte[] bytes = Base64.decode(parts[6], Base64.DEFAULT);
                        String fileName = parts[5];
                        String printerName = parts[3];

                        // A file name containing _58mm selects size 58 and any other name 80. The
                        // remote printer is set before the bytes are queued.
                        this.setupRemotePrinter(printerName, fileName.contains("_58mm") ? "58" : "80");

                        try {
                            if (action.equals("1")) {
                                saveLocalPrintFile(bytes);
                            } else {
                                this.printImage(bytes);
                            }

                            Logger.log(this, String.format("VPN: New file: %s. Printer: %s", fileName, printerName));
                            return "OK";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("CHECK".equals(parts[1])) {
                // Replies with the device id and model, ending in an underscore, as <id>|<model>_.
                return String.format("%s|%s_", deviceId, Build.MODEL);
            }
        }
        return "";
    }

    /**
     * Writes the bytes unchanged into the remote folder as a .txt file for the queue thread to
     * read as text. The name is PRINT followed by the day, month, year, hour, minute and second
     * run together.
     */
    private void saveLocalPrintFile(byte[] bitmapContent)
    {
        try {
            File dir = new File(getFilesDir() + "/remote/");

            // mkdirs creates the remote folder on first use; until it exists, the queue thread's
            // listFiles returns null for it.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date datetime = new Date(System.currentTimeMillis());

            String fileName = String.format("PRINT%s.txt", sdf.format(datetime)
                    .trim()
                    .replace("/", "")
                    .replace(":", "")
                    .replace(" ", ""));

            File file = new File(dir, fileName);
            file.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(bitmapContent);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales a decoded image to the remote paper width, cuts it into strips and writes each strip
     * as a markup file in the remote folder, for the queue thread to print in order.
     */
    private void printImage(byte[] bitmapData)
    {
        try {
            // decodeByteArray returns null for data it cannot decode. The getWidth call then
            // throws, and the outer catch ends the method with nothing written.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
            Log.d("BITMAP WIDTH", String.valueOf(bitmap.getWidth()));
            Log.d("BITMAP HEIGHT", String.valueOf(bitmap.getHeight()));

            // Width handed to the image encoders: 12 pixels per character, so 48 characters give
            // 576 and 32 give 384. The bitmap itself is scaled from the paper width below, so the
            // two widths can differ.
            int remotePrinterWidthPixels = (int) (remotePrinterLineChars * 12);

            try {
                // Millimetres to pixels: 68 / 25.4 = 2.677 inches, and 2.677 × 203 DPI = 543.4,
                // floored to 543. The height keeps the aspect ratio, so an 800 × 1200 image
                // becomes 543 × 815, since 543 × 1.5 = 814.5 rounds up.
                double widthInInches = remotePrinterWidth / 25.4;
                Log.d("MMTOPX", String.valueOf(widthInInches));
                double mmToPx = widthInInches * remotePrinterDpi;
                Log.d("MMTOPX", String.valueOf(mmToPx));
                int targetWidth = (int) Math.floor(mmToPx);
                int targetHeight = Math.round(targetWidth * (float) bitmap.getHeight() / bitmap.getWidth());
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                Log.d("PRINTER WIDTH", String.valueOf(remotePrinterWidth));
                Log.d("TARGET WIDTH", String.valueOf(targetWidth));
                Log.d("TARGET HEIGHT", String.valueOf(targetHeight));

                // Split the image into strips of at most 256 pixels high.
                List<Bitmap> segments = new ArrayList<Bitmap>();
                int y = 0;
                int segmentHeight = 256;

                // For a height of 815, the strips are 256, 256, 256 and 47 pixels. The last strip
                // takes only what remains, so no strip reaches past the bitmap.
                while (y < targetHeight) {
                    int chunkHeight = ((y + segmentHeight) >= targetHeight) ? (targetHeight - y) : segmentHeight;
                    Bitmap chunk = Bitmap.createBitmap(resizedBitmap, 0, y, targetWidth, chunkHeight);
                    segments.add(chunk);
                    y = y + segmentHeight;
                }

                Log.d("SEGMENTS", String.valueOf(segments.size()));

                Logger.log(HardwareService.this, "Printing remote file.");

                int counter = 1;
                for (Bitmap segment: segments) {
                    // The encoder depends on the printer name: the local printer service gets its
                    // own image encoding, and every other printer gets the ESC/POS one. Both
                    // results are wrapped in the [C]<img> markup.
                    String sb = remotePrinterName.equals("com.xcheng.printerservice") ?
                            String.format("[C]<img>%s</img>", XchengImageEncoder.encode(segment, remotePrinterWidthPixels)) :
                            String.format("[C]<img>%s</img>", EscPosImageEncoder.encode(segment, remotePrinterWidthPixels));
                    // Each strip's name adds the counter to the timestamp, giving
                    // PRINT<time>1.txt, PRINT<time>2.txt and so on, which the remote section's
                    // sort puts back in order.
                    PrintFileWriter.writeFile(
                            getApplicationContext(),
                            sb,
                            String.format("PRINT%s%d.txt", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()))
                                    .trim()
                                    .replace("/", "")
                                    .replace(":", "")
                                    .replace(" ", ""), counter), "/remote/");

                    counter++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads an image from a URL and then prepares it exactly as printImage does: scaled to the
     * remote paper width, split into strips of up to 256 pixels and written as numbered files in
     * the remote folder.
     */
    private void downloadAndPrintImage(String imageUrl)
    {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            // Only the content length is read from this connection; the bytes come through
            // openStream.
            URLConnection con = url.openConnection();
            int contentLength = con.getContentLength();
            DataInputStream stream = new DataInputStream(url.openStream());
            // When the length is known, the buffer has exactly that size and readFully fills it,
            // throwing EOFException if the stream ends early. An unknown length of -1 gives an
            // empty buffer, which readFully leaves empty.
            byte[] buffer = new byte[Math.max(contentLength, 0)];
            stream.readFully(buffer);
            // Without a content length, the image is read to the end of the stream
            if (contentLength < 0) {
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                byte[] chunk = new byte[5120];
                int n;
                while ((n = stream.read(chunk)) > 0) {
                    rest.write(chunk, 0, n);
                }
                buffer = rest.toByteArray();
            }
            stream.close();

            // A null from decodeByteArray makes getWidth throw; the outer catch logs it, and
            // nothing is written.
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            Log.d("BITMAP WIDTH", String.valueOf(bitmap.getWidth()));
            Log.d("BITMAP HEIGHT", String.valueOf(bitmap.getHeight()));

            // As in printImage, the encoders get 12 pixels per character, while the bitmap is
            // scaled by millimetres and DPI. With 58 settings that means 384 against floor(48 /
            // 25.4 × 203) = 383.
            int remotePrinterWidthPixels = (int) (remotePrinterLineChars * 12);

            try {
                double widthInInches = remotePrinterWidth / 25.4;
                Log.d("MMTOPX", String.valueOf(widthInInches));
                double mmToPx = widthInInches * remotePrinterDpi;
                Log.d("MMTOPX", String.valueOf(mmToPx));
                int targetWidth = (int) Math.floor(mmToPx);
                int targetHeight = Math.round(targetWidth * (float) bitmap.getHeight() / bitmap.getWidth());
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                Log.d("PRINTER WIDTH", String.valueOf(remotePrinterWidth));
                Log.d("TARGET WIDTH", String.valueOf(targetWidth));
                Log.d("TARGET HEIGHT", String.valueOf(targetHeight));

                // Split the image into strips of at most 256 pixels high.
                List<Bitmap> segments = new ArrayList<Bitmap>();
                int y = 0;
                int segmentHeight = 256;

                while (y < targetHeight) {
                    int chunkHeight = ((y + segmentHeight) >= targetHeight) ? (targetHeight - y) : segmentHeight;
                    Bitmap chunk = Bitmap.createBitmap(resizedBitmap, 0, y, targetWidth, chunkHeight);
                    segments.add(chunk);
                    y = y + segmentHeight;
                }

                Log.d("SEGMENTS", String.valueOf(segments.size()));

                Logger.log(HardwareService.this, "Printing remote file.");

                int counter = 1;
                for (Bitmap segment: segments) {
                    String sb = remotePrinterName.equals("com.xcheng.printerservice") ?
                            String.format("[C]<img>%s</img>", XchengImageEncoder.encode(segment, remotePrinterWidthPixels)) :
                            String.format("[C]<img>%s</img>", EscPosImageEncoder.encode(segment, remotePrinterWidthPixels));
                    PrintFileWriter.writeFile(
                            getApplicationContext(),
                            sb,
                            String.format("PRINT%s%d.txt", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()))
                                    .trim()
                                    .replace("/", "")
                                    .replace(":", "")
                                    .replace(" ", ""), counter), "/remote/");

                    counter++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(this, String.format("Error! %s", e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(this, String.format("Error! %s", e.getMessage()));
        }
    }

    /**
     * Connects to the device that findDevice returns for the given name and records the connection
     * and the name in fields shared by all queues. Returns false when there is no manager, no
     * device or an exception. Every caller in this class ignores the result and checks
     * bluetoothConnection or the manager's state instead.
     */
    private boolean connectBluetooth(String name)
    {
        Logger.log(HardwareService.this, "Trying to connect service to bluetooth printer...");

        try {
            if (bluetoothManager != null) {
                BluetoothDevice device = bluetoothManager.findDevice(name, getApplicationContext());
                if (device != null) {
                    // Each call replaces the previous connection object. The name is recorded only
                    // after connect returns without throwing.
                    bluetoothConnection = new BluetoothConnection(bluetoothManager.getAdapter(), device);
                    bluetoothConnection.connect();
                    bluetoothConnectionName = name;
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.logException(this, "Setup Bluetooth Printer", ex.getMessage(), ex.getStackTrace());
        }
        return false;
    }

    /**
     * Asks for permission on the USB device that matches the main printer name, and the answer
     * comes back as a broadcast to mainUsbPermissionReceiver. When no matching device is found,
     * nothing is requested and any pending text waits for a later call.
     */
    private void requestMainUsbPermission()
    {
        try {
            Logger.log(HardwareService.this, String.format("Checking USB connection for printer %s", printerName));

            UsbChannel usbConnection = UsbPrinterFinder.findPrinter(this, printerName);
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);

            Logger.log(HardwareService.this, String.format("USB Connection %s.", usbConnection != null ? "OK" : "NULL"));
            Logger.log(HardwareService.this, String.format("USB Manager %s.", usbManager == null ? "NULL" : "OK"));

            if (usbConnection != null && usbManager != null) {
                Logger.log(HardwareService.this, "Requesting USB permission...");

                // The PendingIntent is mutable so the system can add the device and grant extras
                // that the receiver reads; setPackage keeps the broadcast inside this app.
                int flags = PendingIntent.FLAG_MUTABLE;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.pdv.USB_PERMISSION").setPackage(getPackageName()), flags);
                IntentFilter filter = new IntentFilter("pt.torvelio.pdv.USB_PERMISSION");

                // The receiver is registered before the request, so the answer cannot arrive
                // before anything listens for it.
                registerReceiver(mainUsbPermissionReceiver, filter);
                usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);

                Logger.log(HardwareService.this, "USB permission requested.");
            }
        } catch (Exception ex) {
            Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Same steps for the product printer named by the last product file read, with the answer
     * going to productUsbPermissionReceiver.
     */
    private void requestProductUsbPermission()
    {
        try {
            Logger.log(HardwareService.this, String.format("Checking USB connection for product printer %s", productPrinterName));

            UsbChannel usbConnection = UsbPrinterFinder.findPrinter(this, productPrinterName);
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);

            Logger.log(HardwareService.this, String.format("USB Connection %s.", usbConnection != null ? "OK" : "NULL"));
            Logger.log(HardwareService.this, String.format("USB Manager %s.", usbManager == null ? "NULL" : "OK"));

            if (usbConnection != null && usbManager != null) {
                Logger.log(HardwareService.this, "Requesting USB permission...");

                int flags = PendingIntent.FLAG_MUTABLE;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.pdv.USB_PERMISSION").setPackage(getPackageName()), flags);
                IntentFilter filter = new IntentFilter("pt.torvelio.pdv.USB_PERMISSION");

                registerReceiver(productUsbPermissionReceiver, filter);
                usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);

                Logger.log(HardwareService.this, "USB permission requested.");

            }
        } catch (Exception ex) {
            Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Same steps for the remote printer, with the answer going to remoteUsbPermissionReceiver.
     * Both setupRemotePrinter and each remote USB file call it.
     */
    private void requestRemoteUsbPermission()
    {
        try {
            Logger.log(HardwareService.this, String.format("Checking USB connection for product printer %s", remotePrinterName));

            UsbChannel usbConnection = UsbPrinterFinder.findPrinter(this, remotePrinterName);
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);

            Logger.log(HardwareService.this, String.format("USB Connection %s.", usbConnection != null ? "OK" : "NULL"));
            Logger.log(HardwareService.this, String.format("USB Manager %s.", usbManager == null ? "NULL" : "OK"));

            if (usbConnection != null && usbManager != null) {
                Logger.log(HardwareService.this, "Requesting USB permission...");

                int flags = PendingIntent.FLAG_MUTABLE;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.pdv.USB_PERMISSION").setPackage(getPackageName()), flags);
                IntentFilter filter = new IntentFilter("pt.torvelio.pdv.USB_PERMISSION");

                registerReceiver(remoteUsbPermissionReceiver, filter);
                usbManager.requestPermission(usbConnection.getDevice(), permissionIntent);

                Logger.log(HardwareService.this, "USB permission requested.");

            }
        } catch (Exception ex) {
            Logger.logException(HardwareService.this, "HardwareService", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the remote printer by name from the scanned USB, Bluetooth and TCP printers or the
     * local printer service, and sets its line count and paper width from the size code. Name and
     * type are cleared first, so when nothing matches, the name stays empty and the type stays 0.
     */
    private void setupRemotePrinter(String printerNameFile, String printerSize)
    {
        try {
            Logger.log(this, String.format("Printer: %s. Size: %s", printerNameFile, printerSize));

            remotePrinterName = "";
            remotePrinterType = 0;

            // Manager and scanner are created here when missing, so this method works whether it
            // or searchPrinters runs first.
            if (bluetoothManager == null) {
                bluetoothManager = new BluetoothManager(getApplicationContext());
                bluetoothManager.initialize();
            }

            if (printerScanner == null) {
                printerScanner = new PrinterScanner(this, bluetoothManager);
            }

            // Each call scans afresh. The lists are searched in the order USB, Bluetooth, TCP, and
            // a later match overrides an earlier one, though a USB match has already requested
            // permission by then.
            ArrayList<PrinterInfo> usbPrinters = printerScanner.getUsbPrinters();
            ArrayList<PrinterInfo> bluetoothPrinters = printerScanner.getBluetoothPrinters();
            ArrayList<PrinterInfo> tcpPrinters = printerScanner.getTcpPrinters();

            for (PrinterInfo usbPrinter: usbPrinters) {
                if (usbPrinter.getName().equals(printerNameFile)) {
                    remotePrinterName = usbPrinter.getName();
                    remotePrinterType = usbPrinter.getType();
                    requestRemoteUsbPermission();
                    break;
                }
            }

            for (PrinterInfo bluetoothPrinter: bluetoothPrinters) {
                if (bluetoothPrinter.getName().equals(printerNameFile)) {
                    remotePrinterName = bluetoothPrinter.getName();
                    remotePrinterType = bluetoothPrinter.getType();
                    bluetoothManager.selectPrinter(remotePrinterName);
                    break;
                }
            }

            for (PrinterInfo tcpPrinter: tcpPrinters) {
                if (tcpPrinter.getName().equals(printerNameFile)) {
                    remotePrinterName = tcpPrinter.getName();
                    remotePrinterType = tcpPrinter.getType();
                    break;
                }
            }

            // The local printer service is not among the scanned printers, so it is matched by its
            // exact name here and given the LOCAL type.
            if (remotePrinterName == null || remotePrinterName.isEmpty()) {
                Logger.log(HardwareService.this, String.format("Printer: %s", printerNameFile));
                if (printerNameFile.equals("com.xcheng.printerservice")) {
                    remotePrinterName = printerNameFile;
                    remotePrinterType = PrinterConstants.ConnectionType.LOCAL.getValue();
                }
            }

            if (remotePrinterName != null && !remotePrinterName.isEmpty()) {
                Logger.log(HardwareService.this, "Printer found.");

                // Size codes 80, 58 and 40 give 48, 32 and 24 characters with widths 68, 48 and
                // 34. Any other code, or no printer found, leaves the previous line count and
                // width.
                switch (printerSize) {
                    case "80":
                        remotePrinterLineChars = 48.0F;
                        remotePrinterWidth = 68.0F;
                        break;
                    case "58":
                        remotePrinterLineChars = 32.0F;
                        remotePrinterWidth = 48.0F;
                        break;
                    case "40":
                        remotePrinterLineChars = 24;
                        remotePrinterWidth = 34;
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.log(this, String.format("Error! %s", ex.getMessage()));
        }
    }

    /**
     * Rebuilds printerList from a fresh scan as name=type strings: USB first, then Bluetooth, then
     * TCP.
     */
    private void searchPrinters()
    {
        Logger.log(this, "Searching printers.");

        // A new list is assigned instead of the old one being cleared, so code still looping over
        // the previous list sees no change.
        printerList = new ArrayList<>();

        // The scanner is created only once, with whichever Bluetooth manager exists at that
        // moment.
        if (printerScanner == null) {
            printerScanner = new PrinterScanner(this, bluetoothManager);
        }

        ArrayList<PrinterInfo> usbPrinters = printerScanner.getUsbPrinters();
        ArrayList<PrinterInfo> bluetoothPrinters = printerScanner.getBluetoothPrinters();
        ArrayList<PrinterInfo> tcpPrinters = printerScanner.getTcpPrinters();

        for (PrinterInfo usbPrinter: usbPrinters) {
            printerList.add(String.format("%s=%d", usbPrinter.getName(), usbPrinter.getType()));
        }

        for (PrinterInfo bluetoothPrinter: bluetoothPrinters) {
            printerList.add(String.format("%s=%d", bluetoothPrinter.getName(), bluetoothPrinter.getType()));
        }

        for (PrinterInfo tcpPrinter: tcpPrinters) {
            printerList.add(String.format("%s=%d", tcpPrinter.getName(), tcpPrinter.getType()));
        }
    }

    /**
     * Serves one TCP client: each line read gets one reply line, until the client closes its side
     * or an error closes the socket.
     */
    public class ClientConnectionThread extends Thread
    {
        private Socket socket;

        public ClientConnectionThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run()
        {
            try {
                InputStream input = socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                OutputStream output = socket.getOutputStream();
                // Auto-flush sends each println to the client at once, so a client can wait for
                // each reply before sending its next line.
                PrintWriter writer = new PrintWriter(output, true);

                String line;

                reader.mark(10000);
                while ((line = reader.readLine()) != null) {
                    Logger.log(HardwareService.this, "Received line: " + line);

                    boolean sendToVpn = false;
                    // Any line containing VPN has its VPN_START| and |VPN_END wrappers removed and
                    // is forwarded over the VPN connection. Its reply is whatever arrives within
                    // 60 ms, possibly empty. Other lines go to handleCommand.
                    if (line.contains("VPN")) {
                        sendToVpn = true;
                        line = line.replace("VPN_START|", "")
                                .replace("|VPN_END", "");
                    }

                    String result = !sendToVpn ? handleCommand(line) : sendVpnCommand(line, 60);

                    writer.println(result);
                }
                reader.reset();

                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listens on PrinterConstants.SERVER_PORT on all interfaces and starts a
     * ClientConnectionThread for each accepted client, so several clients are served at once.
     */
    public class ServerThread extends Thread
    {
        @Override
        public void run()
        {
            int serverPort = PrinterConstants.SERVER_PORT;

            Logger.log(HardwareService.this, "Starting ServerThread...");

            try {
                ServerSocket serverSocket = new ServerSocket();
                // Reuse must be set before bind; it lets a new server bind while connections from
                // a closed earlier server linger.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(serverPort));
                listeningSocket = serverSocket;
                Logger.log(HardwareService.this, "Server is listening on port " + serverPort);

                // The loop ends only when accept throws, for example when onDestroy closes
                // listeningSocket. The IOException is then printed, and the thread ends.
                while (true) {
                    Socket socket = serverSocket.accept();
                    Logger.log(HardwareService.this, "New client connected");
                    new ClientConnectionThread(socket).start();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Downloads a ready print file from a URL into the remote folder under a PRINT timestamp name,
     * for the queue thread to print with the remote settings.
     */
    private void downloadRemoteFile(String fileUrl)
    {
        try {
            URL url = new URL(fileUrl);
            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            // Buffers 5120 bytes, the same size as the copy chunk below.
            BufferedInputStream bis = new BufferedInputStream(is, 5120);


            File dir = new File(getFilesDir() + "/remote/");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date datetime = new Date(System.currentTimeMillis());

            String fileName = String.format("PRINT%s.txt", sdf.format(datetime)
                    .trim()
                    .replace("/", "")
                    .replace(":", "")
                    .replace(" ", ""));

            // Downloaded beside the folder, then moved in, so the print queue never reads it half written.
            File file = new File(getFilesDir(), fileName);
            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] byteChunk = new byte[5120];
            int n;

            // read returns -1 at the end of the stream, which ends the copy.
            while ( (n = bis.read(byteChunk)) > 0 ) {
                fileOutputStream.write(byteChunk, 0, n);
            }

            fileOutputStream.flush();
            fileOutputStream.close();
            bis.close();
            file.renameTo(new File(dir, fileName));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
