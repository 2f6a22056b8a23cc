package niva.com.cameraupload.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every broadcast it receives to a single listener, ignoring the context and intent it
 * was given.
 */
public class CallbackReceiver extends BroadcastReceiver {
    private final ActionListener listener;

    public CallbackReceiver (final ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // With a null listener the receiver does nothing.
        if (listener != null)
            listener.onAction();
    }

    public interface ActionListener {
        void onAction();
    }
}
