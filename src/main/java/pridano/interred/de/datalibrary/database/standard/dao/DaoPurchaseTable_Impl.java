/*
 * Implements the two purchase-table queries for Room. Each method acquires a statement without
 * arguments and wraps it in a LiveData tied to one table. That LiveData's callable opens a cursor,
 * maps every row to an entity and closes the cursor. The statement is released only when its
 * callable is finalized, so each LiveData owns its own statement. The two methods share nothing
 * but the database.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import pridano.interred.de.datalibrary.database.standard.entity.EntityAccessGroups;
import pridano.interred.de.datalibrary.database.standard.entity.EntityPurchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DaoPurchaseTable_Impl implements DaoPurchaseTable {
  private final RoomDatabase __db;

  public DaoPurchaseTable_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public LiveData<List<EntityPurchase>> getAllPurchases() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM PURCHASES", 0);
    // Only PURCHASES is tracked, so writes to other tables do not rerun this query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PURCHASES"}, false, new Callable<List<EntityPurchase>>() {
      @Override
      public List<EntityPurchase> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          // _id and id are separate columns: _id fills the row id and id fills purchaseId.
          final int _cursorIndexOfPurchaseId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final int _cursorIndexOfDeactivated = CursorUtil.getColumnIndexOrThrow(_cursor, "deactivated");
          final List<EntityPurchase> _result = new ArrayList<EntityPurchase>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Nullable integer columns are checked with isNull first, so a NULL column reaches the
            // entity as null.
            final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
            final Integer _tmpDuration = _cursor.isNull(_cursorIndexOfDuration) ? null : _cursor.getInt(_cursorIndexOfDuration);
            final Integer _tmpVisible = _cursor.isNull(_cursorIndexOfVisible) ? null : _cursor.getInt(_cursorIndexOfVisible);
            final Integer _tmpDeactivated = _cursor.isNull(_cursorIndexOfDeactivated) ? null : _cursor.getInt(_cursorIndexOfDeactivated);
            // The argument order follows the EntityPurchase constructor: row id, purchase id,
            // name, duration, description, visible, deactivated.
            _result.add(new EntityPurchase(_tmpId, _cursor.getString(_cursorIndexOfPurchaseId), _cursor.getString(_cursorIndexOfName),
                _tmpDuration, _cursor.getString(_cursorIndexOfDescription), _tmpVisible, _tmpDeactivated));
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so it is freed even when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // This runs only when the callable is collected; until then the statement stays acquired.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<EntityAccessGroups>> getAllAccessGroups() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ACCESS_GROUPS", 0);
    // Tracks ACCESS_GROUPS alone, so only changes to that table refresh this LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ACCESS_GROUPS"}, false, new Callable<List<EntityAccessGroups>>() {
      @Override
      public List<EntityAccessGroups> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          // As with purchases, column id is the access group's own id and _id is the row id.
          final int _cursorIndexOfAccessGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "visible");
          final int _cursorIndexOfDeactivated = CursorUtil.getColumnIndexOrThrow(_cursor, "deactivated");
          final List<EntityAccessGroups> _result = new ArrayList<EntityAccessGroups>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
            // Here only _id gets the isNull check; visible and deactivated are passed straight
            // from getInt.
            _result.add(new EntityAccessGroups(_tmpId, _cursor.getString(_cursorIndexOfAccessGroupId), _cursor.getString(_cursorIndexOfName),
                _cursor.getString(_cursorIndexOfDescription), _cursor.getInt(_cursorIndexOfVisible), _cursor.getInt(_cursorIndexOfDeactivated)));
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
