package pridano.interred.de.datalibrary.data;

import java.io.Serializable;

/**
 * An entry of a table of contents or of the region list, passed between activities.
 */
public class OutlineData implements Serializable {
}
