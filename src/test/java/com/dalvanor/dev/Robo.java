/*
 * Static helpers shared by the Robolectric tests. app returns the test application. waitFor polls
 * a condition while idling the main looper, so work posted there runs as background threads
 * progress. nextStarted and runNext turn a service start that Robolectric only recorded into a
 * created, started service. Recorder collects local broadcasts for later lookup. Every wait goes
 * through waitFor and its ten-second limit.
 */
package com.dalvanor.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays the system's part for the tests: runs started services, delivers local broadcasts. */
final class Robo {

    private Robo() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Background work delivers results by posting to the main looper, so a condition that
            // depends on them only becomes true after idling.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds on the last pass
            // still succeeds; fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                // A short sleep lets worker threads make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next started service's intent, which must name the given class. */
    static Intent nextStarted(Class<? extends Service> type) {
        // A one-element array lets the lambda hand back the intent it polled.
        Intent[] started = new Intent[1];
        // Each call takes the next recorded start off the queue, so two calls consume two starts.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
        // A different service started first fails the test rather than being skipped.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Creates the next started service, of the given class, with its intent, as Android would. */
    static <T extends Service> ServiceController<T> runNext(Class<T> type) {
        Intent intent = nextStarted(type);
        // A new controller each time, started with flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Records the local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Copy-on-write lets find iterate while onReceive appends, without
         * ConcurrentModificationException.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // With the default category in the filter, broadcasts carrying that category match as
            // well as those carrying none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Local broadcasts are delivered through the main looper, so they arrive while waitFor
            // idles it; the receiver is never unregistered here.
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Waits for a broadcast of the action and returns the first one. */
        Intent await(String action) {
            waitFor(() -> find(action) != null);
            return find(action);
        }

        /**
         * Returns the earliest matching broadcast, or null if none has arrived.
         */
        Intent find(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }
    }
}
