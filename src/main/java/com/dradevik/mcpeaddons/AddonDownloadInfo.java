/*
 * Holds an addon's id, title and download entries. Gson fills id and title; items is transient, so
 * Gson skips it and it is filled through addItem.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The addon's downloads, filled by Gson from the addon's JSON and then given each entry.
 */
public class AddonDownloadInfo {

    private String id;
    private String title;
    private transient List<Map> items = new ArrayList<>();

    public void addItem(Map item) {
        items.add(item);
    }

    public List<Map> getItems() {
        return items;
    }

    /**
     * Tells the user that the addon's download started.
     */
    public void notifyStart(Context context) {
        // Falls back to the id when the JSON had no title.
        Toast.makeText(context, "Downloading " + (title != null ? title : id) + "..", Toast.LENGTH_SHORT).show();
    }
}
