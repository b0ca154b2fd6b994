/*
 * Stores and reads the rows of the user_permission table through Room. The constructor builds one
 * insertion adapter on the given database. insert passes a whole list to that adapter inside a
 * single transaction. getPermissions returns a LiveData whose query runs again after writes to
 * that table, so a list saved through insert reaches observers without a manual refresh. Both
 * methods use the one RoomDatabase handed to the constructor.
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

import pridano.interred.de.datalibrary.database.standard.entity.EntityPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DaoPermissions_Impl implements DaoPermissions {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement that is reused for each entity of a list, so a long list does not
   * build a new statement per row.
   */
  private final EntityInsertionAdapter<EntityPermission> __insertionAdapterOfEntityPermission;

  public DaoPermissions_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityPermission = new EntityInsertionAdapter<EntityPermission>(__db) {
      @Override
      public String createQuery() {
        // An `_id` of 0 is bound as NULL through nullif, so SQLite assigns a new row id.
        // permission_key is unique, so storing a key again replaces its row.
        return "INSERT OR REPLACE INTO `user_permission` (`_id`,`permission_key`,`permission_source`,`expiration`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityPermission value) {
        // Index 1 is the first placeholder, which the query wraps in nullif: an id of 0 gets a
        // fresh row id, and any other id targets that row.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getPermission_key());
        stmt.bindString(3, value.getPermission_source());
        // expiration is the only column here that is bound conditionally; a null expiration is
        // stored as SQL NULL.
        if (value.getExpiration() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getExpiration());
        }
      }
    };
  }

  @Override
  public void insert(final List<EntityPermission> permission) {
    // Room checks that no suspending transaction is in progress before this blocking transaction
    // begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities commit together. If one insert throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back the whole list.
      __insertionAdapterOfEntityPermission.insert(permission);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<EntityPermission>> getPermissions() {
    final String _sql = "SELECT * FROM user_permission";
    // The statement takes no arguments. It is acquired once and reused by every rerun of the
    // LiveData query, and it is not released here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData reruns the query whenever the `user_permission` table is invalidated.
    return __db.getInvalidationTracker().createLiveData(new String[]{"user_permission"}, false, new Callable<List<EntityPermission>>() {
      @Override
      public List<EntityPermission> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow fails if a column is missing, so a schema that no longer matches
          // shows up as an exception rather than as shifted values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfPermissionKey = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_key");
          final int _cursorIndexOfPermissionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "permission_source");
          final int _cursorIndexOfExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration");
          // An empty table yields an empty list, never null.
          final List<EntityPermission> _result = new ArrayList<EntityPermission>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Values go to the constructor in the order id, key, source, expiration.
            _result.add(new EntityPermission(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfPermissionKey),
                _cursor.getString(_cursorIndexOfPermissionSource), _cursor.getString(_cursorIndexOfExpiration)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
