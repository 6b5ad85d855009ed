/*
 * Shows external storage as a browsable list and returns the file the user picks to the calling
 * activity. Callers start it through intentActivityForResult and get a file Uri with RESULT_OK, or
 * RESULT_CANCELED when the user backs out. showFolder is the only place that changes currentFolder
 * and the list: a folder tap moves one level down, and the back key moves one level up. Going up
 * stops at the storage root, where back closes the screen.
 */
package ru.ixrerel.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.ixrerel.R;

/**
 * Lets the user pick a file on external storage. Folders come first and are opened on a tap; a
 * tapped file is returned as the result's data Uri.
 */
public class FileIxrerelAttacherActivity extends ListActivity {

    /**
     * The folder on screen. It stays null when storage was not mounted in onCreate, and
     * onBackPressed then cancels at once.
     */
    private File currentFolder;

    /**
     * Both the request code and the result are handled by the caller's onActivityResult.
     */
    public static void intentActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FileIxrerelAttacherActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afilechooser_explorer);
        // When storage is not mounted, the screen shows only the message in the empty view. No
        // adapter is set and currentFolder stays null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ((TextView) findViewById(android.R.id.empty)).setText(R.string.sdcard_not_available);
            return;
        }
        showFolder(Environment.getExternalStorageDirectory());
    }

    private void showFolder(File folder) {
        currentFolder = folder;
        setTitle(folder.getPath());
        // listFiles returns null for an unreadable folder, and that folder is shown as an empty
        // list instead of failing.
        File[] files = folder.listFiles();
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        // Folders sort before files. Within each group names compare case-blind, so "b.txt",
        // "Docs" and "a.txt" show as Docs, a.txt, b.txt.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() != f2.isDirectory()) {
                    return f1.isDirectory() ? -1 : 1;
                }
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        });
        setListAdapter(new FileAdapter(this, list));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = (File) l.getItemAtPosition(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            // Uri.fromFile gives a file: Uri of the absolute path, which the caller reads through
            // getData().
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        File parent = currentFolder == null ? null : currentFolder.getParentFile();
        // Back goes up only while below the storage root. At the root, or when the folder has no
        // parent, the activity finishes with RESULT_CANCELED.
        if (parent != null && !currentFolder.equals(Environment.getExternalStorageDirectory())) {
            showFolder(parent);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    private static class FileAdapter extends ArrayAdapter<File> {
        FileAdapter(Context context, List<File> files) {
            super(context, R.layout.afilechooser_file, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates afilechooser_file and casts the row to TextView, so that
            // layout must be a single TextView. Recycled rows are reused through convertView.
            TextView view = (TextView) super.getView(position, convertView, parent);
            File file = getItem(position);
            view.setText(file.getName());
            // The icon goes on the left side only; the zeros clear the other three sides.
            view.setCompoundDrawablesWithIntrinsicBounds(
                    file.isDirectory() ? R.drawable.afilechooser_ic_folder : R.drawable.afilechooser_ic_file, 0, 0, 0);
            return view;
        }
    }
}
