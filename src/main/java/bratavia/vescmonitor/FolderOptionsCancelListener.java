/*
 * Cancel handler for the folder options dialog; its empty body leaves closing to the dialog's own
 * button handling.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class FolderOptionsCancelListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;

    FolderOptionsCancelListener(FileChooserActivity fileChooserActivity) {
        this.activity = fileChooserActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}
