/*
 * Creates and opens regions.db for Room. On a fresh file it builds the regions table and the
 * permissions_for_regions table, whose rows point at a region by region_id, and stores the
 * schema's identity hash in room_master_table. On every open it switches foreign keys on and sets
 * up change tracking before the user callbacks run. onValidateSchema checks the expected columns,
 * keys and foreign key against the file. The invalidation tracker watches both tables,
 * clearAllTables empties them in one transaction, and regionsDao hands out one lazily built DAO to
 * every caller.
 */
package elnevo.interred.de.apppublishing.utils.database.regions;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database implementation of regions.db: the regions and their permissions, schema version 1.
 */
public final class DatabaseRegions_Impl extends DatabaseRegions {
  /**
   * Built on the first regionsDao call. volatile makes the unlocked read in regionsDao see a fully
   * constructed instance published by another thread.
   */
  private volatile DaoRegions _daoRegions;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
    // RoomOpenHelper drives this Delegate for schema version 1: it creates tables on a fresh file,
    // runs migrations when the version changes, and compares the hash stored in room_master_table
    // with the two strings passed after the delegate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // region_id is the only required column and the whole key; the other twelve columns are
        // nullable TEXT, exactly as onValidateSchema expects them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `regions` (`region_id` TEXT NOT NULL, `label` TEXT, `sublabel` TEXT, `url` TEXT, `abo_order_url` TEXT, `base_url` TEXT, `kiosk_url` TEXT, `search_url` TEXT, `auth_login_url` TEXT, `auth_permission_url` TEXT, `auth_register_url` TEXT, `auth_product_buy_url` TEXT, `image` TEXT, PRIMARY KEY(`region_id`))");
        // A region's permissions are deleted together with the region.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `permissions_for_regions` (`region_id` TEXT NOT NULL, `permission` TEXT NOT NULL, PRIMARY KEY(`region_id`, `permission`), FOREIGN KEY(`region_id`) REFERENCES `regions`(`region_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // room_master_table keeps the schema hash that RoomOpenHelper reads back on later opens;
        // INSERT OR REPLACE under a fixed id keeps it to one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49f0cdfbe81778272db4a3d7d7ac7519')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration; the registered callbacks are told only after both
        // tables are gone.
        _db.execSQL("DROP TABLE IF EXISTS `regions`");
        _db.execSQL("DROP TABLE IF EXISTS `permissions_for_regions`");
        // The callback list is optional in Room's builder, so it may be null here.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after createAllTables on a fresh file, only to pass the event on to the callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker setup and callbacks below, which work through the open
        // database.
        mDatabase = _db;
        // Foreign keys are off for each new connection; the permissions' cascade needs them.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracking that tells observers about changes to the two tables named in
        // createInvalidationTracker; it has to run for each opened connection.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears Room's FTS sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. The first mismatch returns false with both descriptions, which makes
      // Room refuse to open the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRegions = new HashMap<String, TableInfo.Column>(13);
        // Primary key position 1 marks region_id as the only key column; position 0 on the others
        // means they are not part of the key.
        _columnsRegions.put("region_id", new TableInfo.Column("region_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // These twelve names must match the nullable columns of the CREATE TABLE statement one for
        // one.
        for (String _column : Arrays.asList("label", "sublabel", "url", "abo_order_url", "base_url", "kiosk_url", "search_url",
            "auth_login_url", "auth_permission_url", "auth_register_url", "auth_product_buy_url", "image")) {
          _columnsRegions.put(_column, new TableInfo.Column(_column, "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        }
        // regions declares no foreign keys and no indices, so both expected sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysRegions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRegions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRegions = new TableInfo("regions", _columnsRegions, _foreignKeysRegions, _indicesRegions);
        final TableInfo _existingRegions = TableInfo.read(_db, "regions");
        if (! _infoRegions.equals(_existingRegions)) {
          return new RoomOpenHelper.ValidationResult(false, "regions(elnevo.interred.de.apppublishing.utils.database.regions.EntityRegionsComplex).\n"
                  + " Expected:\n" + _infoRegions + "\n"
                  + " Found:\n" + _existingRegions);
        }
        final HashMap<String, TableInfo.Column> _columnsPermissions = new HashMap<String, TableInfo.Column>(2);
        _columnsPermissions.put("region_id", new TableInfo.Column("region_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Positions 1 and 2 give the composite key order (region_id, permission). A region can
        // hold many permissions, but each pair can appear only once.
        _columnsPermissions.put("permission", new TableInfo.Column("permission", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPermissions = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the parent table, ON DELETE CASCADE, ON UPDATE NO ACTION, the child
        // column and the parent column. They must match the clause in createAllTables, or
        // validation fails.
        _foreignKeysPermissions.add(new TableInfo.ForeignKey("regions", "CASCADE", "NO ACTION", Arrays.asList("region_id"), Arrays.asList("region_id")));
        final HashSet<TableInfo.Index> _indicesPermissions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPermissions = new TableInfo("permissions_for_regions", _columnsPermissions, _foreignKeysPermissions, _indicesPermissions);
        final TableInfo _existingPermissions = TableInfo.read(_db, "permissions_for_regions");
        if (! _infoPermissions.equals(_existingPermissions)) {
          return new RoomOpenHelper.ValidationResult(false, "permissions_for_regions(elnevo.interred.de.apppublishing.utils.database.regions.EntityPermissionsForRegionsComplex).\n"
                  + " Expected:\n" + _infoPermissions + "\n"
                  + " Found:\n" + _existingPermissions);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "49f0cdfbe81778272db4a3d7d7ac7519", "49f0cdfbe81778272db4a3d7d7ac7519");
    // The helper uses the context and file name from Room's configuration, with the callback above
    // handling create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory given to Room's builder decides which SQLite implementation backs the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty and only the two real
    // tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "regions","permissions_for_regions");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries; the
    // DELETEs, checkpoint and VACUUM all block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks wait until commit, so the order of the two DELETEs does not matter
      // inside the transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `regions`");
      _db.execSQL("DELETE FROM `permissions_for_regions`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws; if setTransactionSuccessful was not reached, both deletes
      // are rolled back.
      super.endTransaction();
      // A full checkpoint copies the WAL back into the main file so that VACUUM can shrink it; the
      // cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the step is skipped when the caller still
      // has an outer transaction open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DaoRegions regionsDao() {
    // Fast path without a lock once the DAO exists.
    if (_daoRegions != null) {
      return _daoRegions;
    } else {
      synchronized(this) {
        // The null check is repeated under the lock, so two threads racing past the first check
        // still build only one DaoRegions_Impl.
        if(_daoRegions == null) {
          _daoRegions = new DaoRegions_Impl(this);
        }
        return _daoRegions;
      }
    }
  }
}
