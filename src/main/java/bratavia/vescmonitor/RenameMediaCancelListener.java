package bratavia.vescmonitor;

import android.content.DialogInterface;

/**
 * Nothing to do on cancel; the dialog closes by itself.
 */
class RenameMediaCancelListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;

    RenameMediaCancelListener(FileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
