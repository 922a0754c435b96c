package bratavia.vescmonitor;

import android.view.View;

import java.io.File;

/**
 * Goes one folder up from the listed one.
 */
class ParentFolderListener implements View.OnClickListener {
    final FileChooserActivity activity;
    final File dir;

    ParentFolderListener(FileChooserActivity activity, File dir) {
        this.activity = activity;
        this.dir = dir;
    }

    @Override
    public void onClick(View v) {
        // currentDir is set first because loadDirectory reads it.
        activity.currentDir = dir.getParentFile();
        activity.loadDirectory(activity.currentDir);
    }
}
