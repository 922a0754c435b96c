/*
 * Opens the Modes screen on a click, building the intent from the application context and starting
 * it from Settings.
 */
package bratavia.vescmonitor;

import android.content.Intent;
import android.view.View;

class SettingsModesClickListener implements View.OnClickListener {

    final Settings settings;

    SettingsModesClickListener(Settings settings){
        this.settings = settings;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(settings.getApplicationContext(), Modes.class);
        settings.startActivity(intent);
    }
}
