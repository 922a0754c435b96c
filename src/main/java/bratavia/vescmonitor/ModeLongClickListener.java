package bratavia.vescmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * A long press on a mode offers to copy or delete it. A copy goes to the first free number; a
 * delete moves every later mode down one, so the list keeps no gap.
 */
class ModeLongClickListener implements AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    final Modes modes;
    final SharedPreferences prefs;
    int selectedMode;

    ModeLongClickListener(Modes modes, SharedPreferences prefs) {
        this.modes = modes;
        this.prefs = prefs;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions start at 0 and mode numbers at 1.
        selectedMode = position + 1;
        new AlertDialog.Builder(modes)
                .setTitle(prefs.getString(Utils.getModeKey(selectedMode, "NAME"), ""))
                .setItems(new CharSequence[]{modes.getString(R.string.mode_copy), modes.getString(R.string.Delete)}, this)
                .setNegativeButton(android.R.string.cancel, new DialogNoOpListener(this))
                .show();
        return true;
    }

    /** Item 0 copies the selected mode, item 1 deletes it; the list is then rebuilt. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Modes.onCreate leaves currentMode at the first free number.
        int firstFree = modes.currentMode;
        SharedPreferences.Editor editor = prefs.edit();
        if (which == 0) {
            modes.copyMode(editor, prefs, firstFree, selectedMode, true);
        } else {
            // The last shift copies from the free number, whose empty name ends the list there.
            for (int mode = selectedMode; mode < firstFree; mode++) {
                modes.copyMode(editor, prefs, mode, mode + 1, false);
            }
        }
        editor.commit();
        modes.finish();
        modes.startActivity(modes.getIntent());
    }
}
