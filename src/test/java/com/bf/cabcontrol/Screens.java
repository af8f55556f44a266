package com.bf.cabcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bf.zaltavan_lib.Constants;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the screen tests.
 */
final class Screens {
    private Screens() {
    }

    /** Idles the main looper until the condition holds, failing after the given time. */
    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the app's timers and threads run for a while, idling the main looper at least once. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The app's own store: email, farm GUID and the record queue. */
    static SharedPreferences sharedPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE);
    }

    /** Points the app at the test's dongle on this machine, never the default address. */
    static void pointAtDongle(DongleServer dongle) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.SERVER_IP_PREFERENCE, "127.0.0.1")
                .putInt(Constants.SERVER_IP_PORT_PREFERENCE, dongle.port())
                .commit();
    }
}
