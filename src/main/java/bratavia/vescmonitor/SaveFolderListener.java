package bratavia.vescmonitor;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Stores the listed folder as the one Utils.getSavedDirectory returns: the dashboard writes its
 * logs there and the chooser opens there.
 */
class SaveFolderListener implements View.OnClickListener {
    final FileChooserActivity activity;

    SaveFolderListener(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("SAVED_DIRECTORY", activity.currentDir.getAbsolutePath()).apply();
        Toast.makeText(activity, R.string.folder_saved, Toast.LENGTH_SHORT).show();
    }
}
