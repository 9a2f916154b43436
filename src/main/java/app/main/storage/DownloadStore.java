/*
 * Wraps one private preferences file: loadItems parses the saved list into DownloadItem values,
 * and addMissingItem grows a set of names.
 */
package app.main.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.main.downloads.DownloadItem;

// The downloads saved on the device: "items" holds a JSON array of {"name","url"}, "missing" the names whose file is gone.
public class DownloadStore {
    private final SharedPreferences prefs;

    public DownloadStore(Context context) {
        prefs = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    public List<DownloadItem> loadItems() {
        List<DownloadItem> items = new ArrayList<>();
        try {
            // A missing key parses as an empty array, so nothing saved gives an empty list. A
            // malformed string, or an entry without name or url, ends the loop, and the items read
            // before it are still returned.
            JSONArray array = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new DownloadItem(item.getString("name"), item.getString("url")));
            }
        } catch (JSONException e) {
            Log.e("DownloadStore", e.toString());
        }
        return items;
    }

    public void addMissingItem(String name) {
        // The set from getStringSet is copied before adding, because Android asks that the
        // returned instance not be modified. Adding a name already present leaves the set
        // unchanged, and apply writes it in the background.
        Set<String> missing = new HashSet<>(prefs.getStringSet("missing", new HashSet<>()));
        missing.add(name);
        prefs.edit().putStringSet("missing", missing).apply();
    }
}
