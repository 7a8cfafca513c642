/*
 * Preference screen for the download settings. Tapping the path entry lists internal storage plus
 * each storage volume and opens DirectoryChooser. Tapping the document tree entry asks the system
 * for a tree, takes persistent read and write permission on it, and opens DirectoryChooser21 at
 * that tree's root. Both choosers answer on CHOOSE_FOLDER, and the URI they return, as a string,
 * becomes the stored path and the path entry's summary.
 */
package com.valrorel.idm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.provider.DocumentFile;

import com.valrorel.filebrowser.DirectoryChooser;
import com.valrorel.filebrowser.DirectoryChooser21;
import com.valrorel.model.FileEntry;
import com.valrorel.util.Preferences;
import com.valrorel.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * The settings util/Preferences reads. The download folder is chosen among the device's folders
 * (DirectoryChooser) or inside a document tree the user grants (DirectoryChooser21).
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Request codes: CHOOSE_FOLDER is the answer from either chooser, and OPEN_TREE is the answer
     * from the system tree picker.
     */
    private static final int CHOOSE_FOLDER = 1;
    private static final int OPEN_TREE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        ((CheckBoxPreference) findPreference("grab")).setChecked(Preferences.getInstance().isGrabEnabled());
        findPreference("path").setSummary(Preferences.getInstance().getPath());
        findPreference("path").setOnPreferenceClickListener(this);
        findPreference("document_tree").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only path and document_tree get this listener, so any key other than path is handled as
        // the tree entry.
        if ("path".equals(preference.getKey())) {
            ArrayList<FileEntry> folders = new ArrayList<>();
            // Internal storage is listed first, then one entry per volume, named by the last part
            // of its path.
            folders.add(folder(Environment.getExternalStorageDirectory().getAbsolutePath(), "Internal storage"));
            for (String volume : Utils.getStorageVolumes(this)) {
                folders.add(folder(volume, new File(volume).getName()));
            }
            choose(DirectoryChooser.class, folders);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), OPEN_TREE);
        }
        // Returning true marks the click as handled.
        return true;
    }

    private FileEntry folder(String path, String name) {
        FileEntry entry = new FileEntry();
        entry.path = path;
        entry.name = name;
        return entry;
    }

    private void choose(Class<?> chooser, ArrayList<FileEntry> folders) {
        Intent intent = new Intent(this, chooser);
        intent.putParcelableArrayListExtra("initial.directory.list", folders);
        startActivityForResult(intent, CHOOSE_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, leaves the settings unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == OPEN_TREE) {
            // The grant is made persistable so the chosen tree stays writable after restarts; the
            // chooser then starts at the tree root under its display name.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ArrayList<FileEntry> folders = new ArrayList<>();
            folders.add(folder(data.getData().toString(), DocumentFile.fromTreeUri(this, data.getData()).getName()));
            choose(DirectoryChooser21.class, folders);
        } else {
            // Whichever chooser answered, the result URI is stored as a string, and the summary is
            // read back from Preferences so it shows the stored value.
            Preferences.getInstance().setPath(data.getData().toString());
            findPreference("path").setSummary(Preferences.getInstance().getPath());
        }
    }
}
