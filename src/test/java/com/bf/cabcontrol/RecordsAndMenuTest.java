/*
 * Exercises the control screen's record upload and its options menu. Records are put in the stored
 * queue through SettingsManager. The upload task is started directly on a java.util.Timer rather
 * than waiting for its schedule, and a PortalServer decides per record whether it is accepted,
 * refused or fails. choose builds a menu and selects one item in it. The tests check the remaining
 * queue, the badge count and the stored user.
 */
package com.bf.cabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.bf.zaltavan_lib.Constants;
import com.bf.zaltavan_lib.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordsAndMenuTest extends ControlScreenTestBase {

    private static void queue(String... records) {
        // Copied into an ArrayList so the setter gets a resizable list rather than the fixed-size
        // Arrays.asList view.
        SettingsManager.getInstance().setQueueData(new ArrayList<>(Arrays.asList(records)), Screens.sharedPrefs());
    }

    private void choose(int item) throws InterruptedException {
        // RoboMenu stands in for the framework's menu, so the activity's own menu creation and
        // item handling run unchanged.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
        // Gives work posted by the selection a turn before the caller checks the result.
        Screens.run(0);
    }

    @Test
    public void theUploadPostsEachRecordAndKeepsOnlyThoseNotAccepted() throws Exception {
        Screens.sharedPrefs().edit().putString(Constants.SETTINGS_FARMGUID, "FARM-42").commit();
        // One record per outcome. "accepted" gets OK, "refused" gets the refusal character, and
        // "failed" gets a null reply, which PortalServer answers with status 500. Only the
        // accepted record may leave the queue, so four records in gives three kept, in order.
        String[] sent = {"refused", "accepted", "failed", "refused"};
        queue(sent);
        try (PortalServer portal = new PortalServer(body -> {
            String record = body.optString("GT460Record");
            return record.equals("accepted") ? "OK" : record.equals("refused") ? "\u0015" : null;
        })) {
            open();
            // SendDataTimerTask is an inner class, so it is created on the fragment instance; a
            // delay of 0 starts the upload at once on the Timer's thread.
            new Timer().schedule(fragment().new SendDataTimerTask(), 0);
            // Waits for both all four posts and the updated badge, so the queue is checked only
            // after the upload has written it.
            Screens.waitFor("the upload", 20000, () -> portal.bodies.size() == 4 && "3".equals(text(R.id.text_badge)));

            assertEquals(Arrays.asList("refused", "failed", "refused"), queued());
            for (int i = 0; i < 4; i++) {
                JSONObject body = portal.bodies.get(i);
                assertEquals(sent[i], body.getString("GT460Record"));
                assertEquals("/GT/Record_Records_JSON.aspx", portal.paths.get(i));
                assertEquals("FARM-42", body.getString("FarmGUID"));
                assertTrue(body.has("DongleGUID"));
            }
        }
    }

    @Test
    public void aRecordPrintedWhileTheUploadRunsStaysQueued() throws Exception {
        Screens.sharedPrefs().edit().putString(Constants.SETTINGS_FARMGUID, "FARM-42").commit();
        queue("sent");
        CountDownLatch printed = new CountDownLatch(1);
        // The answer blocks until a record has been printed, which keeps the upload in flight
        // while the queue changes.
        try (PortalServer portal = new PortalServer(body -> {
            try {
                printed.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "OK";
        })) {
            open();
            new Timer().schedule(fragment().new SendDataTimerTask(), 0);
            Screens.waitFor("the upload", 20000, () -> portal.bodies.size() == 1);
            // A print block in the format the app parses, sent on the dongle's live connection.
            dongle.send("000042,12/16/2026,10:15\r\nPEN 03,01,0001234,kg\r\n" + String.format("%-26s", "GROSS 0001234 kg") + "\r\n");
            Screens.waitFor("the record", 5000, () -> queued().size() == 2);
            printed.countDown();

            // The sent record was accepted and removed; the record added during the upload must
            // remain, leaving one.
            Screens.waitFor("the upload's end", 10000, () -> queued().size() == 1 && "1".equals(text(R.id.text_badge)));
            assertTrue(queued().get(0).startsWith("000042,"));
        }
    }

    @Test
    public void logoutEmptiesTheStoredUserAndClosesTheControlScreen() throws Exception {
        Screens.sharedPrefs().edit().putString(Constants.SETTINGS_FARMGUID, "FARM-42")
                .putString(Constants.SETTINGS_USER_EMAIL, "ann@farm.test").commit();
        open();
        choose(R.id.menu_logout);

        // A null default, so the assertions show that the keys were written as empty strings, not
        // removed.
        assertEquals("", Screens.sharedPrefs().getString(Constants.SETTINGS_FARMGUID, null));
        assertEquals("", Screens.sharedPrefs().getString(Constants.SETTINGS_USER_EMAIL, null));
        // isFinishing shows that finish was called on the control screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearRecordsAsksFirstAndOnlyYesEmptiesTheQueue() throws Exception {
        queue("r1", "r2");
        open();
        choose(R.id.menu_clear_records);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.are_you_sure_you_want_to_clear_the_saved_records), shadowOf(ask).getMessage().toString());
        // The negative button must leave both records in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.run(0);
        assertEquals(2, queued().size());

        choose(R.id.menu_clear_records);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.run(0);
        // Yes removes the queue entirely: the getter returns null, not an empty list, and the
        // badge shows 0.
        assertNull(queued());
        assertEquals("0", text(R.id.text_badge));
    }
}
