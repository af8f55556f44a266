/*
 * Shared setup for the control-screen tests. Before each test a new DongleServer showing 001234 is
 * created and Screens is pointed at it. open() builds ControlActivity and blocks until that weight
 * is on screen. After each test the activity is torn down, SocketManager is stopped and the dongle
 * is closed, in that order. The helpers read a view's text, the stored record queue and what the
 * dongle received, and they poll through Screens.waitFor.
 */
package com.bf.cabcontrol;

import android.widget.TextView;

import com.bf.cabcontrol.constants.FragmentConstants;
import com.bf.cabcontrol.ui.ControlActivity;
import com.bf.cabcontrol.ui.fragments.ControlFragment;
import com.bf.zaltavan_lib.SettingsManager;
import com.bf.zaltavan_lib.SocketManager;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The control screen as the app opens it, pointed at a dongle in the test that shows 001234.
 */
abstract class ControlScreenTestBase {
    DongleServer dongle;
    ActivityController<ControlActivity> controller;
    ControlActivity activity;

    @Before
    public void pointTheAppAtTheDongle() throws IOException {
        dongle = new DongleServer();
        dongle.display = DongleServer.mainMessage("001234");
        Screens.pointAtDongle(dongle);
    }

    @After
    public void closeTheScreen() throws IOException {
        if (controller != null) {
            // Skipped for tests that never called open().
            controller.pause().stop().destroy();
        }
        SocketManager.getInstance().stop();
        dongle.close();
    }

    void open() throws InterruptedException {
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        // Waiting here means each test starts with a live connection and the first frame already
        // shown.
        waitForWeight("001234");
    }

    ControlFragment fragment() {
        return (ControlFragment) activity.getFragmentManager().findFragmentByTag(FragmentConstants.CONTROL_FRAGMENT_TAG);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The record queue, as the app reads it. */
    static List<String> queued() {
        return SettingsManager.getInstance().getQueueData(Screens.sharedPrefs());
    }

    void waitForWeight(String weight) throws InterruptedException {
        Screens.waitFor("weight " + weight, 10000, () -> weight.equals(text(R.id.text_main)));
    }

    void waitForReceived(String what, String regex) throws InterruptedException {
        // (?s) lets . span line breaks, so the regex may match anywhere in everything received
        // since the dongle started.
        Screens.waitFor(what, 10000, () -> dongle.received().matches("(?s).*" + regex + ".*"));
    }
}
