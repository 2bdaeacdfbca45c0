/*
 * Keeps a running count in a private preferences file named SaveTracker, under the key saves,
 * adding one for each onSaved call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the pictures saved and shared.
 */
public class SaveTracker {

    public static void onSaved(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SaveTracker", Context.MODE_PRIVATE);
        preferences.edit().putInt("saves", preferences.getInt("saves", 0) + 1).apply();
    }
}
