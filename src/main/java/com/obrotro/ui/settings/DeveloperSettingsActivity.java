/*
 * Lets the user type an API server URL or pick one from a fixed suggestion list, then save it to
 * key-value storage or leave without saving. Save and cancel both return to the menu activity.
 * onCreate wires the views and listeners, then loadSettings fills the field with any stored URL.
 * Otherwise the hint shows the server currently in effect.
 */
package com.obrotro.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.obrotro.R;
import com.obrotro.data.userdata.KeyValueStorage;
import com.obrotro.ui.menu.MenuActivity;
import com.obrotro.utilities.settings.TCSettings;

public class DeveloperSettingsActivity extends Activity {

    /**
     * Assigned in onCreate before any listener can fire, and read by the clear and save listeners.
     */
    private AutoCompleteTextView apiServerText;

    private final View.OnClickListener onClickClearApiServerButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Empties the field only; nothing is stored until save is pressed.
            apiServerText.setText("");
        }
    };
    private final View.OnClickListener onClickCancelButton = view -> {
        Intent myIntent = new Intent(getApplicationContext(), MenuActivity.class);
        // back to the menu below, not a second one on top of this screen
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
    };
    private final View.OnClickListener onClickSaveButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Whatever is typed is saved, including an empty string, which loadSettings later
            // treats as no stored URL.
            String apiServerURL = apiServerText.getText().toString();
            KeyValueStorage.getInstance().setDevSettingApiServerURL(apiServerURL);
            Intent myIntent = new Intent(getApplicationContext(), MenuActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.developer_settings);

        apiServerText = findViewById(R.id.api_server_auto_complete);
        Button clearButton = findViewById(R.id.clear_api_server_auto_complete);
        Button cancelButton = findViewById(R.id.cancel);
        Button saveButton = findViewById(R.id.save);

        // Suggestions come from the static devSettingsApiServerList, shown with the platform's
        // dialog item row layout.
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter(this, android.R.layout.select_dialog_item, TCSettings.devSettingsApiServerList);
        apiServerText.setAdapter(arrayAdapter);
        // The hint is visible only while the field is empty.
        apiServerText.setHint(TCSettings.getInstance().getApiServer());

        clearButton.setOnClickListener(onClickClearApiServerButton);
        cancelButton.setOnClickListener(onClickCancelButton);
        saveButton.setOnClickListener(onClickSaveButton);

        // Called after apiServerText is assigned, since loadSettings writes into it.
        loadSettings();
    }


    private void loadSettings() {
        String apiServerURL = KeyValueStorage.getInstance().getDevSettingApiServerURL();
        // An empty stored value leaves the field blank, so the hint stays visible.
        if (apiServerURL.length() > 0) {
            apiServerText.setText(apiServerURL);
        }
    }
}
