package pridano.interred.de.datalibrary.database.standard.entity

/**
 * The texts of the push screen. The id defaults to 0, so storing a new screen replaces the old
 * one.
 */
data class EntityPushScreen(
        var headline: String,
        var maintext: String,
        var buttonAcceptText: String,
        var buttonDenyText: String,
        var id: Int = 0)
