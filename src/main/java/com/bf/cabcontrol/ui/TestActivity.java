/*
 * Shows the fragment_control_new layout as its content, with no other setup.
 */
package com.bf.cabcontrol.ui;

import android.app.Activity;
import android.os.Bundle;

import com.bf.cabcontrol.R;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_control_new);
    }
}
