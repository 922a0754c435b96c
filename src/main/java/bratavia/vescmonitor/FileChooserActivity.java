/*
 * List screen for browsing external storage. It opens at the directory saved in preferences, or at
 * the storage root, and lists visible subfolders and .mp4/.csv files with age, size and duration
 * details. It wires the list and button listeners each time a directory loads. loadDirectory is
 * the central step: listeners in the package call it again after navigation or delete, and they
 * read the shared fields currentDir, adapter and selectedFile. The show*Dialog methods build input
 * or choice dialogs whose buttons hand the chosen file and text field to separate listener
 * classes.
 */
package bratavia.vescmonitor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends ListActivity
{
	private final String TAG = "FileChooserActivity";
    /**
     * Directory on screen; the item-click listener replaces it before calling loadDirectory, and
     * folder deletion reloads it.
     */
    File currentDir;
    /**
     * Rebuilt on every loadDirectory call; click handlers look entries up in it by list position.
     */
    FileEntryAdapter adapter;
    /**
     * Set by the item-click listener to the file last opened.
     */
    File selectedFile;
    /**
     * Starting directory path; it stays null until onCreate fills it from preferences or the
     * storage root.
     */
    private String savedDir;
    
    public FileChooserActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        
        SharedPreferences sharedPref = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        
        // On a fresh instance savedDir is still null, so the saved directory is read from the
        // VESC_SETTINGS preferences.
        if (savedDir == null) {
        	savedDir = Utils.getSavedDirectory(sharedPref);
        }
        
        // Falls back to the external storage root when nothing was saved, and records that root as
        // savedDir.
        if (savedDir == null) {
        	currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        	savedDir = currentDir.getPath();
        } else {
            // new File does not check that the path exists; the fallback below runs only if
            // construction throws.
            try {
            	currentDir = new File(savedDir);
           	} catch (Exception e) {
        		currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        		savedDir = currentDir.getPath();
           	}
        }
        loadDirectory(currentDir);
    }

    /**
     * populates list with folders and files
     */
    void loadDirectory(File dir) {
        // The title shows the path relative to the public storage root: for
        // /storage/emulated/0/Videos under root /storage/emulated/0 it ends in ": /Videos". A
        // directory path shorter than that root makes substring throw.
        setTitle(getString(R.string.currentDir) + ": " + dir.getAbsolutePath().substring(Environment.getExternalStoragePublicDirectory("").getAbsolutePath().length()));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        final List<FileEntry> folders = new ArrayList<FileEntry>();
        final List<FileEntry> files = new ArrayList<FileEntry>();
        try {
    	    // listFiles returns null when the path can't be listed; the loop then throws, the
    	    // outer catch logs it and the list comes out empty.
    	    File[] children = dir.listFiles();
            for (File ff : children) {
                // A failure on one child is logged and that child is skipped without stopping the
                // rest.
                try {
                    String subFiles = "";
                    if (ff.isDirectory()) {
                    	if (!ff.isHidden()) {
                			long created;
                            // Creation time is read through java.nio on API 26 and later; older
                            // devices use the last-modified time instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                			    Path filePath = ff.toPath();
                			    BasicFileAttributes attrs;
                			    attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                			    FileTime time = attrs.creationTime();
                			    created = time.toMillis();
                            } else {
                                created = ff.lastModified();
                            }
               			    // lastModified returns 0 when the time can't be read, and the folder
               			    // is then listed with no age text.
               			    if (created != 0) {
                                // Whole days, truncated: 36 hours is 129600000 ms / 86400000 = 1,
                                // so "Yesterday"; anything under 24 hours shows "Today".
                                int daysGone = (int) ((System.currentTimeMillis() - created) / (1000 * 60 * 60 * 24));
                                subFiles = daysGone + " days ago";
                                if (daysGone == 0) {
                                	subFiles = "Today";
                                } else if (daysGone == 1) {
                                	subFiles = "Yesterday";
                                }
               	            }
            			    folders.add(new FileEntry(ff.getName(), getResources().getString(R.string.Folder), ff.getAbsolutePath(), true, false, false, subFiles));
                    	}
                    } else {
                    	// a file
                    	if (! ff.isHidden()) {
                    		// All other files are left out; this suffix test has no dot, so a name
                    		// such as "datacsv" also passes.
                    		if (ff.getName().toLowerCase().endsWith("mp4") || ff.getName().toLowerCase().endsWith("csv")){
                    			// Size in whole KB; from 1024 KB it switches to MB truncated to
                    			// two decimals: 1536 KB shows 1.5 Mb and 2000 KB shows 1.95 Mb.
                    			long length = ff.length() / 1024;
                    			if (length < 1024) {
                    			    subFiles = length + " Kb"; 
                    			} else {
                    				subFiles = ((int)(((double)length / 1024) * 100)) / 100.0 + " Mb";
                    			}
                    			String duration = "?";
                    			if (ff.getName().toLowerCase().endsWith("mp4")) {
                    			    // Released in finally, so a failing setDataSource still frees
                    			    // it; that exception then reaches the per-entry catch and the
                    			    // file is not listed.
                    			    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    			    try {
                    			        retriever.setDataSource(ff.getPath());
                    			        String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    			        if (durationMs != null) {
                    			            // Milliseconds become H:M:S: 3725000 ms is 3725 s,
                    			            // giving 1 h, 2 min and 5 s, shown as 01:02:05.
                    			            long seconds = Long.parseLong(durationMs) / 1000;
                    			            long hours = seconds / 3600;
                    			            long minutes = (seconds - hours * 3600) / 60;
                    			            duration = String.format("%02d:%02d:%02d", hours, minutes, seconds - (hours * 3600 + minutes * 60));
                    			        }
                    			    } finally {
                    			        retriever.release();
                    			    }
                    			}
                    			// the duration is only shown when it is known
                    			files.add(new FileEntry(ff.getName(), getString(R.string.size) + ": " + subFiles + (duration.equals("?") ? "" : "   " + getString(R.string.duration) + ": " + duration), ff.getAbsolutePath(), false, false, false, ""));
                    		}
                    	}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // Each group is sorted by FileEntry's own ordering, then copied in reverse below.
        Collections.sort(folders);
        Collections.sort(files);

        final List<FileEntry> dirs = new ArrayList<FileEntry>();
        for (FileEntry d : folders) {
        	// add in reverse order
        	dirs.add(0, d);
        }
        
        final List<FileEntry> allFiles = new ArrayList<FileEntry>();
        for (FileEntry f : files) {
        	// add in reverse order
        	allFiles.add(0, f);
        }

        // Joining the lists this way puts every folder ahead of every file.
        dirs.addAll(allFiles);
        // A new adapter replaces the old one on each load, so positions used by the click and
        // long-click listeners refer to the listing now shown.
        adapter = new FileEntryAdapter(this,R.layout.file_row,dirs);
        
        setListAdapter(adapter);
        
        // dont show the back navigation button when at top of the directory tree
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.backLayout);
        // The back row is hidden at the filesystem root or at the storage root; the second test
        // reads currentDir rather than dir, so it depends on what currentDir holds at call time.
        if (dir.getParentFile() == null || Environment.getExternalStorageDirectory().getAbsolutePath().equals(currentDir.getAbsolutePath())) {
        	 relativeLayout.setVisibility(View.GONE);
        } else {
        	 relativeLayout.setVisibility(View.VISIBLE);
        	 relativeLayout.setOnClickListener(new ParentFolderListener(this, dir));
        } 
        
        // Listeners are set again on every load, and each call replaces the one set before.
        ImageButton saveFolder = (ImageButton) findViewById(R.id.saveFolderButton);
		saveFolder.setOnClickListener(new SaveFolderListener(this));
        
		ImageButton addFolder = (ImageButton) findViewById(R.id.addFolderButton);
		addFolder.setOnClickListener(new FileChooserClickListener(this));
        
        getListView().setOnItemLongClickListener(new FileChooserLongClickListener(this));

        getListView().setOnItemClickListener(new FileItemClickListener(this));
    }

    /**
     * Builds a one-field dialog prefilled with a default folder name; OK hands the EditText
     * itself, not its text, to FileChooserCreateDirListener.
     */
    final void showNewFolderDialog() {
	    final AlertDialog.Builder alert =  new AlertDialog.Builder(this);
	    alert.setTitle(R.string.title_new_folder);
	
	    final LinearLayout layout = new LinearLayout(this);
	    layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    layout.setPadding(2, 2, 2, 2);
	    
	    final EditText newPath = new EditText(this);
	    newPath.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    newPath.setText(R.string.default_new_folder_text);
	    newPath.setTextSize(20);
	    layout.addView(newPath);
	    alert.setView(layout);
	
	    alert.setNegativeButton(android.R.string.cancel, new FileChooserNoopClickListener(this));
	    
	    alert.setPositiveButton(android.R.string.ok, new FileChooserCreateDirListener(this, newPath));
	
	    alert.create();
	    alert.show();
    }
    
    /**
     * position indexes the current adapter, so it must refer to the listing on screen.
     */
    void showFileOptionsDialog(int position) {
    	File fileToManipulate = new File(adapter.getItem(position).getPath());
    	
        CharSequence colors[]; 
        // Media files get Send, Rename and Delete; anything else, folders included, gets only
        // Rename and Delete, each list with its own listener holding the file.
        if (fileToManipulate.getName().toLowerCase().endsWith(".mp4") || fileToManipulate.getName().toLowerCase().endsWith(".csv")){
            colors = new CharSequence[3];  
            colors[0] = getResources().getString(R.string.Send); 
            colors[1] = getResources().getString(R.string.Rename);
            colors[2] = getResources().getString(R.string.Delete);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Item 0 is preselected; the listener receives the tapped index, so 0 means Send here
            // but Rename in the other branch.
            builder.setSingleChoiceItems(colors, 0, new MediaOptionsSelectedListener(this, fileToManipulate))
                    .setNegativeButton(android.R.string.cancel, new MediaOptionsCancelListener(this));
            builder.create();
            builder.show();
        } else {
            colors = new CharSequence[2];  
            colors[0] = getResources().getString(R.string.Rename);
            colors[1] = getResources().getString(R.string.Delete);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.Dialog_Quality_Titel)
                    .setSingleChoiceItems(colors, 0, new FolderOptionsClickListener(this, fileToManipulate))
                    .setNegativeButton(android.R.string.cancel,new FolderOptionsCancelListener(this));
            builder.create();
            builder.show();
        }
    }

    /**
     * Only the base name is editable; the last four characters are kept aside as the extension and
     * passed to the confirm listener separately.
     */
    final void showRenameMediaDialog(File fileToManipulate) {
	    AlertDialog.Builder alert =  new AlertDialog.Builder(this);
	    alert.setTitle(R.string.title_rename);
	
	    LinearLayout layout = new LinearLayout(this);
	    layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    layout.setPadding(2, 2, 2, 2);
	    
	    // For "ride.csv" the field shows "ride" and extension holds ".csv". Names shorter than four
	    // characters make substring throw.
	    String extension = fileToManipulate.getName().substring(fileToManipulate.getName().length()-4, fileToManipulate.getName().length());
	    
	    EditText newPath = new EditText(this);
	    newPath.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    newPath.setText(fileToManipulate.getName().substring(0, fileToManipulate.getName().length() - 4));
	    newPath.setTextSize(20);
	    layout.addView(newPath);
	    alert.setView(layout);
	
	    alert.setNegativeButton(android.R.string.cancel, new RenameMediaCancelListener(this));
	    
	    alert.setPositiveButton(android.R.string.ok, new RenameMediaConfirmListener(this, fileToManipulate, newPath, extension));    	

	    alert.create();
	    alert.show();
    }
    
    /**
     * Unlike the media rename, the whole name is editable, with no extension split off.
     */
    final void showRenameFolderDialog(File fileToManipulate) {
	    AlertDialog.Builder alert =  new AlertDialog.Builder(this);
	    alert.setTitle(R.string.title_rename);
	
	    LinearLayout layout = new LinearLayout(this);
	    layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    layout.setPadding(2, 2, 2, 2);
	    
	    EditText newPath = new EditText(this);
	    newPath.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    newPath.setText(fileToManipulate.getName());
	    newPath.setTextSize(20);
	    layout.addView(newPath);
	    alert.setView(layout);
	
	    alert.setNegativeButton(android.R.string.cancel, new FileChooserNoopClickListener(this));
	    
	    alert.setPositiveButton(android.R.string.ok, new FileRenameClickListener(this, fileToManipulate, newPath));    	

	    alert.create();
	    alert.show();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow enabled in loadDirectory behaves like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
