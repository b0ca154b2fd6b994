package pridano.interred.de.datalibrary.data;

import java.io.Serializable;

/**
 * The "header" part of a response.
 */
public class HeadObject implements Serializable {
    private String checksum;

    public String getChecksum() {
        return checksum;
    }
}
