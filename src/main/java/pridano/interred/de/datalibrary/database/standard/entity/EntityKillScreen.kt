package pridano.interred.de.datalibrary.database.standard.entity

/**
 * One kill-screen entry: the app version it blocks and its link.
 */
data class EntityKillScreen(
        var id: Int?,
        var version: String?,
        var linkUrl: String?,
        var linkTitle: String?,
        var linkText: String?,
        var linkActive: Int?,
        var deactivateApp: Int?)
