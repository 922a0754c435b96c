/*
 * The chosen list index picks sharing, renaming or deleting the file given at construction.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * Actions for a log or video file, in the Send, Rename, Delete order of showFileOptionsDialog.
 */
class MediaOptionsSelectedListener implements DialogInterface.OnClickListener {
    final FileChooserActivity activity;
    final File file;

    MediaOptionsSelectedListener(FileChooserActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                Intent send = new Intent(Intent.ACTION_SEND);
                // Only an .mp4 suffix, in any case, gives video/mp4, so ride.MP4 goes as video
                // while log.txt goes as text/csv.
                send.setType(file.getName().toLowerCase().endsWith(".mp4") ? "video/mp4" : "text/csv");
                // The authority must match the app's FileProvider declaration, and the read flag
                // lets the receiving app open the content URI.
                send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "bratavia.vescmonitor.files", file));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.Send)));
                break;
            case 1:
                activity.showRenameMediaDialog(file);
                break;
            case 2:
                if (!file.delete()) {
                    Toast.makeText(activity.getBaseContext(), "Could not delete the file " + file.getName(), Toast.LENGTH_LONG).show();
                }
                // The folder is reloaded even after a failed delete, so the list matches the disk.
                activity.loadDirectory(activity.currentDir);
                break;
            default:
                // Other indexes return without dismissing.
                return;
        }
        dialog.dismiss();
    }
}
