/*
 * Client side of a Binder interface to a printer service in another process. asInterface turns the
 * service's binder into a PrinterService. It returns the local object when the service lives in
 * the same process. Otherwise it returns a ServiceProxy, which packs each call into a Parcel,
 * sends it with a blocking transact, and rethrows any exception the service reported. Callbacks
 * travel as binders, so the service can call back through PrinterCallback.
 */
package pt.torvelio.pdv.transport.xcheng;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * M8 Service
 */
public interface PrinterService extends IInterface {

    void registerCallback(PrinterCallback callback) throws RemoteException;

    void print(String filePath, PrinterCallback callback) throws RemoteException;

    void printBytes(byte[] bytes, PrinterCallback callback) throws RemoteException;

    abstract class ServiceStub extends Binder implements PrinterService {

        /**
         * Written as the interface token of every call. The service checks it against its own
         * descriptor.
         */
        private static final String DESCRIPTOR = "com.xcheng.printerservice.IPrinterService";

        /**
         * Offsets from FIRST_CALL_TRANSACTION that must match the remote interface's method
         * positions exactly. A wrong value would invoke a different remote method.
         */
        static final int TRANSACTION_REGISTER_CALLBACK  = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_PRINT              = (FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_PRINT_BYTES        = (FIRST_CALL_TRANSACTION + 14);


        public static PrinterService asInterface(IBinder iBinder) {
            // A null binder, for example before the service is bound, yields null.
            if (iBinder == null) return null;

            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);

            if ((iInterface != null) && (iInterface instanceof PrinterService)) {
                return (PrinterService) iInterface;
            }

            // The binder belongs to another process, so calls are marshalled through the proxy.
            return new ServiceStub.ServiceProxy(iBinder);
        }


        public static class ServiceProxy implements PrinterService {

            private IBinder remote;

            ServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    // Flags 0 makes the call synchronous: the caller waits until the service has
                    // handled it and replied.
                    remote.transact(TRANSACTION_REGISTER_CALLBACK, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void print(String filePath, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the service's read order: token, then path, then
                    // callback.
                    data.writeString(filePath);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    remote.transact(TRANSACTION_PRINT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void printBytes(byte[] bytes, PrinterCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Parcel writes the array length followed by the bytes. A null array is
                    // written as length -1.
                    data.writeByteArray(bytes);
                    data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

                    remote.transact(TRANSACTION_PRINT_BYTES, data, reply, 0);
                    // Like the other calls, this blocks until the service replies, so a long print
                    // holds up the calling thread.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

}
