/*
 * Exposes the app's local SQLite tables and one preference value through content URIs. A
 * UriMatcher maps each path under the app authority, plus one SVG authority taken from a data
 * library, to an integer code, and query, insert, bulkInsert, update and delete switch on that
 * code to pick a table. Table work goes through one writable connection opened in onCreate, with
 * two exceptions: the old PDF cache lives in a separate database opened per call, and the config
 * checksum lives in default shared preferences. Many inserts use insertOrThrow and, on a
 * constraint failure, update the row with the same key column, so they act as upserts; several
 * bulk inserts instead clear the table and reload it. Deleting some file-backed rows (images,
 * PDFs, offline documents, media icons) also removes the files they name. onCreate must run first,
 * since it migrates stored state, sizes the image cache, builds the matcher and opens the
 * database.
 */
package elnevo.interred.de.apppublishing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.util.Log;

import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.CacheDBReader;
import elnevo.interred.de.apppublishing.utils.DBHelper;
import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract;
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract;

import pridano.interred.de.datalibrary.contracts.SvgContract;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainContentProvider extends ContentProvider {

    public static final String TAG = MainContentProvider.class.getSimpleName();

    /**
     * Built once in onCreate; every entry point switches on its result, and an unregistered URI
     * yields NO_MATCH, which falls to each switch's default.
     */
    private UriMatcher mMatcher;
    /**
     * Kept after onCreate so the mapping paths in insert and bulkInsert can reopen db when it has
     * been closed.
     */
    private DBHelper mDbHelper;
    /**
     * One writable connection opened in onCreate and shared by every query, insert, update and
     * delete on the main database; it is null only before onCreate runs.
     */
    private SQLiteDatabase db = null;

    /**
     * Match codes returned by mMatcher; each must be unique, because the switch statements below
     * tell URIs apart only by these numbers.
     */
    private static final int CONFIG = 100;
    private static final int URLS = 200;
    private static final int ADDITIONAL_DATASOURCES = 300;
    private static final int PURCHASES = 400;
    private static final int SUPPORTED_SERVERS = 500;
    private static final int REGION_IDS = 600;
    private static final int ACCESS_GROUP_REGION_ID_MAPPING = 700;
    private static final int PURCHASE_ACCESS_GROUP_MAPPING = 800;
    private static final int ACCESS_GROUPS = 900;
    private static final int PURCHASE_BY_PURCHASE_ID = 1000;
    private static final int ACCESS_GROUP_BY_STRING_ID = 1100;
    private static final int MEDIA_ITEMS = 1200;
    private static final int KILLSCREEN = 1300;
    private static final int JSON_CONTENT = 1400;
    private static final int PDF_FILE_PATH = 1500;
    private static final int IMAGES = 1600;
    private static final int GDPR = 1700;
    private static final int OLD_PDF = 1800;
    private static final int GRID = 1900;
    private static final int RESSORTS = 2000;
    private static final int SVGS = 2100;
    private static final int NEWSTICKER = 2200;
    private static final int OFFLINE_DOCUMENT_CACHE = 2300;
    private static final int SEARCH = 2400;

    @Override
    public boolean onCreate() {
        // bring stored state up to date for older saved database versions
        if (getContext() != null) {
            SharedPreferences dbPreferences = getContext().getSharedPreferences("db_prefs", Context.MODE_PRIVATE);
            // A missing saved version reads as 14, so a first install runs both upgrade steps
            // below.
            int currentDBVersion = dbPreferences.getInt("saved_db_version", 14);

            // Versions up to 19 get a fixed placeholder checksum in a separate preferences file.
            // This branch writes no version itself; it stops running once the step below records
            // 21.
            if(currentDBVersion <= 19) {
                SharedPreferences preferences = getContext().getSharedPreferences("net.netzindianer.lr_preferences", Context.MODE_PRIVATE);
                preferences.edit().putString("CHECKSUM", "a").apply();
            }

            if(currentDBVersion < 21) {
                // The offline cache table is initialised through the data library's database
                // singleton. Version 21 is saved only when an instance was obtained, so a null
                // instance leaves both steps to run again on the next start.
                DatabaseStandard database = DatabaseStandard.Companion.getInstance(getContext());
                if (database != null) {
                    database.daoOfflineCacheTable().initialiseDatabase();
                    dbPreferences.edit().putInt("saved_db_version", 21).apply();
                }
            }
            // destroyInstance is called whether or not an upgrade step ran.
            DatabaseStandard.Companion.destroyInstance();
        }

        // The provider is created when the app's process starts, before any screen or service.
        ImageLoader.initLruCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

        mMatcher = buildUriMatcher();
        mDbHelper = new DBHelper(getContext());
        if (db == null) {
            db = mDbHelper.getWritableDatabase();
        }
        return true;
    }

    /**
     * Each "*" matches exactly one path segment, and a pattern matches only URIs with the same
     * number of segments. So config/access_groups/x resolves to ACCESS_GROUP_BY_STRING_ID, while
     * config/access_groups/x/region_ids/y resolves to the mapping code.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("de.zva_digital.aznews", "config", CONFIG);
        matcher.addURI("de.zva_digital.aznews", "config/url", URLS);
        matcher.addURI("de.zva_digital.aznews", "config/additional_datasources", ADDITIONAL_DATASOURCES);
        matcher.addURI("de.zva_digital.aznews", "config/purchases", PURCHASES);
        matcher.addURI("de.zva_digital.aznews", "config/supported_servers", SUPPORTED_SERVERS);
        matcher.addURI("de.zva_digital.aznews", "config/region_ids", REGION_IDS);
        // The two wildcards carry an access group id and a region key, which insert reads back as
        // the segments after the literal access_groups and region_ids.
        matcher.addURI("de.zva_digital.aznews", "config/access_groups/*/region_ids/*", ACCESS_GROUP_REGION_ID_MAPPING);
        matcher.addURI("de.zva_digital.aznews", "config/purchase_access_group_relation", PURCHASE_ACCESS_GROUP_MAPPING);
        matcher.addURI("de.zva_digital.aznews", "config/access_groups", ACCESS_GROUPS);
        // This wildcard is read two ways: query treats it as an access group name, while delete
        // acts only when it is the literal region_ids.
        matcher.addURI("de.zva_digital.aznews", "config/access_groups/*", ACCESS_GROUP_BY_STRING_ID);
        matcher.addURI("de.zva_digital.aznews", "config/purchases/*", PURCHASE_BY_PURCHASE_ID);
        matcher.addURI("de.zva_digital.aznews", "config/media_icons", MEDIA_ITEMS);
        matcher.addURI("de.zva_digital.aznews", "config/kill_screen", KILLSCREEN);
        matcher.addURI("de.zva_digital.aznews", "config/gdpr", GDPR);
        matcher.addURI("de.zva_digital.aznews", "config/old_pdf", OLD_PDF);
        matcher.addURI("de.zva_digital.aznews", "config/grid", GRID);
        matcher.addURI("de.zva_digital.aznews", "config/ressorts", RESSORTS);
        matcher.addURI("de.zva_digital.aznews", "config/newsticker", NEWSTICKER);
        matcher.addURI("de.zva_digital.aznews", "config/search", SEARCH);
        matcher.addURI("de.zva_digital.aznews", "image", IMAGES);
        // The SVG table is registered under the authority and path the library contract reports,
        // so its URIs need not use this app's authority.
        matcher.addURI(SvgContract.INSTANCE.getAUTHORITY(), SvgContract.INSTANCE.getCONTENT_PATH(), SVGS);
        matcher.addURI("de.zva_digital.aznews", "navigation", JSON_CONTENT);
        matcher.addURI("de.zva_digital.aznews", "pdf", PDF_FILE_PATH);
        matcher.addURI("de.zva_digital.aznews", "config/offline_document_cache", OFFLINE_DOCUMENT_CACHE);
        return matcher;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // Delegates with a null cancellation signal.
        return query(uri, strings, s, strings1, s1, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // Stays null when a read fails inside a caught exception (IMAGES, OLD_PDF), so callers
        // must handle a null cursor.
        Cursor result = null;
        // Each read is timed under one trace name, stopped after the switch.
        Trace databaseReadingTrace = FirebasePerformance.startTrace("DATABASE_READING");
        switch (mMatcher.match(uri)) {
            case CONFIG:
                // The checksum is not kept in SQLite. It comes back as a one-column cursor with
                // one row, or with zero rows when no checksum is stored.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                String checksum = sharedPreferences.getString("CHECKSUM", null);
                result = new MatrixCursor(new String[]{"CHECKSUM"});
                if (checksum != null) {
                    ((MatrixCursor) result).addRow(new String[]{checksum});
                }
                break;
            case URLS:
                // The caller's projection is ignored here; rows always come back with KEY and
                // VALUE columns.
                String[] urlArgs = {"KEY", "VALUE"};
                result = db.query("URLS", urlArgs, selection, selectionArgs, null, null, sortOrder);
                break;
            case ADDITIONAL_DATASOURCES:
                result = db.query("ADDITIONAL_DATASOURCES", projection, selection, selectionArgs, null, null, null);
                break;
            case PURCHASES:
                result = db.query("PURCHASES", projection, selection, selectionArgs, null, null, null);
                break;
            case REGION_IDS:
                result = db.query("REGION_IDS", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PURCHASE_ACCESS_GROUP_MAPPING:
                result = db.query("PURCHASE_ACCESSGROUP_MAPPING", projection, selection, selectionArgs, null, null, null);
                break;
            case ACCESS_GROUPS:
                // Fixed column list; the caller's projection is ignored for access groups.
                String[] accessGroupArguments = {"_id", "id", "name",
                        "description", "deactivated", "visible"};
                result = db.query("ACCESS_GROUPS", accessGroupArguments, selection, selectionArgs, null, null, null);
                break;
            case ACCESS_GROUP_BY_STRING_ID:
                // The name is the segment after access_groups, so config/access_groups/premium
                // looks up premium. An unknown name makes getAccessGroupByName throw
                // IllegalArgumentException to the caller.
                String key = uri.getPathSegments().get(uri.getPathSegments().indexOf("access_groups") + 1);
                String id = getAccessGroupByName(key);
                result = new MatrixCursor(new String[]{"_id"});
                ((MatrixCursor) result).addRow(new String[]{id});
                break;
            case PURCHASE_BY_PURCHASE_ID:
                // The segment after purchases is matched against the id column, and only the local
                // _id comes back. So config/purchases/p1 yields the _id of the row whose id is p1,
                // or an empty cursor.
                String purchase_id = uri.getPathSegments().get(uri.getPathSegments().indexOf("purchases") + 1);
                String[] purchaseSelectionArgs = {purchase_id};
                String[] purchaseProjection = {"_id"};
                result = db.query("PURCHASES", purchaseProjection, "id = ?", purchaseSelectionArgs, null, null, null);
                break;
            case SUPPORTED_SERVERS:
                // Selection, arguments and sort order are ignored; every supported server row is
                // returned.
                result = db.query("SUPPORTED_SERVERS", projection, null, null, null, null, null);
                break;
            case MEDIA_ITEMS:
                result = db.query("media_icons", projection, selection, selectionArgs, null, null, null);
                break;
            case KILLSCREEN:
                result = db.query("kill_screen", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case JSON_CONTENT:
                result = db.query(ContentContract.ContentData.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PDF_FILE_PATH:
                result = db.query("pdf_data", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case IMAGES:
                try {
                    result = db.query(ImageContract.ImageEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                } catch (IllegalArgumentException e) {
                    // a failed query yields no cursor
                }
                break;
            case GDPR:
                result = db.query("gdpr_info", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case OLD_PDF:
                // Old PDFs live in a separate cache database opened through CacheDBReader on each
                // call. All rows and columns are returned regardless of the caller's arguments,
                // and an SQLException leaves the result null.
                CacheDBReader pdfReader = new CacheDBReader(getContext());
                try {
                    SQLiteDatabase pdfDatabase = pdfReader.getReadableDatabase();
                    result = pdfDatabase.query("pdf_file_cache", null, null, null, null, null, null);
                } catch (SQLException e) {
                }
                break;
            case GRID:
                result = db.query("GRID", projection, selection, selectionArgs, sortOrder, null, null);
                break;
            case RESSORTS:
                result = db.query("RESSORTS", projection, selection, selectionArgs, null, null, null);
                break;
            case SVGS:
                result = db.query(SvgContract.SvgEntry.Companion.getTABLE_NAME(), projection, selection, selectionArgs, sortOrder, null, null);
                break;
            case NEWSTICKER:
                result = db.query("newsticker_urls", projection, selection, selectionArgs, sortOrder, null, null);
                break;
            case OFFLINE_DOCUMENT_CACHE:
                result = db.query(ConfigContract.OfflineDocumentCache.TABLE_NAME, projection, selection, selectionArgs, sortOrder, null, null);
                break;
            case SEARCH:
                result = db.query("search", projection, selection, selectionArgs, sortOrder, null, null);
                break;
            default:
                throw new IllegalArgumentException("Uri not implemented!");
        }

        databaseReadingTrace.stop();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every branch leaves result as one of three things: a URI ending in the new row id, the
        // plain URI after a fallback update, or null on failure. result decides only whether and
        // where observers are notified below.
        Trace databaseWritingTrace = FirebasePerformance.startTrace("DATABASE_WRITING");
        Uri result = uri;
        int updated = 0;
        long insertedRowId = -1;
        switch (mMatcher.match(uri)) {
            case CONFIG:
                // A config insert is a checksum write through update, which stores CHECKSUM in
                // shared preferences and reports 1 whenever values is non-null.
                updated = update(uri, values, null, null);
                //update() returns an updated "row"/entry. So if 0 rows were changed, nothing has been inserted/updated. 
                result = updated > 0 ? uri : null;
                break;
            case URLS:
                try {
                    // insertOrThrow raises SQLException on a constraint failure, such as an
                    // existing KEY, and the catch block then turns this insert into an update of
                    // VALUE for that key.
                    insertedRowId = db.insertOrThrow("URLS", null, values);
                    result = uri.buildUpon().appendPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    result = null;
                    if (values != null) {
                        // The replacement VALUE is taken by position rather than by name: the
                        // column read just before KEY in iteration order, or else the one right
                        // after it. With KEY=home and VALUE=x, either order yields x and updates
                        // the row whose KEY is home. The loop stops at KEY, so later columns are
                        // never read.
                        Iterator<String> iter = values.keySet().iterator();
                        String value = null;
                        Set<String> columns = values.keySet();
                        if (columns.size() > 0) {
                            while (iter.hasNext()) {
                                String key_column = iter.next();
                                if (key_column.equals("KEY")) {
                                    if (value == null && iter.hasNext()) {
                                        value = values.getAsString(iter.next());
                                    }
                                    String key = values.getAsString(key_column);
                                    // A missing or empty key skips the update and leaves result
                                    // null.
                                    if (key != null && !key.equals("")) {
                                        String whereKeyIs = "KEY = ?";
                                        String[] argsSame = {values.getAsString(key_column)};
                                        ContentValues newValues = new ContentValues();
                                        newValues.put("VALUE", value);
                                        insertedRowId = db.update("URLS", newValues, whereKeyIs, argsSame);
                                        if (insertedRowId > 0) {
                                            result = uri;
                                        }
                                    }
                                    break;
                                } else {
                                    value = values.getAsString(key_column);
                                }
                            }
                        }
                    }
                }
                break;
            case ADDITIONAL_DATASOURCES:
                try {
                    insertedRowId = db.insertOrThrow("ADDITIONAL_DATASOURCES", null, values);
                    result = uri.buildUpon().appendPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    result = null;
                    if (values != null) {
                        // The fallback runs through update(), so all of values, KEY included, is
                        // written to every row whose KEY equals the incoming one.
                        updated = update(uri, values, "KEY = ?", new String[]{values.getAsString("KEY")});
                        result = updated > 0 ? uri : null;
                    }
                }
                break;
            case PURCHASES:
                try {
                    insertedRowId = db.insertOrThrow("PURCHASES", null, values);
                    result = uri.buildUpon().appendPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    result = null;
                    if (values != null) {
                        // The same fallback applies to purchases, keyed by the purchase id column.
                        updated = update(uri, values, "id = ?", new String[]{values.getAsString("id")});
                        result = updated > 0 ? uri : null;
                    }
                }
                break;
            case SUPPORTED_SERVERS:
                try {
                    // Supported servers have no update fallback; a failed insert only logs and
                    // leaves result null.
                    insertedRowId = db.insertOrThrow("SUPPORTED_SERVERS", null, values);
                    result = uri.buildUpon().appendPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create Supported Servers entry.");
                    result = null;
                }
                break;
            case REGION_IDS:
                try {
                    insertedRowId = db.insertOrThrow("REGION_IDS", null, values);
                    result = uri.buildUpon().appendPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    // Region ids likewise fail without a fallback.
                    result = null;
                }
                break;
            case ACCESS_GROUP_REGION_ID_MAPPING:
                // The values argument is ignored, and both ids come from the URI. For
                // config/access_groups/g1/region_ids/r7, g1 is looked up in ACCESS_GROUPS.id and
                // r7 in REGION_IDS.KEY, and their local _id values form the mapping row.
                List<String> mappingSegments = uri.getPathSegments();
                String accessGroupKey = mappingSegments.get(mappingSegments.indexOf("access_groups") + 1);
                String regionIdKey = mappingSegments.get(mappingSegments.indexOf("region_ids") + 1);
                // Either lookup returns an empty string when nothing matches, and the insert is
                // still attempted with that empty id.
                String accessGroupPrimaryKey = getAccessGroupById(accessGroupKey);
                String regionIdPrimaryKey = getRegionIdByKey(regionIdKey);

                ContentValues contentValues = new ContentValues();
                contentValues.put(ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID, accessGroupPrimaryKey);
                contentValues.put(ConfigContract.AccessGroupRegionIdMappingEntry.REGION_ID, regionIdPrimaryKey);

                //check if db is closed and open if closed
                if (!db.isOpen()) {
                    db = mDbHelper.getWritableDatabase();
                }

                try {
                    insertedRowId = db.insertOrThrow("ACCESSGROUP_REGIONID_MAPPING", null, contentValues);
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create DB row for AccessGroupRegionIdMapping");
                    insertedRowId = -1;
                }

                // On success this branch keeps the plain URI and appends no row id.
                result = insertedRowId > -1 ? uri : null;
                break;
            case PURCHASE_ACCESS_GROUP_MAPPING:
                try {
                    insertedRowId = db.insertOrThrow("PURCHASE_ACCESSGROUP_MAPPING", null, values);
                    result = uri.buildUpon().appendPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    Log.e(TAG, "Couldn't create PurchaseAccessGroupMapping");
                    result = null;
                }
                break;
            case ACCESS_GROUPS:
                try {
                    insertedRowId = db.insertOrThrow("ACCESS_GROUPS", null, values);
                    // A row id of zero or below counts as failure here and gives null.
                    result = insertedRowId > 0 ? uri.buildUpon().appendPath("" + insertedRowId).build() : null;
                } catch (SQLException e) {
                    result = null;
                    if (values != null) {
                        String[] args = {values.getAsString("id")};
                        // On conflict, the id column is removed from the caller's own values
                        // object before the update, so the caller's ContentValues no longer holds
                        // id afterwards.
                        values.remove("id");
                        result = db.update("ACCESS_GROUPS", values, "id = ?", args) > 0 ? uri : null;
                    }
                }
                break;
            case JSON_CONTENT:
                // A missing timestamp is filled with the current time in milliseconds, which
                // collectGarbage compares with; an update of an existing row renews it.
                if (values != null && !values.containsKey(ContentContract.ContentData.TIMESTAMP)) {
                    values.put(ContentContract.ContentData.TIMESTAMP, new Date().getTime());
                }
                try {
                    insertedRowId = db.insertOrThrow(ContentContract.ContentData.TABLE_NAME, null, values);
                    // appendEncodedPath with a numeric id gives the same URI as appendPath, since
                    // digits need no encoding.
                    result = uri.buildUpon().appendEncodedPath("" + insertedRowId).build();
                } catch (SQLException e) {
                    result = null;
                    if (values != null) {
                        // The update is keyed on REQUEST_URL. A copy without that column is
                        // written to the row with the same request URL, leaving the caller's
                        // values unchanged.
                        ContentValues cv = new ContentValues(values);
                        cv.remove(ContentContract.ContentData.REQUEST_URL);
                        String whereClause = ContentContract.ContentData.REQUEST_URL + " = ?";
                        String[] args = {values.getAsString(ContentContract.ContentData.REQUEST_URL)};
                        result = db.update(ContentContract.ContentData.TABLE_NAME, cv, whereClause, args) > 0 ? uri : null;
                    }
                }
                break;
            case PDF_FILE_PATH:
                // db.insert reports failure by returning -1 instead of throwing, and the check on
                // the next line turns that into a null result.
                insertedRowId = db.insert("pdf_data", null, values);
                result = insertedRowId >= 0 ? uri.buildUpon().appendEncodedPath("" + insertedRowId).build() : null;
                break;
            case IMAGES:
                // Images get a creation time in milliseconds when the caller gives none.
                if (values != null && !values.containsKey(ImageContract.ImageEntry.TIMESTAMP)) {
                    values.put(ImageContract.ImageEntry.TIMESTAMP, new Date().getTime());
                }
                insertedRowId = db.insert(ImageContract.ImageEntry.TABLE_NAME, null, values);
                result = insertedRowId >= 0 ? uri.buildUpon().appendEncodedPath("" + insertedRowId).build() : null;
                break;
            case GDPR:
                try {
                    insertedRowId = db.insertOrThrow("gdpr_info", null, values);
                    result = insertedRowId >= 0 ? uri.buildUpon().appendEncodedPath("" + insertedRowId).build() : null;
                } catch (SQLException exception) {
                    exception.printStackTrace();
                    result = null;
                }
                break;
            case GRID:
                // With CONFLICT_REPLACE, any row that clashes on a unique constraint is deleted
                // and this one is inserted. A repeated key therefore yields a fresh row id rather
                // than an error.
                insertedRowId = db.insertWithOnConflict("GRID", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = uri.buildUpon().appendPath("" + insertedRowId).build();
                break;
            case SVGS:
                if(values != null && !values.containsKey(SvgContract.SvgEntry.Companion.getTIMESTAMP())) {
                    values.put(SvgContract.SvgEntry.Companion.getTIMESTAMP(), new Date().getTime());
                }

                // SVGs use the same replace strategy, after any missing timestamp is stamped with
                // the current time.
                insertedRowId = db.insertWithOnConflict(SvgContract.SvgEntry.Companion.getTABLE_NAME(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = insertedRowId >= 0 ? uri.buildUpon().appendEncodedPath("" + insertedRowId).build() : null;
                break;
            case NEWSTICKER:
                try {
                    insertedRowId = db.insertOrThrow("newsticker_urls", null, values);
                    result = insertedRowId > 0 ? uri.buildUpon().appendEncodedPath("" + insertedRowId).build() : null;
                } catch (SQLException e) {
                    e.printStackTrace();
                    result = null;
                }
                break;
            case OFFLINE_DOCUMENT_CACHE:
                // Offline documents use plain insert; a failure or a non-positive id gives a null
                // result and no notification.
                insertedRowId = db.insert(ConfigContract.OfflineDocumentCache.TABLE_NAME, null, values);
                result = insertedRowId > 0 ? uri.buildUpon().appendEncodedPath("" + insertedRowId).build() : null;
                break;
            case SEARCH:
                // Search entries are replaced on conflict like grid rows.
                insertedRowId = db.insertWithOnConflict("search", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = uri.buildUpon().appendPath("" + insertedRowId).build();
                break;
            default:
                throw new IllegalArgumentException("Not implemented!");
        }

        databaseWritingTrace.stop();
        // Observers of the result URI are notified; a null result or a missing context skips
        // notification.
        if (getContext() != null && result != null) {
            getContext().getContentResolver().notifyChange(result, null);
        }

        return uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each case returns the number of rows inserted or updated, not the number of values
        // given. The default case delegates to ContentProvider.bulkInsert, which calls insert once
        // per element.
        Trace insertBulkTrace = FirebasePerformance.startTrace("DATABASE_BULK_WRITING");
        int result = 0;
        long insert_id = -1;
        switch (mMatcher.match(uri)) {
            case URLS:
                for (ContentValues value : values) {

                    try {
                        ContentValues newValues = new ContentValues();
                        // Each element holds one pair whose column name is the key, so
                        // {search_base: s} becomes a row with KEY search_base and VALUE s. Only
                        // the first column in iteration order is read.
                        String key = value.keySet().iterator().next();
                        String url = value.getAsString(key);
                        newValues.put("KEY", key);
                        newValues.put("VALUE", url);
                        insert_id = db.insertOrThrow("URLS", null, newValues);
                        if (insert_id > -1) {
                            result++;
                        }
                    } catch (SQLException e) {
                        // On conflict, the same single pair updates VALUE for the row whose KEY
                        // already exists, and the count rises only when a row changed.
                        Set<String> keys = value.keySet();
                        Iterator iter = keys.iterator();
                        String key_tmp = (String) iter.next();
                        if (keys.size() > 0) {
                            String whereKeyIs = "KEY = ?";
                            String[] argsSame = {key_tmp};
                            ContentValues updateValues = new ContentValues();
                            updateValues.put("VALUE", value.getAsString(key_tmp));
                            insert_id = db.update("URLS", updateValues, whereKeyIs, argsSame);
                            if (insert_id > 0) {
                                result++;
                            }
                        }
                    }
                }
                break;
            case ADDITIONAL_DATASOURCES:
                for (ContentValues value : values) {
                    try {
                        insert_id = db.insertOrThrow("ADDITIONAL_DATASOURCES", null, value);
                        if (insert_id > -1) {
                            result++;
                        }
                    } catch (SQLException e) {
                        // KEY is removed from a copy before the update, so only non-key columns
                        // change and the caller's element stays intact.
                        ContentValues newValues = new ContentValues(value);
                        String key = newValues.getAsString("KEY");
                        newValues.remove("KEY");
                        String[] args = {key};
                        insert_id = db.update("ADDITIONAL_DATASOURCES", newValues, "KEY = ?", args);
                        if (insert_id > 0) {
                            result++;
                        }
                    }
                }
                break;
            case PURCHASES:
                for (ContentValues value : values) {
                    try {
                        insert_id = db.insertOrThrow("PURCHASES", null, value);
                        if (insert_id > -1) {
                            result++;
                        }
                    } catch (SQLException e) {
                        // The same copy-and-update fallback applies to purchases, keyed by the id
                        // column.
                        ContentValues newValues = new ContentValues(value);
                        String purchase_id = newValues.getAsString("id");
                        newValues.remove("id");
                        String[] args = {purchase_id};
                        insert_id = db.update("PURCHASES", newValues, "id = ?", args);
                        if (insert_id > 0) {
                            result++;
                        }
                    }
                }
                break;
            case PURCHASE_ACCESS_GROUP_MAPPING:
                // The table is emptied first, so the call replaces all purchase to access group
                // links with exactly the given ones.
                db.execSQL("DELETE FROM PURCHASE_ACCESSGROUP_MAPPING");
                for (ContentValues value : values) {
                    // Each entry carries an access group's id column value, which is swapped in
                    // place for its local _id before insertion. An unknown id becomes an empty
                    // string, and the caller's ContentValues is changed.
                    String accessGroupId = value.getAsString(ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID);
                    String accessGroupPrimaryKey = getAccessGroupById(accessGroupId);

                    value.put(ConfigContract.AccessGroupRegionIdMappingEntry.ACCESSGROUP_ID, accessGroupPrimaryKey);
                    //check if db is closed; reopen if closed
                    if (!db.isOpen()) {
                        db = mDbHelper.getWritableDatabase();
                    }

                    try {
                        long new_id = db.insertOrThrow("PURCHASE_ACCESSGROUP_MAPPING", null, value);
                        if (new_id > -1) {
                            result++;
                        }
                    } catch (SQLException e) {
                        Log.e(TAG, "Couldn't create PurchaseAccessGroupMapping");
                    }
                }
                break;
            case KILLSCREEN:
                // Kill screen rows are replaced wholesale; plain insert returns -1 on failure,
                // which is not counted.
                db.execSQL("DELETE FROM kill_screen");
                for (ContentValues value : values) {
                    if (db.insert("kill_screen", null, value) > -1) {
                        result++;
                    }
                }
                break;
            case MEDIA_ITEMS:
                String[] projection = {
                        "_id",
                        "name",
                        "checksum",
                        "type",
                        "path"
                };
                Context context = getContext();
                ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>(Arrays.asList(values));

                // in case of no context just delete every media icon
                if (context == null) {
                    db.execSQL("DELETE FROM media_icons");
                } else {
                    // Stored icons are read through the content resolver, which routes back into
                    // this provider's MEDIA_ITEMS query on the same database. They are then
                    // compared with the incoming list by name and type rather than replaced
                    // outright.
                    Cursor localCursor = context.getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, projection, null, null, null);
                    if (localCursor != null) {
                        if (localCursor.getCount() > 0) {
                            localCursor.moveToFirst();
                            do {
                                int id = localCursor.getInt(localCursor.getColumnIndex("_id"));
                                String checksum = localCursor.getString(localCursor.getColumnIndex("checksum"));
                                String type = localCursor.getString(localCursor.getColumnIndex("type"));
                                String name = localCursor.getString(localCursor.getColumnIndex("name"));
                                String path = localCursor.getString(localCursor.getColumnIndex("path"));

                                boolean found = false;
                                int position = 0;
                                // Example: stored icons a/png and b/png, incoming a/png with a new
                                // checksum and c/png. Row a keeps its id but gets the new checksum
                                // and a NULL path after its file is deleted. b has no match, so
                                // its file and row go. The incoming a leaves the list, so only c
                                // is inserted and the method returns 1.
                                for (ContentValues contentValues : contentValuesArrayList) {
                                    if (name.equals(contentValues.getAsString("name")) && type.equals(contentValues.getAsString("type"))) {
                                        // no update if checksums match, nothing has changed
                                        found = true;

                                        if (!checksum.equals(contentValues.getAsString("checksum") )) {
                                            if (path != null) // delete if path points to a real file
                                            {
                                                AppUtils.INSTANCE.deleteFile(path);
                                            }
                                            // The path is cleared because the file it named was
                                            // just deleted.
                                            db.execSQL("UPDATE media_icons SET checksum = ?, path = NULL WHERE _id = ?",
                                                    new Object[]{contentValues.getAsString("checksum"), id});
                                        }
                                        break;
                                    }
                                    position++;
                                }

                                if (found) {
                                    // position counts the elements passed before the match, so
                                    // this removes the matched incoming entry and it is not
                                    // inserted below.
                                    contentValuesArrayList.remove(position);
                                } else {
                                    if (path != null) // delete if path points to a real file
                                    {
                                        AppUtils.INSTANCE.deleteFile(path);
                                    }
                                    // id is read from the cursor as an int before being
                                    // concatenated into the statement.
                                    db.execSQL("DELETE FROM media_icons WHERE _id = " + id);
                                }

                                localCursor.moveToNext();
                            } while (!localCursor.isAfterLast());
                        }
                        localCursor.close();
                    }
                }

                long insertId = -1;
                // Only incoming entries with no stored name and type match remain here. Insert
                // failures are logged and not counted, and rows that were only updated above are
                // not counted either.
                for (ContentValues contentValues : contentValuesArrayList) {
                    try {
                        insertId = db.insertOrThrow("media_icons", null, contentValues);
                    } catch (SQLException e) {
                        Log.w(TAG, e.getMessage());
                        insertId = -1;
                    }

                    if (insertId > -1) {
                        result++;
                    }
                }
                break;
            case RESSORTS:
                // Ressorts are replaced wholesale: the table is cleared, then each value is
                // inserted, with failures logged and skipped.
                db.execSQL("DELETE FROM RESSORTS");
                for (ContentValues value : values) {
                    try {
                        if (db.insertOrThrow("RESSORTS", null, value) > -1) {
                            result++;
                        }
                    } catch (SQLException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
                break;
            default:
                return super.bulkInsert(uri, values);
        }
        insertBulkTrace.stop();
        return result;
    }

    /**
     * Finds REGION_IDS by its KEY column and returns the local _id as a string, or an empty string
     * when no row matches.
     */
    private String getRegionIdByKey(String regionKey) {
        String regionID;
        String[] projection = {"_id"};
        String whereColumnIs = "KEY = ?";
        String[] args = {regionKey};

        Cursor cursor = db.query("REGION_IDS", projection, whereColumnIs, args, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            regionID = cursor.getString(cursor.getColumnIndex("_id"));
            cursor.close();
        } else {
            regionID = "";
        }

        return regionID;
    }

    /**
     * Resolves an access group name to its local _id. Unlike the other two lookups, it throws
     * IllegalArgumentException when no row matches instead of returning an empty string.
     */
    private String getAccessGroupByName(String name) {
        String[] projection = {"_id"};
        String whereNameIs = "name = ?";
        String[] args = {name};

        Cursor cursor = db.query("ACCESS_GROUPS", projection, whereNameIs, args, null, null, null);
        if (cursor.getCount() == 0) {
            throw new IllegalArgumentException("No AccessGroup found");
        } else {
            cursor.moveToFirst();
            String accessGroup_id = cursor.getString(cursor.getColumnIndex("_id"));
            cursor.close();
            return accessGroup_id;
        }
    }

    /**
     * Resolves an access group's id column to its local _id, or to an empty string when none
     * matches; insert and bulkInsert use it to build mapping rows.
     */
    public String getAccessGroupById(String accessgroupId) {
        String primaryKey;
        String[] projection = {"_id"};
        String whereColumnIs = "id = ?";
        String[] args = {accessgroupId};

        Cursor cursor = db.query("ACCESS_GROUPS", projection, whereColumnIs, args, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            primaryKey = cursor.getString(cursor.getColumnIndex("_id"));
        } else {
            primaryKey = "";
        }

        cursor.close();
        return primaryKey;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Holds the number of rows removed from the chosen table; unregistered URIs throw instead.
        int result = 0;

        switch (mMatcher.match(uri)) {
            case ACCESS_GROUP_BY_STRING_ID: {
                String accessGroupID = uri.getPathSegments().get(uri.getPathSegments().indexOf("access_groups") + 1);
                // Only config/access_groups/region_ids deletes anything, removing rows from the
                // access group to region mapping table under the caller's selection. Any other
                // segment matches the same pattern and deletes nothing.
                if (accessGroupID != null && accessGroupID.equals("region_ids")) {
                    result = db.delete("ACCESSGROUP_REGIONID_MAPPING", selection, selectionArgs);
                }
                break;
            }
            case JSON_CONTENT: {
                result = db.delete(ContentContract.ContentData.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case PDF_FILE_PATH: {
                String index = null;
                if (uri.getPathSegments().size() > 0 && uri.getPathSegments().indexOf("pdf") + 1 < uri.getPathSegments().size()) {
                    index = uri.getPathSegments().get(uri.getPathSegments().indexOf("pdf") + 1);
                }

                if (index != null) {
                    result = db.delete("pdf_data", selection, selectionArgs);
                } else {
                    // When rows were deleted and arguments were given, the first selection
                    // argument is also treated as a file path and that file is removed. Callers
                    // must therefore select by path for the file to go.
                    result = db.delete("pdf_data", selection, selectionArgs);

                    if (result > 0 && selectionArgs != null && selectionArgs.length > 0) {
                        File file = new File(selectionArgs[0]);
                        if (file.exists()) {
                            if (file.delete())
                                Log.i(TAG, "PDF removed.");
                        }
                    }
                }

                break;
            }
            case IMAGES: {
                // With selection arguments, the local files of all matching rows are deleted
                // before the rows. Without arguments, only rows are deleted and their files stay
                // on disk.
                if (!(selectionArgs == null) && !(selectionArgs.length <= 0)) {
                    String[] projection = {ImageContract.ImageEntry.IMAGE_LOCAL_PATH};
                    Cursor cursor = db.query(ImageContract.ImageEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String localPath = cursor.getString(cursor.getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH));
                                File file = new File(localPath);
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        Log.w(TAG, "Could not delete: " + file.getAbsolutePath());
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }

                    result = db.delete(ImageContract.ImageEntry.TABLE_NAME, selection, selectionArgs);
                } else result = db.delete(ImageContract.ImageEntry.TABLE_NAME, selection, selectionArgs);
                break;
            }
            case OLD_PDF:
                // Clears the whole pdf_file_cache table in the separate cache database, ignoring
                // the selection; an SQLException is printed and leaves the result 0.
                CacheDBReader cacheDBReader = new CacheDBReader(getContext());
                try {
                    SQLiteDatabase pdfDatabase = cacheDBReader.getWritableDatabase();
                    result = pdfDatabase.delete("pdf_file_cache", null, null);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                break;
            case OFFLINE_DOCUMENT_CACHE:
                // The files named by the matching rows' LOCAL_PATH are removed first, skipping
                // null paths and ignoring failed deletes, and then the rows themselves.
                String[] projection = {ConfigContract.OfflineDocumentCache.LOCAL_PATH};
                Cursor cursor = db.query(ConfigContract.OfflineDocumentCache.TABLE_NAME, projection, selection, selectionArgs, null, null, null, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        do {
                            String path = cursor.getString(cursor.getColumnIndex(ConfigContract.OfflineDocumentCache.LOCAL_PATH));
                            if(path != null) {
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                result = db.delete(ConfigContract.OfflineDocumentCache.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Not implemented yet!");
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Holds the number of rows changed; a null values object changes nothing and returns 0 for
        // every supported code.
        int result = 0;
        Trace updateTrace = FirebasePerformance.startTrace("DATABASE_UPDATE");
        switch (mMatcher.match(uri)) {
            case CONFIG:
                if (values != null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    // putString with a null value removes the key. Values without CHECKSUM
                    // therefore clear the stored checksum while still returning 1, and the next
                    // CONFIG query returns no rows.
                    edit.putString("CHECKSUM", values.getAsString("CHECKSUM"));
                    edit.apply();
                    result = 1;
                }
                break;
            case URLS:
                if (values != null) {
                    result = db.update("URLS", values, selection, selectionArgs);
                }
                break;
            case ADDITIONAL_DATASOURCES:
                if (values != null) {
                    result = db.update("ADDITIONAL_DATASOURCES", values, selection, selectionArgs);
                }
                break;
            case MEDIA_ITEMS:
                if (values != null) {
                    result = db.update("media_icons", values, selection, selectionArgs);
                }
                break;
            case PDF_FILE_PATH:
                if (values != null) {
                    result = db.update("pdf_data", values, selection, selectionArgs);
                }
                break;
            // Only CONFIG, URLS, ADDITIONAL_DATASOURCES, MEDIA_ITEMS and PDF_FILE_PATH can be
            // updated; other URIs throw.
            default:
                throw new IllegalArgumentException("Not implemented!");
        }
        updateTrace.stop();
        return result;
    }
}
