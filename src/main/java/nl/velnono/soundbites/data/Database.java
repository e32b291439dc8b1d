/*
 * Keeps Sound Bites in one SQLite table through SQLiteOpenHelper, which calls onCreate to build
 * the table the first time the file is opened. getCount and addSoundBite each open the database on
 * demand, one to count the rows and one to insert a row of name, path and length.
 */
package nl.velnono.soundbites.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store of Sound Bites: one row per recording with its name, path and length.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "soundbites.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file, and that
     * method leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_SOUND_BITES = "sound_bites";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SOUND_BITES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, path TEXT, length INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //number of stored Sound Bites
    public int getCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_SOUND_BITES);
    }

    //store one Sound Bite
    public void addSoundBite(String name, String path, long length) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("length", length);
        // _id comes from AUTOINCREMENT. The null column hack only matters for an empty
        // ContentValues, and three columns are always put.
        getWritableDatabase().insert(TABLE_SOUND_BITES, null, values);
    }
}
