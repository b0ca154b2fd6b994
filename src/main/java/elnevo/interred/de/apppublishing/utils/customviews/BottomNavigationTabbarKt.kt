/*
 * Keeps the badge count as one string in a private SharedPreferences file, which the tab bar reads
 * back on each setup.
 */
package elnevo.interred.de.apppublishing.utils.customviews

import android.content.Context
import android.view.View
import android.widget.TextView

fun TextView.setAndSaveText(textToSet: String){
    text = textToSet
    saveText(textToSet)
}

fun TextView.saveText(textToSet: String){
    val prefs = context.getSharedPreferences("downloadBadgeCount", Context.MODE_PRIVATE) //persists the badge count
    prefs.edit().putString("downloadBadgeCount", textToSet).apply()
}
fun TextView.retrieveSavedText(){
    val prefs = context.getSharedPreferences("downloadBadgeCount", Context.MODE_PRIVATE)
    val savedVal = prefs.getString("downloadBadgeCount", "0")
    text = savedVal
    // The badge is shown for any saved value other than "0", but is never hidden here.
    if(text != "0") visibility = View.VISIBLE
}
