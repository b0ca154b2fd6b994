/*
 * Renders one settings row as a styled caption and turns a tap into an action chosen from its
 * SettingsItem. Items of type button run a named action; only copy_firebase_token is handled, and
 * it fetches the Firebase instance ID token asynchronously and copies it to the clipboard. All
 * other items are routed by URL. A mapped internal resource opens its activity, an external URL
 * opens the first other app that can view it, and any other non-empty URL opens ContentActivity.
 * When no intent results, an error dialog appears.
 */
package elnevo.interred.de.apppublishing.viewholder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import elnevo.interred.de.apppublishing.ContentActivity
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.WelcomeScreenActivity
import elnevo.interred.de.apppublishing.utils.FontManager

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.SettingsItem

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

class PassViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private var caption: TextView? = null
    /**
     * Stored by fillWithContentForSettings and read on every tap, so the click handler acts on the
     * most recently bound item.
     */
    private var theSettingsItem: SettingsItem? = null

    /**
     * Maps internal resource URLs to activities. It is checked before sourceType, so a mapped URL
     * ignores its source type.
     */
    private val actionHashMap = hashMapOf<String, Class<*>>(
            "res://onboarding_tour" to WelcomeScreenActivity::class.java
    )

    init {
        caption = itemView.findViewById(R.id.pass_text_view)
    }

    override fun fillWithContent(data: DataObjectRefactored?) {

    }

    override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {

    }

    override fun fillWithContentForSettings(item: SettingsItem?) {
        // caption text, color and font
        theSettingsItem = item
        caption?.text = item?.headline ?: ""
        // A color such as FF0000 becomes #FF0000 before parsing; a null or empty color leaves the
        // caption's current color.
        if (item?.textColor != null && item.textColor != "") {
            var theColor = item.textColor
            if (!theColor.startsWith("#")) theColor = "#" + theColor
            caption?.setTextColor(Color.parseColor(theColor))
        }

        // Also set for a null item; a tap then routes an empty URL and ends in the error dialog.
        itemView.setOnClickListener {
            chooseActionToTake()
        }

        caption?.let {
            val fontManager = FontManager.getInstance(itemView.context)
            it.typeface = fontManager.settingsFont
        }

        super.fillWithContentForSettings(item)
    }

    private fun chooseActionToTake() {
        // A button whose action is anything other than copy_firebase_token does nothing when
        // tapped.
        if (theSettingsItem?.type == "button") {
            // button action
            buttonAction()
        } else {
            chooseStartingView(theSettingsItem?.url ?: "", theSettingsItem?.sourceType ?: "")
        }
    }

    private fun buttonAction() {
        if (theSettingsItem?.action == "copy_firebase_token") {
            copyFirebaseTokenToClipboard()
        }
    }

    private fun copyFirebaseTokenToClipboard() {

        // The listener runs later, when the task completes. A failed task or a null token shows
        // the error dialog; otherwise the token goes on the clipboard and a toast confirms it.
        FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                    if (!task.isSuccessful) {
                        showErrorAlert()
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    if (token != null) {
                        val clipboard = itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Firebase Instance Token", token)
                        clipboard.setPrimaryClip(clip)

                        Toast.makeText(itemView.context,
                                itemView.context.resources.getString(R.string.firebase_token_copied_toast_message),
                                Toast.LENGTH_SHORT).show()
                    } else {
                        showErrorAlert()
                    }
                })

    }

    private val showErrorAlertListener = DialogInterface.OnClickListener { _, _ ->
        // nothing to do, the dialog closes itself
    }

    private fun showErrorAlert() {
        AlertDialog.Builder(itemView.context)
                .setTitle(R.string.settings_error_no_activity_title)
                .setMessage(R.string.settings_error_no_activity_message)
                .setPositiveButton(R.string.ok, showErrorAlertListener)
                .show()
    }

    private fun chooseStartingView(url: String, sourceType: String) {

        val action = actionHashMap[url]

        var theIntent: Intent? = null
        if (action == null) {
            if (url != "") {
                if (sourceType == "external") {
                    val otherIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // Lists the activities able to view the URL and takes the first one from
                    // another package. The loop stops there even if that package has no launch
                    // intent, which leaves theIntent null.
                    val list = itemView.context.packageManager.queryIntentActivities(otherIntent, 0)
                    for (i in list) {
                        if (i != null && i.activityInfo.packageName != itemView.context.packageName) {
                            // start this application
                            theIntent = itemView.context.packageManager.getLaunchIntentForPackage(i.activityInfo.packageName)
                            if (theIntent != null) {
                                // Turns the package's launch intent into a view intent carrying
                                // the URL, so the chosen app opens the URL directly.
                                theIntent.action = Intent.ACTION_VIEW
                                theIntent.data = Uri.parse(url)
                            }
                            break
                        }
                    }

                } else {
                    // Any source type other than external, including an empty one, goes to
                    // ContentActivity with URL and SOURCE_TYPE extras.
                    theIntent = Intent(itemView.context, ContentActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("URL", url)
                    bundle.putString("SOURCE_TYPE", sourceType)
                    theIntent.putExtras(bundle)
                }
            }
        } else {
            // e.g. onboarding
            theIntent = Intent(itemView.context, action)
        }

        // A null intent covers an empty URL, no other app able to view an external URL, or a
        // chosen app without a launch intent.
        if (theIntent != null) {
            startActivity(theIntent)
        } else {
            showErrorAlert()
        }
    }

}
