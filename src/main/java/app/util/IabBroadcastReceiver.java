/*
 * Forwards every received broadcast to the single listener given at construction, ignoring the
 * context and intent.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface BroadcastListener {
        void onBroadcast();
    }

    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes receipt a no-op.
        if (this.listener != null) {
            this.listener.onBroadcast();
        }
    }
}
