/*
 * Sends a report: the addon id comes from the ADDON_ID extra and the reason from a text box. On a
 * non-empty reason, Send runs report through sendInBackground. Success thanks the user and closes
 * the screen; a failure leaves the form open and shows the server's message.
 */
package com.dradevik.mcpeaddons;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.minecraftaddons.adams.R;

/**
 * Sends a report about the addon ADDON_ID with the reason the user writes.
 */
public class ReportActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        final String addonId = getIntent().getStringExtra("ADDON_ID");
        final EditText reasonText = (EditText) findViewById(R.id.edit_reason);
        findViewById(R.id.btn_close).setOnClickListener(view -> finish());

        findViewById(R.id.btn_send).setOnClickListener(view -> {
            final String reason = reasonText.getText().toString().trim();
            // The reason is trimmed first, so one made only of whitespace counts as empty.
            if (reason.length() == 0) {
                Toast.makeText(this, getString(R.string.error_report_no_reason), Toast.LENGTH_SHORT).show();
                return;
            }
            AddonApiClient.sendInBackground(this, callback -> AddonApiClient.getInstance().report(addonId, reason, callback),
                    (isSuccess, message, response) -> {
                        Toast.makeText(this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
                        finish();
                    });
        });
    }
}
