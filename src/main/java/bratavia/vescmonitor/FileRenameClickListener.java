/*
 * Renames a file to the name typed in the dialog and keeps it in the same parent folder. Then it
 * reloads the chooser's current directory so the list shows the change.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

class FileRenameClickListener implements DialogInterface.OnClickListener{

    final FileChooserActivity activity;
    final File file;
    final EditText text;

    FileRenameClickListener(FileChooserActivity activity, File file, EditText text){
        this.activity = activity;
        this.file = file;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For example, logs/a.csv with the text "b.csv" becomes logs/b.csv.
        File f = new File(file.getParent()
                + File.separator
                + text.getText());
        file.renameTo(f);
        // The reload runs whether renameTo succeeded or not.
        activity.loadDirectory(activity.currentDir);
    }
}
