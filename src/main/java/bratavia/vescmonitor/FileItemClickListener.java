/*
 * Handles taps in the file chooser list. Folder and parent entries navigate by updating currentDir
 * and reloading. Files open by type: mp4 in an external video viewer through a FileProvider Uri,
 * csv in LineChartActivity with the path passed as an extra.
 */
package bratavia.vescmonitor;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    final FileChooserActivity activity;

    FileItemClickListener(FileChooserActivity fileChooserActivity) {
        this.activity = fileChooserActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry fileEntry = this.activity.adapter.getItem(position);
        if (fileEntry.isFolder() || fileEntry.isParent()) {
            // currentDir is set before loadDirectory, which reads it when deciding whether to show
            // the back row.
            this.activity.currentDir = new File(fileEntry.getPath());
            this.activity.loadDirectory(this.activity.currentDir);
        } else {
            this.activity.selectedFile = new File(fileEntry.getPath());
            if (this.activity.selectedFile.getAbsolutePath().toLowerCase().endsWith("mp4")) {
                // mp4 files open in an external player, which is given a content Uri it may read.
                Intent intent = new Intent("android.intent.action.VIEW", FileProvider.getUriForFile(this.activity, "bratavia.vescmonitor.files", this.activity.selectedFile));
                intent.setDataAndType(intent.getData(), "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.activity.startActivity(intent);
            }
            // A separate check, not else-if; a file ending in neither suffix opens nothing.
            if (this.activity.selectedFile.getAbsolutePath().toLowerCase().endsWith("csv")) {
                Intent intent = new Intent(this.activity.getApplicationContext(), LineChartActivity.class);
                intent.putExtra("FILENAMECHART", this.activity.selectedFile.getAbsolutePath());
                this.activity.startActivity(intent);
            }
        } 
    }
}
