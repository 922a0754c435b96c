/*
 * The field's text is read only when the button is pressed, so whatever is typed at that moment
 * names the new folder.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/**
 * Makes the typed folder in the listed one, then lists it again.
 */
class FileChooserCreateDirListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;
    final EditText text;

    FileChooserCreateDirListener(FileChooserActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The mkdir result is ignored, so a duplicate name or a failed create just leaves the
        // reloaded listing unchanged.
        new File(activity.currentDir, text.getText().toString()).mkdir();
        activity.loadDirectory(activity.currentDir);
    }
}
