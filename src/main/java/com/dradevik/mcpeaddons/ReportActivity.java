package com.dradevik.mcpeaddons;

import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.minecraftaddons.adams.R;

import org.json.JSONObject;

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
        final Handler uiHandler = new Handler(getMainLooper());
        findViewById(R.id.btn_close).setOnClickListener(view -> finish());

        findViewById(R.id.btn_send).setOnClickListener(view -> {
            final String reason = reasonText.getText().toString().trim();
            if (reason.length() == 0) {
                Toast.makeText(this, getString(R.string.error_report_no_reason), Toast.LENGTH_SHORT).show();
                return;
            }
            view.setEnabled(false);
            new Thread() {
                @Override
                public void run() {
                    AddonApiClient.getInstance().report(addonId, reason, new AddonApiClient.AddonApiCallback() {
                        @Override
                        public void onResult(boolean isSuccess, String message, Object response) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                    if (!isSuccess) {
                                        ApiErrorHandler.handle(ReportActivity.this, (JSONObject) response);
                                        return;
                                    }
                                    Toast.makeText(ReportActivity.this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    });
                }
            }.start();
        });
    }
}
