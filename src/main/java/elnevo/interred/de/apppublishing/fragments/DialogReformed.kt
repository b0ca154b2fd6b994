/*
 * A dialog fragment whose title, message and buttons are filled in through setters, then built
 * into the layout when the dialog is created. Each text carries an int style from the companion
 * constants, and styleText turns that style into a size, a weight and a color. One button is
 * inflated per action into the button container. Tapping a button dismisses the dialog and then
 * runs the action's listener. The setters must be called before the dialog is created, because
 * later calls don't change views that are already built.
 */
package elnevo.interred.de.apppublishing.fragments

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import elnevo.interred.de.apppublishing.R

class DialogReformed : DialogFragment() {
    /**
     * Stays null unless set; a null title or message is skipped, so its view keeps whatever the
     * layout gives it.
     */
    private var title: DialogText? = null
    private var message: DialogText? = null
    /**
     * Buttons are added to the container in the order the actions were added.
     */
    private val actions = ArrayList<DialogAction>()

    fun setTitle(title: String, style: Int) {
        this.title = DialogText(title, style)
    }

    fun setMessage(message: String, style: Int) {
        this.message = DialogText(message, style)
    }

    fun addAction(action: DialogAction) {
        actions.add(action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The actions' listeners can't be saved, so a dialog rebuilt after a rotation or a process
        // restore would come back without its texts and buttons; it is closed instead.
        if (savedInstanceState != null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.dialog_reformed_layout)
        title?.let { styleText(dialog.findViewById(R.id.dialog_reformed_title), it) }
        message?.let { styleText(dialog.findViewById(R.id.dialog_reformed_message), it) }
        // If this container isn't found, the loop adds no buttons at all, since each add checks it
        // first.
        val buttonsLayout: LinearLayout? = dialog.findViewById(R.id.dialog_reformed_button_layout)
        for (action in actions) {
            // Passing the container with attachToRoot false gives the row the container's layout
            // params without attaching it; it is attached explicitly further down.
            val vertical = LayoutInflater.from(context).inflate(
                R.layout.dialog_reformed_button_layout_vertical,
                buttonsLayout,
                false
            )
            val button: Button? = vertical?.findViewById(R.id.dialog_reformed_button)
            if (button != null && buttonsLayout != null) {
                button.setOnClickListener {
                    // The listener is cleared first, so a quick second tap on the same button
                    // can't run the action twice.
                    it?.setOnClickListener(null)
                    dismiss()
                    // The listener gets null rather than the button, so it must not rely on its
                    // view argument.
                    action.listener?.onClick(null)
                }
                styleText(button, action)
                buttonsLayout.addView(vertical)
            }
        }
        return dialog
    }

    private fun styleText(textView: TextView?, text: DialogText) {
        textView?.let {
            // Only Bold changes the weight. An unknown style falls to else and is sized like
            // Default, at 18sp.
            var typeFace: Int = Typeface.NORMAL
            when (text.style) {
                Bold -> {
                    it.setTextSize(19f)
                    typeFace = Typeface.BOLD
                }
                Destructive -> {
                    it.setTextColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.dialog_destructive_red,
                            context?.theme
                        )
                    )
                    it.setTextSize(18f)
                }
                Default -> {
                    it.setTextSize(18f)
                }
                Small -> {
                    it.setTextSize(16f)
                }
                else -> {
                    it.setTextSize(18f)
                }
            }
            it.text = text.text
            // Passing the current typeface keeps the view's font family and changes only its
            // weight.
            it.setTypeface(it.typeface, typeFace)
            it.visibility = View.VISIBLE
        }
    }

    private fun styleText(textView: Button?, text: DialogAction) {
        textView?.let {
            var typeFace: Int = Typeface.NORMAL
            // The color is chosen again on each call: every style gets the standard color except
            // Destructive, which gets red.
            var textColor: Int = R.color.dialog_standard_text_color
            when (text.style) {
                Bold -> {
                    typeFace = Typeface.BOLD
                    // Button sizes run one step below the title's, for example Small is 14sp here
                    // against 16sp for a text.
                    it.textSize = 16f
                }
                Destructive -> {
                    textColor = R.color.dialog_destructive_red
                    it.textSize = 16f
                }
                Default -> {
                    it.textSize = 16f
                }
                Small -> {
                    it.textSize = 14f
                }
                else -> {
                    it.textSize = 16f
                }
            }
            it.setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    textColor,
                    context?.theme
                )
            )
            it.text = text.text
            it.setTypeface(it.typeface, typeFace)
            it.visibility = View.VISIBLE
        }
    }

    data class DialogText(
        val text: String,
        val style: Int = Default
    )

    data class DialogAction(
        val text: String,
        val style: Int = Default,
        val listener: View.OnClickListener? = null
    )

    companion object {
        const val Default = 0
        const val Bold = 1
        const val Destructive = 2
        const val Small = 3

        /**
         * Has SOURCE retention, so the annotation exists only for compile-time checks of the
         * allowed constants.
         */
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(Default, Bold, Destructive, Small)
        annotation class DialogStyles
    }

}
