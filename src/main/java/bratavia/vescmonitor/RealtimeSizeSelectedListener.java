/*
 * Spinner handler that stores the selected entry, parsed as an integer, under REALTIMESIZE in the
 * preferences editor and applies it at once.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class RealtimeSizeSelectedListener implements AdapterView.OnItemSelectedListener {
    final VideoSettings settings;
    final SharedPreferences.Editor editor;

    RealtimeSizeSelectedListener(VideoSettings videoSettings, SharedPreferences.Editor editor) {
        this.settings = videoSettings;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // The entry text must be a plain integer; anything else makes parseInt throw.
        editor.putInt("REALTIMESIZE", Integer.parseInt(parent.getItemAtPosition(pos).toString()));
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
