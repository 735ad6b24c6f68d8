/*
 * Reads the stars when Send is tapped and posts them through AddonApiClient.rate in the
 * background. On success the server's new rate map goes back to the caller and the screen closes.
 * A failure shows the server's message and leaves the screen open with no result set.
 */
package com.dradevik.mcpeaddons;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.minecraftaddons.adams.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtils;
import utils.Logger;

/**
 * Rates the addon EXTRA_ADDON_ID with 1 to 5 stars. The result holds EXTRA_ADDON_ID and RATE,
 * the server's new rate map.
 */
public class ReviewActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        final String addonId = getIntent().getStringExtra("EXTRA_ADDON_ID");
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.rating);
        findViewById(R.id.btn_close).setOnClickListener(view -> finish());

        findViewById(R.id.btn_send).setOnClickListener(view -> {
            // Rounds half stars: 2.5 becomes 3 and 0.4 becomes 0, which the check refuses.
            final int rate = Math.round(ratingBar.getRating());
            if (rate < 1) {
                Toast.makeText(this, getString(R.string.error_review_no_rate), Toast.LENGTH_SHORT).show();
                return;
            }
            AddonApiClient.sendInBackground(this, callback -> AddonApiClient.getInstance().rate(addonId, rate, callback),
                    (isSuccess, message, response) -> {
                        try {
                            Intent result = new Intent();
                            result.putExtra("EXTRA_ADDON_ID", addonId);
                            // If the conversion throws, the error is only logged; the screen stays
                            // open and no result is set.
                            result.putExtra("RATE", JsonUtils.toMap((JSONObject) response));
                            setResult(RESULT_OK, result);
                            finish();
                        } catch (JSONException e) {
                            Logger.error(Logger.getTag(), e.getMessage());
                        }
                    });
        });
    }
}
