/*
 * Stores and observes user rows through Room. insertUser runs the shared insertion adapter inside
 * a transaction, and the adapter binds an EntityUser's five properties to the INSERT statement
 * defined in the constructor. getUser returns LiveData whose callable re-runs the SELECT whenever
 * the invalidation tracker reports a change to the `user` table, and it maps the first row, if
 * any, back to an EntityUser. Both paths use the one RoomDatabase passed to the constructor.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityUser;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DaoUser_Impl implements DaoUser {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insertUser call; it prepares its statement
   * from createQuery and fills it through bind.
   */
  private final EntityInsertionAdapter<EntityUser> __insertionAdapterOfEntityUser;

  public DaoUser_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityUser = new EntityInsertionAdapter<EntityUser>(__db) {
      @Override
      public String createQuery() {
        // An `_id` of 0 is bound as NULL through nullif, so SQLite assigns a new row id. Any other
        // value is stored as given, and OR REPLACE replaces the row with a duplicate `_id`, as
        // DaoUser declares.
        return "INSERT OR REPLACE INTO `user` (`_id`,`username`,`hash_id`,`firstname`,`lastname`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityUser value) {
        // Parameter positions follow the column order in createQuery. The id is bound without a
        // null check, while each string column is bound as SQL NULL when its getter returns null.
        stmt.bindLong(1, value.getId());
        if (value.getUsername() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUsername());
        }
        if (value.getHash_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHash_id());
        }
        if (value.getFirstname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFirstname());
        }
        if (value.getLastname() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastname());
        }
      }
    };
  }

  @Override
  public void insertUser(final EntityUser user) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back; otherwise the insert is committed.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<EntityUser> getUser() {
    final String _sql = "SELECT * FROM user";
    // The query has no parameters, so it takes zero bind arguments. The callable keeps this
    // statement for every re-run, and it is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only the `user` table is observed; each reported change to it runs call() again and delivers
    // the new result.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user"}, false, new Callable<EntityUser>() {
      @Override
      public EntityUser call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name before any row is read, so a table without one of these
          // columns throws instead of yielding a partial user.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfHashId = CursorUtil.getColumnIndexOrThrow(_cursor, "hash_id");
          final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
          final int _cursorIndexOfLastname = CursorUtil.getColumnIndexOrThrow(_cursor, "lastname");
          final EntityUser _result;
          // Only the first row is mapped and any further rows are ignored; an empty table yields a
          // null value.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpUsername;
            if (_cursor.isNull(_cursorIndexOfUsername)) {
              _tmpUsername = null;
            } else {
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
            }
            final String _tmpHash_id;
            if (_cursor.isNull(_cursorIndexOfHashId)) {
              _tmpHash_id = null;
            } else {
              _tmpHash_id = _cursor.getString(_cursorIndexOfHashId);
            }
            final String _tmpFirstname;
            if (_cursor.isNull(_cursorIndexOfFirstname)) {
              _tmpFirstname = null;
            } else {
              _tmpFirstname = _cursor.getString(_cursorIndexOfFirstname);
            }
            final String _tmpLastname;
            if (_cursor.isNull(_cursorIndexOfLastname)) {
              _tmpLastname = null;
            } else {
              _tmpLastname = _cursor.getString(_cursorIndexOfLastname);
            }
            _result = new EntityUser(_tmpId,_tmpUsername,_tmpHash_id,_tmpFirstname,_tmpLastname);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement once the callable is garbage-collected, since the statement
        // must outlive every query run.
        _statement.release();
      }
    });
  }
}
