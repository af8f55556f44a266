package com.bf.cabcontrol.ui;

import android.os.Bundle;

import com.bf.cabcontrol.activities.BaseActivity;
import com.bf.cabcontrol.constants.FragmentConstants;
import com.bf.cabcontrol.ui.fragments.LoginFragment;

/**
 * The launcher: hosts the sign-in screen.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; on recreation the FragmentManager restores it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginFragment(), FragmentConstants.LOGIN_FRAGMENT_TAG)
                    .commit();
        }
    }
}
