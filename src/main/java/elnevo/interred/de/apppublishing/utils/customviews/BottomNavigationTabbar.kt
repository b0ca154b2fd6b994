/*
 * Turns a list of navigation data objects into at most five bottom tabs, each with its own
 * selected and unselected icons and one persisted badge. setupMenuItems rebuilds the menu and
 * mainNavigationItems, which is keyed by the item's position in the source list. It also inflates
 * the badge and sets a two-state text colour. setIconForMenuItem fills iconData as images arrive,
 * dropping calls tagged with an older iteration. Clicks go through handleMenuItemClick and
 * selectMenuItem, which swap icons. deselectMenuItems greys all labels and setSelectionActive
 * restores them, using the shared colorStateNormal and selectionGreyedOut state.
 */
package elnevo.interred.de.apppublishing.utils.customviews

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import elnevo.interred.de.apppublishing.Constants
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.adapter.MainNavigationItem
import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils

import pridano.interred.de.datalibrary.data.DataObjectRefactored
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomNavigationTabbar : BottomNavigationView {

    /**
     * Text colour list saved before the labels are greyed out; setSelectionActive puts it back.
     */
    private var colorStateNormal: ColorStateList? = null
    /**
     * Keyed by menu position; each map holds drawables under "selected" and "unselected".
     */
    private val iconData = SparseArray<HashMap<String, Drawable>>()
    /**
     * Keyed by menu item id, which is the item's position in the source list, so keys have gaps
     * where items were skipped.
     */
    private val mainNavigationItems: SparseArray<MainNavigationItem> = SparseArray()
    /**
     * Highest loader iteration seen so far; icon calls with a lower value are ignored.
     */
    private var loaderIteration: Short = 0
    /**
     * Holds the id of the last clicked item, not its position; setupMenuItems checks it again
     * after a rebuild.
     */
    private var currentlySelectedItemIndex: Int = 0
    /**
     * Badge view inflated into the tab with the matching source type; if several tabs match, the
     * last one wins.
     */
    private var badgeText: TextView? = null
    /**
     * Set by resetBadgeCount so the next increment counts from "0" instead of the displayed text.
     */
    private var badgeHasBeenReset: Boolean = false
    /**
     * Guards colorStateNormal so that greying twice doesn't overwrite the saved colours with grey.
     */
    private var selectionGreyedOut: Boolean = false

    constructor(context: Context): super(context) {
        // A null tint list makes BottomNavigationView draw icons in their own colours, so the
        // selected and unselected bitmaps stay visible as loaded.
        itemIconTintList = null
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        itemIconTintList = null
    }

    fun getFirstMainNavigationItem(): MainNavigationItem? {
        // Key 0 exists only if the first source item was active and not targeted at "ios";
        // otherwise this returns null.
        return mainNavigationItems[0]
    }

    fun getNavigationItemByIndex(index: Int): MainNavigationItem {
        // A key with no stored item gives null, which fails the non-null return type with a
        // NullPointerException.
        return mainNavigationItems[index]
    }

    fun setupMenuItems(navigationItems: ArrayList<DataObjectRefactored>) {

        // Removes badges inflated by a previous setup. The badge is the third child of the item
        // view, at the same position as the stored item.
        if(mainNavigationItems.size() > 0) {
            val parentContainer = getChildAt(0) as? ViewGroup
            parentContainer?.let {
                for (i in 0 until mainNavigationItems.size()) {
                    val potentialMainNavigationItem = mainNavigationItems.valueAt(i)
                    if (potentialMainNavigationItem.sourceType == Constants.NAVIGATION_ITEM_TYPES[20]) {
                        val itemContainer = parentContainer.getChildAt(i) as? BottomNavigationItemView
                        itemContainer?.let {
                            if (itemContainer.childCount == 3) {
                                itemContainer.removeViewAt(2)
                            }
                        }
                    }
                }
            }
        }

        // Menu, items and icons are all cleared so no old drawable or item is applied to a new
        // position.
        menu.clear()
        mainNavigationItems.clear()
        iconData.clear()

        // ColorStateList uses the first state that matches, so unchecked maps to grey and checked
        // maps to the selected colour.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )
        val defaultItemGrey = Color.parseColor("#999999")
        val currTabLayoutItemColor = itemTextColor
        val selectedItemTextColor: Int? = currTabLayoutItemColor?.getColorForState(intArrayOf(android.R.attr.state_checked),
            ResourcesCompat.getColor(
            resources,
            R.color.primaryColorOne,
            context.theme
        ))

        val colors = intArrayOf(defaultItemGrey,
            selectedItemTextColor
                ?: ResourcesCompat.getColor(resources, R.color.primaryColorOne, context.theme)
        )
        val colorStateList = ColorStateList(states, colors)
        // The colours in place before this setup are saved here, so setSelectionActive returns to
        // them rather than to this new list.
        colorStateNormal = itemTextColor
        itemTextColor = colorStateList
        selectionGreyedOut = false
        var menuItemIndex = 0

        if(navigationItems.isNotEmpty()) {
            for (menuItem in navigationItems) {

                // menuItemIndex also counts skipped items. With item 0 inactive and items 1 to 5
                // active, only ids 1 to 4 are added before index 5 stops the loop.
                if(menuItemIndex < 5) { //prevents exception when there are too many menu items
                    if (!(menuItem.meta?.os_target == "ios")) {
                        if (menuItem.meta?.isActive == true) {
                            val menuItemText =
                                if (AppUtils.isTablet(context)) menuItem.content?.text else ""
                            menu.add(0, menuItemIndex, 0, menuItemText)

                            // Database-built URLs take priority for the two special source types;
                            // otherwise meta.url is used, and an empty string if both are null.
                            var url = getUrlForSourceType(menuItem.meta?.source_type) ?: menuItem.meta?.url
                            url = if (url == null) "" else url

                            val itemToAdd = MainNavigationItem(
                                menuItem.meta?.header_text,
                                menuItem.type,
                                url,
                                0, null
                            )
                            itemToAdd.sourceType = if (menuItem.meta?.source_type == null) "" else menuItem.meta?.source_type!!
                            itemToAdd.template = menuItem.meta?.template
                            mainNavigationItems.put(menuItemIndex, itemToAdd)

                        }
                    }
                }else{
                    break
                }

                menuItemIndex++

            }
            // An empty list leaves visibility unchanged.
            visibility = VISIBLE
        }

        var itemIndex = 0
        for(item in navigationItems){
            if(item.meta?.source_type != null){
                if(item.meta?.source_type == Constants.NAVIGATION_ITEM_TYPES[20]){
                    val parentContainer = getChildAt(0) as? ViewGroup
                    parentContainer?.let {
                        // itemIndex is the source-list position, and indexOfKey turns it into a
                        // view position. A skipped item gives a negative index, so getChildAt
                        // returns null and no badge is added.
                        val itemContainer = parentContainer.getChildAt(mainNavigationItems.indexOfKey(itemIndex)) as? BottomNavigationItemView
                        itemContainer?.let{
                            // With attachToRoot true, inflate returns itemContainer itself, so
                            // findViewById searches the new badge inside it.
                            badgeText = LayoutInflater.from(context).inflate(R.layout.bottom_tabbar_badge, itemContainer, true)?.findViewById(R.id.bottom_navigation_tabbar_badge_text)
                            // Shows the count persisted in SharedPreferences.
                            badgeText?.retrieveSavedText()
                        }
                    }
                }
            }
            itemIndex++
        }

        // Restores the earlier checked item; skipped when the new menu has no item with that id.
        if(menu.findItem(currentlySelectedItemIndex) != null) {
            val menuItem = menu.findItem(currentlySelectedItemIndex)
            menuItem.isChecked = true
        }
    }


    fun incrementBadgeCount(){
        // Example: saved "3" becomes "4", which is shown and saved. Text that is not a number
        // leaves the count unchanged.
        badgeText?.let{
            if(badgeHasBeenReset){
                badgeText?.text = "0"
                badgeHasBeenReset = false
            }
            if (it.visibility == View.INVISIBLE) {
                it.visibility = VISIBLE
            }
            val currVal = it.text.toString().toIntOrNull()
            currVal?.let {
                badgeText?.setAndSaveText((it+1).toString())
            }
        }
    }

    fun resetBadgeCount(){
        badgeText?.let{
            // Only the saved value becomes "0"; the displayed text stays, so badgeHasBeenReset
            // makes the next increment start from zero.
            it.visibility = INVISIBLE
            it.saveText("0")
        }
        badgeHasBeenReset = true
    }

    fun setBadgeCountTo(count: Int){
        // Changes only the displayed text; the next setupMenuItems shows the saved value again.
        badgeText?.text = count.toString()
    }


    fun deselectMenuItems(){
        //after clicking on a navigation that doesn't have an icon, doing this prevents it from remaining selected
        if(menu.size() > 0){
            for(i in 0 until menu.size()){
                val testItem = menu.getItem(i)
                // The menu item is matched by id, but its icon is looked up by position i in
                // iconData.
                if(selectedItemId == testItem.itemId){
                    iconData[i]?.get("unselected")?.let{
                        testItem.icon = it
                    }
                    break
                }
            }

            val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            )
            val defaultItemGrey = Color.parseColor("#999999")
            val colors = intArrayOf(
                defaultItemGrey, defaultItemGrey
            )
            val colorStateList = ColorStateList(states, colors)
            // The real colours are saved only on the first greying, before they are replaced.
            if(!selectionGreyedOut) colorStateNormal = itemTextColor
            selectionGreyedOut = true
            itemTextColor = colorStateList
        }
    }

    fun setSelectionActive(){
            // Before any setup or greying has stored a value, colorStateNormal is null.
            itemTextColor = colorStateNormal //restores the text colors saved before they were greyed out
            selectionGreyedOut = false
    }

    fun handleMenuItemClick(menuItem: MenuItem): MainNavigationItem? {
        currentlySelectedItemIndex = menuItem.itemId
        setSelectionActive()
        // Compares against the unselected drawable stored for the item's position. If the icon
        // differs, or no icon is stored, the click only switches to the selected icon and returns
        // null. Otherwise the item is selected and its MainNavigationItem returned.
        return if(iconData[mainNavigationItems.indexOfKey(menuItem.itemId)]?.get("unselected") != menuItem.icon){
            makeSureIconIsSelected(menuItem)
            null
        }else{
            selectMenuItem(menuItem)
            mainNavigationItems[menuItem.itemId]
        }
    }

    fun setIconForMenuItem(menuIndex: Int, iconName: String?, iteration: Short) {

        // Indexes outside the current menu are ignored.
        if(menuIndex < menu.size()){
            Log.d("JOJO", "INDEX: $menuIndex : ${menu.size()}")
            //a newer iteration discards the icons of older ones
            if(iteration > loaderIteration){
                // Example: iteration 2 arriving while loaderIteration is 1 clears all stored icons
                // and is accepted; a later call with 1 is dropped.
                loaderIteration = iteration
                iconData.clear()
            }
            else if(iteration < loaderIteration){ //if called before the newest iteration, don't set the icon
                return
            }
                iconName?.let {
                    if(iconData[menuIndex] == null) iconData.put(menuIndex, HashMap())
                    val loadedIcon =
                        BitmapDrawable(resources, ImageLoader.getCachedBitmap(iconName))
                    val menuItem = menu.getItem(menuIndex)
                    val isSelected = menuItem.isChecked

                    // Names containing "_selected" are the selected variant. Each drawable is
                    // shown at once only if it matches the item's checked state, but is always
                    // stored for later swaps.
                    if (!it.contains("_selected")) {
                        if (!isSelected) {
                            menuItem.icon = loadedIcon
                        }
                        iconData[menuIndex]!!["unselected"] = loadedIcon
                    } else {
                        if (isSelected) {
                            menuItem.icon = loadedIcon
                        }
                        iconData[menuIndex]!!["selected"] = loadedIcon
                    }
            }

        }

    }

    fun selectMenuItem(menuItem: MenuItem): Boolean
    {
        if(menu.size() > 0) {
            val size: Int = menu.size()
            // Every other item gets its unselected icon back, and the given item is checked and
            // shows its selected icon.
            for (i in 0 until size) {
                val tempMenuItem: MenuItem = menu.getItem(i)
                if (tempMenuItem != menuItem) {
                    val currItemIcon = tempMenuItem.icon
                    iconData[i]?.get("unselected")?.let{
                        if(currItemIcon != iconData[i]!!["unselected"]){
                            tempMenuItem.setIcon(iconData[i]!!["unselected"])
                        }
                    }
                } else {
                    tempMenuItem.isChecked = true
                    iconData[i]?.get("selected")?.let{
                        tempMenuItem.setIcon(iconData[i]!!["selected"])
                    }
                }
            }
        }
        return true
    }

    private fun makeSureIconIsSelected(item: MenuItem): Boolean{
        // Converts the item id to a position, the same way handleMenuItemClick looks up iconData.
        val itemKey = mainNavigationItems.indexOfKey(item.itemId)
        if(iconData[itemKey] != null) {
            if (iconData[itemKey]!!["selected"] != item.icon) {
                item.icon = iconData[itemKey]!!["selected"]
            }
        }
        return true
    }

    private fun getUrlForSourceType(sourceType: String?): String? {
        return when{
            // For source types 18 and 19 of NAVIGATION_ITEM_TYPES, builds a URI from the stored
            // "currSchemeAndHost" and "kiosk" rows. It returns null if either row or the database
            // instance is missing, so the caller falls back to meta.url.
            sourceType == Constants.NAVIGATION_ITEM_TYPES[19] || sourceType == Constants.NAVIGATION_ITEM_TYPES[18] -> {
                val database = DatabaseStandard.getInstance(context)
                val currSchemeAndHost = database
                    ?.daoUrlTable()?.getUrlWithKey("currSchemeAndHost")
                val kioskExtension = database
                    ?.daoUrlTable()?.getUrlWithKey("kiosk")
                return if(currSchemeAndHost != null && kioskExtension != null){
                    NetworkUtils.buildNetworkUri(
                        currSchemeAndHost.value,
                        kioskExtension.value
                    ).toString()
                }else{
                    null
                }
            }
            else -> {
                null
            }
        }
    }

}
