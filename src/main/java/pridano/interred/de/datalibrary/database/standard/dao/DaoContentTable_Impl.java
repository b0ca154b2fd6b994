/*
 * Implements DaoContentTable on a Room database holding content_table, which maps a request url to
 * its JSON and a timestamp. The constructor builds one insert statement, which writes a whole list
 * of entries in a single transaction. Both reads use __entityContentFromCursor to turn a row into
 * an EntityContent: one fetches a single url and the other returns every row.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoContentTable_Impl implements DaoContentTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityContent> __insertionAdapterOfEntityContent;

  public DaoContentTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityContent = new EntityInsertionAdapter<EntityContent>(__db) {
      @Override
      public String createQuery() {
        // request_url is unique, so storing a url again replaces its row.
        return "INSERT OR REPLACE INTO `content_table` (`_id`,`request_url`,`json`,`timestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityContent value) {
        // A nullable value is bound with bindNull, since bindLong takes a primitive and cannot
        // carry null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindString(2, value.getRequestUrl());
        stmt.bindString(3, value.getJson());
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          // The Date is written as its getTime() value so __entityContentFromCursor can rebuild an
          // equal Date; a null date is stored as NULL.
          stmt.bindLong(4, value.getDate().getTime());
        }
      }
    };
  }

  @Override
  public void insertEntityContent(final List<EntityContent> entitiesList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The entries are committed together: if any insert throws, setTransactionSuccessful is
      // skipped and none of the list is stored.
      __insertionAdapterOfEntityContent.insert(entitiesList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntityContent getOneEntityContentWithRequestUrl(final String requestUrl) {
    final String _sql = "SELECT * FROM content_table WHERE request_url = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The url is bound as a parameter rather than placed in the SQL text, so quotes in it need no
    // escaping; it must not be null.
    _statement.bindString(1, requestUrl);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An unknown url gives null.
      return _cursor.moveToFirst() ? __entityContentFromCursor(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EntityContent> getAllEntitiesContent() {
    final String _sql = "SELECT * FROM content_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count; an empty table gives an empty list, not null.
      final List<EntityContent> _result = new ArrayList<EntityContent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityContentFromCursor(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private EntityContent __entityContentFromCursor(Cursor _cursor) {
    // The column indices are looked up again for every row, and a missing column throws
    // IllegalArgumentException.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
    final int _cursorIndexOfRequestUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "request_url");
    final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
    // _id is read as an Integer, so a NULL column gives null rather than 0.
    final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
    // The timestamp is stored as milliseconds since the epoch.
    final Date _tmpDate = _cursor.isNull(_cursorIndexOfTimestamp) ? null : new Date(_cursor.getLong(_cursorIndexOfTimestamp));
    return new EntityContent(_tmpId, _cursor.getString(_cursorIndexOfRequestUrl), _cursor.getString(_cursorIndexOfJson), _tmpDate);
  }
}
