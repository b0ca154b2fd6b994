/*
 * Stores key/value rows in URLS and reads them back by one key, by several keys, or all at once.
 * The three reads differ only in the statement they build. Each read hands its statement to
 * __queryList, which runs it on the calling thread, maps the rows and releases the statement.
 * Writes go through one insertion adapter inside a transaction.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityUrl;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoUrlTable_Impl implements DaoUrlTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityUrl> __insertionAdapterOfEntityUrl;

  public DaoUrlTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityUrl = new EntityInsertionAdapter<EntityUrl>(__db) {
      @Override
      public String createQuery() {
        // KEY is unique, so storing a key again replaces its value.
        return "INSERT OR REPLACE INTO `URLS` (`_id`,`KEY`,`VALUE`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityUrl value) {
        // A null id binds NULL, so SQLite assigns a new row id.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindString(2, value.getKey());
        stmt.bindString(3, value.getValue());
      }
    };
  }

  @Override
  public void insertEntityUrl(final List<EntityUrl> entitiesList) {
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction; if any entity fails, none of the list is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityUrl.insert(entitiesList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntityUrl getUrlWithKey(final String key) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM URLS WHERE KEY = ? LIMIT 1", 1);
    _statement.bindString(1, key);
    // An unknown key gives null.
    final List<EntityUrl> _result = __queryList(_statement);
    // LIMIT 1 keeps the list at one element at most, so taking index 0 returns the only match.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<EntityUrl> getAllEntitiesUrl() {
    return __queryList(RoomSQLiteQuery.acquire("SELECT * FROM URLS", 0));
  }

  @Override
  public List<EntityUrl> getMultipleEntityUrlWithKeys(final String[] keys) {
    // The placeholder count follows the array. For three keys the SQL becomes SELECT * FROM URLS
    // WHERE KEY IN (?,?,?) with three arguments.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM URLS WHERE KEY IN (");
    StringUtil.appendPlaceholders(_stringBuilder, keys.length);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), keys.length);
    // SQL argument indexes start at 1, so the first key binds to the first placeholder.
    int _argIndex = 1;
    for (String _item : keys) {
      _statement.bindString(_argIndex, _item);
      _argIndex ++;
    }
    return __queryList(_statement);
  }

  /**
   * This method releases the statement in finally, so every caller passes a freshly acquired
   * statement and must not use it afterwards.
   */
  private List<EntityUrl> __queryList(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "KEY");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "VALUE");
      final List<EntityUrl> _result = new ArrayList<EntityUrl>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // A NULL _id is kept as null rather than read with getInt.
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        _result.add(new EntityUrl(_tmpId, _cursor.getString(_cursorIndexOfKey), _cursor.getString(_cursorIndexOfValue)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
