/*
 * Hosts the ControlFragment under a fixed tag and, when the portraitOnly resource is true, offers
 * a menu to log out or clear saved records. onCreate adds the fragment only on a fresh start, and
 * clearRecords later finds it by that same tag to reset its count. Logout empties the stored email
 * and farm GUID in shared preferences, then goes through onBackPressed, which always finishes the
 * activity.
 */
package com.bf.cabcontrol.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.bf.cabcontrol.R;
import com.bf.cabcontrol.activities.BaseActivity;
import com.bf.cabcontrol.constants.FragmentConstants;
import com.bf.cabcontrol.ui.fragments.ControlFragment;
import com.bf.zaltavan_lib.Constants;
import com.bf.zaltavan_lib.SettingsManager;

public class ControlActivity extends BaseActivity {

    private boolean portrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the tagged fragment itself, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment controlFragment = new ControlFragment();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, controlFragment, FragmentConstants.CONTROL_FRAGMENT_TAG)
                    .commit();
            // Runs the add at once, so the fragment is attached and can be found by its tag before
            // onCreate returns.
            getFragmentManager().executePendingTransactions();
        }

        portrait = getResources().getBoolean(R.bool.portraitOnly);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }
    }

    @Override
    public void onBackPressed() {
        // finish comes after super so the activity closes even when super handles the press some
        // other way.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        // With portraitOnly false this returns false, so no options menu appears and logout and
        // clear records cannot be reached from it.
        if (portrait) {
            getMenuInflater().inflate(R.menu.control_menu, menu);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // Handled items return true; any other id is passed to the base class.
        switch(item.getItemId()) {
            case R.id.menu_logout:
                logout();
                break;
            case R.id.menu_clear_records:
                clearRecords();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void logout() {
        // Both values are overwritten with empty strings, then the back handling below closes this
        // activity.
        SettingsManager.getInstance().setUserEmail("", getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
        SettingsManager.getInstance().setFarmGUID("", getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
        onBackPressed();
    }

    public void clearRecords() {
        // Nothing is cleared until the user confirms; the no button has no listener and only
        // dismisses the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.are_you_sure_you_want_to_clear_the_saved_records)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Storing null clears the saved queue, and the fragment found by the tag from
                    // onCreate then shows a count of 0.
                    SettingsManager.getInstance().setQueueData(null, getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
                    ControlFragment cf = (ControlFragment) getFragmentManager().findFragmentByTag(FragmentConstants.CONTROL_FRAGMENT_TAG);
                    cf.setQueueRecords(0);
                }
            })
            .setNegativeButton(R.string.no, null)
            .show();
    }
}
