package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the PDF cache database of earlier app versions (table pdf_file_cache), which
 * MainContentProvider reads and clears under config/old_pdf. This version creates no such
 * table; where none was left by an earlier version, the provider's queries on it fail and are
 * answered with no cursor.
 */
public class CacheDBReader extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pdf_cache.db";
    private static final int DATABASE_VERSION = 1;

    public CacheDBReader(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
