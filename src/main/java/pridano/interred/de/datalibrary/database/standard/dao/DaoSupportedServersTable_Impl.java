/*
 * Reads all supported-server rows on the calling thread and maps each one to an entity through a
 * cursor. It releases both the cursor and the statement before returning, and an empty table gives
 * an empty list.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import pridano.interred.de.datalibrary.database.standard.entity.EntitySupportedServers;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoSupportedServersTable_Impl implements DaoSupportedServersTable {
  private final RoomDatabase __db;

  public DaoSupportedServersTable_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<EntitySupportedServers> getAllSupportedServers() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM SUPPORTED_SERVERS", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      // The column name must match the table exactly, or getColumnIndexOrThrow throws.
      final int _cursorIndexOfServeradress = CursorUtil.getColumnIndexOrThrow(_cursor, "server_adress");
      final int _cursorIndexOfSalt = CursorUtil.getColumnIndexOrThrow(_cursor, "salt");
      final List<EntitySupportedServers> _result = new ArrayList<EntitySupportedServers>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // A NULL _id reaches the entity as null instead of being read as a number.
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        // salt is read with getString and passed unchanged, so a NULL salt stays null.
        _result.add(new EntitySupportedServers(_tmpId, _cursor.getString(_cursorIndexOfServeradress), _cursor.getString(_cursorIndexOfSalt)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
