/*
 * Runs the same directory-picking flow as the file-based chooser, but over Storage Access
 * Framework documents addressed by URI strings instead of file paths. Each FileEntry.path and each
 * pathHistory element is a document URI string. It is turned into a DocumentFile through
 * StorageFile.fromTreeUri before listing, probing or creating. The chosen result is the current
 * URI string parsed back into a Uri.
 */
package com.valrorel.filebrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorel.adapter.TextItemAdapter;
import com.valrorel.model.FileEntry;
import com.valrorel.storage.StorageFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooser21 extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView directoryList;
    private TextItemAdapter adapter;
    private List<FileEntry> initialDirectories;
    /**
     * Stack of document URI strings the user has entered, with the shown one last; an empty stack
     * means the root list is on screen.
     */
    private List<String> pathHistory;
    private TextView pathBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_chooser);
        directoryList = findViewById(R.id.listView);
        adapter = new TextItemAdapter(this);
        pathBar = findViewById(R.id.pathBar);
        directoryList.setAdapter(adapter);
        directoryList.setEmptyView(findViewById(R.id.empty_view));
        // Caller-supplied roots under this key are listed as given, and tapping one treats its
        // path as a document URI string.
        if (getIntent().hasExtra("initial.directory.list")) {
            initialDirectories = getIntent().getParcelableArrayListExtra("initial.directory.list");
        }
        if (initialDirectories == null) {
            initialDirectories = new ArrayList<>();
            FileEntry root = new FileEntry();
            root.path = Environment.getExternalStorageDirectory().getAbsolutePath();
            root.name = "Internal storage";
        }
        adapter.addAll(initialDirectories);
        pathHistory = new ArrayList<>();
        directoryList.setOnItemClickListener(this);
        pathBar.setText("Devices");
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.choose).setOnClickListener(this);
        findViewById(R.id.create_folder).setOnClickListener(this);
        findViewById(R.id.create_folder).setVisibility(View.INVISIBLE);
    }

    // Lists the visible child directories of the given document URI, sorted by name.
    private List<FileEntry> listDirectories(String uri) {
        List<FileEntry> directories = new ArrayList<>();
        DocumentFile documentFile = StorageFile.fromTreeUri(this, Uri.parse(uri));
        // A null, non-directory, unreadable or read-only document gives an empty list.
        if (isWritableDocument(documentFile)) {
            for (DocumentFile file : documentFile.listFiles()) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    FileEntry entry = new FileEntry();
                    // Stores the child's document URI so that later taps and back navigation can
                    // resolve it again.
                    entry.path = file.getUri().toString();
                    entry.name = file.getName();
                    directories.add(entry);
                }
            }
        }
        // Case-sensitive ordering, so Zeta sorts before alpha.
        Collections.sort(directories, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        return directories;
    }

    private boolean isWritableDocument(DocumentFile document) {
        return document != null && document.isDirectory() && document.canRead() && document.canWrite();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry entry = adapter.getItem(position);
        adapter.clear();
        // The tapped entry's URI becomes the current directory, and the action buttons appear once
        // any directory is entered.
        adapter.addAll(listDirectories(entry.path));
        pathHistory.add(entry.path);
        pathBar.setText(pathHistory.get(pathHistory.size() - 1));
        if (findViewById(R.id.btn_layout).getVisibility() != View.VISIBLE) {
            findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.create_folder).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Same three-way back handling as the file chooser, except each relist resolves the URI
        // through listDirectories.
        if (pathHistory.size() > 1) {
            pathHistory.remove(pathHistory.size() - 1);
            adapter.clear();
            adapter.addAll(listDirectories(pathHistory.get(pathHistory.size() - 1)));
            pathBar.setText(pathHistory.get(pathHistory.size() - 1));
        } else if (pathHistory.size() == 1) {
            pathHistory.remove(pathHistory.size() - 1);
            adapter.clear();
            adapter.addAll(initialDirectories);
            pathBar.setText("Devices");
            findViewById(R.id.btn_layout).setVisibility(View.GONE);
            findViewById(R.id.create_folder).setVisibility(View.INVISIBLE);
        } else if (pathHistory.size() == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose) {
            // Probes the top of the history by creating and deleting a document there.
            if (isDirectoryWritable(pathHistory.get(pathHistory.size() - 1))) {
                Intent data = new Intent();
                // Returns the document URI string the user navigated to, not a file path.
                data.setData(Uri.parse(pathHistory.get(pathHistory.size() - 1)));
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                Toast.makeText(this, "Cannot write into this directory, permission denied", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.create_folder) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(DirectoryChooser21.this);
            builder.setTitle("Create Folder");
            View promptsView = inflater.inflate(R.layout.folder_dialog, null);
            builder.setView(promptsView);
            final EditText nameInput = promptsView.findViewById(R.id.add_url);
            builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // On success it navigates into the new folder using its document URI and
                    // pushes it onto the history.
                    String path = createDirectory(pathHistory.get(pathHistory.size() - 1), nameInput.getText().toString());
                    if (path != null) {
                        adapter.clear();
                        adapter.addAll(listDirectories(path));
                        pathHistory.add(path);
                        pathBar.setText(pathHistory.get(pathHistory.size() - 1));
                    } else {
                        Toast.makeText(DirectoryChooser21.this, "Cannot create folder", Toast.LENGTH_SHORT).show();
                    }
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    private String createDirectory(String parentUri, String name) {
        DocumentFile parentDirectory = StorageFile.fromTreeUri(this, Uri.parse(parentUri));

        try {
            // DocumentFile.createDirectory returns null on failure, so getUri throws. The catch
            // turns that failure, and a null parent, into a null result.
            return parentDirectory.createDirectory(name).getUri().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Probes write access by creating and deleting a temporary file.
    private boolean isDirectoryWritable(String path) {
        // Names the probe document after the current time in milliseconds. A document that can't
        // be created in the folder makes it count as not writable.
        String filename = "" + System.currentTimeMillis();
        try {
            DocumentFile newFile = StorageFile.fromTreeUri(this, Uri.parse(path)).createFile("application/octet-stream", filename);
            if (newFile != null) {
                // Deletes the probe before reporting success, so choosing a folder leaves no file
                // behind.
                newFile.delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
