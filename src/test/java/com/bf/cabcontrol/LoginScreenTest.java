/*
 * Drives LoginActivity under Robolectric, with a PortalServer in place of the sign-in service. The
 * tests check what ends up in shared preferences and which activity is started next. signIn fills
 * both fields and clicks login; the network tests then poll with Screens.waitFor, because the
 * answer arrives asynchronously. The offline, register and stored-GUID cases need no server and
 * check the outcome right after setup.
 */
package com.bf.cabcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.bf.cabcontrol.ui.ControlActivity;
import com.bf.cabcontrol.ui.LoginActivity;
import com.bf.zaltavan_lib.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void assertOpened(LoginActivity login, Class<?> screen) {
        // getNextStartedActivity returns null when nothing was started, so a missing navigation
        // fails here with a NullPointerException.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity login = start();
        ((EditText) login.findViewById(R.id.editText_UserId)).setText(email);
        ((EditText) login.findViewById(R.id.editText_Password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void signInStoresTheFarmGuidAndOpensTheControlScreen() throws Exception {
        // The answer function ignores the request and returns the GUID as the whole body.
        try (PortalServer portal = new PortalServer(body -> "FARM-42")) {
            LoginActivity login = signIn("ann@farm.test", "secret");
            // Waits for the stored GUID before checking the request that produced it.
            Screens.waitFor("the farm GUID", 10000, () -> "FARM-42".equals(Screens.sharedPrefs().getString(Constants.SETTINGS_FARMGUID, "")));

            assertEquals("/GT/Farm_GUID_Request.aspx", portal.paths.get(0));
            // "https" means the request went through the CONNECT tunnel to the TLS server, not
            // through the plain proxy.
            assertEquals("https", portal.schemes.get(0));
            assertEquals("ann@farm.test", portal.bodies.get(0).getString("EMail"));
            assertEquals("secret", portal.bodies.get(0).getString("PW"));
            assertEquals("ann@farm.test", Screens.sharedPrefs().getString(Constants.SETTINGS_USER_EMAIL, ""));
            assertOpened(login, ControlActivity.class);
        }
    }

    @Test
    public void aRefusedSignInAlertsAndStoresNothing() throws Exception {
        // A one-character body, answered with status 200, that the app treats as a refused
        // sign-in, as the alert text below shows.
        try (PortalServer portal = new PortalServer(body -> String.valueOf((char) 21))) {
            LoginActivity login = signIn("ann@farm.test", "wrong");
            // A ProgressDialog is also an AlertDialog, so the latest dialog may still be the
            // progress one; the wait goes on until a non-progress alert shows.
            Screens.waitFor("the alert", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Invalid user email or password.", shadowOf(alert).getMessage().toString());
            // With an empty default, the check passes whether the key is absent or stored empty.
            assertEquals("", Screens.sharedPrefs().getString(Constants.SETTINGS_FARMGUID, ""));
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void anAnswerThatComesAfterTheScreenIsGoneIsDropped() throws Exception {
        try (PortalServer portal = new PortalServer(body -> "FARM-42")) {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            controller.get().findViewById(R.id.button_login).performClick();
            // The screen is destroyed right after the click, before any answer can come back.
            controller.pause().stop().destroy();
            Screens.waitFor("the request", 10000, () -> portal.bodies.size() == 1);
            // After the request reaches the portal, the answer gets half a second to be delivered,
            // and the GUID must still be unstored.
            Screens.run(500);

            assertEquals("", Screens.sharedPrefs().getString(Constants.SETTINGS_FARMGUID, ""));
        }
    }

    @Test
    public void offlineStoresTheTestUserAndOpensTheControlScreen() {
        LoginActivity login = start();
        // No PortalServer is running; the stored values must equal the fixed test credentials in
        // Constants.
        login.findViewById(R.id.button_offline).performClick();

        assertEquals(Constants.TEST_USERNAME, Screens.sharedPrefs().getString(Constants.SETTINGS_USER_EMAIL, ""));
        assertEquals(Constants.TEST_FARMGUID, Screens.sharedPrefs().getString(Constants.SETTINGS_FARMGUID, ""));
        assertOpened(login, ControlActivity.class);
    }

    @Test
    public void registerOpensThePortalInABrowser() {
        LoginActivity login = start();
        login.findViewById(R.id.button_register).performClick();

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Constants.REGISTER_URL, browser.getData().toString());
    }

    @Test
    public void aStoredFarmGuidSkipsToTheControlScreenWithTheEmailFilledIn() {
        // commit writes synchronously, so the values are in place before start() builds the
        // activity.
        Screens.sharedPrefs().edit().putString(Constants.SETTINGS_FARMGUID, "FARM-42")
                .putString(Constants.SETTINGS_USER_EMAIL, "ann@farm.test").commit();
        LoginActivity login = start();

        assertOpened(login, ControlActivity.class);
        assertEquals("ann@farm.test", ((EditText) login.findViewById(R.id.editText_UserId)).getText().toString());
        // Only the email is filled back in; the password field stays empty.
        assertTrue(((EditText) login.findViewById(R.id.editText_Password)).getText().toString().isEmpty());
    }
}
