/*
 * Implements the document_cache DAO with Room. Inserts and updates share one binder that writes
 * the ten entity fields to placeholders 1 to 10, turning dates into epoch milliseconds; the update
 * adds the entity id as an eleventh argument for its WHERE clause. Every write runs inside its own
 * transaction, which rolls back if the statement throws. Every read passes a pooled query to one
 * mapping helper, which turns each cursor row back into an EntityOfflineCache and releases the
 * query; the single-row reads keep the first element or null.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityOfflineCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoOfflineCacheTable_Impl implements DaoOfflineCacheTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityOfflineCache> __insertionAdapterOfEntityOfflineCache;

  private final EntityDeletionOrUpdateAdapter<EntityOfflineCache> __updateAdapterOfEntityOfflineCache;

  /**
   * Reused for every age-based delete; the cutoff is bound anew on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntitiesOfflineCacheOlderThan;

  public DaoOfflineCacheTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityOfflineCache = new EntityInsertionAdapter<EntityOfflineCache>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `document_cache` (`_id`,`online_url`,`source_url`,`image_url`,`title`,`subtitle`,`date`,`region`,`local_path`,`download_date`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityOfflineCache value) {
        __bindEntityOfflineCache(stmt, value);
      }
    };
    this.__updateAdapterOfEntityOfflineCache = new EntityDeletionOrUpdateAdapter<EntityOfflineCache>(__db) {
      @Override
      public String createQuery() {
        // Because the shared binder fills placeholders 1 to 10, the SET part also rewrites _id
        // with the same id that the WHERE clause uses. UPDATE OR REPLACE lets the changed row
        // replace another row it would clash with on a unique constraint, instead of failing.
        return "UPDATE OR REPLACE `document_cache` SET `_id` = ?,`online_url` = ?,`source_url` = ?,`image_url` = ?,`title` = ?,`subtitle` = ?,`date` = ?,`region` = ?,`local_path` = ?,`download_date` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityOfflineCache value) {
        __bindEntityOfflineCache(stmt, value);
        // The WHERE argument comes from the same id. A null id is bound as NULL, and _id = NULL
        // matches no row, so nothing is updated.
        if (value.getId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllEntitiesOfflineCacheOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM document_cache WHERE download_date < ?";
      }
    };
  }

  // Dates are stored as milliseconds since the epoch.
  private static void __bindEntityOfflineCache(SupportSQLiteStatement stmt, EntityOfflineCache value) {
    // The placeholder order must match the column lists of both the INSERT and the UPDATE; moving
    // a line here shifts every later field into the wrong column. The offline url goes to
    // source_url.
    __bindLong(stmt, 1, value.getId() == null ? null : value.getId().longValue());
    __bindString(stmt, 2, value.getOnlineUrl());
    __bindString(stmt, 3, value.getOfflineUrl());
    __bindString(stmt, 4, value.getImageUrl());
    __bindString(stmt, 5, value.getTitle());
    __bindString(stmt, 6, value.getSubtitle());
    // For example, a Date 1500 ms after the epoch is written as 1500, and the mapping helper
    // rebuilds it with new Date(1500).
    __bindLong(stmt, 7, value.getReleaseDate() == null ? null : value.getReleaseDate().getTime());
    __bindString(stmt, 8, value.getRegion());
    __bindString(stmt, 9, value.getLocalPath());
    __bindLong(stmt, 10, value.getDownloadDate() == null ? null : value.getDownloadDate().getTime());
  }

  /**
   * Binds NULL for a null value and the text otherwise, so optional fields reach the database as
   * NULL.
   */
  private static void __bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static void __bindLong(SupportSQLiteStatement stmt, int index, Long value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }

  /**
   * All given entities are written in one transaction, so if any insert throws, none of them are
   * kept.
   */
  @Override
  public void insertEntitiesOfflineCache(final EntityOfflineCache... entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityOfflineCache.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertEntitiesOfflineCache(final List<EntityOfflineCache> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityOfflineCache.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle runs the update for this entity; when no row has its id, nothing changes and no row is
   * added.
   */
  @Override
  public void updateOneEntityOfflineCache(final EntityOfflineCache entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEntityOfflineCache.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EntityOfflineCache> getAllEntityOfflineCache() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM document_cache", 0);
    return __queryList(_statement);
  }

  @Override
  public EntityOfflineCache getOneEntityOfflineCache(final String offlineUrl) {
    // Looks up by source_url, the column that holds the entity's offline url.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM document_cache WHERE source_url = ? LIMIT 1", 1);
    _statement.bindString(1, offlineUrl);
    // An unknown url gives null.
    final List<EntityOfflineCache> _result = __queryList(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<EntityOfflineCache> getAllEntitiesOfflineCacheOlderThan(final long dateLong) {
    // Only strictly older rows match. With dateLong 1000, a row with download_date 999 is returned
    // and one with 1000 is not; rows with a NULL download_date never match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM document_cache WHERE download_date < ?", 1);
    _statement.bindLong(1, dateLong);
    return __queryList(_statement);
  }

  /**
   * Returns the number of deleted rows from executeUpdateDelete. The cutoff works as in the
   * matching select, so both see the same rows if nothing changes in between.
   */
  @Override
  public int deleteAllEntitiesOfflineCacheOlderThan(final long dateLong) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts and released in the finally block, so
    // it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntitiesOfflineCacheOlderThan.acquire();
    _stmt.bindLong(1, dateLong);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEntitiesOfflineCacheOlderThan.release(_stmt);
    }
  }

  @Override
  public EntityOfflineCache initialiseDatabase() {
    // Reads at most one row of document_cache and returns it, or null when the table is empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM document_cache LIMIT 1", 0);
    final List<EntityOfflineCache> _result = __queryList(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  /**
   * Takes ownership of the statement and releases it after closing the cursor.
   */
  private List<EntityOfflineCache> __queryList(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfOnlineUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "online_url");
      final int _cursorIndexOfOfflineUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "source_url");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
      final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "local_path");
      final int _cursorIndexOfDownloadDate = CursorUtil.getColumnIndexOrThrow(_cursor, "download_date");
      final List<EntityOfflineCache> _result = new ArrayList<EntityOfflineCache>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        // Date columns hold epoch milliseconds and are turned back into Date objects; a NULL
        // column stays null rather than becoming the epoch itself.
        final Date _tmpReleaseDate = _cursor.isNull(_cursorIndexOfReleaseDate) ? null : new Date(_cursor.getLong(_cursorIndexOfReleaseDate));
        final Date _tmpDownloadDate = _cursor.isNull(_cursorIndexOfDownloadDate) ? null : new Date(_cursor.getLong(_cursorIndexOfDownloadDate));
        _result.add(new EntityOfflineCache(_tmpId, _cursor.getString(_cursorIndexOfOnlineUrl), _cursor.getString(_cursorIndexOfOfflineUrl),
            _cursor.getString(_cursorIndexOfImageUrl), _cursor.getString(_cursorIndexOfTitle), _cursor.getString(_cursorIndexOfSubtitle),
            _tmpReleaseDate, _cursor.getString(_cursorIndexOfRegion), _cursor.getString(_cursorIndexOfLocalPath), _tmpDownloadDate));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
