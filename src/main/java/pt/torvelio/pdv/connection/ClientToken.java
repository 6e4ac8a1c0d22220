package pt.torvelio.pdv.connection;

import android.content.Context;
import android.util.Base64;

import pt.torvelio.pdv.DeviceIdProvider;

/**
 * The token by which the server knows this device: its device id, as Base64.
 */
public class ClientToken {
    public static String create(Context context) {
        return Base64.encodeToString(DeviceIdProvider.getDeviceId(context).getBytes(), Base64.NO_WRAP);
    }
}
