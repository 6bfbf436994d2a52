package com.developer.vineet.announcer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's clock and message loops, for the tests and the start. */
class Host {

    /**
     * Runs what the main looper and the app's own looper threads have due now, again while a
     * pass starts new looper threads.
     */
    static void settle() {
        int loopers;
        do {
            loopers = ShadowLooper.getAllLoopers().size();
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // the app quit this looper
                }
            }
        } while (loopers != ShadowLooper.getAllLoopers().size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock on a second at a time, with all that falls due meanwhile. */
    static void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Keeps the sticky battery state that Android always has. */
    static void battery(int status, int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
