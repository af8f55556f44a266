/*
 * Lets the user view and edit dongle and connection settings. The fields are filled once in
 * onCreate from the launching intent's extras and from SettingsManager. The SSID button,
 * changeCountry and refresh each set a result code and finish. onPause then writes the ip, port
 * and debug flag through SettingsManager to the same preferences object, so those values are saved
 * when the screen is left through a result action too.
 */
package com.bf.cabcontrol.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bf.cabcontrol.R;
import com.bf.zaltavan_lib.Constants;
import com.bf.zaltavan_lib.SettingsManager;

/**
 * Shows the dongle's MAC, firmware and country, hands SSID, country and refresh requests back to
 * ControlFragment as results 100, 300 and 200, and stores the dongle's ip, port and debug mode.
 */
public class SettingsActivity extends BaseActivity {

    private EditText countryText;
    private EditText ssidText;
    private EditText passphraseText;
    private EditText ipText;
    private EditText portText;
    private CheckBox debugModeCheckBox;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Kept in a field so onPause writes to the same store that the fields were loaded from.
        preferences = getSharedPreferences(Constants.PREFERENCE_NAME, MODE_PRIVATE);

        ((TextView) findViewById(R.id.mac)).setText(getIntent().getStringExtra("recordedMac"));
        ((TextView) findViewById(R.id.firmware)).setText(getIntent().getStringExtra("recordedVersion"));
        countryText = (EditText) findViewById(R.id.country_edittext);
        countryText.setText(getIntent().getStringExtra("recordedCountry"));
        ssidText = (EditText) findViewById(R.id.change_ssid_edittext);
        passphraseText = (EditText) findViewById(R.id.change_passphrase_edittext);

        ipText = (EditText) findViewById(R.id.change_ip_edittext);
        ipText.setText(SettingsManager.getInstance().getIp(preferences));
        portText = (EditText) findViewById(R.id.change_port_edittext);
        // The port is stored as an int, so it is shown through String.valueOf and parsed back in
        // onPause.
        portText.setText(String.valueOf(SettingsManager.getInstance().getPort(preferences)));
        debugModeCheckBox = (CheckBox) findViewById(R.id.debug_mode_checkbox);
        debugModeCheckBox.setChecked(SettingsManager.getInstance().isDebugMode(preferences));

        findViewById(R.id.change_ssid_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("ssid", ssidText.getText().toString());
                data.putExtra("password", passphraseText.getText().toString());
                setResult(100, data);
                finish();
            }
        });
    }

    /**
     * Has the public View-parameter signature that a layout onClick handler needs. It returns the
     * edited country under the key "country" with result code 300.
     */
    public void changeCountry(View v) {
        Intent data = new Intent();
        data.putExtra("country", countryText.getText().toString());
        setResult(300, data);
        finish();
    }

    /**
     * Returns code 200 with no data, so the caller can tell it apart from 100 and 300 only by the
     * code.
     */
    public void refresh(View v) {
        setResult(200);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved whenever the screen is left; an empty port field keeps the stored port.
        SettingsManager.getInstance().setIp(ipText.getText().toString(), preferences);
        String port = portText.getText().toString();
        // parseInt would throw on the empty string, hence the length check; any other text goes to
        // parseInt as it is.
        if (port.length() > 0) {
            SettingsManager.getInstance().setPort(Integer.parseInt(port), preferences);
        }
        SettingsManager.getInstance().setDebugMode(debugModeCheckBox.isChecked(), preferences);
    }
}
