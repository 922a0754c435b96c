/*
 * Acts on a choice from the folder options list: index 0 opens the rename dialog, index 1 deletes
 * the folder and its contents, but only when every entry ends in .mp4 or .csv.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class FolderOptionsClickListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;
    final File file;

    FolderOptionsClickListener(FileChooserActivity fileChooserActivity, File file) {
        this.activity = fileChooserActivity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other index returns without dismissing.
        switch (which) {
            default:
                return;
            case 0:
                activity.showRenameFolderDialog(file);
                break;
            case 1:
                boolean isOnlyMedia = true;
                // An empty folder passes the check, since nothing sets isOnlyMedia to false.
                File[] listFileTemp = file.listFiles();
                for (File fileTemp : listFileTemp) {
                    // A subfolder whose name lacks these suffixes also blocks deletion.
                    if (!fileTemp.getName().toLowerCase().endsWith(".mp4") && !fileTemp.getName().toLowerCase().endsWith(".csv")) {
                        isOnlyMedia = false;
                    }
                } 

                if (! isOnlyMedia) {
                    dialog.dismiss();
                    Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.this_folder_has_other_files), Toast.LENGTH_LONG).show();
                    return;
                }

                File[] listFile = file.listFiles();
                for (File val : listFile) {
                    // A failing file is reported and the loop goes on; the folder delete below
                    // then fails if anything remains, because File.delete refuses a non-empty
                    // directory.
                    if (!val.delete()) {
                        Toast.makeText(activity.getBaseContext(), "Could not delete the file " + val.getName(), Toast.LENGTH_LONG).show();
                    }
                }
                // The list is reloaded only on success; on failure it returns early without
                // calling dismiss.
                if (!file.delete()) {
                    Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.delete_of_folder_had_issues), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.loadDirectory(activity.currentDir);
                }
                break;
        } 

        dialog.dismiss();
    }
}
