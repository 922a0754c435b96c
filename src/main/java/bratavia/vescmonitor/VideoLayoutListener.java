/*
 * Saves the position of each item picked in an AdapterView under the VIDEO_LAYOUT preference key.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class VideoLayoutListener implements AdapterView.OnItemSelectedListener {
    final SharedPreferences.Editor editor;
    final VideoSettings settings;

    VideoLayoutListener(VideoSettings settings, SharedPreferences.Editor editor) {
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        editor.putInt("VIDEO_LAYOUT", pos);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this call does not block the UI thread.
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
