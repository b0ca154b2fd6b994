/*
 * Defines the app's Room database, stored in the file "data.db", and hands out one shared instance
 * of it that is built lazily under a lock. The annotation lists the tables and the view that Room
 * maps and sets schema version 21, and Room's generated code implements the abstract DAO getters.
 * Every registered upgrade step is a MyMigration, which passes its start and end versions to one
 * dispatcher. The step from 1 to 2 runs its own block; every other step is chosen only by its end
 * version in a when, so several start versions share one branch. Most branches create tables and
 * columns in forms that tolerate objects already present, and branch 17 rebuilds four cache tables
 * so that they store timestamps as epoch milliseconds.
 */
package pridano.interred.de.datalibrary.database.standard

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.provider.BaseColumns
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import pridano.interred.de.datalibrary.contracts.ConfigContract
import pridano.interred.de.datalibrary.contracts.ContentContract
import pridano.interred.de.datalibrary.contracts.ImageContract
import pridano.interred.de.datalibrary.contracts.SvgContract
import pridano.interred.de.datalibrary.database.standard.dao.DaoContentTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoFeatureConfigTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoFeatureTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoGdprTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoHtAccessTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoImageTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoKillScreenTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoOfflineCacheTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoPdfTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoPermissions
import pridano.interred.de.datalibrary.database.standard.dao.DaoPurchaseTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoPushScreenTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoSupportedServersTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoUrlTable
import pridano.interred.de.datalibrary.database.standard.dao.DaoUser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Room reads this annotation at build time and generates the implementation: each listed entity
 * becomes a table and the view becomes a database view. The version must equal the highest end
 * version among the registered migrations. To open an older file, Room needs a chain of migrations
 * from that file's version up to 21; without one it refuses to open the file. exportSchema writes
 * each version's schema as JSON when the build configures a schema location.
 */
@Database(
    entities = [
        TableAccessGroups::class,
        TableAdditionalDataSources::class,
        TableGdpr::class,
        TableGrid::class,
        TableMediaIcons::class,
        TableNewsTickerUrl::class,
        TablePurchases::class,
        TableRegionIds::class,
        TableRessorts::class,
        TableSupportedServers::class,
        TableUrls::class,
        TableKillScreen::class,
        TableContentData::class,
        TableImgCacheData::class,
        TableSvgCacheData::class,
        TablePdfData::class,
        TableOfflineDocumentCache::class,
        TablePushScreens::class,
        TableFeature::class,
        TableFeatureConfig::class,
        TableHttAccess::class,
        TablePermissions::class,
        TableUser::class,
    ],
    views = [
        DocumentCacheTitleView::class
    ],
    version = 21,
    exportSchema = true
)
/**
 * Room generates the concrete subclass of this class. Callers get an instance only through
 * getInstance, which fixes the file name and the set of migrations.
 */
abstract class DatabaseStandard: RoomDatabase() {

    /**
     * Each getter returns the Room-generated DAO for its tables. Room implements these abstract
     * methods, so they have no body here and are called on the shared instance.
     */
    abstract fun daoGdprTable(): DaoGdprTable
    abstract fun daoPurchaseTable(): DaoPurchaseTable
    abstract fun daoSupportedServersTable(): DaoSupportedServersTable
    abstract fun daoUrlTable(): DaoUrlTable
    abstract fun daoKillScreen(): DaoKillScreenTable
    abstract fun daoContentTable(): DaoContentTable
    abstract fun daoImageTable(): DaoImageTable
    abstract fun daoPdfTable(): DaoPdfTable
    abstract fun daoOfflineCacheTable(): DaoOfflineCacheTable
    abstract fun daDaoPushScreenTable(): DaoPushScreenTable
    abstract fun daoFeatureTable(): DaoFeatureTable
    abstract fun daoFeatureConfigTable(): DaoFeatureConfigTable
    abstract fun daoHtAccessTable(): DaoHtAccessTable
    abstract fun daoPermissions(): DaoPermissions
    abstract fun daoUser(): DaoUser

