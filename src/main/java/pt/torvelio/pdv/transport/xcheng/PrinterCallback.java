/*
 * Receiving side of a Binder callback interface. The printer service calls onError, onProgress and
 * onFinished from another process, and CallbackStub decodes each incoming transaction into the
 * matching method. An implementation extends CallbackStub and is handed to the service as a
 * binder.
 */
package pt.torvelio.pdv.transport.xcheng;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * M8 Callback
 */

public interface PrinterCallback extends IInterface {

    void onError(int error, String message);

    void onProgress(long progress, long total);

    void onFinished();

    abstract class CallbackStub extends Binder implements PrinterCallback {

        /**
         * Must equal the interface token the service writes. Otherwise enforceInterface throws and
         * the call is rejected.
         */
        private static final String DESCRIPTOR = "com.xcheng.printerservice.IPrinterCallback";

        /**
         * Codes count from FIRST_CALL_TRANSACTION in the service's method order: error, progress,
         * finished.
         */
        static final int TRANSACTION_ONERROR             = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_ONPROGRESS          = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_ONFINISHED          = (IBinder.FIRST_CALL_TRANSACTION + 2);


        public CallbackStub() {
            // Lets queryLocalInterface on this binder return this object directly when caller and
            // callback share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_ONERROR:
                    data.enforceInterface(DESCRIPTOR);

                    // Fields are read in the order the sender wrote them: the int code, then the
                    // message.
                    int _error = data.readInt();
                    String _message = data.readString();

                    this.onError(_error, _message);

                    return true;

                case TRANSACTION_ONPROGRESS:
                    data.enforceInterface(DESCRIPTOR);

                    // Two longs, progress first and then total.
                    long _progress = data.readLong();
                    long _total = data.readLong();

                    this.onProgress(_progress, _total);

                    return true;

                case TRANSACTION_ONFINISHED:
                    data.enforceInterface(DESCRIPTOR);

                    this.onFinished();

                    return true;
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

}
