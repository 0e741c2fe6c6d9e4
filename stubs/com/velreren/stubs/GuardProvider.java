package com.velreren.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the boundary ("guard") provider of the device's VR system app, authority
 * com.iqiyi.vr.provider, which cannot be had here. It keeps the settings row (guard/1) and the data
 * row (guard/5) in memory, both empty at first. A query returns the row that the path names with the
 * projected columns, or all of its table's columns without a projection; an update merges the
 * values into that row, notifies a change on that uri and returns the rows changed.
 */
public class GuardProvider extends ContentProvider {
    public static final String AUTHORITY = "com.iqiyi.vr.provider";

    private static final Map<String, String[]> COLUMNS = new HashMap<>();

    static {
        COLUMNS.put("1", new String[]{"appRequestShow", "sensitivity", "systemRequestShow", "downHeadShow"});
        COLUMNS.put("5", new String[]{"customizeData", "defaultData", "customizeDepth"});
    }

    private final Map<String, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] columns = COLUMNS.get(uri.getLastPathSegment());
        if (columns == null) {
            return null;
        }
        if (projection != null) {
            columns = projection;
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        ContentValues row = rows.get(uri.getLastPathSegment());
        if (row != null) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.getAsString(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getLastPathSegment();
        if (!COLUMNS.containsKey(table)) {
            return 0;
        }
        ContentValues row = rows.get(table);
        if (row == null) {
            row = new ContentValues();
            rows.put(table, row);
        }
        row.putAll(values);
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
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
}