    companion object {
        /**
         * Volatile makes a value written to INSTANCE inside the lock visible to the unlocked null
         * check in getInstance. Another thread therefore sees the finished instance instead of
         * re-entering the lock.
         */
        @Volatile
        private var INSTANCE: DatabaseStandard? = null

        /**
         * Uses double-checked lazy creation. The outer check skips the lock once an instance
         * exists, and the inner INSTANCE ?: stops a thread that waited on the lock from building a
         * second database. The context matters only on the first successful build; later calls
         * return the cached instance whatever context they pass. A null context with no instance
         * yields null and leaves INSTANCE unset, so a later call with a context can still build
         * the database.
         */
        fun getInstance(context: Context?): DatabaseStandard? {
            if (INSTANCE == null) {
                synchronized(DatabaseStandard::class) {

                    // The step objects are created on each pass through the lock and are used only
                    // if that pass builds the database. Each one carries a start and an end
                    // version, and what it does depends on the branches of
                    // migrationsFromVersion1ToCurrent. A step ending at 8 or 16 matches no branch
                    // and only moves the stored version forward.
                    val mMIGRATION_1_2 = MyMigration(1, 2)
                    val mMIGRATION_2_3 = MyMigration(2, 3)
                    val mMIGRATION_3_4 = MyMigration(3, 4)
                    val mMIGRATION_4_5 = MyMigration(4, 5)
                    val mMIGRATION_5_6 = MyMigration(5, 6)
                    // There is no step from 6 to 7, so a file at 6 jumps straight to 8 and a file
                    // at 7 uses the next step. Both steps end at 8, which has no branch, so
                    // neither one changes the schema.
                    val mMIGRATION_6_8 = MyMigration(6, 8)
                    val mMIGRATION_7_8 = MyMigration(7, 8)
                    // The steps from 8, 9, 10, 11 and 12 all end at 13, and each runs the same
                    // branch 13 whatever its start version. That branch must therefore cope with
                    // tables and columns that may already exist at any of those versions.
                    val mMIGRATION_8_13 = MyMigration(8, 13)
                    val mMIGRATION_9_13 = MyMigration(9, 13)
                    val mMIGRATION_10_13 = MyMigration(10, 13)
                    val mMIGRATION_11_13 = MyMigration(11, 13)
                    val mMIGRATION_12_13 = MyMigration(12, 13)
                    // Both steps that end at 15 run only branch 15, not branches 13 or 14, because
                    // dispatch looks at the end version alone.
                    val mMIGRATION_13_15 = MyMigration(13, 15)
                    val mMIGRATION_14_15 = MyMigration(14, 15)
                    val mMIGRATION_15_16 = MyMigration(15, 16)
                    // From 15 there are two routes to 17: directly, or through 16. The step to 16
                    // does nothing, so branch 17 runs exactly once on either route.
                    val mMIGRATION_15_17 = MyMigration(15, 17)
                    val mMIGRATION_16_17 = MyMigration(16, 17)
                    val mMIGRATION_17_18 = MyMigration(17, 18)
                    val mMIGRATION_18_19 = MyMigration(18, 19)
                    val mMIGRATION_19_20 = MyMigration(19, 20)
                    val mMIGRATION_20_21 = MyMigration(20, 21)

                    // This is the second check, made inside the lock. If another thread built the
                    // database while this one waited, that instance is kept and the builder below
                    // never runs.
                    INSTANCE = INSTANCE ?: if (context != null) {
                        // Builds the database on the file "data.db" in the app's database
                        // directory. allowMainThreadQueries turns off Room's check that otherwise
                        // throws when a query runs on the main thread, so DAO calls from the UI
                        // thread work but block it while they run. Room opens the file and runs
                        // any needed migrations on first access, not in build.
                        Room.databaseBuilder(
                            context,
                            DatabaseStandard::class.java,
                            "data.db"
                        ).addMigrations(
                            mMIGRATION_1_2,
                            mMIGRATION_2_3,
                            mMIGRATION_3_4,
                            mMIGRATION_4_5,
                            mMIGRATION_5_6,
                            mMIGRATION_6_8,
                            mMIGRATION_7_8,
                            mMIGRATION_8_13,
                            mMIGRATION_9_13,
                            mMIGRATION_10_13,
                            mMIGRATION_11_13,
                            mMIGRATION_12_13,
                            mMIGRATION_13_15,
                            mMIGRATION_14_15,
                            mMIGRATION_15_16,
                            mMIGRATION_15_17,
                            mMIGRATION_16_17,
                            mMIGRATION_17_18,
                            mMIGRATION_18_19,
                            mMIGRATION_19_20,
                            mMIGRATION_20_21
                        ).allowMainThreadQueries().build()
                    } else {
                        // Without a context there is nothing to build from, so INSTANCE stays null
                        // and this call returns null.
                        null
                    }
                }
            }
            // This read happens after the lock, and the value is null only when no instance
            // existed and the context was null.
            return INSTANCE
        }

        /**
         * Only clears the cached reference, without taking the lock. The next getInstance call
         * with a context builds a new database object. This method does not close the old object,
         * so any caller still holding it can keep using it.
         */
        fun destroyInstance() {
            INSTANCE = null
        }

        /**
         * One migration class serves every registered step. Room calls migrate with the file open
         * at startVersion, and this class passes both versions to a single dispatcher instead of
         * having one class per step.
         */
        class MyMigration(startVersion: Int, endVersion:Int) : Migration(startVersion, endVersion) {
            /**
             * An exception that escapes this method makes opening the database fail. That is why
             * the branches below wrap statements that may hit existing objects in a catch for
             * SQLiteException and log the message instead.
             */
            override fun migrate(database: SupportSQLiteDatabase) {
                this.migrationsFromVersion1ToCurrent(database, this.startVersion, this.endVersion)
            }

            /**
             * The Recycle suppression silences Android lint's warning about cursors that are not
             * closed on every path. The cursors in branch 17 are closed after their copy loops.
             */
            @SuppressLint("Recycle")
            private fun migrationsFromVersion1ToCurrent(sqLiteDatabase: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // Runs only for the exact step from 1 to 2. Every statement uses CREATE TABLE IF
                // NOT EXISTS, so a table that already exists is left as it is, with its old
                // columns and rows. The when below has no branch for 2, so this block is the whole
                // of that step.
                if (oldVersion == 1 && newVersion == 2) {
                    //Create grid table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS GRID ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "KEY TEXT NOT NULL UNIQUE, "
                                + "VALUE TEXT NOT NULL)"
                    )

                    //Create urls table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS URLS ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "KEY TEXT NOT NULL UNIQUE, "
                                + "VALUE TEXT NOT NULL)"
                    )

                    //Create additional datasources if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS ADDITIONAL_DATASOURCES ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "KEY TEXT NOT NULL UNIQUE, "
                                + "VALUE TEXT NOT NULL)"
                    )

                    //Create access groups table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS ACCESS_GROUPS ("
                                + "_id INTEGER PRIMARY KEY,"
                                + "id TEXT NOT NULL UNIQUE, "
                                + "name TEXT NOT NULL, "
                                + "description TEXT, "
                                + "visible INTEGER NOT NULL, "
                                + "deactivated INTEGER NOT NULL)"
                    )

