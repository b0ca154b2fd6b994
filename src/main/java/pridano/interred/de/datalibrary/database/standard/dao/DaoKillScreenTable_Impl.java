/*
 * Implements the kill_screen read with Room. It runs a pooled SELECT over the whole table, looks
 * up each column index by name and maps every row to an EntityKillScreen, returning an empty list
 * when the table is empty.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import pridano.interred.de.datalibrary.database.standard.entity.EntityKillScreen;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoKillScreenTable_Impl implements DaoKillScreenTable {
  private final RoomDatabase __db;

  public DaoKillScreenTable_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<EntityKillScreen> getKillScreenEntity() {
    final String _sql = "SELECT * FROM kill_screen";
    // No arguments are bound, so the query is acquired with zero parameters; it is released in the
    // finally block after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "link_url");
      final int _cursorIndexOfLinkTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "link_title");
      final int _cursorIndexOfLinkText = CursorUtil.getColumnIndexOrThrow(_cursor, "link_text");
      final int _cursorIndexOfLinkActive = CursorUtil.getColumnIndexOrThrow(_cursor, "link_active");
      final int _cursorIndexOfDeactivateApp = CursorUtil.getColumnIndexOrThrow(_cursor, "deactivate_app");
      // The list is sized to the cursor's row count, so it does not grow while rows are added.
      final List<EntityKillScreen> _result = new ArrayList<EntityKillScreen>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        // link_active and deactivate_app are handed on as nullable integers, not turned into
        // booleans; a NULL column stays null instead of reading as 0.
        final Integer _tmpLinkActive = _cursor.isNull(_cursorIndexOfLinkActive) ? null : _cursor.getInt(_cursorIndexOfLinkActive);
        final Integer _tmpDeactivateApp = _cursor.isNull(_cursorIndexOfDeactivateApp) ? null : _cursor.getInt(_cursorIndexOfDeactivateApp);
        _result.add(new EntityKillScreen(_tmpId, _cursor.getString(_cursorIndexOfVersion), _cursor.getString(_cursorIndexOfLinkUrl),
            _cursor.getString(_cursorIndexOfLinkTitle), _cursor.getString(_cursorIndexOfLinkText), _tmpLinkActive, _tmpDeactivateApp));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
