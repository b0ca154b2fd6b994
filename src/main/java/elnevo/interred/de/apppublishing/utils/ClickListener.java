package elnevo.interred.de.apppublishing.utils;

import elnevo.interred.de.apppublishing.adapter.MainNavigationItem;

/**
 * What the drawer reports to its activity: a clicked item, a request to hide the keyboard and a
 * query typed into its search row.
 */
public interface ClickListener {
    void onClick(MainNavigationItem item);

    void closeKeyboard();

    void onSearch(String query);
}
