/*
 * Reads the whole SQL asset into memory when constructed and runs it statement by statement in
 * onCreate. SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
 * onUpgrade does nothing, so a higher version number leaves the existing tables as they are.
 */
package com.smart.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's database helper. The statements of the named SQL asset, separated by ';', create
 * the database the first time it is opened.
 */
public class SmartDataHelper extends SQLiteOpenHelper {

    private final String sql;

    public SmartDataHelper(Context context, String name, int version, String sqlAssetName) throws IOException {
        super(context, name, null, version);
        InputStream in = context.getAssets().open(sqlAssetName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of stream, where read returns -1; a missing asset has already thrown
        // IOException from the constructor.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        sql = out.toString("UTF-8");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A plain split, so the script may use ';' only as a statement separator. Blank pieces,
        // such as the one after the final ';', are skipped.
        for (String statement : sql.split(";")) {
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
