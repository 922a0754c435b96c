/*
 * Opens the VideoSettings screen on a click, building the intent from the application context and
 * starting it from Settings.
 */
package bratavia.vescmonitor;

import android.content.Intent;
import android.view.View;

class SettingsVideoClickListener implements View.OnClickListener {

    final Settings settings;

    SettingsVideoClickListener(Settings settings){
        this.settings = settings;
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(settings.getApplicationContext(), VideoSettings.class);
        settings.startActivity(intent);
    }
}
