/*
 * Carries ad unit settings, all as strings; Serializable for passing between components.
 */
package pridano.interred.de.datalibrary.data

import java.io.Serializable

class AdObject(
    val unitId: String,
    val layout: String,
    val time: String,
    val touches: String,
    val type: String
) : Serializable
