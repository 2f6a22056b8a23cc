/*
 * Shows a grid of the media files in the folders kept in CameraUploadDatabase. The user can select
 * files by hand or by size, age or date, then mark them as not copied in the store or delete them.
 * The shown folder is kept as the File tag of backFolderButton. Each view change builds a new
 * FileGridAdapter from that folder, listed through MediaFileFilter, with the sort_order preference
 * and the shared thumbnail cache. Deletion goes through a Storage Access Framework tree held in
 * documentFile, which follows the user between folders. onSaveInstanceState and onCreate carry the
 * folder, root, selection and tree URI across recreation.
 */
package niva.com.cameraupload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.collection.LruCache;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

public class Activity_gallery extends AppCompatActivity {
    /**
     * Read once in onCreate from the "log" preference and checked before the debug log line in
     * onActivityResult.
     */
    boolean logEnabled;
    Button backFolderButton;
    /**
     * The stored root folder most recently entered, not the subfolder on screen. onActivityResult
     * lists it and saves the granted tree URI against it, so it must be set before a write request
     * returns.
     */
    String currentPath;
    GridView gridView;
    TextView selectedSizeText;
    TextView selectedQtyText;
    SharedPreferences preferences;
    CardView writeWarningCard;
    CardView selectedStatCard;
    Button requestWriteButton;
    /**
     * Tree node meant to match the folder on screen, and null at the root level or without write
     * access. It moves down by findFile on item clicks and up by getParentFile on back. DeleteTask
     * lists its children to find what to delete.
     */
    DocumentFile documentFile;
    /**
     * Name suffixes matched by MediaFileFilter and rebuilt by loadTypeFilters. A single empty
     * entry lets every non-hidden file pass, because any name ends with the empty string.
     */
    ArrayList<String> typeFilters = new ArrayList<>();
    CameraUploadDatabase store;
    /**
     * Request code given to startActivityForResult for the tree picker and compared again in
     * onActivityResult to recognise its answer.
     */
    int openTreeRequest = 777;
    Uri treeUri = null;
    /**
     * Passed to every new FileGridAdapter and checked by delete_selected. It starts true and
     * becomes false only once a tree node has been obtained.
     */
    Boolean readOnly = true;
    Context context;
    LinearLayout buttonsLayout;
    ImageButton sortButton;
    /**
     * One cache shared by every adapter this activity builds, so thumbnails survive folder changes
     * and re-sorts. Its sizes are counted in kilobytes.
     */
    private LruCache<String, Bitmap> thumbnailCache;
    /**
     * Accepts an entry if it is not hidden and is either a directory or its lowercased name ends
     * with one of the typeFilters entries. With an empty typeFilters the loop never runs, so
     * nothing passes, not even folders. Example: with "jpg" in the list, "IMG_1.JPG" lowercases to
     * "img_1.jpg" and passes, while a hidden ".thumbs" folder is rejected.
     */
    public class MediaFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            for (String filter : typeFilters) {

