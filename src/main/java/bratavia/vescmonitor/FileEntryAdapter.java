/*
 * Turns each FileEntry in the list into a row view inflated from the given layout, and reuses
 * views the list hands back.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the file chooser: name, detail text (folder, or size and duration) and subtitle.
 */
class FileEntryAdapter extends ArrayAdapter<FileEntry> {
    private final int layoutRes;

    FileEntryAdapter(Context context, int layoutRes, List<FileEntry> entries) {
        super(context, layoutRes, entries);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view already holds the three text views, so only a null view is inflated;
        // false leaves attaching to the list.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        // The layout must contain fileName, fileData and fileSubtitle, or findViewById returns
        // null and setText throws.
        FileEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.fileName)).setText(entry.getName());
        ((TextView) view.findViewById(R.id.fileData)).setText(entry.getData());
        ((TextView) view.findViewById(R.id.fileSubtitle)).setText(entry.getSubtitle());
        return view;
    }
}
