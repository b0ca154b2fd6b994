package pridano.interred.de.datalibrary.data;

import pridano.interred.de.datalibrary.data.old.DataObjectContent;

import java.util.HashMap;

/**
 * Content of a node: the string fields of its superclass, the "external" pairs and an optional
 * meta object.
 */
public class DataObjectContentRefactored extends DataObjectContent {
    private HashMap<String, String> external = new HashMap<>();
    private DataObjectMetaRefactored meta;

    public void addExternalData(String key, String value) {
        external.put(key, value);
    }

    /**
     * Returns null for an unknown key.
     */
    public String getExternalData(String key) {
        return external.get(key);
    }

    public DataObjectMetaRefactored getMeta() {
        return meta;
    }

    public void setMeta(DataObjectMetaRefactored meta) {
        this.meta = meta;
    }
}
