package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pridano.interred.de.datalibrary.constants.Constants;

/**
 * Opens data.db, the database that Room keeps as DatabaseStandard, so that MainContentProvider
 * and the DAOs work on the same tables. Room creates and migrates the schema (the provider opens
 * it through DatabaseStandard before this helper); this helper only opens the file at the same
 * version and in the same journal mode (write-ahead logging, as Room uses it).
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "data.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, Constants.DB_VERSION);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // the tables are created by Room (DatabaseStandard_Impl.createAllTables)
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // the migrations are Room's (DatabaseStandard.MyMigration)
    }
}
