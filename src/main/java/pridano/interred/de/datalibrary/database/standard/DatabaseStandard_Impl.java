/*
 * Builds and opens the SQLite schema for the standard app database on top of Room, and hands out
 * one lazily created DAO per table group. createOpenHelper wires a RoomOpenHelper delegate whose
 * hooks create, drop, open and validate twenty-six tables; createInvalidationTracker registers the
 * same table names so observers are told of writes; clearAllTables empties every table in one
 * transaction and then compacts the file. The DDL in createAllTables, the expected TableInfo
 * objects in onValidateSchema and the table lists in dropAllTables, clearAllTables and the tracker
 * must describe the same tables, or opening or clearing the database will fail.
 */
package pridano.interred.de.datalibrary.database.standard;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import pridano.interred.de.datalibrary.database.standard.dao.DaoContentTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoContentTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoFeatureConfigTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoFeatureConfigTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoFeatureTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoFeatureTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoGdprTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoGdprTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoHtAccessTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoHtAccessTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoImageTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoImageTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoKillScreenTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoKillScreenTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoOfflineCacheTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoOfflineCacheTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPdfTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPdfTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPermissions;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPermissions_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPurchaseTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPurchaseTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPushScreenTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoPushScreenTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoSupportedServersTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoSupportedServersTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoUrlTable;
import pridano.interred.de.datalibrary.database.standard.dao.DaoUrlTable_Impl;
import pridano.interred.de.datalibrary.database.standard.dao.DaoUser;
import pridano.interred.de.datalibrary.database.standard.dao.DaoUser_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete DatabaseStandard that the DAO accessors and Room's open path work through. The DAO
 * fields are filled on demand and shared by all callers; the schema methods run inside the open
 * helper's lifecycle, not directly from app code.
 */
public final class DatabaseStandard_Impl extends DatabaseStandard {
  /**
   * Each of the fifteen volatile DAO fields starts null and is set once by its accessor under
   * synchronized(this). volatile makes a fully built instance visible to threads that read the
   * field without taking the lock.
   */
  private volatile DaoOfflineCacheTable _daoOfflineCacheTable;

  private volatile DaoUrlTable _daoUrlTable;

  private volatile DaoPurchaseTable _daoPurchaseTable;

  private volatile DaoSupportedServersTable _daoSupportedServersTable;

  private volatile DaoContentTable _daoContentTable;

  private volatile DaoImageTable _daoImageTable;

  private volatile DaoPdfTable _daoPdfTable;

  private volatile DaoGdprTable _daoGdprTable;

  /**
   * Set by daDaoPushScreenTable, the one accessor whose name does not follow the daoXxx pattern of
   * the others.
   */
  private volatile DaoPushScreenTable _daoPushScreenTable;

  private volatile DaoFeatureTable _daoFeatureTable;

  private volatile DaoFeatureConfigTable _daoFeatureConfigTable;

  private volatile DaoHtAccessTable _daoHtAccessTable;

  private volatile DaoPermissions _daoPermissions;

  private volatile DaoUser _daoUser;

  private volatile DaoKillScreenTable _daoKillScreenTable;

