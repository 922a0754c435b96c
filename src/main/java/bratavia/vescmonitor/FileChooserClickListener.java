/*
 * On click, opens the activity's new-folder dialog and then reloads the listing of its current
 * directory.
 */
package bratavia.vescmonitor;

import android.view.View;

class FileChooserClickListener implements View.OnClickListener {

    final FileChooserActivity activity;

    FileChooserClickListener(FileChooserActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.showNewFolderDialog();
        activity.loadDirectory(activity.currentDir);
    }
}
