package pridano.interred.de.datalibrary.database.standard.entity;

/**
 * A downloaded image: its url and where the file is stored. A null id lets SQLite assign one on
 * insert.
 */
public class EntityImage {
    private Integer id;
    private String imageUrl;
    private String imageLocalPath;
    private Long timestamp;

    public EntityImage(Integer id, String imageUrl, String imageLocalPath) {
        this(id, imageUrl, imageLocalPath, System.currentTimeMillis());
    }

    public EntityImage(Integer id, String imageUrl, String imageLocalPath, Long timestamp) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.imageLocalPath = imageLocalPath;
        this.timestamp = timestamp;
    }

    public Integer getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageLocalPath() {
        return imageLocalPath;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * The local path, as the third component.
     */
    public String component3() {
        return imageLocalPath;
    }
}
