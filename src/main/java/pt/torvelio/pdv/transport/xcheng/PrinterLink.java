/*
 * Binds to the device's printer service and forwards bytes to it. connect() only requests the
 * binding. The service proxy is set asynchronously in onServiceConnected, which then calls the
 * ConnectionCallback. init() registers the callback, so it must run only after that point. write()
 * sends bytes while the service is bound and logs and drops them otherwise.
 */
package pt.torvelio.pdv.transport.xcheng;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import pt.torvelio.pdv.Logger;

/**
 * The link to the device's printer service: binds to it, registers the callback and sends bytes.
 */
public class PrinterLink {
    /**
     * The package and action together select the service that connect() binds to.
     */
    public static final String SERVICE_PACKAGE = "com.xcheng.printerservice";
    public static final String SERVICE_INTERFACE = "com.xcheng.printerservice.IPrinterService";

    public interface ConnectionCallback {
        void onConnected();
    }

    private final Context context;
    private final ConnectionCallback connectionCallback;
    private PrinterService service;
    private String printerName;

    /**
     * One callback object is used both for registration and for every printBytes call, and it only
     * logs what the service reports.
     */
    private final PrinterCallback callback = new PrinterCallback.CallbackStub() {
        @Override
        public void onError(int error, String message) {
            Logger.log(context, String.format("Printer error %d: %s", error, message));
        }

        @Override
        public void onProgress(long progress, long total) {
            Logger.log(context, String.format("Printer progress %d/%d", progress, total));
        }

        @Override
        public void onFinished() {
            Logger.log(context, "Printer finished.");
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Turns the raw binder into the service interface before the caller is told that the
            // link is ready.
            service = PrinterService.ServiceStub.asInterface(binder);
            connectionCallback.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, writes are logged and dropped until the service binds again.
            service = null;
        }
    };

    public PrinterLink(Context context, ConnectionCallback connectionCallback) {
        this.context = context;
        this.connectionCallback = connectionCallback;
    }

    public void connect() {
        Intent intent = new Intent(SERVICE_INTERFACE);
        intent.setPackage(SERVICE_PACKAGE);
        // bindService returns false when no service matches the intent. That is only logged, and
        // onConnected is never called.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger.log(context, "Printer service not found.");
        }
    }

    public void init() {
        try {
            service.registerCallback(callback);
        } catch (RemoteException e) {
            Logger.log(context, "Printer callback error: " + e.getMessage());
        }
    }

    public void write(byte[] bytes) {
        if (service == null) {
            Logger.log(context, "Printer service not connected.");
            return;
        }
        try {
            service.printBytes(bytes, callback);
        } catch (RemoteException e) {
            Logger.log(context, "Printer write error: " + e.getMessage());
        }
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }
}
