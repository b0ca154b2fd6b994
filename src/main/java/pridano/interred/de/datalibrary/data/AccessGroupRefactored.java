package pridano.interred.de.datalibrary.data;

/**
 * An access group: its row id and its access group id.
 */
public class AccessGroupRefactored {
    private String id;
    private String dbId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }
}
