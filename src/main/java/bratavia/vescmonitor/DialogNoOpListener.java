/*
 * Button handler that does nothing on click, so pressing the button only triggers the dialog's own
 * default closing.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class DialogNoOpListener implements DialogInterface.OnClickListener {
    final ModeLongClickListener owner;

    DialogNoOpListener(ModeLongClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
