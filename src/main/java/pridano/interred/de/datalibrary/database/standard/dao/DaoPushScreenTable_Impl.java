/*
 * Implements the push-screen DAO with one insertion adapter for writes and a direct cursor read
 * for the stored screen. Each insert runs in its own transaction. The read runs on the calling
 * thread and releases its statement before returning. Inserts that keep the entity's default id of
 * 0 all land on the same row, and the read returns whichever row comes first.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityPushScreen;

@SuppressWarnings("unchecked")
public final class DaoPushScreenTable_Impl implements DaoPushScreenTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityPushScreen> __insertionAdapterOfEntityPushScreen;

  public DaoPushScreenTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityPushScreen = new EntityInsertionAdapter<EntityPushScreen>(__db) {
      @Override
      public String createQuery() {
        // The caller supplies `_id`, so a screen with the same id replaces the stored one.
        return "INSERT OR REPLACE INTO `push_screen` (`_id`,`headline`,`maintext`,`button_accept_text`,`button_deny_text`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityPushScreen value) {
        // Unlike the permission insert, no nullif wraps this value, so an id of 0 is stored as row
        // id 0.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getHeadline());
        stmt.bindString(3, value.getMaintext());
        stmt.bindString(4, value.getButtonAcceptText());
        stmt.bindString(5, value.getButtonDenyText());
      }
    };
  }

  @Override
  public void insertEntityPushScreen(final EntityPushScreen pushScreen) {
    __db.assertNotSuspendingTransaction();
    // The single insert still runs in a transaction, so a failure leaves the previous screen
    // untouched.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityPushScreen.insert(pushScreen);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntityPushScreen getOneEntityPushScreen() {
    // With LIMIT 1 at most one row is read. If several rows exist, SQLite decides which one comes
    // first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM push_screen LIMIT 1", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfHeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "headline");
      final int _cursorIndexOfMaintext = CursorUtil.getColumnIndexOrThrow(_cursor, "maintext");
      final int _cursorIndexOfButtonAcceptText = CursorUtil.getColumnIndexOrThrow(_cursor, "button_accept_text");
      final int _cursorIndexOfButtonDenyText = CursorUtil.getColumnIndexOrThrow(_cursor, "button_deny_text");
      // moveToFirst returns false on an empty table, so the method returns null.
      if(_cursor.moveToFirst()) {
        // The id is passed last, matching the entity constructor where id is the trailing
        // parameter with a default.
        return new EntityPushScreen(_cursor.getString(_cursorIndexOfHeadline), _cursor.getString(_cursorIndexOfMaintext),
            _cursor.getString(_cursorIndexOfButtonAcceptText), _cursor.getString(_cursorIndexOfButtonDenyText), _cursor.getInt(_cursorIndexOfId));
      } else {
        return null;
      }
    } finally {
      _cursor.close();
      // No LiveData keeps this statement, so it is released as soon as the read ends.
      _statement.release();
    }
  }
}
