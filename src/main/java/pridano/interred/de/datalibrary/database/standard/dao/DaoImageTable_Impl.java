/*
 * Implements the image_cache DAO with Room. The insert binds id, url, local path and timestamp
 * into an INSERT OR REPLACE inside a transaction. Every read builds or acquires a pooled query,
 * binds its urls and hands it to one mapping helper. That helper turns each cursor row into an
 * EntityImage and releases the query, and the single-url read then keeps only the first element.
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

import pridano.interred.de.datalibrary.database.standard.entity.EntityImage;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoImageTable_Impl implements DaoImageTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityImage> __insertionAdapterOfEntityImage;

  public DaoImageTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityImage = new EntityInsertionAdapter<EntityImage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `image_cache` (`_id`,`image_url`,`image_local_path`,`timestamp`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityImage value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindString(2, value.getImageUrl());
        stmt.bindString(3, value.getImageLocalPath());
        // A missing timestamp is stored as NULL and read back as a null Long by the mapping
        // helper.
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTimestamp());
        }
      }
    };
  }

  @Override
  public void insertImages(final EntityImage image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEntityImage.insert(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EntityImage getEntityImageWithImageUrl(final String imageUrl) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM image_cache WHERE image_url = ? LIMIT 1", 1);
    _statement.bindString(1, imageUrl);
    // An unknown url gives null.
    final List<EntityImage> _result = __queryList(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<EntityImage> getMultipleEntityImageWithImageUrls(final String[] imageUrls) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM image_cache WHERE image_url IN (");
    // One placeholder is appended per array element, so three urls give "IN (?,?,?)" and three
    // bound arguments; an empty array gives "IN ()", which SQLite accepts and which matches no
    // row.
    StringUtil.appendPlaceholders(_stringBuilder, imageUrls.length);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), imageUrls.length);
    // Placeholders are numbered from 1, in the order of the array.
    int _argIndex = 1;
    for (String _item : imageUrls) {
      // A null url is bound as NULL and matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return __queryList(_statement);
  }

  @Override
  public List<EntityImage> getMultipleEntityImageWithImageUrls(final String imageUrl1, final String imageUrl2) {
    // Wraps the two urls in a two-element array, so both go through the placeholder path above.
    // Passing the same url twice still returns its row once, since IN matches each row at most
    // once.
    return getMultipleEntityImageWithImageUrls(new String[]{imageUrl1, imageUrl2});
  }

  /**
   * Releases the statement it is given once the cursor is closed, so every caller hands over a
   * freshly acquired query and must not touch it afterwards.
   */
  private List<EntityImage> __queryList(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfImageLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "image_local_path");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<EntityImage> _result = new ArrayList<EntityImage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // _id and timestamp are read as nullable boxed values, so a NULL column does not turn into
        // 0.
        final Integer _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getInt(_cursorIndexOfId);
        final Long _tmpTimestamp = _cursor.isNull(_cursorIndexOfTimestamp) ? null : _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(new EntityImage(_tmpId, _cursor.getString(_cursorIndexOfImageUrl), _cursor.getString(_cursorIndexOfImageLocalPath), _tmpTimestamp));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
