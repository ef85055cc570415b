package net.rdrei.android.dirchooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the directory chooser library's DirectoryChooserActivity (its 2.x extras): lists
 * the folders under "initial_directory", by name; picking one finishes with result code 1 and the
 * folder's absolute path in "selected_dir". Leaving without a pick finishes with RESULT_CANCELED.
 */
public class DirectoryChooserActivity extends ListActivity {

    private static final int RESULT_CODE_DIR_SELECTED = 1;

    private final List<File> folders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initialDirectory = getIntent().getStringExtra("initial_directory");
        File[] files = initialDirectory == null ? null : new File(initialDirectory).listFiles(File::isDirectory);
        if (files != null) {
            Arrays.sort(files);
            folders.addAll(Arrays.asList(files));
        }
        List<String> names = new ArrayList<>();
        for (File folder : folders) {
            names.add(folder.getName());
        }
        setTitle(initialDirectory);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap returns this folder at once, whereas the library's chooser opens it for browsing.
        setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", folders.get(position).getAbsolutePath()));
        finish();
    }
}
