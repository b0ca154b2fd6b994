package pridano.interred.de.datalibrary.data;

import java.io.Serializable;

/**
 * A parsed response: the root of the content tree and the response header.
 */
public class ResponseObject implements Serializable {
    private DataObjectRefactored dataObject;
    private HeadObject headObject;

    public DataObjectRefactored getDataObject() {
        return dataObject;
    }

    public void setDataObject(DataObjectRefactored dataObject) {
        this.dataObject = dataObject;
    }

    public HeadObject getHeadObject() {
        return headObject;
    }
}
