package pridano.interred.de.datalibrary.data.old;

import java.io.Serializable;

/**
 * A purchase of the former data model.
 */
public class Purchase implements Serializable {
}
