/*
 * Carries out DaoRegions on the RoomDatabase. Each write runs inside its own transaction. Inserts
 * use INSERT OR REPLACE statements, and the delete reuses one shared prepared statement. Both
 * queries read their rows through __regionsFromCursor, which maps the columns by name into the
 * constructor of EntityRegionsComplex. The LiveData query keeps its statement alive for as long as
 * the LiveData exists.
 */
package elnevo.interred.de.apppublishing.utils.database.regions;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DaoRegions_Impl implements DaoRegions {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityRegionsComplex> __insertionAdapterOfEntityRegionsComplex;

  private final EntityInsertionAdapter<EntityPermissionsForRegionsComplex> __insertionAdapterOfEntityPermissionsForRegionsComplex;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntityRegions;

  public DaoRegions_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Fills the 13 placeholders in the column order of the INSERT below.
    this.__insertionAdapterOfEntityRegionsComplex = new EntityInsertionAdapter<EntityRegionsComplex>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `regions` (`region_id`,`label`,`sublabel`,`url`,`abo_order_url`,`base_url`,`kiosk_url`,`search_url`,`auth_login_url`,`auth_permission_url`,`auth_register_url`,`auth_product_buy_url`,`image`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityRegionsComplex value) {
        // region_id is bound directly, without the null branch the other columns get, so entities
        // reaching this insert need a non-null id.
        stmt.bindString(1, value.getRegionId());
        final String[] _values = {value.getLabel(), value.getSublabel(), value.getUrl(), value.getAboOrderUrl(), value.getBaseUrl(),
            value.getKioskUrl(), value.getSearchUrl(), value.getAuthLoginUrl(), value.getAuthPermissionUrl(), value.getAuthRegisterUrl(),
            value.getAuthProductBuyUrl(), value.getImage()};
        // The array starts at label, so its index is shifted by 2: label (_i = 0) goes to
        // placeholder 2 and image (_i = 11) to placeholder 13. A null value is bound as SQL NULL.
        for (int _i = 0; _i < _values.length; _i++) {
          if (_values[_i] == null) {
            stmt.bindNull(_i + 2);
          } else {
            stmt.bindString(_i + 2, _values[_i]);
          }
        }
      }
    };
    this.__insertionAdapterOfEntityPermissionsForRegionsComplex = new EntityInsertionAdapter<EntityPermissionsForRegionsComplex>(__db) {
      @Override
      public String createQuery() {
        // A pair that conflicts with a stored one is replaced, so inserting the same permissions
        // again does not fail.
        return "INSERT OR REPLACE INTO `permissions_for_regions` (`region_id`,`permission`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityPermissionsForRegionsComplex value) {
        stmt.bindString(1, value.getRegionId());
        stmt.bindString(2, value.getPermission());
      }
    };
    this.__preparedStmtOfDeleteAllEntityRegions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM regions";
      }
    };
  }

  @Override
  public void insertEntitiesRegions(final List<EntityRegionsComplex> regions) {
    // Room throws here if a suspending transaction is open on this thread.
    __db.assertNotSuspendingTransaction();
    // The whole list goes in one transaction: if any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityRegionsComplex.insert(regions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertEntitiesPermissions(final List<EntityPermissionsForRegionsComplex> permissions) {
    __db.assertNotSuspendingTransaction();
    // As with regions, all permissions of one call are committed together or not at all.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityPermissionsForRegionsComplex.insert(permissions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllEntityRegions() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared pool and must be given back by release, which the
    // finally block does even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntityRegions.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEntityRegions.release(_stmt);
    }
  }

  @Override
  public EntityRegionsComplex getOneEntityRegion(final String regionId) {
    // The 1 is the number of arguments, matching the single placeholder bound on the next line.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM regions WHERE region_id = ? LIMIT 1", 1);
    _statement.bindString(1, regionId);
    __db.assertNotSuspendingTransaction();
    // The cursor is read on the calling thread, and this works on the main thread only because the
    // database allows main-thread queries.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<EntityRegionsComplex> _result = __regionsFromCursor(_cursor);
      // LIMIT 1 gives at most one row; no match leaves the list empty and returns null.
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<EntityRegionsComplex>> getAllEntityRegionsLiveData() {
    // The statement is acquired once here and reused every time the LiveData re-runs the callable,
    // so it is not released after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM regions", 0);
    // Only changes to the regions table trigger a new query; false means the callable runs outside
    // a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"regions"}, false, new Callable<List<EntityRegionsComplex>>() {
      @Override
      public List<EntityRegionsComplex> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __regionsFromCursor(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is returned to the pool only when the callable object is finalized,
        // because the LiveData may call it again at any time before then.
        _statement.release();
      }
    });
  }

  /**
   * Each index is looked up once by column name, and a missing column throws, so a schema change
   * fails loudly rather than shifting the values.
   */
  private static List<EntityRegionsComplex> __regionsFromCursor(Cursor _cursor) {
    final int _cursorIndexOfRegionId = CursorUtil.getColumnIndexOrThrow(_cursor, "region_id");
    final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
    final int _cursorIndexOfSublabel = CursorUtil.getColumnIndexOrThrow(_cursor, "sublabel");
    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
    final int _cursorIndexOfAboOrderUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "abo_order_url");
    final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "base_url");
    final int _cursorIndexOfKioskUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "kiosk_url");
    final int _cursorIndexOfSearchUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "search_url");
    final int _cursorIndexOfAuthLoginUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_login_url");
    final int _cursorIndexOfAuthPermissionUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_permission_url");
    final int _cursorIndexOfAuthRegisterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_register_url");
    final int _cursorIndexOfAuthProductBuyUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_product_buy_url");
    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
    // The list is sized to the cursor's row count, so it does not grow while it is filled.
    final List<EntityRegionsComplex> _result = new ArrayList<EntityRegionsComplex>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      // The arguments follow the constructor's order; a NULL column comes back from getString as
      // null.
      _result.add(new EntityRegionsComplex(_cursor.getString(_cursorIndexOfRegionId), _cursor.getString(_cursorIndexOfLabel),
          _cursor.getString(_cursorIndexOfSublabel), _cursor.getString(_cursorIndexOfUrl), _cursor.getString(_cursorIndexOfAboOrderUrl),
          _cursor.getString(_cursorIndexOfBaseUrl), _cursor.getString(_cursorIndexOfKioskUrl), _cursor.getString(_cursorIndexOfSearchUrl),
          _cursor.getString(_cursorIndexOfAuthLoginUrl), _cursor.getString(_cursorIndexOfAuthPermissionUrl),
          _cursor.getString(_cursorIndexOfAuthRegisterUrl), _cursor.getString(_cursorIndexOfAuthProductBuyUrl), _cursor.getString(_cursorIndexOfImage)));
    }
    return _result;
  }
}
