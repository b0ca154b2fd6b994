package pridano.interred.de.datalibrary.data.old;

import java.io.Serializable;

/**
 * The login of the former data model, read back from the serialized cache file.
 */
public class UserLoginRefactored implements Serializable {
}
