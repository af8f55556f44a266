/*
 * Drives the settings screen the way the control screen opens it, under Robolectric, and checks
 * what reaches the test dongle and what is stored in preferences. Each test first opens the
 * control screen with the inherited open(). openSettings then takes the intent the control screen
 * started, stops that screen and builds SettingsActivity from the intent. closeSettings destroys
 * the settings screen, hands its result back and resumes the control screen. The two calls must
 * alternate, because closeSettings reads the request and settings fields that the last
 * openSettings set.
 */
package com.bf.cabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bf.cabcontrol.activities.SettingsActivity;
import com.bf.zaltavan_lib.Constants;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends ControlScreenTestBase {

    private Intent request;
    private ActivityController<SettingsActivity> settingsController;
    private SettingsActivity settings;

    /**
     * The settings button, as the app opens the screen over the control screen. The stopped
     * screen's connection winds down while a person would read the settings.
     */
    private void openSettings() throws InterruptedException {
        activity.findViewById(R.id.button_settings).performClick();
        // The intent is kept so that closeSettings can answer this same request.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        Screens.run(500);
        settingsController = Robolectric.buildActivity(SettingsActivity.class, request).setup();
        settings = settingsController.get();
    }

    /** Leaves the settings screen and hands its result back to the control screen. */
    private void closeSettings() {
        settingsController.pause().stop().destroy();
        // The shadow gives back the code and intent the settings screen set before finishing; they
        // are delivered to the control screen before it restarts and resumes.
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.restart().resume();
    }

    private void set(int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    private String shown(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void click(int label) {
        ArrayList<View> found = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches the label, and throws IndexOutOfBoundsException
        // if no view matches.
        found.get(0).performClick();
    }

    private int count(String part) {
        // Pattern.quote makes characters such as ? literal, and the limit of -1 keeps trailing
        // empty pieces, so pieces minus one counts every occurrence: "x<MAC?>y<MAC?>" splits into
        // three pieces, giving 2.
        return dongle.received().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void showsTheDonglesRepliesAndTheStoredConnection() throws Exception {
        open();
        dongle.send("<MAC=>00:11:22:33:44:55\u0017<VER=>ZaltaVan Wifi - 2.1\u0017<COUNTRY?>NZ\u0017");
        Screens.run(500);
        openSettings();

        assertEquals("00:11:22:33:44:55", shown(R.id.mac));
        assertEquals("2.1", shown(R.id.firmware));
        assertEquals("NZ", shown(R.id.country_edittext));
        assertEquals("127.0.0.1", shown(R.id.change_ip_edittext));
        assertEquals(String.valueOf(dongle.port()), shown(R.id.change_port_edittext));
        assertFalse(((CheckBox) settings.findViewById(R.id.debug_mode_checkbox)).isChecked());
    }

    @Test
    public void ssidAndPassphraseReachTheDongleAndAnEmptySsidSendsNothing() throws Exception {
        open();
        openSettings();
        set(R.id.change_ssid_edittext, "Farm");
        set(R.id.change_passphrase_edittext, "1234");
        settings.findViewById(R.id.change_ssid_button).performClick();
        assertTrue(settings.isFinishing());
        closeSettings();
        waitForReceived("the SSID", "\u0010<SSID=>Farm,1234\u0017");

        openSettings();
        set(R.id.change_passphrase_edittext, "5678");
        settings.findViewById(R.id.change_ssid_button).performClick();
        closeSettings();
        // The pause gives a wrongly sent second command time to arrive, so the count of one shows
        // that the passphrase alone sent nothing.
        Screens.run(1500);
        assertEquals(1, count("<SSID=>"));
    }

    @Test
    public void aCountryChangeReachesTheDongleWhichIsThenAskedAgain() throws Exception {
        open();
        openSettings();
        set(R.id.country_edittext, "DE");
        click(R.string.change_country_button_label);
        assertTrue(settings.isFinishing());
        closeSettings();

        // The expected text requires the MAC query to come somewhere after the country command.
        waitForReceived("the country, then the queries", "\u0010<COUNTRY=>DE\u0017.*<MAC\\?>");
    }

    @Test
    public void refreshAsksTheDongleAgain() throws Exception {
        open();
        openSettings();
        click(R.string.refresh_button_label);
        // Clearing after the click but before closing leaves only traffic from the reconnect
        // onward to be counted.
        dongle.clearReceived();
        closeSettings();

        // Once as the app reconnects, once more for the refresh.
        Screens.waitFor("the queries twice", 10000, () -> count("<MAC?>") == 2 && count("<VER?>") == 2);
    }

    @Test
    public void ipPortAndDebugModeAreStoredAndAnEmptyPortKeepsTheStoredOne() throws Exception {
        open();
        openSettings();
        set(R.id.change_ip_edittext, "127.0.0.9");
        set(R.id.change_port_edittext, "6001");
        ((CheckBox) settings.findViewById(R.id.debug_mode_checkbox)).setChecked(true);
        closeSettings();
        // A checked debug box is expected to make the control screen show its COMMSTATUS view once
        // the result is handled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.COMMSTATUS).getVisibility());

        openSettings();
        set(R.id.change_port_edittext, "");
        closeSettings();

        // The port must still be 6001 from the first round, because the second round saved an
        // empty port field.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        assertEquals("127.0.0.9", prefs.getString(Constants.SERVER_IP_PREFERENCE, ""));
        assertEquals(6001, prefs.getInt(Constants.SERVER_IP_PORT_PREFERENCE, 0));
        assertTrue(prefs.getBoolean(Constants.SERVER_DEBUG_MODE_PREFERENCE, false));
    }
}
