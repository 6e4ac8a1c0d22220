/*
 * Translates Handler messages into ConnectionListener calls, choosing the callback from msg.what
 * and, when what is 1, from msg.arg1.
 */
package pt.torvelio.pdv.bluetooth;

import android.os.Handler;
import android.os.Message;

public class BluetoothHandler extends Handler {
  private ConnectionListener callbacks;

  /**
   * The implicit no-argument Handler constructor binds this handler to the calling thread's
   * Looper.
   */
  public BluetoothHandler(ConnectionListener listener) {
    this.callbacks = listener;
  }

  @Override
  public void handleMessage(Message msg) {
    // Other what values, and arg1 values other than 2 or 3, are dropped silently; the listener
    // must be non-null.
    switch (msg.what) {
      case 1: {
        switch (msg.arg1) {
          case 2: {
            this.callbacks.onDeviceEvent();
            break;
          }
          case 3: {
            this.callbacks.onDeviceConnected();
            break;
          }
        }
        break;
      }
      case 5: {
        this.callbacks.onDeviceConnectionLost();
        break;
      }
      case 6: {
        this.callbacks.onDeviceUnableToConnect();
        break;
      }
    }
  }

  /** ConnectionListener interface */
  public interface ConnectionListener {
    public void onDeviceConnected();
    public void onDeviceEvent();
    public void onDeviceConnectionLost();
    public void onDeviceUnableToConnect();
  }
}