                // The directory test sits inside the loop, so a folder is accepted on the first
                // pass as long as at least one filter exists.
                if (pathname.getName().toLowerCase().endsWith(filter)
                        || pathname.isDirectory()) {
                    if (!pathname.isHidden()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    /**
     * Builds typeFilters from the photo, video and other switches in preferences. The other list
     * is split on ";" and each part is trimmed, so "raw; dng" gives "raw" and "dng". accept
     * lowercases names before comparing, so only lowercase entries can match.
     */
    private void loadTypeFilters() {
        typeFilters = new ArrayList<>();
        //load file filters
        if (preferences.getBoolean("type_photo", false))
            Collections.addAll(typeFilters, CameraUploadUtils.IMAGE_EXTENSIONS);
        if (preferences.getBoolean("type_video", false))
            Collections.addAll(typeFilters, CameraUploadUtils.VIDEO_EXTENSIONS);
        if (preferences.getBoolean("type_other", false)) {
            String other = preferences.getString("type_other_list", null);
            // An empty other list replaces every filter with one empty suffix that matches all
            // files, which overrides the photo and video choices. The return stops anything from
            // being appended after it.
            if (other != null && other.equals("")) {
                typeFilters = new ArrayList<>();
                typeFilters.add("");
                return;
            }
            if (other != null && !other.equals("")) {
                String[] extensions = other.split(";");
                for (String ext : extensions) {
                    typeFilters.add(ext.trim());
                }
            }
        }
    }
    /**
     * Shows the selected count and passes size to the same megabyte formatter used for the dialog
     * totals, followed by the unit string.
     */
    void updateStats(int selected, long size) {
        selectedQtyText.setText(selected + "");
        selectedSizeText.setText(CameraUploadUtils.formatMegabytesOneDecimal(size) + " " + getString(R.string.mb));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The sort_order written by the sort menu lives in this preferences file, so the chosen
        // order persists between launches.
        preferences = getSharedPreferences("default", Context.MODE_PRIVATE);
        logEnabled =preferences.getBoolean("log", false);
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        backFolderButton = findViewById(R.id.btn_back_folder);
        sortButton = findViewById(R.id.btn_sort);
        buttonsLayout = findViewById(R.id.ll_btns);
        gridView = findViewById(R.id.gv_files);
        selectedSizeText = findViewById(R.id.tv_stat_selected_files_size);
        selectedQtyText = findViewById(R.id.tv_stat_selected_files_qty);
        writeWarningCard = findViewById(R.id.cv_write_warning);
        selectedStatCard = findViewById(R.id.cv_selected_stat);
        selectedQtyText.setText("0");
        selectedSizeText.setText(CameraUploadUtils.formatMegabytesOneDecimal(0L) + " " + getString(R.string.mb));
        setSupportActionBar(toolbar);
        // Below Lollipop the selection card is hidden. The options menu is also not inflated
        // there, and the write-access dialog needs the tree picker from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            selectedStatCard.setVisibility(View.GONE);
        }
        // The cache budget is a third of the maximum heap in kilobytes, matching sizeOf, which
        // also counts kilobytes. Example: a 192 MB heap gives 196608 KB, so the cache holds 65536
        // KB of bitmaps before it evicts the least recently used ones.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 3;
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        store = new CameraUploadDatabase(context);
        store.openDatabase();
        loadTypeFilters();
        // Stored root paths. The listeners below capture this list to tell a root folder from a
        // subfolder.
        final ArrayList<String> folderPaths = store.getFolderPaths();
        // When the only stored path is the "folder not selected" string, the array is empty.
        final File[] folderFiles=new File[folderPaths.contains(context.getString(R.string.folder_not_selected)) ? 0 : folderPaths.size()];
        // When the list holds real paths, each one becomes a File at the same index. These roots
        // form the top-level grid that the back button returns to.
        if (folderFiles.length > 1 || !folderPaths.get(0).equals(context.getString(R.string.folder_not_selected))) {
            for (int i = 0; i < folderPaths.size(); i++) {
                folderFiles[i] = new File(folderPaths.get(i));
            }
        }
        // A saved current_path means the user was inside a folder. The grid is rebuilt from that
        // folder with the saved selection, and root_path restores currentPath.
        if (savedInstanceState != null&&savedInstanceState.getString("current_path")!=null){
            buttonsLayout.setVisibility(View.VISIBLE);
            currentPath = savedInstanceState.getString("root_path");
            backFolderButton.setTag(new File(savedInstanceState.getString("current_path")));
            gridView.setAdapter(new FileGridAdapter(context,new File(savedInstanceState.getString("current_path")).listFiles(new MediaFileFilter()), readOnly,preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
            ((FileGridAdapter)gridView.getAdapter()).setSelectedNames(savedInstanceState.getStringArrayList("selectedFileList"));
            // current_path_uri is saved only when documentFile was non-null, so its absence means
            // the folder had no write access.
            String uriString=savedInstanceState.getString("current_path_uri");
            if (uriString!=null){
                treeUri = Uri.parse(uriString);
                documentFile =DocumentFile.fromTreeUri(context,Uri.parse(uriString));
                Class<?> treeDocumentFileClass;
                try {
                    // The class is loaded by name because its constructor is not public;
                    // setAccessible below opens it. The constructor takes a parent, a context and
                    // a URI, and it is called with a null parent and the saved URI so that the
                    // node points at the saved folder itself.
                    treeDocumentFileClass = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
                    } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    treeDocumentFileClass=null;
                }
                Constructor tdfConstructor = null;
                try {
                    tdfConstructor = treeDocumentFileClass.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    // On each failure path documentFile is reset to null and readOnly stays true,
                    // since readOnly is cleared only after construction succeeds.
                    documentFile=null;
                }
                if (tdfConstructor!=null) {
                    tdfConstructor.setAccessible(true);
                    try {
                        documentFile = (DocumentFile) tdfConstructor.newInstance(null, context, treeUri);
                        readOnly = false;
                    } catch (InstantiationException | InvocationTargetException | IllegalAccessException e) {
                        e.printStackTrace();
                        documentFile=null;
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            writeWarningCard.setVisibility(View.VISIBLE);
            Toast.makeText(context, getString(R.string.readonly_mode), Toast.LENGTH_SHORT).show();
            readOnly = true;
        }
        } else {
            // No folder saved, so the grid starts at the list of stored roots.
            gridView.setAdapter(new FileGridAdapter(context,folderFiles, readOnly,preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
}
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only directories react here. A click on a file does nothing in this listener.
                File selectedFile = ((FileGridAdapter.ViewHolder) view.getTag()).file;
                if (selectedFile.isDirectory()) {
                    // Entering a stored root reloads write access from the URI stored for that
                    // path. Entering a subfolder instead walks documentFile down by name. findFile
                    // gives null when no child has that name, which ends write tracking for deeper
                    // levels.
                    if (folderPaths.contains(selectedFile.toString())) {
                        currentPath = selectedFile.toString();
                        // try to get write access for folder
                        String uriString = store.getFolderUri(selectedFile.toString());
                        if (uriString != null) {
                            treeUri = Uri.parse(uriString);
                            documentFile = DocumentFile.fromTreeUri(context, treeUri);
                            readOnly = false;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            writeWarningCard.setVisibility(View.VISIBLE);
                            Toast.makeText(context, getString(R.string.readonly_mode), Toast.LENGTH_SHORT).show();
                            readOnly = true;
                        }
                    } else if (documentFile != null) {
                        documentFile = documentFile.findFile(selectedFile.getName());
                    }
                    // The subfolder grid is built with the readOnly value just worked out above.
                    gridView.setAdapter(new FileGridAdapter(context,selectedFile.listFiles(new MediaFileFilter()), readOnly,preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
                    buttonsLayout.setVisibility(View.VISIBLE);
                    // The tag now holds the folder on screen. Back, sort, drop-sync, deletion and
                    // state saving all read it.
                    backFolderButton.setTag(selectedFile);
                }
            }
        });
// Because v is backFolderButton, the getTag call inside listFiles reads the parent that was just
// stored. Example: on screen /r/a/b, the tag becomes /r/a and the grid lists /r/a. When the folder
// on screen is a root, the view returns to the root list and clears the tag, the tree node and the
// warning.
backFolderButton.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        if (!folderPaths.contains(v.getTag().toString())){
            buttonsLayout.setVisibility(View.VISIBLE);
            backFolderButton.setTag(((File) v.getTag()).getParentFile());
            gridView.setAdapter(new FileGridAdapter(context, ((File) v.getTag()).listFiles(new MediaFileFilter()), readOnly,preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache ));
            if (documentFile!=null){
                // The tree node climbs one level to stay matched with the listed folder.
                documentFile=documentFile.getParentFile();
            }
        } else {
            backFolderButton.setTag(null);
            buttonsLayout.setVisibility(View.INVISIBLE);
            gridView.setAdapter(new FileGridAdapter(context, folderFiles, readOnly, preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
            documentFile=null;
            writeWarningCard.setVisibility(View.GONE);
        }
    }
});

        requestWriteButton = findViewById(R.id.btn_request_write_access);
        // Explains the request in a dialog, then opens the system tree picker. The persistable
        // grant flag lets onActivityResult keep access after restarts.
        requestWriteButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_write_permision, null);
                    AlertDialog writeWarningDialog = new AlertDialog.Builder(context).setTitle(getString(R.string.write_permission_sdcard))
                            .setView(dialogView)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                    // The answer arrives in onActivityResult under
                                    // openTreeRequest.
                                    startActivityForResult(intent, openTreeRequest);
                                }
                            }).setNegativeButton(getString(R.string.cancel), null).create();
                    writeWarningDialog.show();
                }

            }
        });
        findViewById(R.id.ib_request_write_access_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only hides the card. readOnly is left unchanged.
                writeWarningCard.setVisibility(View.GONE);
            }
        });
        sortButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {

                final PopupMenu menu;
                // The popup is anchored to the sort button, and its titles are rebuilt each time
                // so that only the active criterion carries an arrow.
                menu = new PopupMenu(context, sortButton);
                menu.getMenuInflater().inflate(R.menu.menu_sort, menu.getMenu());
                // An arrow marks the active sort and its direction. Item indices 0, 1 and 2 are
                // size, name and date in menu_sort. SORT_DATE_DESC is both the default and the
                // newest-first state.
                if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC) == FileGridAdapter.SORT_NAME_DESC) {
                    menu.getMenu().getItem(1).setTitle("\u25bc " + getString(R.string.name));
                } else if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC) == FileGridAdapter.SORT_NAME_ASC) {
                    menu.getMenu().getItem(1).setTitle("\u25b2 " + getString(R.string.name));
                } else if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC) == FileGridAdapter.SORT_SIZE_DESC) {
                    menu.getMenu().getItem(0).setTitle("\u25bc " + getString(R.string.size));
                } else if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC) == FileGridAdapter.SORT_SIZE_ASC) {
                    menu.getMenu().getItem(0).setTitle("\u25b2 " + getString(R.string.size));
                } else if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC) == FileGridAdapter.SORT_DATE_DESC) {
                    menu.getMenu().getItem(2).setTitle("\u25bc " + getString(R.string.date));
                } else if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC) == FileGridAdapter.SORT_DATE_ASC) {
                    menu.getMenu().getItem(2).setTitle("\u25b2 " + getString(R.string.date));
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.sortName) {
                            // Picking the same criterion again flips its direction. Picking a
                            // different one starts it descending.
                            if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC)==FileGridAdapter.SORT_NAME_DESC){
                                preferences.edit().putInt("sort_order",FileGridAdapter.SORT_NAME_ASC).apply();
                            } else {
                                preferences.edit().putInt("sort_order",FileGridAdapter.SORT_NAME_DESC).apply();
                            }

                        } else if (item.getItemId() == R.id.sortDate) {
                            // Date toggles between SORT_DATE_DESC and SORT_DATE_ASC.
                            if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC)==FileGridAdapter.SORT_DATE_DESC){
                                preferences.edit().putInt("sort_order",FileGridAdapter.SORT_DATE_ASC).apply();
                            } else {
                                preferences.edit().putInt("sort_order",FileGridAdapter.SORT_DATE_DESC).apply();
                            }
                        }   else if (item.getItemId() == R.id.sortSize) {
                            if (preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC)==FileGridAdapter.SORT_SIZE_DESC){
                                preferences.edit().putInt("sort_order",FileGridAdapter.SORT_SIZE_ASC).apply();
                            } else {
                                preferences.edit().putInt("sort_order",FileGridAdapter.SORT_SIZE_DESC).apply();
                            }
                        }
                        ((FileGridAdapter)gridView.getAdapter()).clearSelection();
                        gridView.setAdapter(new FileGridAdapter(context,new File(backFolderButton.getTag().toString()).listFiles(new MediaFileFilter()), readOnly,preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
                        ((FileGridAdapter)gridView.getAdapter()).notifyDataSetChanged();
                        return true;
                    }
                });
                menu.show();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The selection and deletion menu exists only on Lollipop and later, which also means
            // onOptionsItemSelected is not reached below it.
            getMenuInflater().inflate(R.menu.menu_activity_gallery, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.drop_sync_selected:
                // Names are relative to the folder on screen. An empty selection returns at once
                // without showing a dialog.
                final ArrayList<String> selectedNames = ((FileGridAdapter) gridView.getAdapter()).getSelectedNames();
                if (selectedNames.size() < 1) {
                    return true;
                }
                // Yes sits on the negative button and Cancel on the positive one, so the action
                // runs from setNegativeButton.
                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.drop_sync_selected) + "?")
                        .setMessage(getString(R.string.files) + ": " + selectedNames.size() + "\n" + getString(R.string.total_size) + ": " + CameraUploadUtils.formatMegabytesOneDecimal(((FileGridAdapter) gridView.getAdapter()).getSelectedSize()) + getString(R.string.mb))
                        .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This local value shadows the currentPath field and uses the
                                // folder on screen, not the root. Example: tag /s/DCIM/sub with
                                // "a.jpg" selected gives the key /s/DCIM/sub/a.jpg.
                                String currentPath = backFolderButton.getTag().toString();
                                for (String file : selectedNames) {
                                    store.markFileNotCopied(currentPath + "/" + file);
                                }
                                // The grid is rebuilt so the changed copy state and the cleared
                                // selection show.
                                gridView.setAdapter(new FileGridAdapter(context, ((File) backFolderButton.getTag()).listFiles(new MediaFileFilter()), readOnly, preferences.getInt("sort_order",FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
                            }
                        })
                        .setPositiveButton(getString(R.string.cancel), null);
                builder.create().show();
                return true;

            case R.id.delete_selected:
                // Read-only mode gives a toast and breaks out to the superclass instead of opening
                // the confirm dialog.
                if (readOnly) {
                    Toast.makeText(context, getString(R.string.readonly_mode), Toast.LENGTH_SHORT).show();
                    break;
                }
                final ArrayList<String> selectedNamesToDelete = ((FileGridAdapter) gridView.getAdapter()).getSelectedNames();
                if (selectedNamesToDelete.size() < 1) {
                    return true;
                }
                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.delete_selected) + "?")
                        .setMessage(getString(R.string.files) + ": " + selectedNamesToDelete.size() + "\n" + getString(R.string.total_size) + ": " + CameraUploadUtils.formatMegabytesOneDecimal(((FileGridAdapter) gridView.getAdapter()).getSelectedSize()) + getString(R.string.mb))
                        .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selected names travel as the single array element that
                                // deleteFiles reads as params[0].
                                new DeleteTask().execute(new ArrayList[]{selectedNamesToDelete});
                            }
                        })
                        .setPositiveButton(getString(R.string.cancel), null);
                builder.create().show();
                return true;

            // Both selection cases break, so they also fall through to the superclass call at the
            // end.
            case R.id.select_all_copied:
                ((FileGridAdapter) gridView.getAdapter()).selectAll();
                break;

            case R.id.deselect_all_copied:
                ((FileGridAdapter) gridView.getAdapter()).clearSelection();
                break;

            case R.id.select_bigger_than:
                final LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_select_size, null);
                AlertDialog selectBiggerThanDialog = new AlertDialog.Builder(context).setTitle(getString(R.string.select_bigger_than))
                        .setView(dialogView)
                        .setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    ((FileGridAdapter) gridView.getAdapter()).selectByFilter(FileGridAdapter.FILTER_LARGER, Long.parseLong(((EditText) dialogView.findViewById(R.id.et_dialog_value)).getText().toString()) * 1024 * 1024);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), null)
                        .create();
                selectBiggerThanDialog.show();
                break;

            case R.id.select_older_than_days:
                final LayoutInflater inflaterO = getLayoutInflater();
                final View dialogViewO = inflaterO.inflate(R.layout.dialog_select_size, null);
                ((TextView) dialogViewO.findViewById(R.id.tv_dialog_unit)).setText(R.string.days);
                AlertDialog selectOlderThanDialog = new AlertDialog.Builder(context).setTitle(getString(R.string.select_older_than))
                        .setView(dialogViewO)
                        .setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    ((FileGridAdapter) gridView.getAdapter()).selectByFilter(FileGridAdapter.FILTER_OLDER_THAN, Long.parseLong(((EditText) dialogViewO.findViewById(R.id.et_dialog_value)).getText().toString()) * 24 * 60 * 60 * 1000);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), null)
                        .create();
                selectOlderThanDialog.show();
                break;
            case R.id.select_older_than_date:
                final LayoutInflater inflaterOD = getLayoutInflater();
                final View dialogViewOD = inflaterOD.inflate(R.layout.dialog_select_date, null);
                AlertDialog selectOlderThanDateDialog = new AlertDialog.Builder(context).setTitle(getString(R.string.select_older_than_date))
                        .setView(dialogViewOD)
                        .setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DatePicker dp = dialogViewOD.findViewById(R.id.dp_dialog_date);
                                GregorianCalendar gc = new GregorianCalendar();
                                // DatePicker months start at zero, like Calendar months, so they
                                // pass through as they are. The hour, minute and second are set to
                                // the start of the chosen day in the device time zone.
                                gc.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
                                try {
                                    ((FileGridAdapter) gridView.getAdapter()).selectByFilter(FileGridAdapter.FILTER_MODIFIED_BEFORE, gc.getTimeInMillis());
                                } catch (NumberFormatException e) {
                                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), null)
                        .create();
                selectOlderThanDateDialog.show();
                break;


        }
        // Reached by the cases that break and by unknown items. The confirm cases return true
        // before this.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Accepts the picked tree only if it looks like the folder in currentPath: the same number
        // of entries, and the first local entry has the same modification time in the tree.
        // Example: 12 local entries, 12 tree entries and matching times, so the URI is stored. Any
        // mismatch shows the wrong-folder toast.
        if (requestCode == openTreeRequest && resultCode == Activity.RESULT_OK) {
            Uri treeUri = null;
            if (resultData != null) {
                treeUri = resultData.getData();
                if (logEnabled)
                    Log.d(CameraUploadUtils.TAG, "onActivityResult. Uri = " + treeUri.getPath());
                this.treeUri = treeUri;
                // Keeps only the read and write bits granted in the result, which
                // takePersistableUriPermission then makes permanent.
                final int takeFlags = resultData.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags); //make permanent permission
                // Listed without MediaFileFilter so that the count includes every entry, like the
                // tree listing it is compared with.
                File selectedFolderFiles[] = new File(currentPath).listFiles();
                if (DocumentFile.fromTreeUri(context, treeUri) == null) {
                    Toast.makeText(context, getString(R.string.folder_not_selected), Toast.LENGTH_LONG).show();
                    return;
                }
                DocumentFile[] documentFiles = DocumentFile.fromTreeUri(context, treeUri).listFiles();
                if (selectedFolderFiles.length != 0) {
                    String samplePath = selectedFolderFiles[0].getName();
                    if (selectedFolderFiles.length == documentFiles.length && DocumentFile.fromTreeUri(context, treeUri).findFile(samplePath).lastModified() == selectedFolderFiles[0].lastModified()) {
                        // all is fine
                        store.updateFolderUri(currentPath, treeUri.toString());
                        writeWarningCard.setVisibility(View.GONE);
                        readOnly = false;
                        backFolderButton.setTag(new File(currentPath));
                        buttonsLayout.setVisibility(View.VISIBLE);
                        gridView.setAdapter(new FileGridAdapter(context, new File(currentPath).listFiles(new MediaFileFilter()), readOnly, preferences.getInt("sort_order", FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
                        documentFile = DocumentFile.fromTreeUri(context, treeUri);
                    } else {
                        Toast.makeText(context, getString(R.string.selected_wrong_folder), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.folder_is_empty), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * A first back press sets this flag and shows a hint. A second press within 2 seconds exits,
     * and after that the posted runnable clears the flag.
     */
    Boolean backPressed = false;

    @Override
    public void onBackPressed() {
        if (backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;
            Toast.makeText(this, R.string.click_again, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2 * 1000);
        }
    }

    /**
     * Raw AsyncTask whose overridden callbacks cast their arguments and forward to the typed
     * helpers. The dialog shows a count of deleted files.
     */
    private class DeleteTask extends AsyncTask {
        ProgressDialog progressDialog;
        /**
         * Set on the UI thread by the dialog's cancel button or its cancel listener, and checked
         * by the background loop after each tree entry.
         */
        Boolean cancelled = false;
        File parentFolder;

        // Runs in UI before background thread is called
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Activity_gallery.this);
            progressDialog.setTitle(getString(R.string.delete_selected));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                }
            });
            progressDialog.setIndeterminate(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelled = true;
                }
            });
            progressDialog.show();
        }

        // This is run in a background thread
        protected String deleteFiles(ArrayList<String>... params) {
            parentFolder = new File(params[0].get(0)).getParentFile();
            // Progress code 0 sets the dialog maximum to the number of selected names, and code 1
            // then reports the running delete count.
            publishProgress(new Integer[]{0, params[0].size()});

            int i = 0;
            // Files are deleted only through the tree node. With documentFile null the loop is
            // skipped and the result reads 0 out of the selected count.
            if (documentFile != null) {
                for (DocumentFile file : documentFile.listFiles()) {
                    // Entries are matched by name against the selected names. i counts only those
                    // that are deleted.
                    if (params[0].contains(file.getName())) {
                        if (file.delete())
                            i++;
                    }
                    // Progress is published once per entry in the folder, not once per selected
                    // name, so unselected entries repeat the same count.
                    publishProgress(new Integer[]{1, i});
                    if (cancelled) {
                        return getString(R.string.interrupted) + "\n" + getString(R.string.deleted) + ": " + i + " " + getString(R.string.out_of) + " " + params[0].size();
                    }

                }
            }

            // Example: three names selected and two deletions succeed, so the message reads the
            // deleted count 2 out of 3 using the string resources.
            return getString(R.string.deleted) + ": " + i + " " + getString(R.string.out_of) + " " + params[0].size();
        }

        // This runs in UI when background thread finishes
        protected void showResult(String result) {
            // Closes the progress dialog, then reloads the folder in the tag so deleted files
            // disappear from the grid before the summary toast.
            super.onPostExecute(result);
            progressDialog.dismiss();
            gridView.setAdapter(new FileGridAdapter(context, new File(backFolderButton.getTag().toString()).listFiles(new MediaFileFilter()), readOnly, preferences.getInt("sort_order", FileGridAdapter.SORT_DATE_DESC), thumbnailCache));
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }

        // Runs in UI with progress published from the background thread
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first value is a code: 0 sets the maximum and 1 sets the current progress.
            if (progress[0] == 0) {//initial settings
                progressDialog.setMax(progress[1]);
            } else if (progress[0] == 1) {
                progressDialog.setProgress(progress[1]);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The single ArrayList sent from the delete dialog arrives here as the raw params
            // array.
            return deleteFiles((ArrayList<String>[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves state only inside a folder. At the root level nothing is saved, so onCreate shows
        // the root list again.
        if (backFolderButton.getTag()!=null){
            outState.putString("current_path",backFolderButton.getTag().toString());
            // The configured folder that was entered, which a write-access request checks.
            outState.putString("root_path",currentPath);
            outState.putStringArrayList("selectedFileList",((FileGridAdapter) gridView.getAdapter()).getSelectedNames());
            if (documentFile!=null){
                // The tree node's own URI is saved, which can point at a subfolder. onCreate
                // rebuilds a node directly from it.
                outState.putString("current_path_uri",documentFile.getUri().toString());
            }
        }
        super.onSaveInstanceState(outState);
    }
}
