package elnevo.interred.de.apppublishing.viewholder

import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.FontManager
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager
import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.data.SettingsItem
import java.util.ArrayList

/**
 * This viewholder fills a layout with data provided by a
 * SettingsItem object. It also sets a on click listener that inverts the state of the switch.
 */
class SwitchSettingsViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * Nullable because findViewById returns null when the layout has no settings_id_switch; every
     * use below goes through a safe call.
     */
    var switch: SwitchCompat? = itemView.findViewById(R.id.settings_id_switch)

    override fun fillWithContent(data: DataObjectRefactored?) {
        // this function does nothing as this viewholder uses only the SettingsItem object
        // to fill itself.
    }

    override fun fillWithContent(data: ArrayList<DataObjectRefactored>?) {
        // this function does nothing as this viewholder uses only the SettingsItem object
        // to fill itself.
    }

    /**
     * A null item leaves the views and any earlier listeners untouched.
     */
    override fun fillWithContentForSettings(item: SettingsItem?) {
        if (item != null) {
            val userConfigurationValue = UserConfigurationManager.getProperty(
                itemView.context,
                item.configConstant,
                item.defaultValue
            )
            // Only the exact string "true" checks the switch; any other stored or default value
            // leaves it off.
            val isEnabled = userConfigurationValue == "true"
            // Set before this binding's check listener is attached, so loading the stored value
            // does not write it back through that listener.
            switch?.setOnCheckedChangeListener(null)
            switch?.isChecked = isEnabled
            switch?.text = item.headline

            // click listener set on itemView to cover whole layout
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val newState = !(switch?.isChecked ?: false)
                    // Changing isChecked fires the check listener below, so a tap anywhere on the
                    // row is stored as well.
                    switch?.isChecked = newState
                }
            })
            // check listener to store the state when the user clicks on the switch directly
            switch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    // Stored as "true" or "false", the same form that is read back when binding.
                    UserConfigurationManager.setProperty(
                        itemView.context,
                        item.configConstant,
                        isChecked.toString()
                    )
                }
            })
            switch?.let {
                //set typefaces
                val fontManager = FontManager.getInstance(itemView.context)
                it.typeface = fontManager.settingsFont
            }
        }

    }
}
