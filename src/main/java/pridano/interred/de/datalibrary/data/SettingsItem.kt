/*
 * Holds one settings entry's text fields and a growing list of extra strings; addExtraData appends
 * a value only when it is non-empty.
 */
package pridano.interred.de.datalibrary.data

import android.text.TextUtils

class SettingsItem(
        val type: String, val headline: String, val description: String,
        val defaultValue: String, val configConstant: String, val url: String,
        val sourceType: String, val textColor: String, val action: String) {
    val extraData = ArrayList<String>()
    fun addExtraData(singleExtraData: String) {
        if (!TextUtils.isEmpty(singleExtraData)) {
            extraData.add(singleExtraData)
        }
    }
}
