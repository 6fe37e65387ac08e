/*
 * Uses the content provider lifecycle only to run the SDK's init with the Application, once per
 * process. Every data method is a stub that returns null or zero.
 */
package is.leap.android.aui;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Hands the Application to the SDK at process start, before the first activity, by being declared
 * in the app's manifest: Leap.start takes no Context, and the core must see the activities from
 * the first. It serves no data.
 */
public final class LeapAUIProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded. The init call runs on the main thread
        // before any activity is created.
        Leap.init((Application) getContext().getApplicationContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The provider serves no data: query, insert and getType return null, and delete and
        // update report zero rows.
        return null;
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
