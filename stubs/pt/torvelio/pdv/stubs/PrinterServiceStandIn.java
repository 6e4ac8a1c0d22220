/*
 * Stand-in for the POS device's printer service (package com.xcheng.printerservice, a device
 * service not to be had here). install() registers it with Robolectric as the service that a bind
 * to com.xcheng.printerservice.IPrinterService reaches, as the device has it installed. It appends
 * the bytes of each printBytes call to a file and tells the caller's callback that it finished.
 */
package pt.torvelio.pdv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrinterServiceStandIn extends Binder {
    private static final String PACKAGE = "com.xcheng.printerservice";
    private static final String SERVICE = "com.xcheng.printerservice.IPrinterService";
    private static final String CALLBACK = "com.xcheng.printerservice.IPrinterCallback";
    private static final int REGISTER_CALLBACK = FIRST_CALL_TRANSACTION + 3;
    private static final int PRINT_BYTES = FIRST_CALL_TRANSACTION + 14;
    private static final int CALLBACK_FINISHED = FIRST_CALL_TRANSACTION + 2;

    private final File output;
    public volatile IBinder registeredCallback;

    private PrinterServiceStandIn(File output) {
        this.output = output;
    }

    public static PrinterServiceStandIn install(Application application, File output) {
        PrinterServiceStandIn service = new PrinterServiceStandIn(output);
        Intent bind = new Intent(SERVICE).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(PACKAGE, PACKAGE + ".PrinterService"), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case REGISTER_CALLBACK:
                data.enforceInterface(SERVICE);
                registeredCallback = data.readStrongBinder();
                reply.writeNoException();
                return true;
            case PRINT_BYTES:
                data.enforceInterface(SERVICE);
                byte[] bytes = data.createByteArray();
                IBinder callback = data.readStrongBinder();
                try (FileOutputStream out = new FileOutputStream(output, true)) {
                    out.write(bytes);
                } catch (IOException e) {
                    throw new RemoteException(e.getMessage());
                }
                reply.writeNoException();
                if (callback != null) {
                    Parcel finished = Parcel.obtain();
                    finished.writeInterfaceToken(CALLBACK);
                    callback.transact(CALLBACK_FINISHED, finished, null, FLAG_ONEWAY);
                    finished.recycle();
                }
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
