/*
 * Implements the feature DAO on a Room database by running fixed SQL against the feature table.
 * The two writes go through objects built once in the constructor: an insertion adapter for INSERT
 * OR REPLACE and a shared DELETE statement. Each write runs in its own transaction, which is
 * rolled back when the statement throws. The two reads acquire a pooled query, bind the label,
 * read at most one row from a cursor and release both cursor and query in a finally block.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature;

@SuppressWarnings("unchecked")
public final class DaoFeatureTable_Impl implements DaoFeatureTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityFeature> __insertionAdapterOfEntityFeature;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntityFeature;

  public DaoFeatureTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityFeature = new EntityInsertionAdapter<EntityFeature>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `feature` (`label`,`enabled`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityFeature value) {
        stmt.bindString(1, value.getLabel());
        // The flag is stored as an integer, 1 for true and 0 for false; the reads turn any
        // non-zero value back into true.
        stmt.bindLong(2, value.getEnabled() ? 1 : 0);
      }
    };
    this.__preparedStmtOfDeleteAllEntityFeature = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM feature";
      }
    };
  }

  @Override
  public void deleteAllEntityFeature() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the finally block,
    // so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntityFeature.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEntityFeature.release(_stmt);
    }
  }

  @Override
  public void insertFeatures(final EntityFeature feature) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityFeature.insert(feature);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntityFeature getFeatureWithLabel(final String label) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM feature WHERE label = ? LIMIT 1", 1);
    _statement.bindString(1, label);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      // LIMIT 1 leaves at most one row; an empty cursor means no feature has the label, and null
      // is returned.
      if(_cursor.moveToFirst()) {
        return new EntityFeature(_cursor.getString(_cursorIndexOfLabel), _cursor.getInt(_cursorIndexOfEnabled) != 0);
      } else {
        return null;
      }
    } finally {
      // The cursor is closed before the query is released back to its pool, on both the found and
      // the not-found path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Boolean getIsFeatureWithLabelEnabled(final String label) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT enabled FROM feature WHERE label = ? LIMIT 1", 1);
    _statement.bindString(1, label);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The query selects only enabled, so it is column 0. A missing row and a NULL value both
      // give null, a stored 2 gives true and 0 gives false.
      if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getInt(0) != 0;
      } else {
        return null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
