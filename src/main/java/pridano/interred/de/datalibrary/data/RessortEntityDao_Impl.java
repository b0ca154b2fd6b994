/*
 * Implements RessortEntityDao on a Room database holding ressort_entity, with the columns
 * ressortId, label and active. The constructor builds three statements once, and every call shares
 * them: an insert that replaces a row with the same ressortId, an update keyed by ressortId, and a
 * delete of all rows. Each write runs in its own transaction, and the read turns every cursor row
 * back into a RessortEntity.
 */
package pridano.interred.de.datalibrary.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RessortEntityDao_Impl implements RessortEntityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RessortEntity> __insertionAdapterOfRessortEntity;

  private final EntityDeletionOrUpdateAdapter<RessortEntity> __updateAdapterOfRessortEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRessortEntities;

  public RessortEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRessortEntity = new EntityInsertionAdapter<RessortEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ressort_entity` (`ressortId`,`label`,`active`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RessortEntity value) {
        // Positions 1 to 3 follow the column list of the query; bindString takes no null, so both
        // ressortId and label must be set.
        stmt.bindString(1, value.getRessortId());
        stmt.bindString(2, value.getLabel());
        // true is stored as 1 and false as 0; getAllRessortEntities reads any non-zero value back
        // as true.
        stmt.bindLong(3, value.getActive() ? 1 : 0);
      }
    };
    this.__updateAdapterOfRessortEntity = new EntityDeletionOrUpdateAdapter<RessortEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ressort_entity` SET `ressortId` = ?,`label` = ?,`active` = ? WHERE `ressortId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RessortEntity value) {
        stmt.bindString(1, value.getRessortId());
        stmt.bindString(2, value.getLabel());
        stmt.bindLong(3, value.getActive() ? 1 : 0);
        // The same id is also written to position 1, so this update can never change a row's key.
        stmt.bindString(4, value.getRessortId());
      }
    };
    this.__preparedStmtOfDeleteAllRessortEntities = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM ressort_entity";
      }
    };
  }

  @Override
  public void insertRessortEntities(final List<RessortEntity> entities) {
    // Room rejects this blocking call inside a suspending transaction; the rows are committed only
    // when setTransactionSuccessful is reached, so if any insert throws, the whole list is rolled
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRessortEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRessortEntity(final RessortEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfRessortEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRessortEntities() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally after endTransaction, so it can be handed out
    // again even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRessortEntities.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRessortEntities.release(_stmt);
    }
  }

  @Override
  public List<RessortEntity> getAllRessortEntities() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ressort_entity", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRessortId = CursorUtil.getColumnIndexOrThrow(_cursor, "ressortId");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
      // The list is sized from the cursor's row count, and an empty table gives an empty list, not
      // null.
      final List<RessortEntity> _result = new ArrayList<RessortEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new RessortEntity(_cursor.getString(_cursorIndexOfRessortId), _cursor.getString(_cursorIndexOfLabel),
            _cursor.getInt(_cursorIndexOfActive) != 0));
      }
      return _result;
    } finally {
      // The cursor and the query are released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