                    //Create purchases table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS PURCHASES ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "name TEXT NOT NULL, "
                                + "description TEXT, "
                                + "visible INTEGER, "
                                + "deactivated INTEGER, "
                                + "duration INTEGER, "
                                + "id TEXT NOT NULL UNIQUE)"
                    )

                    //Create supported servers table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS SUPPORTED_SERVERS ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "server_adress TEXT NOT NULL UNIQUE" + ")"
                    )

                    //Create region ids table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS REGION_IDS ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "KEY TEXT NOT NULL UNIQUE, "
                                + "VALUE TEXT NOT NULL" + ")"
                    )

                    //Create access group to region id mapping table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS ACCESSGROUP_REGIONID_MAPPING ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "" + ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID + " INTEGER NOT NULL, "
                                + "" + ConfigContract.AccessGroupRegionIdMappingEntry.REGION_ID + " INTEGER NOT NULL"
                                + ")"
                    )

                    //Create purchase to access group mapping table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS PURCHASE_ACCESSGROUP_MAPPING ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "" + ConfigContract.PurchaseAccessGroupMappingEntry.PURCHASE_ID + " INTEGER NOT NULL, "
                                + "" + ConfigContract.PurchaseAccessGroupMappingEntry.ACCESSGROUP_ID + " INTEGER NOT NULL"
                                + ")"
                    )

                    //Create kill screen table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS kill_screen ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "version TEXT, "
                                + "link_url TEXT, "
                                + "link_text TEXT, "
                                + "link_title TEXT, "
                                + "link_active INTEGER, "
                                + "deactivate_app INTEGER)"
                    )

                    //Create content table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS "
                                + ContentContract.ContentData.TABLE_NAME + " ("
                                + "_id INTEGER PRIMARY KEY, "
                                + ContentContract.ContentData.REQUEST_URL + " TEXT NOT NULL UNIQUE, "
                                + ContentContract.ContentData.JSON_CONTENT + " TEXT NOT NULL, "
                                + ContentContract.ContentData.TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
                    )

                    //Create image cache table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS "
                                + ImageContract.ImageEntry.TABLE_NAME + " ("
                                + "_id INTEGER PRIMARY KEY, "
                                + ImageContract.ImageEntry.IMAGE_URL + " TEXT NOT NULL, "
                                + ImageContract.ImageEntry.IMAGE_LOCAL_PATH + " TEXT NOT NULL, "
                                + ImageContract.ImageEntry.TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
                    )

                    //Create PDF-Data table if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS pdf_data ("
                                + "_id INTEGER PRIMARY KEY, "
                                + "file_path TEXT NOT NULL, " + "pdf_url TEXT NOT NULL, "
                                + "pdf_date TEXT NOT NULL,"
                                + "pdf_headline TEXT NOT NULL,"
                                + "pdf_overline TEXT NOT NULL, "
                                + "pdf_region TEXT NOT NULL, "
                                + "pdf_thumbnail TEXT NOT NULL, "
                                + "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"

                    )

                    //Create Table Gdpr if not exists
                    sqLiteDatabase.execSQL(
                        "CREATE TABLE IF NOT EXISTS gdpr_info (" +
                                "_id INTEGER PRIMARY KEY, " +
                                "headline TEXT, " +
                                "maintext TEXT, " +
                                "buttontext TEXT, " +
                                "boxtext TEXT, " +
                                "date TEXT NOT NULL UNIQUE)"
                    )
                }

                // Dispatch uses only the end version; the start version plays no part here. The
                // registered end versions 2, 8 and 16 have no branch, so steps ending there change
                // nothing in the schema.
                when (newVersion){
                    // Reached by the step from 2. GRID is created again only if it is missing,
                    // which covers a file at version 2 that never got it. media_icons is always
                    // dropped and recreated, so any rows it held are lost.
                    3 -> {
                        //Create grid table if not exists
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS GRID ("
                                    + "_id INTEGER PRIMARY KEY, "
                                    + "KEY TEXT NOT NULL UNIQUE, "
                                    + "VALUE TEXT NOT NULL)"
                        )

                        //Dropping fails if the table does not exist yet
                        try{
                            // The catch below only logs the error. The CREATE after it runs in
                            // either case, so this step always ends with an empty media_icons
                            // table.
                            sqLiteDatabase.execSQL("DROP TABLE media_icons")
                        }catch (e: SQLiteException){
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }

                        // The new media_icons table requires a unique name plus a checksum and a
                        // type, while path may stay NULL. Branch 17 later indexes the name column.
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS media_icons ("
                                    + "_id INTEGER PRIMARY KEY, "
                                    + "name TEXT NOT NULL UNIQUE, "
                                    + "checksum TEXT NOT NULL, "
                                    + "type TEXT NOT NULL, "
                                    + "path TEXT)"
                        )
                    }

                    // Reached by the step from 3. It adds the RESSORTS key/value table with a
                    // unique KEY and leaves an existing table untouched.
                    4 -> {
                        //create ressorts table
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS RESSORTS ("
                                    + "_id INTEGER PRIMARY KEY, "
                                    + "KEY TEXT NOT NULL UNIQUE, "
                                    + "VALUE TEXT NOT NULL)"
                        )
                    }

                    // Reached by the step from 4. The SVG cache keys its rows by a unique URL and
                    // stores the payload as text. Its timestamp column is filled by
                    // CURRENT_TIMESTAMP, which SQLite writes as UTC text, and branch 17 converts
                    // that text later.
                    5 ->{
                        //create svg cache table
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS "
                                    + SvgContract.SvgEntry.TABLE_NAME + " ("
                                    + "_id INTEGER PRIMARY KEY, "
                                    + SvgContract.SvgEntry.SVG_URL + " TEXT NOT NULL UNIQUE, "
                                    + SvgContract.SvgEntry.SVG_PAYLOAD + " TEXT NOT NULL, "
                                    + SvgContract.SvgEntry.TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
                        )
                    }

                    // Reached by the step from 5. newsticker_urls names its columns key and value
                    // in lower case, and the index in branch 17 refers to that same lower-case
                    // key.
                    6 ->{
                        //create newsticker-urls table
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS newsticker_urls ("
                                    + "_id INTEGER PRIMARY KEY, "
                                    + "key TEXT NOT NULL UNIQUE, "
                                    + "value TEXT NOT NULL)"
                        )
                    }

                    // Reached by the steps from 8 through 12. Each statement that can fail on an
                    // existing object has its own try, so one failure is logged and the statements
                    // after it still run.
                    13 ->{
                        // Creates the search table only if it is missing. Branches 14 and 15
                        // repeat the same statement, so whichever steps run, exactly one search
                        // table exists afterwards.
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS search (" +
                                    "_id INTEGER PRIMARY KEY," +
                                    "source_type TEXT," +
                                    "my_set TEXT," +
                                    "template TEXT)"
                        )

                        // When the offline document cache is missing, this creates it with all its
                        // columns, and every ALTER below then fails on a duplicate column and is
                        // logged. When the table already exists with fewer columns, this statement
                        // does nothing and the ALTERs add the missing columns.
                        try {
                            sqLiteDatabase.execSQL(
                                "CREATE TABLE IF NOT EXISTS "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME + " ("
                                        + "_id INTEGER PRIMARY KEY, "
                                        + ConfigContract.OfflineDocumentCache.ONLINE_URL + " TEXT,"
                                        + ConfigContract.OfflineDocumentCache.OFFLINE_URL + " TEXT,"
                                        + ConfigContract.OfflineDocumentCache.IMAGE_URL + " TEXT,"
                                        + ConfigContract.OfflineDocumentCache.TITLE + " TEXT, "
                                        + ConfigContract.OfflineDocumentCache.SUBTITLE + " TEXT, "
                                        + ConfigContract.OfflineDocumentCache.RELEASE_DATE + " INTEGER, "
                                        + ConfigContract.OfflineDocumentCache.REGION + " TEXT, "
                                        + ConfigContract.OfflineDocumentCache.LOCAL_PATH + " TEXT, "
                                        + ConfigContract.OfflineDocumentCache.DOWNLOAD_DATE + " INTEGER)"
                            )
                        } catch (e: SQLiteException) {
                            Log.i(
                                "${DatabaseStandard::class.java.simpleName}_Migration",
                                e.message
                            )
                        }

                        // SQLite has no ADD COLUMN IF NOT EXISTS, so each ALTER adds one column
                        // inside its own try. A duplicate column raises SQLiteException, the catch
                        // logs it, and the next column is still tried. For example, for a table
                        // that already has only ONLINE_URL and TITLE, the eight ALTERs add six
                        // columns and log two failures.
                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.IMAGE_URL
                                        + " TEXT"
                            )

                        } catch (e: SQLiteException) {
                            Log.i(
                                "${DatabaseStandard::class.java.simpleName}_Migration",
                                e.message
                            )
                        }

                        // ONLINE_URL goes through the same pattern. The ALTERs do not depend on
                        // each other, so their order does not change the final set of columns.
                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.ONLINE_URL
                                        + " TEXT"
                            )

                        } catch (e: SQLiteException) {
                            Log.i(
                                "${DatabaseStandard::class.java.simpleName}_Migration",
                                e.message
                            )
                        }

                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.LOCAL_PATH
                                        + " TEXT"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i(
                                "${DatabaseStandard::class.java.simpleName}_Migration",
                                e.message
                            )
                        }

                        // The log tag here is built from javaClass, which inside MyMigration names
                        // that class. This catch and the four after it therefore log under a
                        // different tag from the other catches in this branch.
                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.TITLE
                                        + " TEXT"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${javaClass.simpleName}_Migration", e.message)
                        }

                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.SUBTITLE
                                        + " TEXT"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${javaClass.simpleName}_Migration", e.message)
                        }

                        // RELEASE_DATE is added as INTEGER, like DOWNLOAD_DATE below, matching the
                        // types in the CREATE statement above.
                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.RELEASE_DATE
                                        + " INTEGER"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${javaClass.simpleName}_Migration", e.message)
                        }

                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.REGION
                                        + " TEXT"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${javaClass.simpleName}_Migration", e.message)
                        }

                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.DOWNLOAD_DATE
                                        + " INTEGER"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${javaClass.simpleName}_Migration", e.message)
                        }

                        // Adds a salt column to SUPPORTED_SERVERS, a table created in the step
                        // from 1 to 2. Rows already present get NULL in it, because the column has
                        // no default.
                        try{
                            sqLiteDatabase.execSQL("ALTER TABLE SUPPORTED_SERVERS ADD COLUMN salt TEXT")
                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }
                    }

                    // Matches only a step that ends at 14. It creates the search table in the same
                    // idempotent form as branches 13 and 15.
                    14 ->{
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS search (" +
                                    "_id INTEGER PRIMARY KEY," +
                                    "source_type TEXT," +
                                    "my_set TEXT," +
                                    "template TEXT)"
                        )
                    }

                    // Reached by the steps from 13 and 14. It makes sure the search table and the
                    // DOWNLOAD_DATE column exist, then gives the current time to every document
                    // cache row that has no download date.
                    15 ->{
                        sqLiteDatabase.execSQL(
                            "CREATE TABLE IF NOT EXISTS search (" +
                                    "_id INTEGER PRIMARY KEY," +
                                    "source_type TEXT," +
                                    "my_set TEXT," +
                                    "template TEXT)"
                        )

                        // The column is added here as well because steps ending at 15 never run
                        // branch 13. On a file where branch 13 already added it, this ALTER fails
                        // and the failure is only logged.
                        try {
                            //Create new column if not exists
                            sqLiteDatabase.execSQL(
                                "ALTER TABLE "
                                        + ConfigContract.OfflineDocumentCache.TABLE_NAME
                                        + " ADD COLUMN " + ConfigContract.OfflineDocumentCache.DOWNLOAD_DATE
                                        + " INTEGER"
                            )

                        } catch (e: SQLiteException) {
                            //ALTER TABLE failed
                            //Because column already exists
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }

                        //set up download date for old entries
                        val values =  ContentValues()
                        // A single Date is taken before the update, so every row filled in this
                        // run gets the same millisecond value. For example, three old rows without
                        // a date all receive the identical epoch time of the upgrade.
                        val date = Date()
                        values.put(ConfigContract.OfflineDocumentCache.DOWNLOAD_DATE, date.time)
                        try {
                            // Updates the table named literally "document_cache", only where the
                            // download date is null, so rows that already have a date keep it. If
                            // the table is missing, the SQLiteException is logged and the step
                            // continues.
                            sqLiteDatabase.update(
                                "document_cache", SQLiteDatabase.CONFLICT_REPLACE,
                                values, "${ConfigContract.OfflineDocumentCache.DOWNLOAD_DATE} is null", null
                            )
                        } catch (e: SQLiteException) {
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }
                    }

                    // Reached by the steps from 15 and 16. Each of the four rebuilds has its own
                    // try, so an SQLiteException in one is logged and the next table is still
                    // processed. The index statements at the end of this branch are not inside any
                    // try.
                    17 ->{
                        // Recreate the cache tables with timestamps stored as epoch millis
                        //TableContentData
                        try {
                            // The temporary table keeps the unique, not-null request URL but drops
                            // the CURRENT_TIMESTAMP default. A row inserted later without a
                            // timestamp therefore stores NULL.
                            sqLiteDatabase.execSQL(
                                "CREATE TABLE IF NOT EXISTS test123456 ("
                                        + "_id INTEGER PRIMARY KEY, "
                                        + "${ContentContract.ContentData.REQUEST_URL} TEXT NOT NULL UNIQUE, "
                                        + "${ContentContract.ContentData.JSON_CONTENT} TEXT NOT NULL, "
                                        + "${ContentContract.ContentData.TIMESTAMP} INTEGER)"
                            )

                            // Reads every column of every row. The loop finds each column by name
                            // with getColumnIndex, so the column order of the old table does not
                            // matter.
                            val cursor = sqLiteDatabase.query("SELECT * FROM ${ContentContract.ContentData.TABLE_NAME}")

                            if(cursor != null){
                                if(cursor.moveToFirst()){
                                    do{
                                        // The old _id is carried over so that every row keeps its
                                        // id after the rename.
                                        val id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
                                        val requestUrl = cursor.getString(cursor.getColumnIndex(ContentContract.ContentData.REQUEST_URL))
                                        val jsonContent = cursor.getString(cursor.getColumnIndex(ContentContract.ContentData.JSON_CONTENT))
                                        val timeStampString = cursor.getString(cursor.getColumnIndex(ContentContract.ContentData.TIMESTAMP))
                                        val timeStampLong: Long
                                        // For this table a new formatter is created for each row,
                                        // while the other three tables create one before their
                                        // loop. All four use the same pattern and the UTC zone.
                                        val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
                                        simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                                        // Text in "yyyy-MM-dd HH:mm:ss" form, as written by the
                                        // old CURRENT_TIMESTAMP default, is parsed as UTC, the
                                        // zone that default writes in, and stored as milliseconds
                                        // since the epoch. A malformed value raises
                                        // ParseException, which is not an SQLiteException, so the
                                        // handler below does not catch it and it leaves migrate.
                                        val date = simpleDate.parse(timeStampString)
                                        // date.time is the number of milliseconds since the epoch,
                                        // so a stored text value one minute after the epoch
                                        // becomes 60000.
                                        timeStampLong = date.time

                                        val values = ContentValues()
                                        values.put(BaseColumns._ID, id)
                                        values.put(ContentContract.ContentData.REQUEST_URL, requestUrl)
                                        values.put(ContentContract.ContentData.JSON_CONTENT, jsonContent)
                                        values.put(ContentContract.ContentData.TIMESTAMP, timeStampLong)
                                        // CONFLICT_REPLACE makes a clash on _id or on the unique
                                        // request URL overwrite the earlier copy instead of
                                        // aborting the insert.
                                        sqLiteDatabase.insert("test123456", SQLiteDatabase.CONFLICT_REPLACE, values)
                                    }while(cursor.moveToNext())
                                }
                                // The cursor is closed before the DROP below. A statement still
                                // reading the old table could make SQLite refuse to drop it.
                                cursor.close()
                            }
                            // The drop must come before the rename, because the target name is
                            // taken while the old table exists. If either statement fails, the
                            // catch logs it and the branch moves on to the image table.
                            sqLiteDatabase.execSQL("DROP TABLE ${ContentContract.ContentData.TABLE_NAME}")
                            sqLiteDatabase.execSQL("ALTER TABLE test123456 RENAME TO ${ContentContract.ContentData.TABLE_NAME}")
                        } catch (e: SQLiteException) {
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }

                        //TableImgCacheData
                        try {
                            // Applies the same rebuild to the image cache. The URL stays not null
                            // and, as in the old table, not unique.
                            sqLiteDatabase.execSQL(
                                "CREATE TABLE IF NOT EXISTS image_temp ("
                                        + "_id INTEGER PRIMARY KEY, "
                                        + "${ImageContract.ImageEntry.IMAGE_URL} TEXT NOT NULL, "
                                        + "${ImageContract.ImageEntry.IMAGE_LOCAL_PATH} TEXT NOT NULL, "
                                        + "${ImageContract.ImageEntry.TIMESTAMP} INTEGER)"
                            )

                            val cursor = sqLiteDatabase.query("SELECT * FROM ${ImageContract.ImageEntry.TABLE_NAME}")

                            if(cursor != null){
                                if(cursor.moveToFirst()){
                                    // The formatter is created once, and only when the table has
                                    // at least one row; it is then reused for every row.
                                    val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
                                    simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                                    do{
                                        val id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
                                        val imageUrl = cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_URL))
                                        val imageLocalPath = cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH))
                                        val timeStampString = cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.TIMESTAMP))
                                        // Unlike the content copy, a NULL timestamp is handled
                                        // here: it never reaches parse and stays NULL in the new
                                        // table.
                                        val timeStampLong: Long?
                                        if (timeStampString != null) {
                                            val date = simpleDate.parse(timeStampString)
                                            timeStampLong = date.time
                                        } else {
                                            timeStampLong = null
                                        }

                                        val values = ContentValues()
                                        values.put(BaseColumns._ID, id)
                                        values.put(ImageContract.ImageEntry.IMAGE_URL, imageUrl)
                                        values.put(ImageContract.ImageEntry.IMAGE_LOCAL_PATH, imageLocalPath)
                                        // Putting a null Long stores SQL NULL in this column.
                                        values.put(ImageContract.ImageEntry.TIMESTAMP, timeStampLong)

                                        // In image_temp only _id is unique, and every source row
                                        // brings its own distinct id, so every row is copied.
                                        sqLiteDatabase.insert("image_temp", SQLiteDatabase.CONFLICT_REPLACE, values)
                                    }while(cursor.moveToNext())
                                }
                                cursor.close()
                            }
                            // Drops and renames in the same order as for the content table.
                            // Afterwards the image table has its old name and an INTEGER
                            // timestamp.
                            sqLiteDatabase.execSQL("DROP TABLE ${ImageContract.ImageEntry.TABLE_NAME}")
                            sqLiteDatabase.execSQL("ALTER TABLE image_temp RENAME TO ${ImageContract.ImageEntry.TABLE_NAME}")
                        } catch (e: SQLiteException) {
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }

                        //TableSvgCacheData
                        try {
                            // The SVG rebuild keeps the unique, not-null URL and the not-null
                            // payload; only the type of the timestamp column changes.
                            sqLiteDatabase.execSQL(
                                "CREATE TABLE IF NOT EXISTS svg_temp ("
                                        + "_id INTEGER PRIMARY KEY, "
                                        + "${SvgContract.SvgEntry.SVG_URL} TEXT NOT NULL UNIQUE, "
                                        + "${SvgContract.SvgEntry.SVG_PAYLOAD} TEXT NOT NULL, "
                                        + "${SvgContract.SvgEntry.TIMESTAMP} INTEGER)"
                            )

                            val cursor = sqLiteDatabase.query("SELECT * FROM ${SvgContract.SvgEntry.TABLE_NAME}")

                            if(cursor != null){
                                if(cursor.moveToFirst()){
                                    val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
                                    simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                                    do{
                                        val id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
                                        val svgUrl = cursor.getString(cursor.getColumnIndex(SvgContract.SvgEntry.SVG_URL))
                                        val svgPayload = cursor.getString(cursor.getColumnIndex(SvgContract.SvgEntry.SVG_PAYLOAD))
                                        val timeStampString = cursor.getString(cursor.getColumnIndex(SvgContract.SvgEntry.TIMESTAMP))
                                        // A NULL timestamp stays NULL, as in the image copy.
                                        val timeStampLong : Long?
                                        if(timeStampString != null){
                                            val date = simpleDate.parse(timeStampString)
                                            timeStampLong = date.time
                                        }else{
                                            timeStampLong = null
                                        }

                                        val values = ContentValues()
                                        values.put(BaseColumns._ID, id)
                                        values.put(SvgContract.SvgEntry.SVG_URL, svgUrl)
                                        values.put(SvgContract.SvgEntry.SVG_PAYLOAD, svgPayload)
                                        values.put(SvgContract.SvgEntry.TIMESTAMP, timeStampLong)

                                        // Replace on conflict covers both _id and the unique URL,
                                        // matching the constraints of the table being copied.
                                        sqLiteDatabase.insert("svg_temp", SQLiteDatabase.CONFLICT_REPLACE, values)
                                    }while(cursor.moveToNext())
                                }
                                cursor.close()
                            }
                            // After the drop and rename, the SVG table is back under its contract
                            // name with epoch-millisecond timestamps.
                            sqLiteDatabase.execSQL("DROP TABLE ${SvgContract.SvgEntry.TABLE_NAME}")
                            sqLiteDatabase.execSQL("ALTER TABLE svg_temp RENAME TO ${SvgContract.SvgEntry.TABLE_NAME}")
                        } catch (e: SQLiteException) {
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }

                        //TablePdfData
                        try {
                            // The PDF table is rebuilt with every text column still not null, as
                            // in the step from 1 to 2. pdf_date is copied unchanged as text; only
                            // the timestamp column is converted.
                            sqLiteDatabase.execSQL(
                                "CREATE TABLE IF NOT EXISTS pdf_temp ("
                                        + "_id INTEGER PRIMARY KEY, "
                                        + "file_path TEXT NOT NULL, " + "pdf_url TEXT NOT NULL, "
                                        + "pdf_date TEXT NOT NULL,"
                                        + "pdf_headline TEXT NOT NULL,"
                                        + "pdf_overline TEXT NOT NULL, "
                                        + "pdf_region TEXT NOT NULL, "
                                        + "pdf_thumbnail TEXT NOT NULL, "
                                        + "timestamp INTEGER)"
                            )

                            val cursor = sqLiteDatabase.query("SELECT * FROM pdf_data")

                            if(cursor != null){
                                if(cursor.moveToFirst()){
                                    val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN)
                                    simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                                    do{
                                        val id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
                                        val filePath = cursor.getString(cursor.getColumnIndex("file_path"))
                                        val pdfUrl = cursor.getString(cursor.getColumnIndex("pdf_url"))
                                        val pdfDate = cursor.getString(cursor.getColumnIndex("pdf_date"))
                                        val pdfHeadline = cursor.getString(cursor.getColumnIndex("pdf_headline"))
                                        val pdfOverline = cursor.getString(cursor.getColumnIndex("pdf_overline"))
                                        val pdfRegion = cursor.getString(cursor.getColumnIndex("pdf_region"))
                                        val pdfThumbnail = cursor.getString(cursor.getColumnIndex("pdf_thumbnail"))
                                        // In this table the column names are plain strings,
                                        // matching the literal names in the CREATE statement
                                        // above.
                                        val timeStampString = cursor.getString(cursor.getColumnIndex("timestamp"))
                                        val timeStampLong : Long?
                                        if(timeStampString != null){
                                            val date = simpleDate.parse(timeStampString)
                                            timeStampLong = date.time
                                        }else{
                                            timeStampLong = null
                                        }

                                        val values = ContentValues()
                                        values.put(BaseColumns._ID, id)
                                        values.put("file_path", filePath)
                                        values.put("pdf_url", pdfUrl)
                                        values.put("pdf_date", pdfDate)
                                        values.put("pdf_headline", pdfHeadline)
                                        values.put("pdf_overline", pdfOverline)
                                        values.put("pdf_region", pdfRegion)
                                        values.put("pdf_thumbnail", pdfThumbnail)
                                        values.put("timestamp", timeStampLong)

                                        // Replace on conflict here can only concern _id, since
                                        // pdf_temp has no other unique column.
                                        sqLiteDatabase.insert("pdf_temp", SQLiteDatabase.CONFLICT_REPLACE, values)
                                    }while(cursor.moveToNext())
                                }
                                cursor.close()
                            }
                            // The drop and rename restore the name pdf_data, now with an INTEGER
                            // timestamp.
                            sqLiteDatabase.execSQL("DROP TABLE pdf_data")
                            sqLiteDatabase.execSQL("ALTER TABLE pdf_temp RENAME TO pdf_data")
                        } catch (e: SQLiteException) {
                            Log.i("${DatabaseStandard::class.java.simpleName}_Migration", e.message)
                        }

                        // create indices
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_URLS_KEY' ON 'URLS'('KEY')")
                        // These statements have no IF NOT EXISTS and are not inside any try, so an
                        // index that already exists raises SQLiteException and the upgrade fails.
                        // The names follow Room's index_<table>_<column> pattern. Each column
                        // indexed here is declared UNIQUE in its CREATE statement above, so rows
                        // written under that constraint hold no duplicates that would block a
                        // unique index.
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_${ContentContract.ContentData.TABLE_NAME}_${ContentContract.ContentData.REQUEST_URL}' ON '${ContentContract.ContentData.TABLE_NAME}'('${ContentContract.ContentData.REQUEST_URL}')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_ACCESS_GROUPS_id' ON 'ACCESS_GROUPS'('id')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_ADDITIONAL_DATASOURCES_KEY' ON 'ADDITIONAL_DATASOURCES'('KEY')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_gdpr_info_date' ON 'gdpr_info'('date')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_GRID_KEY' ON 'GRID'('KEY')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_media_icons_name' ON 'media_icons'('name')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_newsticker_urls_key' ON 'newsticker_urls'('key')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_PURCHASES_id' ON 'PURCHASES'('id')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_REGION_IDS_KEY' ON 'REGION_IDS'('KEY')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_RESSORTS_KEY' ON 'RESSORTS'('KEY')")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX 'index_SUPPORTED_SERVERS_server_adress' ON 'SUPPORTED_SERVERS'('server_adress')")
                    }

                    // Reached by the step from 17. feature_config has a composite key of key and
                    // feature_label, plus a foreign key to feature with ON DELETE CASCADE. SQLite
                    // enforces that foreign key only when foreign key support is switched on for
                    // the connection.
                    18 ->{
                        // push_screen requires all four text fields. Its _id is INTEGER PRIMARY
                        // KEY, which SQLite treats as the rowid.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `push_screen` (`_id` INTEGER NOT NULL, `headline` TEXT NOT NULL, `maintext` TEXT NOT NULL, `button_accept_text` TEXT NOT NULL, `button_deny_text` TEXT NOT NULL, PRIMARY KEY(`_id`))")
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `feature` (`label` TEXT NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`label`))")
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `feature_config` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `feature_label` TEXT NOT NULL, PRIMARY KEY(`key`, `feature_label`), FOREIGN KEY(`feature_label`) REFERENCES `feature`(`label`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                        // A unique index on feature_label alone allows at most one config row per
                        // feature, which is stricter than the composite primary key. Branch 20
                        // drops this index again.
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX `index_feature_config_feature_label` ON `feature_config` (`feature_label`)")
                    }

                    19 ->{
                        // _id is declared INTEGER PRIMARY KEY, which makes it an alias of SQLite's
                        // rowid, so SQLite assigns it when an insert leaves it null.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `ht_access_table` (`_id` INTEGER, `base_url` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, PRIMARY KEY(`_id`))")
                        // _id is already unique on its own, so this pair index never rejects a row
                        // that the primary key accepts.
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX `index_ht_access_table__id_base_url` ON `ht_access_table` (`_id`, `base_url`)")
                    }

                    20 ->{
                        // The template holds only a constant string, so this runs a plain DROP
                        // INDEX, and IF EXISTS lets it succeed when the index is absent. Once the
                        // index is gone, one feature can have several config rows, one for each
                        // key.
                        sqLiteDatabase.execSQL("DROP INDEX IF EXISTS ${"index_feature_config_feature_label"}")
                    }

                    21 ->{
                        // permission_key is unique both through its column constraint and through
                        // the named index that follows. SQLite builds its own automatic index for
                        // the column constraint, so the explicit statement adds a second index
                        // under Room's naming.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `user_permission` (`_id` INTEGER NOT NULL, `permission_key` TEXT NOT NULL UNIQUE, `permission_source` TEXT NOT NULL, `expiration` TEXT, PRIMARY KEY (`_id`))")
                        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX `index_user_permission_permission_key` ON `user_permission` (`permission_key`)")
                        // The user table requires username, hash_id, firstname and lastname to be
                        // non-null. No extra index is created for it, so only its _id primary key
                        // is indexed.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `user` (" +
                                "`_id` INTEGER NOT NULL," +
                                "`username` TEXT NOT NULL, `hash_id` TEXT NOT NULL, " +
                                "`firstname` TEXT NOT NULL, `lastname` TEXT NOT NULL," +
                                " PRIMARY KEY (`_id`))")
                    }
                }
            }
        }
    }
}
