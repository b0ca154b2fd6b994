/*
 * Holds the names of two custom permissions, one for reading and one for writing content, as
 * string constants.
 */
package elnevo.interred.de.apppublishing;

public final class Manifest {

    public static final class permission {
        public static final String READ_CONTENT = "de.zva_digital.aznews.READ_CONTENT";
        public static final String WRITE_CONTENT = "de.zva_digital.aznews.WRITE_CONTENT";
    }
}
