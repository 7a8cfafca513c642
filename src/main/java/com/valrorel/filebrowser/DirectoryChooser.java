/*
 * Lets the user pick a writable directory on the file system and returns it to the caller as the
 * result data URI. Browsing starts from root entries passed in the launching intent, or from a
 * single external-storage root. Each tap pushes the tapped path onto pathHistory and lists that
 * directory's visible subdirectories. Back pops pathHistory, shows the root list again when the
 * history empties, and closes the activity when it is already empty. The choose button probes
 * write access with a temporary file before finishing with RESULT_OK, and the create-folder dialog
 * makes a child directory and moves into it.
 */
package com.valrorel.filebrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorel.adapter.TextItemAdapter;
import com.valrorel.model.FileEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooser extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView directoryList;
    private TextItemAdapter adapter;
    /**
     * Root entries shown at the top level; they are restored whenever the history empties.
     */
    private List<FileEntry> initialDirectories;
    /**
     * Stack of directories the user has entered, with the shown one last. An empty stack means the
     * root list is on screen, and every handler reads the current directory from the last element.
     */
    private List<String> pathHistory;
    private TextView pathBar;
    public String testUri = "content://com.android.externalstorage.documents/document/F0E9-334E/test.txt";
    private Uri uri;
    /**
     * Opened on the document returned in onActivityResult and closed there after reading.
     */
    private InputStream inputStream ;
    private OutputStream outputStream ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_chooser);
        directoryList = findViewById(R.id.listView);
        adapter = new TextItemAdapter(this);
        pathBar = findViewById(R.id.pathBar);
        directoryList.setAdapter(adapter);
        directoryList.setEmptyView(findViewById(R.id.empty_view));
        // Roots can come from the caller as a parcelable list under this key; a missing or null
        // extra falls through to the default below.
        if (getIntent().hasExtra("initial.directory.list")) {
            initialDirectories = getIntent().getParcelableArrayListExtra("initial.directory.list");
        }
        if (initialDirectories == null) {
            initialDirectories = new ArrayList<>();
            FileEntry root = new FileEntry();
            root.path = Environment.getExternalStorageDirectory().getAbsolutePath();
            root.name = "Internal storage";
            initialDirectories.add(root);
        }
        // The root list is shown first, with an empty history and the path bar reading Devices.
        adapter.addAll(initialDirectories);
        pathHistory = new ArrayList<>();
        directoryList.setOnItemClickListener(this);
        pathBar.setText("Devices");
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.choose).setOnClickListener(this);
        findViewById(R.id.create_folder).setOnClickListener(this);
        // Create folder stays hidden at the root list because there is no current directory to
        // create in; onItemClick shows it.
        findViewById(R.id.create_folder).setVisibility(View.INVISIBLE);
    }

    // Lists the visible subdirectories of the given path, sorted by name.
    private List<FileEntry> listDirectories(String path) {
        List<FileEntry> directories = new ArrayList<>();
        // An unreadable or read-only directory gives an empty list, so the list view shows its
        // empty view.
        if (isWritableDirectory(new File(path))) {
            for (File file : new File(path).listFiles()) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    FileEntry entry = new FileEntry();
                    entry.path = file.getAbsolutePath();
                    entry.name = file.getName();
                    directories.add(entry);
                }
            }
        }
        // String.compareTo is case-sensitive, so uppercase names sort first: Zeta, alpha, beta.
        Collections.sort(directories, new Comparator<FileEntry>() {
            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        return directories;
    }

    private boolean isWritableDirectory(File directory) {
        return directory != null && directory.isDirectory() && directory.canRead() && directory.canWrite();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Root entries and subdirectories are handled alike because both carry an absolute path.
        FileEntry entry = adapter.getItem(position);
        adapter.clear();
        adapter.addAll(listDirectories(entry.path));
        pathHistory.add(entry.path);
        pathBar.setText(pathHistory.get(pathHistory.size() - 1));
        if(findViewById(R.id.btn_layout).getVisibility()!=View.VISIBLE)
        {
            findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.create_folder).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // With two or more entries it pops and relists the new top. With exactly one it returns to
        // the root list and hides the action buttons. Only with an empty history does the default
        // back behaviour close the activity.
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
            // Uses the top of pathHistory, which holds an entry once a directory has been entered
            // from the root list.
            if (isDirectoryWritable(pathHistory.get(pathHistory.size() - 1))) {
                Intent data = new Intent();
                // The result is the absolute path parsed as a URI with no scheme, for example
                // /storage/emulated/0/Download.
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
            LayoutInflater inflater = LayoutInflater.from(DirectoryChooser.this);
            builder.setTitle("Create Folder");
            View promptsView = inflater.inflate(R.layout.folder_dialog, null);
            builder.setView(promptsView);
            final EditText nameInput = promptsView.findViewById(R.id.add_url);
            builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // On success it moves into the new folder and pushes it onto the history, so
                    // back returns to the parent. A null result means nothing was created.
                    String path = createDirectory(pathHistory.get(pathHistory.size() - 1), nameInput.getText().toString());
                    if (path != null) {
                        adapter.clear();
                        adapter.addAll(listDirectories(path));
                        pathHistory.add(path);
                        pathBar.setText(pathHistory.get(pathHistory.size() - 1));
                    } else {
                        Toast.makeText(DirectoryChooser.this, "Cannot create folder", Toast.LENGTH_SHORT).show();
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

    private String createDirectory(String parent, String name) {
        File newDir = new File(parent, name);
        // An existing entry with that name, or a failed mkdir, returns null, which the dialog
        // reports as Cannot create folder.
        if (!newDir.exists()) {
            try {
                if (newDir.mkdir()) {
                    return newDir.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Probes write access by creating and deleting a temporary file.
    private boolean isDirectoryWritable(String path) {
        // The probe is named with the digits of the current time. If a file with that name already
        // exists, createNewFile returns false and the folder counts as not writable.
        String filename = "" + System.currentTimeMillis();
        File newFile = new File(path, filename);
        try {
            if (newFile.createNewFile()) {
                newFile.delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 1 only logs, and code 500 reads the returned document only when the result
        // is RESULT_OK.
        if (requestCode == 1)
            Log.e("Permission", "granted");
        if (requestCode == 500 && resultCode == RESULT_OK) {
            Log.e("file path", resultData.getDataString());
            try {
                uri = Uri.parse(testUri);
                // "wa" opens it for writing without truncating it, so its lines can still be read.
                outputStream = getContentResolver().openOutputStream(resultData.getData(), "wa");
                // Reads the returned document line by line and logs each line. Failures to open or
                // read are printed and swallowed, so the super call below still runs.
                this.inputStream = getApplicationContext().getContentResolver().openInputStream(resultData.getData());
                BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    Log.e("Result", line);
                }
                reader.close();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        super.onActivityResult(requestCode, resultCode, resultData);
    }

}
