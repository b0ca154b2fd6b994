package pridano.interred.de.datalibrary.data;

/**
 * A purchasable product: its row id, its product id and its duration in days. Ordered by product
 * id.
 */
public class PurchaseRefactored implements Comparable<PurchaseRefactored> {
    private String dbId;
    private String id;
    private String duration;

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    @Override
    public int compareTo(PurchaseRefactored o) {
        return id.compareTo(o.id);
    }
}
