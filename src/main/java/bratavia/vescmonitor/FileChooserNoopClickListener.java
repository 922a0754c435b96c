/*
 * A button handler for the file chooser whose click has no effect. The activity reference is kept
 * but not used here.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class FileChooserNoopClickListener implements DialogInterface.OnClickListener{

    final FileChooserActivity activity;

    FileChooserNoopClickListener(FileChooserActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
