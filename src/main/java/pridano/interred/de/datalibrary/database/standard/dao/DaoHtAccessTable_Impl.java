/*
 * Implements the ht_access_table DAO with Room. An insert binds the entity's id, base url, user
 * name and password into an INSERT OR REPLACE statement inside a transaction. The lookup binds a
 * base url, reads at most one row and maps it back to an EntityHtAccess.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess;

@SuppressWarnings("unchecked")
public final class DaoHtAccessTable_Impl implements DaoHtAccessTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityHtAccess> __insertionAdapterOfEntityHtAccess;

  public DaoHtAccessTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityHtAccess = new EntityInsertionAdapter<EntityHtAccess>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ht_access_table` (`_id`,`base_url`,`username`,`password`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityHtAccess value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindString(2, value.getBaseUrl());
        stmt.bindString(3, value.getUsername());
        stmt.bindString(4, value.getPassword());
      }
    };
  }

  @Override
  public void insertHtAccess(final EntityHtAccess htAccess) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction; if it throws, setTransactionSuccessful is skipped
    // and endTransaction rolls the row back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityHtAccess.insert(htAccess);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntityHtAccess getHtAccessByBaseUrl(final String baseUrl) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ht_access_table WHERE base_url = ? LIMIT 1", 1);
    // A null base url is bound as NULL, and since NULL = NULL is not true in SQL, such a lookup
    // finds no row and returns null.
    if (baseUrl == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, baseUrl);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "base_url");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      // Only the first matching row is mapped; if several rows share one url, the query has no
      // ORDER BY, so which of them comes first is not fixed.
      if(_cursor.moveToFirst()) {
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        return new EntityHtAccess(_tmpId, _cursor.getString(_cursorIndexOfBaseUrl), _cursor.getString(_cursorIndexOfUsername), _cursor.getString(_cursorIndexOfPassword));
      } else {
        return null;
      }
    } finally {
      // The cursor is closed before the pooled statement is released, on both the found and the
      // not-found path.
      _cursor.close();
      _statement.release();
    }
  }
}
