/*
 * Cancel handler for the media options dialog; its empty body leaves closing to the dialog's own
 * button handling.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class MediaOptionsCancelListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;

    MediaOptionsCancelListener(FileChooserActivity fileChooserActivity) {
        this.activity = fileChooserActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