  /**
   * Creates the open helper Room uses for every connection. The RoomOpenHelper callback carries
   * the schema logic below, and the helper itself comes from the factory in the configuration, so
   * the SQLite backend can be swapped without touching this class.
   */
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
    // The delegate is built for schema version 21. The two hash strings passed after it are what
    // RoomOpenHelper compares against the hash stored in room_master_table when it opens an
    // existing file, so the stored value must stay equal to the one inserted in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(21) {
      // Runs on a fresh database. Every statement uses IF NOT EXISTS, so running it over tables
      // that already exist leaves them as they are. Any column, key or index change here must be
      // mirrored in onValidateSchema, or the next open fails validation.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column except _id is nullable and there is no index, so rows with identical URLs
        // can coexist; _id is assigned by AUTOINCREMENT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `document_cache` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `online_url` TEXT, `source_url` TEXT, `image_url` TEXT, `title` TEXT, `subtitle` TEXT, `date` INTEGER, `region` TEXT, `local_path` TEXT, `download_date` INTEGER)");
        // Key/value table whose key is made unique by the index created next, so a second insert
        // with the same key fails unless the DAO uses a conflict strategy.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `newsticker_urls` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT NOT NULL, `value` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_newsticker_urls_key` ON `newsticker_urls` (`key`)");
        // RESSORTS, GRID, URLS, ADDITIONAL_DATASOURCES and REGION_IDS below share one shape:
        // upper-case KEY and VALUE, both NOT NULL, with a unique index named index_<table>_KEY.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RESSORTS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `KEY` TEXT NOT NULL, `VALUE` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_RESSORTS_KEY` ON `RESSORTS` (`KEY`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GRID` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `KEY` TEXT NOT NULL, `VALUE` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_GRID_KEY` ON `GRID` (`KEY`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `URLS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `KEY` TEXT NOT NULL, `VALUE` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_URLS_KEY` ON `URLS` (`KEY`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ADDITIONAL_DATASOURCES` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `KEY` TEXT NOT NULL, `VALUE` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ADDITIONAL_DATASOURCES_KEY` ON `ADDITIONAL_DATASOURCES` (`KEY`)");
        // The text id, not _id, carries the unique index here. visible and deactivated are NOT
        // NULL integers, so boolean fields stored in them cannot be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ACCESS_GROUPS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `visible` INTEGER NOT NULL, `deactivated` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ACCESS_GROUPS_id` ON `ACCESS_GROUPS` (`id`)");
        // Same shape as ACCESS_GROUPS plus duration, but visible, deactivated and duration are
        // nullable here; the validator below expects exactly this difference.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PURCHASES` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `duration` INTEGER, `description` TEXT, `visible` INTEGER, `deactivated` INTEGER)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_PURCHASES_id` ON `PURCHASES` (`id`)");
        // server_adress is the unique lookup column; salt may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SUPPORTED_SERVERS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `server_adress` TEXT NOT NULL, `salt` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SUPPORTED_SERVERS_server_adress` ON `SUPPORTED_SERVERS` (`server_adress`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `REGION_IDS` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `KEY` TEXT NOT NULL, `VALUE` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_REGION_IDS_KEY` ON `REGION_IDS` (`KEY`)");
        // Neither mapping table has indices or foreign keys, so accessgroup_id and region_id are
        // plain integers and SQLite does not check that the referenced rows exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ACCESSGROUP_REGIONID_MAPPING` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `accessgroup_id` INTEGER NOT NULL, `region_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PURCHASE_ACCESSGROUP_MAPPING` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `accessgroup_id` INTEGER NOT NULL, `region_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `media_icons` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `checksum` TEXT NOT NULL, `type` TEXT NOT NULL, `path` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_media_icons_name` ON `media_icons` (`name`)");
        // All columns besides _id are nullable and nothing is unique, so the table can hold any
        // number of rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `kill_screen` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `version` TEXT, `link_url` TEXT, `link_title` TEXT, `link_text` TEXT, `link_active` INTEGER, `deactivate_app` INTEGER)");
        // request_url is unique, so at most one cached JSON body exists per request URL; timestamp
        // may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `content_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `request_url` TEXT NOT NULL, `json` TEXT NOT NULL, `timestamp` INTEGER)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_content_table_request_url` ON `content_table` (`request_url`)");
        // Unlike content_table, image_cache and svg_cache have no unique index, so the same URL
        // may appear in several rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_cache` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `image_url` TEXT NOT NULL, `image_local_path` TEXT NOT NULL, `timestamp` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `svg_cache` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `svg_url` TEXT NOT NULL, `svg_payload` TEXT NOT NULL, `timestamp` INTEGER)");
        // Every descriptive pdf column is NOT NULL; only timestamp may be missing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pdf_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `file_path` TEXT NOT NULL, `pdf_date` TEXT NOT NULL, `pdf_region` TEXT NOT NULL, `pdf_headline` TEXT NOT NULL, `pdf_overline` TEXT NOT NULL, `pdf_url` TEXT NOT NULL, `pdf_thumbnail` TEXT NOT NULL, `timestamp` INTEGER)");
        // date is NOT NULL and unique, so one gdpr_info row exists per date string.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gdpr_info` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `headline` TEXT, `maintext` TEXT, `boxtext` TEXT, `buttontext` TEXT, `date` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_gdpr_info_date` ON `gdpr_info` (`date`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `search` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `source_type` TEXT, `template` TEXT, `my_set` TEXT)");
        // _id is a NOT NULL primary key without AUTOINCREMENT, so inserts must supply it; every
        // text column is required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `push_screen` (`_id` INTEGER NOT NULL, `headline` TEXT NOT NULL, `maintext` TEXT NOT NULL, `button_accept_text` TEXT NOT NULL, `button_deny_text` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        // label is the text primary key, so features are looked up and replaced by label rather
        // than by a row id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `feature` (`label` TEXT NOT NULL, `enabled` INTEGER NOT NULL, PRIMARY KEY(`label`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `feature_config` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `feature_label` TEXT NOT NULL, PRIMARY KEY(`key`, `feature_label`), FOREIGN KEY(`feature_label`) REFERENCES `feature`(`label`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ht_access_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `base_url` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL)");
        // The unique index spans _id and base_url together, in that order; the validator lists the
        // same two columns in the same order.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ht_access_table__id_base_url` ON `ht_access_table` (`_id`, `base_url`)");
        // _id is declared NOT NULL here, unlike most tables, and permission_key is unique, so one
        // row exists per key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user_permission` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `permission_key` TEXT NOT NULL, `permission_source` TEXT NOT NULL, `expiration` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_permission_permission_key` ON `user_permission` (`permission_key`)");
        // All user columns are required; there is no index, so several user rows may exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL, `hash_id` TEXT NOT NULL, `firstname` TEXT NOT NULL, `lastname` TEXT NOT NULL)");
        // Bookkeeping table Room reads on later opens to compare the stored schema hash with the
        // one this class was built with.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id makes INSERT OR REPLACE overwrite the same single row, so the table never
        // holds more than one hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a9063c47434a2cc651146d969623daf6')");
      }

      // Called when the open helper rebuilds the schema destructively; it drops the same
      // twenty-six tables createAllTables makes, so all stored data is lost, and a table added to
      // createAllTables must also be added here.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `document_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `newsticker_urls`");
        _db.execSQL("DROP TABLE IF EXISTS `RESSORTS`");
        _db.execSQL("DROP TABLE IF EXISTS `GRID`");
        _db.execSQL("DROP TABLE IF EXISTS `URLS`");
        _db.execSQL("DROP TABLE IF EXISTS `ADDITIONAL_DATASOURCES`");
        _db.execSQL("DROP TABLE IF EXISTS `ACCESS_GROUPS`");
        _db.execSQL("DROP TABLE IF EXISTS `PURCHASES`");
        _db.execSQL("DROP TABLE IF EXISTS `SUPPORTED_SERVERS`");
        _db.execSQL("DROP TABLE IF EXISTS `REGION_IDS`");
        _db.execSQL("DROP TABLE IF EXISTS `ACCESSGROUP_REGIONID_MAPPING`");
        _db.execSQL("DROP TABLE IF EXISTS `PURCHASE_ACCESSGROUP_MAPPING`");
        _db.execSQL("DROP TABLE IF EXISTS `media_icons`");
        _db.execSQL("DROP TABLE IF EXISTS `kill_screen`");
        _db.execSQL("DROP TABLE IF EXISTS `content_table`");
        _db.execSQL("DROP TABLE IF EXISTS `image_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `svg_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `pdf_data`");
        _db.execSQL("DROP TABLE IF EXISTS `gdpr_info`");
        _db.execSQL("DROP TABLE IF EXISTS `search`");
        _db.execSQL("DROP TABLE IF EXISTS `push_screen`");
        _db.execSQL("DROP TABLE IF EXISTS `feature`");
        _db.execSQL("DROP TABLE IF EXISTS `feature_config`");
        _db.execSQL("DROP TABLE IF EXISTS `ht_access_table`");
        _db.execSQL("DROP TABLE IF EXISTS `user_permission`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        // mCallbacks is null when no callbacks were registered; otherwise each is told of the
        // destructive migration in registration order, after the tables are already gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables exist on a newly created database, letting registered callbacks seed
      // or inspect it; with no callbacks it does nothing.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration and validation, before the database is
      // handed to DAOs.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first so the invalidation tracker and callbacks that follow can reach the open
        // database through the base class.
        mDatabase = _db;
        // SQLite enforces foreign keys per connection and starts with them off, so this must run
        // on each open for feature_config's cascade to apply.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracker on this connection before any callback or DAO runs a write that
        // observers need to hear about.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's FTS content sync triggers before migrations run so migration SQL does not
      // fire them; they are recreated from the schema afterwards.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // No work is needed after migrations; validation happens in onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table as it exists on disk with the shape this class expects, in
      // createAllTables order. The first mismatch returns a failed result whose message names the
      // table and entity class and prints both shapes; RoomOpenHelper then refuses the open. Later
      // tables are not checked once one fails. Column arguments are name, type, notNull,
      // primary-key position (0 for none), default value and origin.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Map capacity equals the column count, ten here. _id has primary-key position 1 but
        // notNull false because its DDL lacks an explicit NOT NULL; every other column is
        // nullable, and no foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsDocumentCache = new HashMap<String, TableInfo.Column>(10);
        _columnsDocumentCache.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("online_url", new TableInfo.Column("online_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("source_url", new TableInfo.Column("source_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("region", new TableInfo.Column("region", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("local_path", new TableInfo.Column("local_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocumentCache.put("download_date", new TableInfo.Column("download_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDocumentCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDocumentCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDocumentCache = new TableInfo("document_cache", _columnsDocumentCache, _foreignKeysDocumentCache, _indicesDocumentCache);
        // Reads the live table's columns, foreign keys and indices from the open database so they
        // can be compared with the expected TableInfo.
        final TableInfo _existingDocumentCache = TableInfo.read(_db, "document_cache");
        // Equality covers name, columns, foreign keys and indices; a failed check returns
        // immediately instead of throwing, and the message lists both shapes for diagnosis.
        if (! _infoDocumentCache.equals(_existingDocumentCache)) {
          return new RoomOpenHelper.ValidationResult(false, "document_cache(pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache).\n"
                  + " Expected:\n" + _infoDocumentCache + "\n"
                  + " Found:\n" + _existingDocumentCache);
        }
        // key and value are notNull true, matching their NOT NULL DDL, and the unique key index
        // must be present.
        final HashMap<String, TableInfo.Column> _columnsNewstickerUrls = new HashMap<String, TableInfo.Column>(3);
        _columnsNewstickerUrls.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNewstickerUrls.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNewstickerUrls.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNewstickerUrls = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNewstickerUrls = new HashSet<TableInfo.Index>(1);
        // Index arguments are name, unique flag and column list; the name and column order must
        // match the CREATE UNIQUE INDEX statement exactly.
        _indicesNewstickerUrls.add(new TableInfo.Index("index_newsticker_urls_key", true, Arrays.asList("key")));
        final TableInfo _infoNewstickerUrls = new TableInfo("newsticker_urls", _columnsNewstickerUrls, _foreignKeysNewstickerUrls, _indicesNewstickerUrls);
        final TableInfo _existingNewstickerUrls = TableInfo.read(_db, "newsticker_urls");
        if (! _infoNewstickerUrls.equals(_existingNewstickerUrls)) {
          return new RoomOpenHelper.ValidationResult(false, "newsticker_urls(pridano.interred.de.datalibrary.database.standard.entity.EntityNewsTickerTargetUrls).\n"
                  + " Expected:\n" + _infoNewstickerUrls + "\n"
                  + " Found:\n" + _existingNewstickerUrls);
        }
        // Upper-case column names are expected as written; a table whose columns were created as
        // lower-case key and value would not match this map's keys.
        final HashMap<String, TableInfo.Column> _columnsRESSORTS = new HashMap<String, TableInfo.Column>(3);
        _columnsRESSORTS.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRESSORTS.put("KEY", new TableInfo.Column("KEY", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRESSORTS.put("VALUE", new TableInfo.Column("VALUE", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRESSORTS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRESSORTS = new HashSet<TableInfo.Index>(1);
        _indicesRESSORTS.add(new TableInfo.Index("index_RESSORTS_KEY", true, Arrays.asList("KEY")));
        final TableInfo _infoRESSORTS = new TableInfo("RESSORTS", _columnsRESSORTS, _foreignKeysRESSORTS, _indicesRESSORTS);
        final TableInfo _existingRESSORTS = TableInfo.read(_db, "RESSORTS");
        if (! _infoRESSORTS.equals(_existingRESSORTS)) {
          return new RoomOpenHelper.ValidationResult(false, "RESSORTS(pridano.interred.de.datalibrary.database.standard.entity.EntityRessort).\n"
                  + " Expected:\n" + _infoRESSORTS + "\n"
                  + " Found:\n" + _existingRESSORTS);
        }
        // Same three-column, unique-KEY shape as RESSORTS.
        final HashMap<String, TableInfo.Column> _columnsGRID = new HashMap<String, TableInfo.Column>(3);
        _columnsGRID.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGRID.put("KEY", new TableInfo.Column("KEY", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGRID.put("VALUE", new TableInfo.Column("VALUE", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGRID = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGRID = new HashSet<TableInfo.Index>(1);
        _indicesGRID.add(new TableInfo.Index("index_GRID_KEY", true, Arrays.asList("KEY")));
        final TableInfo _infoGRID = new TableInfo("GRID", _columnsGRID, _foreignKeysGRID, _indicesGRID);
        final TableInfo _existingGRID = TableInfo.read(_db, "GRID");
        if (! _infoGRID.equals(_existingGRID)) {
          return new RoomOpenHelper.ValidationResult(false, "GRID(pridano.interred.de.datalibrary.database.standard.entity.EntityGrid).\n"
                  + " Expected:\n" + _infoGRID + "\n"
                  + " Found:\n" + _existingGRID);
        }
        // Same shape again, checked against the URLS table.
        final HashMap<String, TableInfo.Column> _columnsURLS = new HashMap<String, TableInfo.Column>(3);
        _columnsURLS.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsURLS.put("KEY", new TableInfo.Column("KEY", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsURLS.put("VALUE", new TableInfo.Column("VALUE", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysURLS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesURLS = new HashSet<TableInfo.Index>(1);
        _indicesURLS.add(new TableInfo.Index("index_URLS_KEY", true, Arrays.asList("KEY")));
        final TableInfo _infoURLS = new TableInfo("URLS", _columnsURLS, _foreignKeysURLS, _indicesURLS);
        final TableInfo _existingURLS = TableInfo.read(_db, "URLS");
        if (! _infoURLS.equals(_existingURLS)) {
          return new RoomOpenHelper.ValidationResult(false, "URLS(pridano.interred.de.datalibrary.database.standard.entity.EntityUrl).\n"
                  + " Expected:\n" + _infoURLS + "\n"
                  + " Found:\n" + _existingURLS);
        }
        // Same key/value shape, with its own index name that must match the DDL.
        final HashMap<String, TableInfo.Column> _columnsADDITIONALDATASOURCES = new HashMap<String, TableInfo.Column>(3);
        _columnsADDITIONALDATASOURCES.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsADDITIONALDATASOURCES.put("KEY", new TableInfo.Column("KEY", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsADDITIONALDATASOURCES.put("VALUE", new TableInfo.Column("VALUE", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysADDITIONALDATASOURCES = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesADDITIONALDATASOURCES = new HashSet<TableInfo.Index>(1);
        _indicesADDITIONALDATASOURCES.add(new TableInfo.Index("index_ADDITIONAL_DATASOURCES_KEY", true, Arrays.asList("KEY")));
        final TableInfo _infoADDITIONALDATASOURCES = new TableInfo("ADDITIONAL_DATASOURCES", _columnsADDITIONALDATASOURCES, _foreignKeysADDITIONALDATASOURCES, _indicesADDITIONALDATASOURCES);
        final TableInfo _existingADDITIONALDATASOURCES = TableInfo.read(_db, "ADDITIONAL_DATASOURCES");
        if (! _infoADDITIONALDATASOURCES.equals(_existingADDITIONALDATASOURCES)) {
          return new RoomOpenHelper.ValidationResult(false, "ADDITIONAL_DATASOURCES(pridano.interred.de.datalibrary.database.standard.entity.EntityAdditionalDataSources).\n"
                  + " Expected:\n" + _infoADDITIONALDATASOURCES + "\n"
                  + " Found:\n" + _existingADDITIONALDATASOURCES);
        }
        // Six columns; visible and deactivated are expected notNull true, and the unique index is
        // on the text id column.
        final HashMap<String, TableInfo.Column> _columnsACCESSGROUPS = new HashMap<String, TableInfo.Column>(6);
        _columnsACCESSGROUPS.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPS.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPS.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPS.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPS.put("visible", new TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPS.put("deactivated", new TableInfo.Column("deactivated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysACCESSGROUPS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesACCESSGROUPS = new HashSet<TableInfo.Index>(1);
        _indicesACCESSGROUPS.add(new TableInfo.Index("index_ACCESS_GROUPS_id", true, Arrays.asList("id")));
        final TableInfo _infoACCESSGROUPS = new TableInfo("ACCESS_GROUPS", _columnsACCESSGROUPS, _foreignKeysACCESSGROUPS, _indicesACCESSGROUPS);
        final TableInfo _existingACCESSGROUPS = TableInfo.read(_db, "ACCESS_GROUPS");
        if (! _infoACCESSGROUPS.equals(_existingACCESSGROUPS)) {
          return new RoomOpenHelper.ValidationResult(false, "ACCESS_GROUPS(pridano.interred.de.datalibrary.database.standard.entity.EntityAccessGroups).\n"
                  + " Expected:\n" + _infoACCESSGROUPS + "\n"
                  + " Found:\n" + _existingACCESSGROUPS);
        }
        // Seven columns; here visible, deactivated and duration are expected nullable, unlike the
        // matching ACCESS_GROUPS columns.
        final HashMap<String, TableInfo.Column> _columnsPURCHASES = new HashMap<String, TableInfo.Column>(7);
        _columnsPURCHASES.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASES.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASES.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASES.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASES.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASES.put("visible", new TableInfo.Column("visible", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASES.put("deactivated", new TableInfo.Column("deactivated", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPURCHASES = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPURCHASES = new HashSet<TableInfo.Index>(1);
        _indicesPURCHASES.add(new TableInfo.Index("index_PURCHASES_id", true, Arrays.asList("id")));
        final TableInfo _infoPURCHASES = new TableInfo("PURCHASES", _columnsPURCHASES, _foreignKeysPURCHASES, _indicesPURCHASES);
        final TableInfo _existingPURCHASES = TableInfo.read(_db, "PURCHASES");
        if (! _infoPURCHASES.equals(_existingPURCHASES)) {
          return new RoomOpenHelper.ValidationResult(false, "PURCHASES(pridano.interred.de.datalibrary.database.standard.entity.EntityPurchase).\n"
                  + " Expected:\n" + _infoPURCHASES + "\n"
                  + " Found:\n" + _existingPURCHASES);
        }
        // Three columns, with the unique index on server_adress spelled as in the DDL.
        final HashMap<String, TableInfo.Column> _columnsSUPPORTEDSERVERS = new HashMap<String, TableInfo.Column>(3);
        _columnsSUPPORTEDSERVERS.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSUPPORTEDSERVERS.put("server_adress", new TableInfo.Column("server_adress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSUPPORTEDSERVERS.put("salt", new TableInfo.Column("salt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSUPPORTEDSERVERS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSUPPORTEDSERVERS = new HashSet<TableInfo.Index>(1);
        _indicesSUPPORTEDSERVERS.add(new TableInfo.Index("index_SUPPORTED_SERVERS_server_adress", true, Arrays.asList("server_adress")));
        final TableInfo _infoSUPPORTEDSERVERS = new TableInfo("SUPPORTED_SERVERS", _columnsSUPPORTEDSERVERS, _foreignKeysSUPPORTEDSERVERS, _indicesSUPPORTEDSERVERS);
        final TableInfo _existingSUPPORTEDSERVERS = TableInfo.read(_db, "SUPPORTED_SERVERS");
        if (! _infoSUPPORTEDSERVERS.equals(_existingSUPPORTEDSERVERS)) {
          return new RoomOpenHelper.ValidationResult(false, "SUPPORTED_SERVERS(pridano.interred.de.datalibrary.database.standard.entity.EntitySupportedServers).\n"
                  + " Expected:\n" + _infoSUPPORTEDSERVERS + "\n"
                  + " Found:\n" + _existingSUPPORTEDSERVERS);
        }
        // Same key/value shape as RESSORTS, validated against REGION_IDS.
        final HashMap<String, TableInfo.Column> _columnsREGIONIDS = new HashMap<String, TableInfo.Column>(3);
        _columnsREGIONIDS.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsREGIONIDS.put("KEY", new TableInfo.Column("KEY", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsREGIONIDS.put("VALUE", new TableInfo.Column("VALUE", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysREGIONIDS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesREGIONIDS = new HashSet<TableInfo.Index>(1);
        _indicesREGIONIDS.add(new TableInfo.Index("index_REGION_IDS_KEY", true, Arrays.asList("KEY")));
        final TableInfo _infoREGIONIDS = new TableInfo("REGION_IDS", _columnsREGIONIDS, _foreignKeysREGIONIDS, _indicesREGIONIDS);
        final TableInfo _existingREGIONIDS = TableInfo.read(_db, "REGION_IDS");
        if (! _infoREGIONIDS.equals(_existingREGIONIDS)) {
          return new RoomOpenHelper.ValidationResult(false, "REGION_IDS(pridano.interred.de.datalibrary.database.standard.entity.EntityRegionId).\n"
                  + " Expected:\n" + _infoREGIONIDS + "\n"
                  + " Found:\n" + _existingREGIONIDS);
        }
        // Both id columns are expected notNull true, and the index and foreign-key sets are empty,
        // matching DDL that declares neither.
        final HashMap<String, TableInfo.Column> _columnsACCESSGROUPREGIONIDMAPPING = new HashMap<String, TableInfo.Column>(3);
        _columnsACCESSGROUPREGIONIDMAPPING.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPREGIONIDMAPPING.put("accessgroup_id", new TableInfo.Column("accessgroup_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsACCESSGROUPREGIONIDMAPPING.put("region_id", new TableInfo.Column("region_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysACCESSGROUPREGIONIDMAPPING = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesACCESSGROUPREGIONIDMAPPING = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoACCESSGROUPREGIONIDMAPPING = new TableInfo("ACCESSGROUP_REGIONID_MAPPING", _columnsACCESSGROUPREGIONIDMAPPING, _foreignKeysACCESSGROUPREGIONIDMAPPING, _indicesACCESSGROUPREGIONIDMAPPING);
        final TableInfo _existingACCESSGROUPREGIONIDMAPPING = TableInfo.read(_db, "ACCESSGROUP_REGIONID_MAPPING");
        if (! _infoACCESSGROUPREGIONIDMAPPING.equals(_existingACCESSGROUPREGIONIDMAPPING)) {
          return new RoomOpenHelper.ValidationResult(false, "ACCESSGROUP_REGIONID_MAPPING(pridano.interred.de.datalibrary.database.standard.entity.EntityAccessGroupRegionIdMapping).\n"
                  + " Expected:\n" + _infoACCESSGROUPREGIONIDMAPPING + "\n"
                  + " Found:\n" + _existingACCESSGROUPREGIONIDMAPPING);
        }
        // Same three columns as the previous mapping table, including a region_id column, under a
        // different table name.
        final HashMap<String, TableInfo.Column> _columnsPURCHASEACCESSGROUPMAPPING = new HashMap<String, TableInfo.Column>(3);
        _columnsPURCHASEACCESSGROUPMAPPING.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASEACCESSGROUPMAPPING.put("accessgroup_id", new TableInfo.Column("accessgroup_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPURCHASEACCESSGROUPMAPPING.put("region_id", new TableInfo.Column("region_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPURCHASEACCESSGROUPMAPPING = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPURCHASEACCESSGROUPMAPPING = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPURCHASEACCESSGROUPMAPPING = new TableInfo("PURCHASE_ACCESSGROUP_MAPPING", _columnsPURCHASEACCESSGROUPMAPPING, _foreignKeysPURCHASEACCESSGROUPMAPPING, _indicesPURCHASEACCESSGROUPMAPPING);
        final TableInfo _existingPURCHASEACCESSGROUPMAPPING = TableInfo.read(_db, "PURCHASE_ACCESSGROUP_MAPPING");
        if (! _infoPURCHASEACCESSGROUPMAPPING.equals(_existingPURCHASEACCESSGROUPMAPPING)) {
          return new RoomOpenHelper.ValidationResult(false, "PURCHASE_ACCESSGROUP_MAPPING(pridano.interred.de.datalibrary.database.standard.entity.EntityPurchaseAccessGroupMapping).\n"
                  + " Expected:\n" + _infoPURCHASEACCESSGROUPMAPPING + "\n"
                  + " Found:\n" + _existingPURCHASEACCESSGROUPMAPPING);
        }
        // Five columns; path is the only nullable one besides _id, and name carries the unique
        // index.
        final HashMap<String, TableInfo.Column> _columnsMediaIcons = new HashMap<String, TableInfo.Column>(5);
        _columnsMediaIcons.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaIcons.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaIcons.put("checksum", new TableInfo.Column("checksum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaIcons.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaIcons.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaIcons = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaIcons = new HashSet<TableInfo.Index>(1);
        _indicesMediaIcons.add(new TableInfo.Index("index_media_icons_name", true, Arrays.asList("name")));
        final TableInfo _infoMediaIcons = new TableInfo("media_icons", _columnsMediaIcons, _foreignKeysMediaIcons, _indicesMediaIcons);
        final TableInfo _existingMediaIcons = TableInfo.read(_db, "media_icons");
        if (! _infoMediaIcons.equals(_existingMediaIcons)) {
          return new RoomOpenHelper.ValidationResult(false, "media_icons(pridano.interred.de.datalibrary.database.standard.entity.EntityMedia).\n"
                  + " Expected:\n" + _infoMediaIcons + "\n"
                  + " Found:\n" + _existingMediaIcons);
        }
        // Seven nullable columns besides _id and no indices or foreign keys.
        final HashMap<String, TableInfo.Column> _columnsKillScreen = new HashMap<String, TableInfo.Column>(7);
        _columnsKillScreen.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKillScreen.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKillScreen.put("link_url", new TableInfo.Column("link_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKillScreen.put("link_title", new TableInfo.Column("link_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKillScreen.put("link_text", new TableInfo.Column("link_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKillScreen.put("link_active", new TableInfo.Column("link_active", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKillScreen.put("deactivate_app", new TableInfo.Column("deactivate_app", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKillScreen = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKillScreen = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKillScreen = new TableInfo("kill_screen", _columnsKillScreen, _foreignKeysKillScreen, _indicesKillScreen);
        final TableInfo _existingKillScreen = TableInfo.read(_db, "kill_screen");
        if (! _infoKillScreen.equals(_existingKillScreen)) {
          return new RoomOpenHelper.ValidationResult(false, "kill_screen(pridano.interred.de.datalibrary.database.standard.entity.EntityKillScreen).\n"
                  + " Expected:\n" + _infoKillScreen + "\n"
                  + " Found:\n" + _existingKillScreen);
        }
        // Four columns; timestamp is nullable and request_url carries the unique index.
        final HashMap<String, TableInfo.Column> _columnsContentTable = new HashMap<String, TableInfo.Column>(4);
        _columnsContentTable.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentTable.put("request_url", new TableInfo.Column("request_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentTable.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContentTable.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContentTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContentTable = new HashSet<TableInfo.Index>(1);
        _indicesContentTable.add(new TableInfo.Index("index_content_table_request_url", true, Arrays.asList("request_url")));
        final TableInfo _infoContentTable = new TableInfo("content_table", _columnsContentTable, _foreignKeysContentTable, _indicesContentTable);
        final TableInfo _existingContentTable = TableInfo.read(_db, "content_table");
        if (! _infoContentTable.equals(_existingContentTable)) {
          return new RoomOpenHelper.ValidationResult(false, "content_table(pridano.interred.de.datalibrary.database.standard.entity.EntityContent).\n"
                  + " Expected:\n" + _infoContentTable + "\n"
                  + " Found:\n" + _existingContentTable);
        }
        // Four columns with no index; both path columns are expected notNull true.
        final HashMap<String, TableInfo.Column> _columnsImageCache = new HashMap<String, TableInfo.Column>(4);
        _columnsImageCache.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageCache.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageCache.put("image_local_path", new TableInfo.Column("image_local_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageCache.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImageCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImageCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImageCache = new TableInfo("image_cache", _columnsImageCache, _foreignKeysImageCache, _indicesImageCache);
        final TableInfo _existingImageCache = TableInfo.read(_db, "image_cache");
        if (! _infoImageCache.equals(_existingImageCache)) {
          return new RoomOpenHelper.ValidationResult(false, "image_cache(pridano.interred.de.datalibrary.database.standard.entity.EntityImage).\n"
                  + " Expected:\n" + _infoImageCache + "\n"
                  + " Found:\n" + _existingImageCache);
        }
        // Same layout as image_cache with svg_url and svg_payload in place of the image columns.
        final HashMap<String, TableInfo.Column> _columnsSvgCache = new HashMap<String, TableInfo.Column>(4);
        _columnsSvgCache.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSvgCache.put("svg_url", new TableInfo.Column("svg_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSvgCache.put("svg_payload", new TableInfo.Column("svg_payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSvgCache.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSvgCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSvgCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSvgCache = new TableInfo("svg_cache", _columnsSvgCache, _foreignKeysSvgCache, _indicesSvgCache);
        final TableInfo _existingSvgCache = TableInfo.read(_db, "svg_cache");
        if (! _infoSvgCache.equals(_existingSvgCache)) {
          return new RoomOpenHelper.ValidationResult(false, "svg_cache(pridano.interred.de.datalibrary.database.standard.entity.EntitySvg).\n"
                  + " Expected:\n" + _infoSvgCache + "\n"
                  + " Found:\n" + _existingSvgCache);
        }
        // Nine columns; all pdf_ text columns and file_path are expected notNull true, only
        // timestamp may be null.
        final HashMap<String, TableInfo.Column> _columnsPdfData = new HashMap<String, TableInfo.Column>(9);
        _columnsPdfData.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("pdf_date", new TableInfo.Column("pdf_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("pdf_region", new TableInfo.Column("pdf_region", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("pdf_headline", new TableInfo.Column("pdf_headline", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("pdf_overline", new TableInfo.Column("pdf_overline", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("pdf_url", new TableInfo.Column("pdf_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("pdf_thumbnail", new TableInfo.Column("pdf_thumbnail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPdfData.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPdfData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPdfData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPdfData = new TableInfo("pdf_data", _columnsPdfData, _foreignKeysPdfData, _indicesPdfData);
        final TableInfo _existingPdfData = TableInfo.read(_db, "pdf_data");
        if (! _infoPdfData.equals(_existingPdfData)) {
          return new RoomOpenHelper.ValidationResult(false, "pdf_data(pridano.interred.de.datalibrary.database.standard.entity.EntityPdf).\n"
                  + " Expected:\n" + _infoPdfData + "\n"
                  + " Found:\n" + _existingPdfData);
        }
        // Six columns; only date is required and it carries the unique index.
        final HashMap<String, TableInfo.Column> _columnsGdprInfo = new HashMap<String, TableInfo.Column>(6);
        _columnsGdprInfo.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGdprInfo.put("headline", new TableInfo.Column("headline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGdprInfo.put("maintext", new TableInfo.Column("maintext", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGdprInfo.put("boxtext", new TableInfo.Column("boxtext", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGdprInfo.put("buttontext", new TableInfo.Column("buttontext", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGdprInfo.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGdprInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGdprInfo = new HashSet<TableInfo.Index>(1);
        _indicesGdprInfo.add(new TableInfo.Index("index_gdpr_info_date", true, Arrays.asList("date")));
        final TableInfo _infoGdprInfo = new TableInfo("gdpr_info", _columnsGdprInfo, _foreignKeysGdprInfo, _indicesGdprInfo);
        final TableInfo _existingGdprInfo = TableInfo.read(_db, "gdpr_info");
        if (! _infoGdprInfo.equals(_existingGdprInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "gdpr_info(pridano.interred.de.datalibrary.database.standard.entity.EntityGDPR).\n"
                  + " Expected:\n" + _infoGdprInfo + "\n"
                  + " Found:\n" + _existingGdprInfo);
        }
        // Four columns, all nullable besides _id, no indices.
        final HashMap<String, TableInfo.Column> _columnsSearch = new HashMap<String, TableInfo.Column>(4);
        _columnsSearch.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearch.put("source_type", new TableInfo.Column("source_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearch.put("template", new TableInfo.Column("template", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearch.put("my_set", new TableInfo.Column("my_set", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearch = new TableInfo("search", _columnsSearch, _foreignKeysSearch, _indicesSearch);
        final TableInfo _existingSearch = TableInfo.read(_db, "search");
        if (! _infoSearch.equals(_existingSearch)) {
          return new RoomOpenHelper.ValidationResult(false, "search(pridano.interred.de.datalibrary.database.standard.entity.EntitySearch).\n"
                  + " Expected:\n" + _infoSearch + "\n"
                  + " Found:\n" + _existingSearch);
        }
        final HashMap<String, TableInfo.Column> _columnsPushScreen = new HashMap<String, TableInfo.Column>(5);
        // notNull is true here because the DDL declares _id INTEGER NOT NULL with a separate
        // PRIMARY KEY clause.
        _columnsPushScreen.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushScreen.put("headline", new TableInfo.Column("headline", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushScreen.put("maintext", new TableInfo.Column("maintext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushScreen.put("button_accept_text", new TableInfo.Column("button_accept_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPushScreen.put("button_deny_text", new TableInfo.Column("button_deny_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPushScreen = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPushScreen = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPushScreen = new TableInfo("push_screen", _columnsPushScreen, _foreignKeysPushScreen, _indicesPushScreen);
        final TableInfo _existingPushScreen = TableInfo.read(_db, "push_screen");
        if (! _infoPushScreen.equals(_existingPushScreen)) {
          return new RoomOpenHelper.ValidationResult(false, "push_screen(pridano.interred.de.datalibrary.database.standard.entity.EntityPushScreen).\n"
                  + " Expected:\n" + _infoPushScreen + "\n"
                  + " Found:\n" + _existingPushScreen);
        }
        final HashMap<String, TableInfo.Column> _columnsFeature = new HashMap<String, TableInfo.Column>(2);
        // label is primary-key position 1 and notNull true; enabled is a required integer.
        _columnsFeature.put("label", new TableInfo.Column("label", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeature.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeature = new TableInfo("feature", _columnsFeature, _foreignKeysFeature, _indicesFeature);
        final TableInfo _existingFeature = TableInfo.read(_db, "feature");
        if (! _infoFeature.equals(_existingFeature)) {
          return new RoomOpenHelper.ValidationResult(false, "feature(pridano.interred.de.datalibrary.database.standard.entity.EntityFeature).\n"
                  + " Expected:\n" + _infoFeature + "\n"
                  + " Found:\n" + _existingFeature);
        }
        final HashMap<String, TableInfo.Column> _columnsFeatureConfig = new HashMap<String, TableInfo.Column>(3);
        // key is primary-key position 1 and feature_label position 2, matching the order in
        // PRIMARY KEY(key, feature_label); swapping them would fail validation.
        _columnsFeatureConfig.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeatureConfig.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeatureConfig.put("feature_label", new TableInfo.Column("feature_label", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeatureConfig = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, so CASCADE and NO ACTION here match ON DELETE CASCADE ON UPDATE NO
        // ACTION in the DDL.
        _foreignKeysFeatureConfig.add(new TableInfo.ForeignKey("feature", "CASCADE", "NO ACTION",Arrays.asList("feature_label"), Arrays.asList("label")));
        final HashSet<TableInfo.Index> _indicesFeatureConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeatureConfig = new TableInfo("feature_config", _columnsFeatureConfig, _foreignKeysFeatureConfig, _indicesFeatureConfig);
        final TableInfo _existingFeatureConfig = TableInfo.read(_db, "feature_config");
        if (! _infoFeatureConfig.equals(_existingFeatureConfig)) {
          return new RoomOpenHelper.ValidationResult(false, "feature_config(pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig).\n"
                  + " Expected:\n" + _infoFeatureConfig + "\n"
                  + " Found:\n" + _existingFeatureConfig);
        }
        final HashMap<String, TableInfo.Column> _columnsHtAccessTable = new HashMap<String, TableInfo.Column>(4);
        _columnsHtAccessTable.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtAccessTable.put("base_url", new TableInfo.Column("base_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtAccessTable.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHtAccessTable.put("password", new TableInfo.Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHtAccessTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHtAccessTable = new HashSet<TableInfo.Index>(1);
        // The composite unique index lists _id then base_url, the same order as the CREATE INDEX
        // statement.
        _indicesHtAccessTable.add(new TableInfo.Index("index_ht_access_table__id_base_url", true, Arrays.asList("_id", "base_url")));
        final TableInfo _infoHtAccessTable = new TableInfo("ht_access_table", _columnsHtAccessTable, _foreignKeysHtAccessTable, _indicesHtAccessTable);
        final TableInfo _existingHtAccessTable = TableInfo.read(_db, "ht_access_table");
        if (! _infoHtAccessTable.equals(_existingHtAccessTable)) {
          return new RoomOpenHelper.ValidationResult(false, "ht_access_table(pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess).\n"
                  + " Expected:\n" + _infoHtAccessTable + "\n"
                  + " Found:\n" + _existingHtAccessTable);
        }
        final HashMap<String, TableInfo.Column> _columnsUserPermission = new HashMap<String, TableInfo.Column>(4);
        // _id is expected notNull true because its DDL says PRIMARY KEY AUTOINCREMENT NOT NULL;
        // permission_key is unique, expiration nullable.
        _columnsUserPermission.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPermission.put("permission_key", new TableInfo.Column("permission_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPermission.put("permission_source", new TableInfo.Column("permission_source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPermission.put("expiration", new TableInfo.Column("expiration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserPermission = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserPermission = new HashSet<TableInfo.Index>(1);
        _indicesUserPermission.add(new TableInfo.Index("index_user_permission_permission_key", true, Arrays.asList("permission_key")));
        final TableInfo _infoUserPermission = new TableInfo("user_permission", _columnsUserPermission, _foreignKeysUserPermission, _indicesUserPermission);
        final TableInfo _existingUserPermission = TableInfo.read(_db, "user_permission");
        if (! _infoUserPermission.equals(_existingUserPermission)) {
          return new RoomOpenHelper.ValidationResult(false, "user_permission(pridano.interred.de.datalibrary.database.standard.entity.EntityPermission).\n"
                  + " Expected:\n" + _infoUserPermission + "\n"
                  + " Found:\n" + _existingUserPermission);
        }
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(5);
        // Same NOT NULL _id as user_permission; all four text columns are required and no index is
        // expected.
        _columnsUser.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("hash_id", new TableInfo.Column("hash_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("firstname", new TableInfo.Column("firstname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("lastname", new TableInfo.Column("lastname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(pridano.interred.de.datalibrary.database.standard.entity.EntityUser).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // Reached only when every one of the twenty-six tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a9063c47434a2cc651146d969623daf6", "59a528cf9bf148c3b5b79528c98083fc");
    // The open helper gets the app context, the database file name from the configuration and the
    // RoomOpenHelper callback that routes create, upgrade and open to the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides the concrete SQLite helper; this method returns
    // it without opening the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Builds the tracker that records which tables a write touched so observers of those tables are
   * notified.
   */
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no shadow tables for full-text search and no views whose
    // source tables need mapping.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The table names must match the created tables; a table left out here would not notify
    // observers when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "document_cache","newsticker_urls","RESSORTS","GRID","URLS","ADDITIONAL_DATASOURCES","ACCESS_GROUPS","PURCHASES","SUPPORTED_SERVERS","REGION_IDS","ACCESSGROUP_REGIONID_MAPPING","PURCHASE_ACCESSGROUP_MAPPING","media_icons","kill_screen","content_table","image_cache","svg_cache","pdf_data","gdpr_info","search","push_screen","feature","feature_config","ht_access_table","user_permission","user");
  }

  /**
   * Deletes every row from all twenty-six tables in one transaction, then checkpoints and compacts
   * the file. Must run off the main thread; the table structure and room_master_table are kept.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Picks how foreign keys are relaxed during the deletes: on SDK 21 (LOLLIPOP) or later checks
    // are deferred to commit; on an older device, say SDK 19, enforcement is switched off instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        // Runs before beginTransaction because SQLite ignores a foreign_keys change made inside a
        // transaction.
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Set after beginTransaction because SQLite resets defer_foreign_keys at every commit or
        // rollback, so it only covers this transaction.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With checks deferred or disabled, the order of these deletes does not raise constraint
      // errors partway through, and all rows go or none do.
      _db.execSQL("DELETE FROM `document_cache`");
      _db.execSQL("DELETE FROM `newsticker_urls`");
      _db.execSQL("DELETE FROM `RESSORTS`");
      _db.execSQL("DELETE FROM `GRID`");
      _db.execSQL("DELETE FROM `URLS`");
      _db.execSQL("DELETE FROM `ADDITIONAL_DATASOURCES`");
      _db.execSQL("DELETE FROM `ACCESS_GROUPS`");
      _db.execSQL("DELETE FROM `PURCHASES`");
      _db.execSQL("DELETE FROM `SUPPORTED_SERVERS`");
      _db.execSQL("DELETE FROM `REGION_IDS`");
      _db.execSQL("DELETE FROM `ACCESSGROUP_REGIONID_MAPPING`");
      _db.execSQL("DELETE FROM `PURCHASE_ACCESSGROUP_MAPPING`");
      _db.execSQL("DELETE FROM `media_icons`");
      _db.execSQL("DELETE FROM `kill_screen`");
      _db.execSQL("DELETE FROM `content_table`");
      _db.execSQL("DELETE FROM `image_cache`");
      _db.execSQL("DELETE FROM `svg_cache`");
      _db.execSQL("DELETE FROM `pdf_data`");
      _db.execSQL("DELETE FROM `gdpr_info`");
      _db.execSQL("DELETE FROM `search`");
      _db.execSQL("DELETE FROM `push_screen`");
      // feature is emptied before feature_config; with foreign keys enabled the cascade removes
      // config rows as well, and the later delete clears whatever is left.
      _db.execSQL("DELETE FROM `feature`");
      _db.execSQL("DELETE FROM `feature_config`");
      _db.execSQL("DELETE FROM `ht_access_table`");
      _db.execSQL("DELETE FROM `user_permission`");
      _db.execSQL("DELETE FROM `user`");
      // Without this mark endTransaction rolls back, and every delete above is undone.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // Turns enforcement back on for older devices, after the transaction has ended so the
        // change takes effect.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open; otherwise it rebuilds the file to release pages freed by the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the unlocked null test lets callers skip synchronization once
   * the field is set, and the second test inside the lock stops two threads that both saw null
   * from building two instances. The Impl is built with this database.
   */
  @Override
  public DaoContentTable daoContentTable() {
    if (_daoContentTable != null) {
      return _daoContentTable;
    } else {
      synchronized(this) {
        if(_daoContentTable == null) {
          _daoContentTable = new DaoContentTable_Impl(this);
        }
        return _daoContentTable;
      }
    }
  }

  /**
   * Same lazy, locked creation for the feature config DAO, which works on the table that cascades
   * from feature.
   */
  @Override
  public DaoFeatureConfigTable daoFeatureConfigTable() {
    if (_daoFeatureConfigTable != null) {
      return _daoFeatureConfigTable;
    } else {
      synchronized(this) {
        if(_daoFeatureConfigTable == null) {
          _daoFeatureConfigTable = new DaoFeatureConfigTable_Impl(this);
        }
        return _daoFeatureConfigTable;
      }
    }
  }

  /**
   * Returns the shared feature DAO, building DaoFeatureTable_Impl the first time any thread asks.
   */
  @Override
  public DaoFeatureTable daoFeatureTable() {
    if (_daoFeatureTable != null) {
      return _daoFeatureTable;
    } else {
      synchronized(this) {
        if(_daoFeatureTable == null) {
          _daoFeatureTable = new DaoFeatureTable_Impl(this);
        }
        return _daoFeatureTable;
      }
    }
  }

  /**
   * Creates the GDPR DAO once; later calls return the cached instance without locking.
   */
  @Override
  public DaoGdprTable daoGdprTable() {
    if (_daoGdprTable != null) {
      return _daoGdprTable;
    } else {
      synchronized(this) {
        if(_daoGdprTable == null) {
          _daoGdprTable = new DaoGdprTable_Impl(this);
        }
        return _daoGdprTable;
      }
    }
  }

  /**
   * One instance for the lifetime of this database; the lock on this is shared with every other
   * accessor, so first-time creation of different DAOs is serialized.
   */
  @Override
  public DaoHtAccessTable daoHtAccessTable() {
    if (_daoHtAccessTable != null) {
      return _daoHtAccessTable;
    } else {
      synchronized(this) {
        if(_daoHtAccessTable == null) {
          _daoHtAccessTable = new DaoHtAccessTable_Impl(this);
        }
        return _daoHtAccessTable;
      }
    }
  }

  /**
   * Lazily built image DAO; a null field simply means no caller has asked yet.
   */
  @Override
  public DaoImageTable daoImageTable() {
    if (_daoImageTable != null) {
      return _daoImageTable;
    } else {
      synchronized(this) {
        if(_daoImageTable == null) {
          _daoImageTable = new DaoImageTable_Impl(this);
        }
        return _daoImageTable;
      }
    }
  }

  /**
   * Lazily creates the offline cache DAO on first request and returns the same object afterwards.
   */
  @Override
  public DaoOfflineCacheTable daoOfflineCacheTable() {
    if (_daoOfflineCacheTable != null) {
      return _daoOfflineCacheTable;
    } else {
      synchronized(this) {
        if(_daoOfflineCacheTable == null) {
          _daoOfflineCacheTable = new DaoOfflineCacheTable_Impl(this);
        }
        return _daoOfflineCacheTable;
      }
    }
  }

  /**
   * Shared PDF DAO, created under the database lock when the field is still null.
   */
  @Override
  public DaoPdfTable daoPdfTable() {
    if (_daoPdfTable != null) {
      return _daoPdfTable;
    } else {
      synchronized(this) {
        if(_daoPdfTable == null) {
          _daoPdfTable = new DaoPdfTable_Impl(this);
        }
        return _daoPdfTable;
      }
    }
  }

  /**
   * Keeps the accessor name as declared in DatabaseStandard; renaming it here alone would break
   * the override.
   */
  @Override
  public DaoPushScreenTable daDaoPushScreenTable() {
    if (_daoPushScreenTable != null) {
      return _daoPushScreenTable;
    } else {
      synchronized(this) {
        if(_daoPushScreenTable == null) {
          _daoPushScreenTable = new DaoPushScreenTable_Impl(this);
        }
        return _daoPushScreenTable;
      }
    }
  }

  /**
   * Returns the single supported-servers DAO, creating it on first use.
   */
  @Override
  public DaoSupportedServersTable daoSupportedServersTable() {
    if (_daoSupportedServersTable != null) {
      return _daoSupportedServersTable;
    } else {
      synchronized(this) {
        if(_daoSupportedServersTable == null) {
          _daoSupportedServersTable = new DaoSupportedServersTable_Impl(this);
        }
        return _daoSupportedServersTable;
      }
    }
  }

  /**
   * First call builds DaoUrlTable_Impl inside the lock; every later call reads the volatile field
   * directly.
   */
  @Override
  public DaoUrlTable daoUrlTable() {
    if (_daoUrlTable != null) {
      return _daoUrlTable;
    } else {
      synchronized(this) {
        if(_daoUrlTable == null) {
          _daoUrlTable = new DaoUrlTable_Impl(this);
        }
        return _daoUrlTable;
      }
    }
  }

  /**
   * Lazily created purchase DAO, shared by all callers of this database instance.
   */
  @Override
  public DaoPurchaseTable daoPurchaseTable() {
    if (_daoPurchaseTable != null) {
      return _daoPurchaseTable;
    } else {
      synchronized(this) {
        if(_daoPurchaseTable == null) {
          _daoPurchaseTable = new DaoPurchaseTable_Impl(this);
        }
        return _daoPurchaseTable;
      }
    }
  }

  /**
   * Permissions DAO, built once with this database and then reused.
   */
  @Override
  public DaoPermissions daoPermissions() {
    if (_daoPermissions != null) {
      return _daoPermissions;
    } else {
      synchronized(this) {
        if(_daoPermissions == null) {
          _daoPermissions = new DaoPermissions_Impl(this);
        }
        return _daoPermissions;
      }
    }
  }

  /**
   * Returns the user DAO, constructing it under synchronized(this) only while the field is null.
   */
  @Override
  public DaoUser daoUser() {
    if (_daoUser != null) {
      return _daoUser;
    } else {
      synchronized(this) {
        if(_daoUser == null) {
          _daoUser = new DaoUser_Impl(this);
        }
        return _daoUser;
      }
    }
  }

  /**
   * The accessor is named daoKillScreen while its field is _daoKillScreenTable; it follows the
   * same single-instance pattern.
   */
  @Override
  public DaoKillScreenTable daoKillScreen() {
    if (_daoKillScreenTable != null) {
      return _daoKillScreenTable;
    } else {
      synchronized(this) {
        if(_daoKillScreenTable == null) {
          _daoKillScreenTable = new DaoKillScreenTable_Impl(this);
        }
        return _daoKillScreenTable;
      }
    }
  }
}
