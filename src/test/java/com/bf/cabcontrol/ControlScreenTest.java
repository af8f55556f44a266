package com.bf.cabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bf.cabcontrol.ui.TestActivity;
import com.bf.zaltavan_lib.Constants;
import com.bf.zaltavan_lib.SocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest extends ControlScreenTestBase {

    private static final String KEY = "\u001A";

    @Test
    public void showsTheWeightThenNoDataWhenTheDongleFallsSilent() throws Exception {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_main).getVisibility());

        dongle.silent = true;
        Screens.waitFor("NODATA", 5000, () -> "NODATA".equals(text(R.id.text_main)));
    }

    @Test
    public void theAppReconnectsWhenTheDongleDropsTheConnection() throws Exception {
        open();
        dongle.display = DongleServer.mainMessage("003333");
        dongle.dropConnections();

        waitForWeight("003333");
        assertEquals(2, dongle.connections);
    }

    @Test
    public void annunciatorsFollowTheFrameSteadyAndFlashing() throws Exception {
        // GROSS and kg in both states, MOTION in the first state only.
        dongle.display = DongleServer.mainMessage("001234") + DongleServer.annunciators("A@E", "@@E");
        open();
        Screens.waitFor("the annunciator frame", 5000, () -> SocketManager.getInstance().getAnnunciatorTwoStatesDict() != null);

        int[] motion = new int[2];
        for (int state = 0; state < 2; state++) {
            fragment().displayAnnunciators();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ANGROSS).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ANkg).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.ANNET).getVisibility());
            motion[state] = activity.findViewById(R.id.ANMOTION).getVisibility();
        }
        assertTrue("MOTION flashes", motion[0] != motion[1]);
    }

    @Test
    public void eachKeyReachesTheDongleFramedWithItsCodeAndCounter() throws Exception {
        open();
        int[] buttons = {R.id.button_gross_net, R.id.button_tare, R.id.button_pause, R.id.button_print, R.id.button_enter};
        String[] codes = {Constants.COMMAND_CC300_GROSS_NET, Constants.COMMAND_CC300_TARE, Constants.COMMAND_CC300_PAUSE,
                Constants.COMMAND_CC300_PRINT, Constants.COMMAND_CC300_ENTER};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            waitForReceived("key " + codes[i], KEY + codes[i] + "\\d\\d");
        }
    }

    @Test
    public void zeroIsSentOnlyWhenTheButtonIsHeldThreeSeconds() throws Exception {
        open();
        View zero = activity.findViewById(R.id.button_zero);
        touch(zero, MotionEvent.ACTION_DOWN);
        touch(zero, MotionEvent.ACTION_UP);
        Screens.run(3500);
        assertFalse(dongle.received().contains(KEY + "05"));

        touch(zero, MotionEvent.ACTION_DOWN);
        waitForReceived("zero", KEY + "05\\d\\d");
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void thePowerButtonStopsAndRestartsTheConnection() throws Exception {
        open();
        activity.findViewById(R.id.button_power).performClick();
        assertFalse(SocketManager.getInstance().isRunning());
        assertEquals("", text(R.id.text_main));

        dongle.display = DongleServer.mainMessage("002222");
        Screens.run(500);
        activity.findViewById(R.id.button_power).performClick();
        waitForWeight("002222");
        assertEquals(2, dongle.connections);

        // Off and on at once, then the screen busy for a moment, as on a rotation.
        activity.findViewById(R.id.button_power).performClick();
        activity.findViewById(R.id.button_power).performClick();
        Thread.sleep(500);
        dongle.display = DongleServer.mainMessage("003333");
        waitForWeight("003333");
        Screens.run(2500);
        assertEquals(3, dongle.connections);
    }

    @Test
    public void aPrintBlockIsQueuedAndCounted() throws Exception {
        open();
        dongle.send("000042,12/16/2026,10:15\r\nPEN 03,01,0001234,kg\r\n" + String.format("%-26s", "GROSS 0001234 kg") + "\r\n");
        Screens.waitFor("the record", 5000, () -> queued() != null);

        assertEquals(1, queued().size());
        assertTrue(queued().get(0), queued().get(0).startsWith("000042,12/16/2026,10:15,PEN 03,01,0001234,kg,GROSS 0001234 kg"));
        assertTrue(queued().get(0), queued().get(0).endsWith(",MD"));
        assertEquals("1", text(R.id.text_badge));

        // A block whose read ends at its last space, the line end coming in the next read.
        dongle.silent = true;
        Thread.sleep(300);
        dongle.send("000043,12/16/2026,10:16\r\nPEN 04,01,0004321,kg\r\n" + String.format("%-26s", "GROSS 0004321 kg"));
        Screens.run(300);
        dongle.send("\r\n");
        Screens.waitFor("the second record", 5000, () -> "2".equals(text(R.id.text_badge)));
        assertTrue(queued().get(1), queued().get(1).startsWith("000043,"));
    }

    @Test
    public void framesOfTheWrongLengthAreIgnoredAndASplitFrameIsTakenWhole() throws Exception {
        open();
        dongle.silent = true;
        dongle.send("\u001BOm020" + "0055555" + "\u0004");
        Screens.run(300);
        assertEquals("001234", text(R.id.text_main));

        String frame = DongleServer.mainMessage("007777");
        dongle.send(frame.substring(0, 7));
        Thread.sleep(150);
        dongle.send(frame.substring(7));
        waitForWeight("007777");
    }

    @Test
    public void testActivityShowsTheControlLayout() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertNotNull(test.findViewById(R.id.text_main));
        assertNotNull(test.findViewById(R.id.button_power));
    }
}
