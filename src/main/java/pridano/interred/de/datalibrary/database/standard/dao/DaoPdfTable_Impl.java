/*
 * Implements the pdf_data DAO with Room. Each entity in the list is bound to one INSERT OR
 * REPLACE, with the id and timestamp as nullable numbers and the other fields as text. The whole
 * list is written in one transaction.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import pridano.interred.de.datalibrary.database.standard.entity.EntityPdf;

import java.util.List;

@SuppressWarnings("unchecked")
public final class DaoPdfTable_Impl implements DaoPdfTable {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EntityPdf> __insertionAdapterOfEntityPdf;

  public DaoPdfTable_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntityPdf = new EntityInsertionAdapter<EntityPdf>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `pdf_data` (`_id`,`file_path`,`pdf_date`,`pdf_region`,`pdf_headline`,`pdf_overline`,`pdf_url`,`pdf_thumbnail`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EntityPdf value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindString(2, value.getFilePath());
        stmt.bindString(3, value.getPdfDate());
        stmt.bindString(4, value.getPdfRegion());
        stmt.bindString(5, value.getPdfHeadline());
        stmt.bindString(6, value.getPdfOverline());
        stmt.bindString(7, value.getPdfUrl());
        stmt.bindString(8, value.getPdfThumbnail());
        // The date is stored as milliseconds since the epoch.
        if (value.getDate() == null) {
          stmt.bindNull(9);
        } else {
          // getTime gives the millisecond count, so a Date 2500 ms after the epoch is stored as
          // 2500 in timestamp.
          stmt.bindLong(9, value.getDate().getTime());
        }
      }
    };
  }

  @Override
  public void insertEntityPdf(final List<EntityPdf> entitiesList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any entity fails to insert, setTransactionSuccessful is skipped and endTransaction
      // rolls back the whole list, so no part of it is stored.
      __insertionAdapterOfEntityPdf.insert(entitiesList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
