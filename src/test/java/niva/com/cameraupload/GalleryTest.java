/*
 * Exercises Activity_gallery against a real folder under the app's files directory. setUp writes a
 * small file tree, registers it as a source folder, scans it through Service_main and marks every
 * file copied except c.txt. The helpers read the grid back through its adapter, turning positions
 * into names and names into views, and they drive menus, dialogs and popups through Robolectric
 * shadows, idling the main looper where results are posted. The tests cover browsing, thumbnails,
 * selection filters, sorting, opening files and deleting through a document tree served by
 * LocalDocumentsProvider.
 */
package niva.com.cameraupload;

import static niva.com.cameraupload.TestSupport.app;
import static niva.com.cameraupload.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * One day in milliseconds, used for the file dates and the date picker.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    CameraUploadDatabase db;
    File root;
    ActivityController<Activity_gallery> controller;
    Activity_gallery gallery;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.newDatabase();
        root = new File(app().getFilesDir(), "DCIM");
        root.mkdirs();
        // a.jpg holds a real 40 by 30 image written as PNG data, so thumbnail decoding has
        // something to decode; the other files get only the sizes given.
        try (FileOutputStream out = new FileOutputStream(new File(root, "a.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestSupport.writeFile(root, "b.mp4", 2 * 1024 * 1024);
        TestSupport.writeFile(root, "c.txt", 5000);
        // d.doc matches no enabled type, so the scan leaves it out of the grid.
        TestSupport.writeFile(root, "d.doc", 10);
        TestSupport.writeFile(new File(root, "Camera"), "e.jpg", 50);
        long now = System.currentTimeMillis();
        // Only a.jpg and b.mp4 get older dates, ten days and one day back; the age filters below
        // split on these.
        new File(root, "a.jpg").setLastModified(now - 10 * DAY);
        new File(root, "b.mp4").setLastModified(now - DAY);
        // commit rather than apply, so the type switches are written before the scan reads them;
        // other files count only with the txt extension.
        prefs().edit().putBoolean("type_photo", true).putBoolean("type_video", true).putBoolean("type_other", true)
                .putString("type_other_list", "txt").commit();
        db.insertFolder(root.getPath());
        // The scan runs through the service and is awaited, so the database holds the scanned
        // files before any test opens the gallery.
        Service_main service = Robolectric.setupService(Service_main.class);
        service.startFileScan();
        TestSupport.waitFor(() -> !service.isScanning());
        // This leaves a.jpg, b.mp4 and Camera/e.jpg copied and c.txt pending.
        db.markAllFilesCopied();
        db.markFileNotCopied(new File(root, "c.txt").getPath());
    }

    /**
     * Keeps the controller too, for the tests that recreate the activity.
     */
    Activity_gallery open() {
        controller = Robolectric.buildActivity(Activity_gallery.class).setup();
        return gallery = controller.get();
    }

    View item(int position) {
        // Builds a view straight from the adapter with nothing to reuse, so each call gives a
        // fresh view for that position.
        return gallery.gridView.getAdapter().getView(position, null, gallery.gridView);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < gallery.gridView.getAdapter().getCount(); i++) {
            // Each view's tag is its FileGridAdapter.ViewHolder, whose file gives the name; the
            // list follows the adapter's current order.
            names.add(((FileGridAdapter.ViewHolder) item(i).getTag()).file.getName());
        }
        return names;
    }

    View item(String name) {
        return item(names().indexOf(name));
    }

    void enter(String name) {
        int position = names().indexOf(name);
        // Simulates a tap on the item; for a folder, the tap shows the folder's contents.
        gallery.gridView.performItemClick(item(position), position, 0);
    }

    String selected() {
        // The gallery's selected-files counter, read as text.
        return ((TextView) gallery.findViewById(R.id.tv_stat_selected_files_qty)).getText().toString();
    }

    void valueDialog(int menuItem, String value) {
        // Opens the value dialog from the options menu, fills the number field and confirms; the
        // idle lets the positive button's posted work run before the test reads the selection.
        shadowOf(gallery).clickMenuItem(menuItem);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_value)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensEmptyWithoutFoldersThenBrowsesAndClimbsBack() {
        // Removing the only source folder leaves the top level with nothing to show.
        db.deleteFolder(db.getFolders().getInt(0));
        assertEquals(0, open().gridView.getAdapter().getCount());

        db.insertFolder(root.getPath());
        open();
        // With the folder back, the top level lists the source folder itself.
        assertEquals(List.of("DCIM"), names());
        enter("DCIM");
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.ll_btns).getVisibility());
        // Compared after sorting because the grid order depends on the stored sort order; d.doc is
        // absent because its type is off.
        assertEquals(List.of("Camera", "a.jpg", "b.mp4", "c.txt"), sorted(names()));
        enter("Camera");
        assertEquals(List.of("e.jpg"), names());
        // Each back press climbs one level: from Camera to DCIM with its four entries, then to the
        // top, where the button row is hidden again.
        gallery.backFolderButton.performClick();
        assertEquals(4, names().size());
        gallery.backFolderButton.performClick();
        assertEquals(List.of("DCIM"), names());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.ll_btns).getVisibility());
    }

    static List<String> sorted(List<String> names) {
        // Sorts a copy so the list from names() stays in grid order.
        List<String> copy = new ArrayList<>(names);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    public void thumbnailsCopiedMarksAndCheckBoxes() throws Exception {
        open();
        enter("DCIM");
        View photo = item("a.jpg");
        ImageView thumbnail = photo.findViewById(R.id.iv_Icon);
        // Waits until the decoded bitmap is 40 pixels wide, the width written in setUp, so a
        // placeholder drawable does not pass.
        TestSupport.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 40);
        // Files that are not images show their icon in the small image view instead.
        ImageView generic = item("c.txt").findViewById(R.id.iv_Icon_Small);
        TestSupport.waitFor(() -> generic.getDrawable() instanceof BitmapDrawable);
        // The copied mark follows the database: a.jpg is copied, while c.txt was marked not copied
        // in setUp.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.iv_copied).getVisibility());
        assertEquals(View.GONE, item("c.txt").findViewById(R.id.iv_copied).getVisibility());
        // Only copied files can be selected, so c.txt's box is disabled.
        assertFalse(item("c.txt").findViewById(R.id.cb_SelectIV).isEnabled());
        CheckBox box = photo.findViewById(R.id.cb_SelectIV);
        assertTrue(box.isEnabled());
        // Checking and unchecking the box updates the selected counter at once.
        box.setChecked(true);
        assertEquals("1", selected());
        box.setChecked(false);
        assertEquals("0", selected());
        // c.txt's view is passed back as the view to reuse for the Camera folder; the recycled
        // view must switch to the folder look, with the large icon shown and the file name
        // emptied.
        View folder = adapter().getView(names().indexOf("Camera"), item("c.txt"), gallery.gridView);
        assertEquals(View.VISIBLE, folder.findViewById(R.id.iv_Icon).getVisibility());
        assertEquals("", ((TextView) folder.findViewById(R.id.tv_file_name)).getText().toString());
    }

    @Test
    public void selectionFiltersAndDropSync() {
        open();
        enter("DCIM");
        // Select all copied picks a.jpg and b.mp4; c.txt is pending and the Camera folder is not
        // counted.
        shadowOf(gallery).clickMenuItem(R.id.select_all_copied);
        assertEquals("2", selected());
        shadowOf(gallery).clickMenuItem(R.id.deselect_all_copied);
        assertEquals("0", selected());
        // Each filter replaces the previous selection: size above 1 keeps only b.mp4 at 2 MiB, and
        // older than 5 days keeps only a.jpg, ten days old against b.mp4's one day.
        valueDialog(R.id.select_bigger_than, "1");
        assertEquals(List.of("b.mp4"), adapter().getSelectedNames());
        valueDialog(R.id.select_older_than_days, "5");
        assertEquals(List.of("a.jpg"), adapter().getSelectedNames());
        // Text that is not a number ends in the error toast.
        valueDialog(R.id.select_older_than_days, "five");
        assertEquals(app().getString(R.string.error), ShadowToast.getTextOfLatestToast());

        // The date filter uses a DatePicker dialog; a date three days back again selects only
        // a.jpg.
        shadowOf(gallery).clickMenuItem(R.id.select_older_than_date);
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis() - 3 * DAY);
        ((DatePicker) dateDialog.findViewById(R.id.dp_dialog_date)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a.jpg"), adapter().getSelectedNames());

        // In this confirmation the negative button carries the action: only the selected a.jpg
        // loses its copied mark.
        shadowOf(gallery).clickMenuItem(R.id.drop_sync_selected);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.isFileCopied(new File(root, "a.jpg").getPath()));
        assertTrue(db.isFileCopied(new File(root, "b.mp4").getPath()));
    }

    FileGridAdapter adapter() {
        return (FileGridAdapter) gallery.gridView.getAdapter();
    }

    void sortBy(int menuItem) {
        // Opens the sort popup and calls its click listener directly with the wanted item.
        gallery.sortButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
    }

    @Test
    public void sortsFlipOnASecondPickAndAreRemembered() {
        open();
        enter("DCIM");
        // A newly picked field starts descending and is saved under sort_order; the folder stays
        // first, then b.mp4 at 2 MiB, c.txt at 5000 bytes and a.jpg, the smallest.
        sortBy(R.id.sortSize);
        assertEquals(FileGridAdapter.SORT_SIZE_DESC, prefs().getInt("sort_order", 0));
        assertEquals(List.of("Camera", "b.mp4", "c.txt", "a.jpg"), names());
        // Picking the same field again flips the order to ascending.
        sortBy(R.id.sortSize);
        assertEquals(List.of("Camera", "a.jpg", "c.txt", "b.mp4"), names());
        sortBy(R.id.sortName);
        assertEquals(FileGridAdapter.SORT_NAME_DESC, prefs().getInt("sort_order", 0));
        sortBy(R.id.sortName);
        assertEquals(FileGridAdapter.SORT_NAME_ASC, prefs().getInt("sort_order", 0));
        sortBy(R.id.sortDate);
        assertEquals(FileGridAdapter.SORT_DATE_DESC, prefs().getInt("sort_order", 0));
        sortBy(R.id.sortDate);
        assertEquals(FileGridAdapter.SORT_DATE_ASC, prefs().getInt("sort_order", 0));
        // Reopening the popup shows the remembered order in the third item's title: the date entry
        // with its prefix mark.
        gallery.sortButton.performClick();
        assertEquals("\u25b2 " + app().getString(R.string.date), ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2).getTitle().toString());
    }

    @Test
    public void openingAFileHandsAViewIntentThroughTheFileProvider() throws Exception {
        open();
        enter("DCIM");
        // With no app registered for the intent, clicking a thumbnail only shows a toast.
        item("a.jpg").findViewById(R.id.iv_Icon).performClick();
        assertEquals(app().getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast());

        File photo = new File(root, "a.jpg");
        // The resolver match must be exact, so the expected intent uses the same FileProvider uri
        // and the type the gallery builds for a .jpg, "image/.jpg".
        Intent expected = new Intent(Intent.ACTION_VIEW).setDataAndType(
                androidx.core.content.FileProvider.getUriForFile(app(), "niva.com.cameraupload.provider", photo), "image/.jpg");
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "org.viewer";
        viewer.activityInfo.name = "org.viewer.View";
        // Registers a viewer for that intent so the next click can start it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(expected, viewer);
        item("a.jpg").findViewById(R.id.iv_Icon).performClick();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("niva.com.cameraupload.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/DCIM/a.jpg"));
        // The started intent grants read access to the content uri, which the viewer needs to open
        // a FileProvider file.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                androidx.core.content.FileProvider.getUriForFile(app(), "niva.com.cameraupload.provider", new File(root, "c.txt")), "text/plain"), viewer);
        // Files that are not images open from the small icon; c.txt gets the type text/plain.
        item("c.txt").findViewById(R.id.iv_Icon_Small).performClick();
        assertEquals("text/plain", shadowOf(gallery).getNextStartedActivity().getType());
    }

    Intent pickTree(File folder) throws Exception {
        // Builds a tree uri the way the system picker returns one, with the file path as document
        // id, which is how LocalDocumentsProvider names its documents.
        Uri tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, folder.getPath());
        return new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void writeAccessThroughTheDocumentTreeThenDelete() throws Exception {
        // Makes tree uris under that authority resolve to the local files.
        LocalDocumentsProvider.register();
        open();
        enter("DCIM");
        // No tree uri is stored for the folder yet, so the gallery shows the write warning and
        // refuses to delete.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.cv_write_warning).getVisibility());
        shadowOf(gallery).clickMenuItem(R.id.select_all_copied);
        shadowOf(gallery).clickMenuItem(R.id.delete_selected);
        assertEquals(app().getString(R.string.readonly_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "a.jpg").exists());

        controller.recreate();
        gallery = controller.get();
        gallery.findViewById(R.id.btn_request_write_access).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the explanation dialog starts the system tree picker for a
        // result.
        Intent request = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // A subfolder of the source is rejected with a toast; only the source folder itself is
        // accepted.
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, pickTree(new File(root, "Camera")));
        assertEquals(app().getString(R.string.selected_wrong_folder), ShadowToast.getTextOfLatestToast());
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, pickTree(root));
        // The accepted tree uri is stored for the source folder, and the warning goes away.
        assertEquals(pickTree(root).getData().toString(), db.getFolderUri(root.getPath()));
        assertEquals(View.GONE, gallery.findViewById(R.id.cv_write_warning).getVisibility());

        ((CheckBox) item("a.jpg").findViewById(R.id.cb_SelectIV)).setChecked(true);
        // The checked selection has to survive recreation of the activity.
        controller.recreate();
        gallery = controller.get();
        assertEquals(List.of("a.jpg"), adapter().getSelectedNames());
        shadowOf(gallery).clickMenuItem(R.id.delete_selected);
        // Again the negative button confirms; the test waits until the file is gone and the result
        // toast has appeared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> !new File(root, "a.jpg").exists() && ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.deleted)));
        // One file selected and one deleted gives the count pair in the toast, and the unselected
        // b.mp4 stays.
        assertEquals(app().getString(R.string.deleted) + ": 1 " + app().getString(R.string.out_of) + " 1", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "b.mp4").exists());
    }
}
