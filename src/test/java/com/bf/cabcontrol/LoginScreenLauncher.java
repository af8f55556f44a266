/*
 * Prints LoginActivity's view tree as a test with no assertions. launch takes the activity through
 * setup, and print walks from the content view depth first. Each view gets one line with its
 * class, resource entry name, any text and whether it is visible, and children are indented two
 * spaces more.
 */
package com.bf.cabcontrol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bf.cabcontrol.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches LoginActivity under Robolectric and prints what its screen shows.
 * Run with: mvn -q test -Dtest=LoginScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenLauncher {

    @Test
    public void launch() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Views without an id print an empty name instead of being looked up.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // INVISIBLE and GONE are both printed as hidden.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + " " + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
