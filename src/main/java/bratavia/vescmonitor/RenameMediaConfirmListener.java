package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/**
 * Renames a file to the typed name plus the extension that the dialog kept aside.
 */
class RenameMediaConfirmListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;
    final File file;
    final EditText text;
    final String extension;

    RenameMediaConfirmListener(FileChooserActivity activity, File file, EditText text, String extension) {
        this.activity = activity;
        this.file = file;
        this.text = text;
        this.extension = extension;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result is not checked: the reload shows the outcome.
        file.renameTo(new File(file.getParent() + File.separator + text.getText() + extension));
        activity.loadDirectory(activity.currentDir);
    }
}
