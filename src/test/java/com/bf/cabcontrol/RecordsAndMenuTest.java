package com.bf.cabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.bf.zaltavan_lib.Constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordsAndMenuTest extends ControlScreenTestBase {

    private static void queue(String... records) {
        Screens.sharedPrefs().edit().putStringSet(Constants.SETTINGS_DATA_QUEUE, new HashSet<>(Arrays.asList(records))).commit();
    }

    private static Set<String> queued() {
        return Screens.sharedPrefs().getStringSet(Constants.SETTINGS_DATA_QUEUE, null);
    }

    private void choose(int item) throws InterruptedException {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
        Screens.run(0);
    }

    @Test
    public void theUploadPostsEachRecordAndKeepsOnlyThoseNotAccepted() throws Exception {
        Screens.sharedPrefs().edit().putString(Constants.SETTINGS_FARMGUID, "FARM-42").commit();
        queue("accepted", "refused", "failed");
        try (PortalServer portal = new PortalServer(body -> {
            String record = body.optString("GT460Record");
            return record.equals("accepted") ? "OK" : record.equals("refused") ? "\u0015" : null;
        })) {
            open();
            new Timer().schedule(fragment().new SendDataTimerTask(), 0);
            Screens.waitFor("the upload", 20000, () -> "2".equals(text(R.id.text_badge)));

            assertEquals(new HashSet<>(Arrays.asList("refused", "failed")), queued());
            assertEquals(3, portal.bodies.size());
            for (int i = 0; i < 3; i++) {
                JSONObject body = portal.bodies.get(i);
                assertEquals("/GT/Record_Records_JSON.aspx", portal.paths.get(i));
                assertEquals("FARM-42", body.getString("FarmGUID"));
                assertTrue(body.has("DongleGUID"));
            }
        }
    }

    @Test
    public void logoutEmptiesTheStoredUserAndClosesTheControlScreen() throws Exception {
        Screens.sharedPrefs().edit().putString(Constants.SETTINGS_FARMGUID, "FARM-42")
                .putString(Constants.SETTINGS_USER_EMAIL, "ann@farm.test").commit();
        open();
        choose(R.id.menu_logout);

        assertEquals("", Screens.sharedPrefs().getString(Constants.SETTINGS_FARMGUID, null));
        assertEquals("", Screens.sharedPrefs().getString(Constants.SETTINGS_USER_EMAIL, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearRecordsAsksFirstAndOnlyYesEmptiesTheQueue() throws Exception {
        queue("r1", "r2");
        open();
        choose(R.id.menu_clear_records);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.are_you_sure_you_want_to_clear_the_saved_records), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.run(0);
        assertEquals(2, queued().size());

        choose(R.id.menu_clear_records);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.run(0);
        assertNull(queued());
        assertEquals("0", text(R.id.text_badge));
    }
}
