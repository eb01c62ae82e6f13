package com.Fenvovex.djgemeskamumemanggemes.palepale;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Collects the app's local broadcasts of the given actions, for the tests. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();
    private final Host host;

    /** Each prefix joined with each action. */
    Broadcasts(Host host, String[] prefixes, String... actions) {
        this.host = host;
        IntentFilter filter = new IntentFilter();
        for (String prefix : prefixes) {
            for (String action : actions) filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    /** Ends the test: no more broadcasts, and the services go. */
    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
        host.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits for the first broadcast of this action, and takes it. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        assertTrue("no " + action + " in " + received, host.runUntil(() -> {
            for (Intent intent : received) {
                if (found[0] == null && intent.getAction().equals(action)) found[0] = intent;
            }
            return found[0] != null;
        }, 15000));
        received.remove(found[0]);
        return found[0];
    }
}
