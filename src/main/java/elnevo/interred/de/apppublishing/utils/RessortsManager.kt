package elnevo.interred.de.apppublishing.utils

import android.content.Context

import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

import pridano.interred.de.datalibrary.data.RessortEntity
import pridano.interred.de.datalibrary.data.RessortEntityDatabase

/**
 * The user's ressorts: the config's ressorts (provider table RESSORTS, KEY = id, VALUE = label) in
 * the order and with the on/off state the user chose, kept in ressort.db.
 */
object RessortsManager {

    /**
     * The stored ressorts that the config still names, in the stored order, with the config's
     * labels; ressorts new in the config follow, switched on. The result is stored again. Without
     * config ressorts the stored ones are returned as they are.
     */
    fun getUserSortedRessortEntities(context: Context): Collection<RessortEntity> {
        val stored = RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.getAllRessortEntities() ?: listOf()

        val configRessorts = LinkedHashMap<String, String>()
        val cursor = context.contentResolver.query(ConfigContract.RessortEntry.CONTENT_URI,
                arrayOf("KEY", "VALUE"), null, null, null)
        cursor?.use {
            while (it.moveToNext()) {
                configRessorts[it.getString(0)] = it.getString(1)
            }
        }
        if (configRessorts.isEmpty()) {
            return stored
        }

        val result = ArrayList<RessortEntity>()
        for (entity in stored) {
            configRessorts[entity.ressortId]?.let { label ->
                entity.label = label
                result.add(entity)
            }
        }
        for ((id, label) in configRessorts) {
            if (result.none { it.ressortId == id }) {
                result.add(RessortEntity(id, label, true))
            }
        }
        deleteAndSetRessortEntities(context, result)
        return result
    }

    /**
     * Replaces the stored ressorts by these, in this order.
     */
    fun deleteAndSetRessortEntities(context: Context, entities: ArrayList<RessortEntity>) {
        val dao = RessortEntityDatabase.getInstance(context)?.ressortEntityDao() ?: return
        dao.deleteAllRessortEntities()
        dao.insertRessortEntities(entities)
    }

    fun updateOneEntity(context: Context, entity: RessortEntity) {
        RessortEntityDatabase.getInstance(context)?.ressortEntityDao()?.updateRessortEntity(entity)
    }
}
