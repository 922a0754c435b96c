/*
 * Opens the settings screen for the mode tapped in the list.
 */
package bratavia.vescmonitor;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ModeItemClickListener implements AdapterView.OnItemClickListener {
    final Modes modes;

    ModeItemClickListener(Modes modes) {
        this.modes = modes;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(modes.getApplicationContext(), ModeSettings.class);
        // Mode numbers start at 1, so list position 0 opens mode 1 and position 2 opens mode 3.
        intent.putExtra("MODE", position + 1);
        modes.startActivity(intent);
    }
}
