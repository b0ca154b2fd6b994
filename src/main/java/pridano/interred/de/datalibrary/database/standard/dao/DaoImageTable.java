/*
 * Declares the Room access to image_cache: storing one image entry with replace on conflict, and
 * reading entries by exact image url, one url at a time or many in one query.
 */
package pridano.interred.de.datalibrary.database.standard.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import pridano.interred.de.datalibrary.database.standard.entity.EntityImage;

import java.util.List;

@Dao
public interface DaoImageTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertImages(EntityImage image);

    /**
     * Null when no image is stored for the url.
     */
    @Query("SELECT * FROM image_cache WHERE image_url = :imageUrl LIMIT 1")
    EntityImage getEntityImageWithImageUrl(String imageUrl);

    @Query("SELECT * FROM image_cache WHERE image_url IN (:imageUrls)")
    List<EntityImage> getMultipleEntityImageWithImageUrls(String[] imageUrls);

    /**
     * Shorthand for exactly two urls; it matches the same rows as the array form given both urls.
     */
    @Query("SELECT * FROM image_cache WHERE image_url IN (:imageUrl1, :imageUrl2)")
    List<EntityImage> getMultipleEntityImageWithImageUrls(String imageUrl1, String imageUrl2);
}
