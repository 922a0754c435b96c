package bratavia.vescmonitor;

import android.view.View;
import android.widget.AdapterView;

/**
 * A long click on a row of the launcher's list asks whether to delete that board's settings.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final DeviceScanActivity activity;

    ItemLongClickListener(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showDeleteConfirmDialog(activity.deviceAdapter.getEntry(position));
        return true;
    }
}
