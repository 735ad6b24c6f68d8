/*
 * The launcher fetches all addons once in onCreate through sendInBackground, keeps them as maps
 * and shows their titles in a ListView. Tapping a row opens AddonDetailActivity with that row's
 * map and remembers the row in openedPosition. When that screen returns an UPDATE_INFO map, it
 * replaces the remembered addon and the titles are redrawn.
 */
package com.dradevik.mcpeaddons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.dradevik.mcpeaddons.util.Dimens;
import com.minecraftaddons.adams.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.JsonUtils;
import utils.Logger;
import utils.TypeConverter;

/**
 * The launcher: lists the server's addons by title and opens the tapped one.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Index i matches adapter row i because showTitles rebuilds the adapter from this list in
     * order.
     */
    private List<HashMap> addons = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * -1 until a row is tapped; while it is out of range, onActivityResult ignores results.
     */
    private int openedPosition = -1;

    public static int convertDpToPx(int dp) {
        return Dimens.dpToPx(dp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adapter = new ArrayAdapter<>(this, R.layout.item_more_text, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                openedPosition = position;
                Intent intent = new Intent(MainActivity.this, AddonDetailActivity.class);
                intent.putExtra("EXTRA_INFO", addons.get(position));
                startActivityForResult(intent, 100);
            }
        });

        // The success callback runs on the main thread, so it can touch the adapter. A failure
        // shows a toast and leaves the list empty.
        AddonApiClient.sendInBackground(this, callback -> AddonApiClient.getInstance().getAddonInfo(new HashMap(), callback),
                (isSuccess, message, response) -> {
                    try {
                        // The cast relies on /addons answering with an array. A JSONException
                        // leaves the previous list in place.
                        addons = JsonUtils.toMapList((JSONArray) response);
                        showTitles();
                    } catch (JSONException e) {
                        Logger.error(Logger.getTag(), e.getMessage());
                    }
                });
    }

    private void showTitles() {
        adapter.clear();
        for (Map addon : addons) {
            adapter.add(TypeConverter.convert(addon.get("title"), String.class, ""));
        }
    }

    /**
     * An UPDATE_INFO from the detail screen takes the place of the addon that was opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Checks the request code, that the extra is a HashMap and that the remembered row still
        // exists before replacing it.
        if (requestCode == 100 && result != null && result.getSerializableExtra("UPDATE_INFO") instanceof HashMap
                && openedPosition >= 0 && openedPosition < addons.size()) {
            addons.set(openedPosition, (HashMap) result.getSerializableExtra("UPDATE_INFO"));
            showTitles();
        }
    }
}
