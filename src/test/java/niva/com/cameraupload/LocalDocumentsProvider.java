/*
 * Each query builds a MatrixCursor with one row per document: either the document named by the uri
 * or, for a children uri, every file directly inside that folder. Deletion arrives through call
 * rather than delete, and the remaining ContentProvider methods do nothing.
 */
package niva.com.cameraupload;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's part for the tests: document trees over local files, answering the queries and
 * the delete call that DocumentFile sends to the system's storage provider; document ids are the
 * files' paths.
 */
public class LocalDocumentsProvider extends ContentProvider {
    /**
     * The authority of the system's external storage documents provider, so tree uris built for it
     * reach this class once it is registered.
     */
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    static void register() {
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection falls back to every column in COLUMNS.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File document = new File(DocumentsContract.getDocumentId(uri));
        // Children queries end in /children; any other uri describes the document itself.
        if (uri.getPath().endsWith("/children")) {
            for (File child : document.listFiles()) add(cursor, child);
        } else {
            add(cursor, document);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Deletion comes as a call with the uri in the extras; a file that cannot be deleted
        // raises an exception, so the caller sees the failure.
        if (method.equals("android:deleteDocument")) {
            Uri document = extras.getParcelable("uri");
            if (!new File(DocumentsContract.getDocumentId(document)).delete()) throw new IllegalStateException("not deleted");
        }
        return new Bundle();
    }

    private static void add(MatrixCursor cursor, File file) {
        // Every row is flagged as deletable; folders get the directory type and files a generic
        // binary type, with size and date taken from the file.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath()).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
