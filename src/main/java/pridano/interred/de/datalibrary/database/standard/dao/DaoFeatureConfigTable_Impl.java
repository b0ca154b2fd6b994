/*
 * Implements DaoFeatureConfigTable on a Room database holding the tables feature and
 * feature_config, where each config row is a key and value tied to a feature by its label. An
 * insert writes one config row in its own transaction. A read by label first loads the feature and
 * then, only when it exists, all of its config rows, and joins them into a
 * RelationFeatureWithConfig.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.RelationFeatureWithConfig;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature;
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoFeatureConfigTable_Impl implements DaoFeatureConfigTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityFeatureConfig> __insertionAdapterOfEntityFeatureConfig;

  public DaoFeatureConfigTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityFeatureConfig = new EntityInsertionAdapter<EntityFeatureConfig>(__db) {
      @Override
      public String createQuery() {
        // The feature named in feature_label must exist, as foreign keys are enforced.
        return "INSERT OR REPLACE INTO `feature_config` (`key`,`value`,`feature_label`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityFeatureConfig value) {
        // Key, value and feature label are bound in the order of the column list; bindString takes
        // no null, so all three must be set.
        stmt.bindString(1, value.getKey());
        stmt.bindString(2, value.getValue());
        stmt.bindString(3, value.getFeatureLabel());
      }
    };
  }

  @Override
  public void insertFeatureConfigs(final EntityFeatureConfig featureConfig) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The single row is written inside the transaction, so it is rolled back if the insert
      // throws.
      __insertionAdapterOfEntityFeatureConfig.insert(featureConfig);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RelationFeatureWithConfig getFeatureWithConfigWithLabel(final String label) {
    // Feature and configs are read in one transaction, so both come from the same state.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // LIMIT 1 means at most one feature is read, even if several rows carry this label.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM feature WHERE label = ? LIMIT 1", 1);
      _statement.bindString(1, label);
      final EntityFeature _feature;
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
        final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
        // enabled is stored as an integer and any non-zero value reads as true; with no matching
        // row, _feature is null.
        _feature = _cursor.moveToFirst() ? new EntityFeature(_cursor.getString(_cursorIndexOfLabel), _cursor.getInt(_cursorIndexOfEnabled) != 0) : null;
      } finally {
        // The feature cursor is closed before the config query starts, so only one cursor is open
        // at a time.
        _cursor.close();
        _statement.release();
      }
      // _result stays null when no feature matches, which is how an unknown label reaches the
      // caller.
      RelationFeatureWithConfig _result = null;
      if (_feature != null) {
        final RoomSQLiteQuery _configStatement = RoomSQLiteQuery.acquire("SELECT * FROM feature_config WHERE feature_label = ?", 1);
        // The configs are looked up by the label stored in the loaded feature row.
        _configStatement.bindString(1, _feature.getLabel());
        final Cursor _configCursor = DBUtil.query(__db, _configStatement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_configCursor, "key");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_configCursor, "value");
          final int _cursorIndexOfFeatureLabel = CursorUtil.getColumnIndexOrThrow(_configCursor, "feature_label");
          // A feature without config rows still gives a relation, with an empty list.
          final List<EntityFeatureConfig> _configList = new ArrayList<EntityFeatureConfig>(_configCursor.getCount());
          while(_configCursor.moveToNext()) {
            _configList.add(new EntityFeatureConfig(_configCursor.getString(_cursorIndexOfKey), _configCursor.getString(_cursorIndexOfValue),
                _configCursor.getString(_cursorIndexOfFeatureLabel)));
          }
          _result = new RelationFeatureWithConfig(_feature, _configList);
        } finally {
          _configCursor.close();
          _configStatement.release();
        }
      }
      // The transaction is marked successful after both reads, even when no feature was found;
      // nothing was written, so the commit only closes the read.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
