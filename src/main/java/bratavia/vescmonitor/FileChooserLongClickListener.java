/*
 * Passes the long-pressed position to the activity's file options dialog. Returning true consumes
 * the long press.
 */
package bratavia.vescmonitor;

import android.view.View;
import android.widget.AdapterView;

class FileChooserLongClickListener implements AdapterView.OnItemLongClickListener {

    final FileChooserActivity activity;

    FileChooserLongClickListener(FileChooserActivity activity)
    {
        this.activity = activity;
    }

    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        activity.showFileOptionsDialog(position);
        return true;
    }
}
