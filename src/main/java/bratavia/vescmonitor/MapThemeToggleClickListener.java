/*
 * Flips the saved map theme flag to the opposite of the activity's current useMapTheme, then calls
 * the activity's onStart directly.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.view.View;

class MapThemeToggleClickListener implements View.OnClickListener{

    final DeviceControlActivity activity;

    MapThemeToggleClickListener(DeviceControlActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // commit writes at once, so the new value is saved before onStart runs.
        activity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean(Utils.getSettingKey("USE_MAP_THEME"), !activity.useMapTheme).commit();
        activity.onStart();
    }
}
