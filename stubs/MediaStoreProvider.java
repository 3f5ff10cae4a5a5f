/*
 * Stand-in for the phone's media store, which Robolectric doesn't have: a
 * ContentProvider for the "media" authority. An image inserted with its file
 * path in the DATA column gets a content URI, and a query on that URI answers
 * the DATA column with that path, as the app's gallery pick asks for it.
 * The tests register it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private final List<String> paths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		paths.add(values.getAsString(MediaStore.Images.ImageColumns.DATA));
		return ContentUris.withAppendedId(uri, paths.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		long id = ContentUris.parseId(uri);
		if (id >= 1 && id <= paths.size()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				if (MediaStore.Images.ImageColumns.DATA.equals(projection[i]))
					row[i] = paths.get((int) id - 1);
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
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
