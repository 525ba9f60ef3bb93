/*
 * Fills a list with one folder of the external storage at a time and lets the user walk it.
 * showFolder rebuilds two parallel lists, the File objects in files and their labels in the
 * adapter, so a tapped row's position leads straight to its File. A folder row opens that folder,
 * while a file row ends the activity with the file's absolute path. Back walks up one level until
 * root and then closes the picker. Neither tapping ".." nor pressing Back ever leads above root.
 */
package com.zalrebex.wisp.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wisp.R;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file to send: lists a folder of the external storage, folders first, with ".." to go up;
 * a folder opens, a file is returned as the result (extra com.zalrebex.wisp.FILE_PATH). sInstance is
 * the open picker, if any.
 */
public class FilePickerActivity extends AppCompatActivity {

    private static final String TAG = FilePickerActivity.class.getCanonicalName();

    public static FilePickerActivity sInstance;

    private File root;
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept in step with the adapter's labels: entry i here is the file behind row i, which the
     * click handler relies on.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.file_picker);
        pathView = (TextView) findViewById(R.id.file_picker_path);
        ListView list = (ListView) findViewById(R.id.file_picker_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ".." row holds the parent folder as a File, so it opens through the same
                // isDirectory branch as any other folder.
                File file = files.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    Intent result = new Intent();
                    result.putExtra("com.zalrebex.wisp.FILE_PATH", file.getAbsolutePath());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        // Navigation is bounded by root: showFolder adds no ".." row there, and onBackPressed
        // stops going up there.
        root = Environment.getExternalStorageDirectory();
        showFolder(root);
    }

    @Override
    public void onBackPressed() {
        // Goes up one level unless already at root or at a folder with no parent; in those cases
        // the picker closes without setResult, which gives the caller RESULT_CANCELED.
        if (current != null && !current.equals(root) && current.getParentFile() != null) {
            showFolder(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points at this picker, so a newer picker
        // that registered itself first stays registered.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Clears and refills both lists together so their indexes match: an optional ".." row first,
     * then the sorted, visible children.
     */
    private void showFolder(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        files.clear();
        adapter.clear();
        if (!folder.equals(root) && folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add(getString(R.string.file_picker_up));
        }
        File[] children = folder.listFiles();
        // listFiles returns null when the folder cannot be read; it is treated as empty, so only
        // the ".." row shows.
        if (children == null) {
            Logger.w(TAG, "cannot list " + folder);
            children = new File[0];
        }
        // Folders come before files, and each group is sorted by name ignoring case: "b", "Docs",
        // "a.txt", "Z.png" come out as "b/", "Docs/", "a.txt", "Z.png".
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File child : children) {
            // Hidden entries are left out of both lists at once, so the two lists stay aligned.
            if (!child.isHidden()) {
                files.add(child);
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }
}
