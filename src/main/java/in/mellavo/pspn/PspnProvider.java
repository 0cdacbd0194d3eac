/*
 * Serves this game's shared quest data read-only to other apps. Every query, whatever its uri,
 * projection or selection, returns a one-row cursor with the two strings from the pspn
 * preferences, read fresh each time. Writes are refused by returning null or 0.
 */
package in.mellavo.pspn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Exported at "<package>.pspn": answers the other games one row with this game's shared data,
 * as PspnBridge.saveData stored it.
 */
public class PspnProvider extends ContentProvider {
    /**
     * These names are shared with PspnBridge, which writes these keys and reads these columns.
     */
    static final String PREFS = "pspn";
    static final String ALL_GAMES_DATA = "allGamesData";
    static final String CROSS_GAME_PROGRESS = "crossGameProgress";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        MatrixCursor cursor = new MatrixCursor(new String[] {ALL_GAMES_DATA, CROSS_GAME_PROGRESS});
        // The row is added even before anything was saved; both columns then hold null.
        cursor.addRow(new Object[] {prefs.getString(ALL_GAMES_DATA, null), prefs.getString(CROSS_GAME_PROGRESS, null)});
        return cursor;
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
