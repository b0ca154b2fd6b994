package pridano.interred.de.datalibrary.data.old;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of the former content tree. Children stay null until one is added.
 */
public class DataObject implements Serializable {
    private int type = -1;
    private DataObjectContent content;
    private DataObjectMeta meta;
    private ArrayList<DataObject> children;

    public int getType() {
        return type;
    }

    public DataObjectContent getContent() {
        return content;
    }

    public DataObjectMeta getMeta() {
        return meta;
    }

    public ArrayList<DataObject> getChildren() {
        return children;
    }
}
