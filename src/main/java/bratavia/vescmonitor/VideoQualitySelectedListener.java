/*
 * Spinner handler that saves the chosen video quality, read from the entry text as an integer,
 * under VIDEO_QUALITY and writes it asynchronously with apply.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class VideoQualitySelectedListener implements AdapterView.OnItemSelectedListener {
    final VideoSettings settings;
    final SharedPreferences.Editor editor;

    VideoQualitySelectedListener(VideoSettings videoSettings, SharedPreferences.Editor editor) {
        this.settings = videoSettings;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // Entry labels must parse as integers, or NumberFormatException is thrown from the
        // callback.
        editor.putInt("VIDEO_QUALITY", Integer.parseInt(parent.getItemAtPosition(pos).toString()));
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
