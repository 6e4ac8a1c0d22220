/*
 * Translates Handler messages into ConnectionListener calls, choosing the callback from msg.what
 * and, when what is 1, from msg.arg1.
 */
package pt.torvelio.pdv.h;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {
  private ConnectionListener callbacks;

  /**
   * The implicit no-argument Handler constructor binds this handler to the calling thread's
   * Looper.
   */
  public MessageHandler(ConnectionListener listener) {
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
            this.callbacks.onCancel();
            break;
          }
          case 3: {
            this.callbacks.onConfirm();
            break;
          }
        }
        break;
      }
      case 5: {
        this.callbacks.onReset();
        break;
      }
      case 6: {
        this.callbacks.onFinish();
        break;
      }
    }
  }

  /** ConnectionListener interface */
  public interface ConnectionListener {
    public void onConfirm();
    public void onCancel();
    public void onReset();
    public void onFinish();
  }
}
