/*
 * Implements the gdpr_info reads by running a pooled Room query and mapping every cursor row to an
 * EntityGDPR in one shared helper. The two public methods differ only in their SQL; the single-row
 * read keeps the first element of the list, or null.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import pridano.interred.de.datalibrary.database.standard.entity.EntityGDPR;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoGdprTable_Impl implements DaoGdprTable {
  private final RoomDatabase __db;

  public DaoGdprTable_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<EntityGDPR> getAllEntitiesGDPR() {
    return __queryList(RoomSQLiteQuery.acquire("SELECT * FROM gdpr_info", 0));
  }

  @Override
  public EntityGDPR getOneEntityGDPR() {
    final List<EntityGDPR> _result = __queryList(RoomSQLiteQuery.acquire("SELECT * FROM gdpr_info LIMIT 1", 0));
    return _result.isEmpty() ? null : _result.get(0);
  }

  /**
   * Takes ownership of the statement and releases it in the finally block together with the
   * cursor, so callers must not reuse it afterwards. Column indexes are looked up by name once,
   * and a missing column throws before any row is read.
   */
  private List<EntityGDPR> __queryList(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
      final int _cursorIndexOfMaintext = CursorUtil.getColumnIndexOrThrow(_cursor, "maintext");
      final int _cursorIndexOfBoxtext = CursorUtil.getColumnIndexOrThrow(_cursor, "boxtext");
      final int _cursorIndexOfButtontext = CursorUtil.getColumnIndexOrThrow(_cursor, "buttontext");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final List<EntityGDPR> _result = new ArrayList<EntityGDPR>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // _id may be NULL in a row and is kept as a null Integer; the text columns are passed on
        // as read.
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        _result.add(new EntityGDPR(_tmpId, _cursor.getString(_cursorIndexOfHeadline), _cursor.getString(_cursorIndexOfMaintext),
            _cursor.getString(_cursorIndexOfBoxtext), _cursor.getString(_cursorIndexOfButtontext), _cursor.getString(_cursorIndexOfDate)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
