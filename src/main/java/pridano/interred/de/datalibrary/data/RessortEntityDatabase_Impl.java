/*
 * Supplies the SQLite open helper that creates, checks and opens ressort_entity, and hands out one
 * shared RessortEntityDao. Room passes the configuration to createOpenHelper. The delegate creates
 * the table and the identity row in a new file and drops the table on a destructive migration. On
 * open, it records the database and starts the invalidation tracker before any registered callback
 * runs. onValidateSchema compares the stored table with the expected columns, so a mismatch is
 * reported and the table is not used.
 */
package pridano.interred.de.datalibrary.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database implementation of ressort.db: the single table ressort_entity, schema version 5.
 */
public final class RessortEntityDatabase_Impl extends RessortEntityDatabase {
  private volatile RessortEntityDao _ressortEntityDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
    // The hash string passed twice below is what Room compares with the value kept in
    // room_master_table when it opens an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ressortId is the primary key, so two entities with the same id cannot both be stored,
        // and none of the three columns accepts null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ressort_entity` (`ressortId` TEXT NOT NULL, `label` TEXT NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`ressortId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '262f3fd6c63be98060d0c4d304f72b03')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only ressort_entity is dropped; after that, each registered callback is told of the
        // destructive migration, and mCallbacks is null when none were registered.
        _db.execSQL("DROP TABLE IF EXISTS `ressort_entity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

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
        // mDatabase is set first, so the tracker and the callbacks work on the database that was
        // just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsRessortEntity = new HashMap<String, TableInfo.Column>(3);
        // The fourth argument is the column's position in the primary key: 1 for ressortId and 0
        // for columns outside it.
        _columnsRessortEntity.put("ressortId", new TableInfo.Column("ressortId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRessortEntity.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRessortEntity.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRessortEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRessortEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRessortEntity = new TableInfo("ressort_entity", _columnsRessortEntity, _foreignKeysRessortEntity, _indicesRessortEntity);
        final TableInfo _existingRessortEntity = TableInfo.read(_db, "ressort_entity");
        // Any difference in columns, types, nullability, key position, foreign keys or indices
        // fails validation, and the message shows both the expected and the found table.
        if (! _infoRessortEntity.equals(_existingRessortEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ressort_entity(pridano.interred.de.datalibrary.data.RessortEntity).\n"
                  + " Expected:\n" + _infoRessortEntity + "\n"
                  + " Found:\n" + _existingRessortEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "262f3fd6c63be98060d0c4d304f72b03", "262f3fd6c63be98060d0c4d304f72b03");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only ressort_entity is watched for changes; the database has no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ressort_entity");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in one transaction. The checkpoint and VACUUM in finally run even when the
      // delete fails, but VACUUM is skipped while an outer transaction is still open, because
      // SQLite cannot vacuum inside one.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ressort_entity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RessortEntityDao ressortEntityDao() {
    // The volatile field lets later calls skip the lock, and the second check inside the lock
    // ensures that only one DAO is ever created.
    if (_ressortEntityDao != null) {
      return _ressortEntityDao;
    } else {
      synchronized(this) {
        if(_ressortEntityDao == null) {
          _ressortEntityDao = new RessortEntityDao_Impl(this);
        }
        return _ressortEntityDao;
      }
    }
  }
}
