/*
 * Spinner handler that parses the chosen resolution label for the settings screen's requested
 * orientation, then stores and applies it under VIDEO_RESOLUTION.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;

class VideoResolutionSelectedListener implements AdapterView.OnItemSelectedListener {
    final VideoSettings settings;
    final SharedPreferences.Editor editor;

    VideoResolutionSelectedListener(VideoSettings videoSettings, SharedPreferences.Editor editor) {
        this.settings = videoSettings;
        this.editor = editor;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
    	Point selectedResolution = Utils.parseResolution(parent.getItemAtPosition(pos).toString(),this.settings.getRequestedOrientation());
    	// Stored with y first, as "(yxx)": a Point with x 1280 and y 720 is saved as "(720x1280)".
    	editor.putString("VIDEO_RESOLUTION", "("+selectedResolution.y+"x"+selectedResolution.x+")" );
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
