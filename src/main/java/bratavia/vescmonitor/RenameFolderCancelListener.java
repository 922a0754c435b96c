package bratavia.vescmonitor;

import android.content.DialogInterface;

/**
 * Nothing to do on cancel; the dialog closes by itself.
 */
class RenameFolderCancelListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;

    RenameFolderCancelListener(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
