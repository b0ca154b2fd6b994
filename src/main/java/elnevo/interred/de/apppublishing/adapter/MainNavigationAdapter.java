/*
 * Flattens the server's navigation tree into navigationItems and wraps it in visibleItems, the
 * list that every position refers to. buildVisibleItems recomputes visibleItems after setData or
 * setInstalledModules. setWeatherData, setWeatherActive and setSearchActive change only what the
 * head or search row binds, so they refresh only position 0 or 1. Taps reach onItemClicked as an
 * ItemClickSupport listener and searches come through the search field's editor action; both go to
 * the ClickListener set by setOnClickListener. The selection is one item reference, compared by
 * identity when binding.
 */
package elnevo.interred.de.apppublishing.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;
import elnevo.interred.de.apppublishing.utils.ClickListener;
import elnevo.interred.de.apppublishing.utils.ItemClickSupport;

import pridano.interred.de.datalibrary.data.DataObjectContentRefactored;
import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The drawer: a head row that closes it and shows the weather, the search row, the server's
 * navigation entries (their sub-entries indented below them), then settings, premium and logout.
 * Premium and logout open activities of feature modules and are shown only when their module is
 * installed. Positions 0 and 1 always hold the head and the search row, so the first entry of
 * the server sits at position 2.
 */
public class MainNavigationAdapter extends RecyclerView.Adapter<MainNavigationAdapter.NavigationViewHolder> implements ItemClickSupport.OnItemClickListener {
    /**
     * Only these two get their own RecyclerView view type; every other item, including settings,
     * premium and logout, uses the entry layout.
     */
    public static final int VIEW_TYPE_CLOSE = 13;
    public static final int VIEW_TYPE_SEARCH = 14;
    public static final int VIEW_TYPE_SETTINGS = 15;
    public static final int VIEW_TYPE_LOGOUT = 16;
    public static final int VIEW_TYPE_PREMIUM = 21;

    public static final String MODULE_USER_MANAGEMENT = "UserManagement";
    public static final String MODULE_IN_APP_PURCHASE = "InAppPurchaseModule";

    /**
     * Head and search rows, the server entries, then settings and the optional module entries, in
     * that order.
     */
    private final ArrayList<MainNavigationItem> visibleItems = new ArrayList<>();
    /**
     * Server entries in display order, each with its depth level.
     */
    private final ArrayList<MainNavigationItem> navigationItems = new ArrayList<>();
    /**
     * Names of installed modules, checked against the MODULE_ constants.
     */
    private Set<String> installedModules = new HashSet<>();
    private ClickListener clickListener;
    /**
     * Compared by reference in onBindViewHolder, so it must be an instance taken from
     * visibleItems.
     */
    private MainNavigationItem currentlySelectedItem;
    private boolean weatherActive = true;
    private boolean searchActive = true;
    private String weatherText;

    public MainNavigationAdapter() {
        // Even before any data arrives, the drawer has its head, search and settings rows.
        buildVisibleItems();
    }

    public void setData(ResponseObject responseObject) {
        navigationItems.clear();

        if (responseObject != null && responseObject.getDataObject() != null) {
            // Top-level children start at level 0.
            addItems(responseObject.getDataObject().getChildren(), 0);
        }

        buildVisibleItems();
    }

    /**
     * Walks the tree depth-first and adds each entry before its sub-entries: A with children A1
     * and A2, then B, gives A(0), A1(1), A2(1), B(0).
     */
    private void addItems(ArrayList<DataObjectRefactored> children, int level) {
        if (children == null) {
            return;
        }

        for (DataObjectRefactored child : children) {
            DataObjectMetaRefactored meta = child.getMeta();

            // entries for the other platform and inactive ones are left out, as in the tab bar
            if (meta == null || "ios".equals(meta.getOs_target()) || !meta.isActive()) {
                // The continue comes before the recursion, so a skipped entry hides its whole
                // subtree.
                continue;
            }

            String headerText = meta.getHeader_text();
            // A missing header_text falls back to the content's text; both may be null, which
            // gives an untitled row.
            if (headerText == null && child.getContent() != null) {
                headerText = child.getContent().getText();
            }

            // an empty access group list means the entry is open to all
            ArrayList<String> accessGroups = meta.getAccess_Groups();
            if (accessGroups != null && accessGroups.isEmpty()) {
                accessGroups = null;
            }

            MainNavigationItem item = new MainNavigationItem(headerText, child.getType(), meta.getUrl(), level, accessGroups);
            item.setSourceType(meta.getSource_type());
            item.setTemplate(meta.getTemplate());
            navigationItems.add(item);

            addItems(child.getChildren(), level + 1);
        }
    }

    private void buildVisibleItems() {
        visibleItems.clear();
        // New instances on every rebuild, so a selected head, settings or module row no longer
        // matches currentlySelectedItem afterwards; server entries keep their identity until the
        // next setData.
        visibleItems.add(new MainNavigationItem(null, VIEW_TYPE_CLOSE, null, 0, null));
        visibleItems.add(new MainNavigationItem(null, VIEW_TYPE_SEARCH, null, 0, null));
        visibleItems.addAll(navigationItems);
        visibleItems.add(new MainNavigationItem("Einstellungen", VIEW_TYPE_SETTINGS, null, 0, null));

        if (installedModules.contains(MODULE_IN_APP_PURCHASE)) {
            visibleItems.add(new MainNavigationItem("Premium", VIEW_TYPE_PREMIUM, null, 0, null));
        }

        if (installedModules.contains(MODULE_USER_MANAGEMENT)) {
            visibleItems.add(new MainNavigationItem("Abmelden", VIEW_TYPE_LOGOUT, null, 0, null));
        }

        notifyDataSetChanged();
    }

    /**
     * Shows the location and today's forecast of a weather JSON in the head row.
     */
    public void setWeatherData(ResponseObject responseObject) {
        // Reset first, so a null response hides the weather line.
        weatherText = null;

        DataObjectRefactored weather = responseObject != null ? responseObject.getDataObject() : null;
        if (weather != null) {
            StringBuilder builder = new StringBuilder();
            if (weather.getContent() != null && weather.getContent().getText() != null) {
                builder.append(weather.getContent().getText());
            }

            if (weather.getChildren() != null && !weather.getChildren().isEmpty()) {
                // Only the first child is read, taken as today.
                DataObjectRefactored today = weather.getChildren().get(0);
                String maxTemperature = findText(today, "headline");
                String forecast = findText(today, "text");

                if (forecast != null) {
                    // Pieces are joined with " · ": location "X", forecast "Y" and maximum "Z"
                    // give "X · Y · Z", and a missing piece leaves no separator behind.
                    builder.append(builder.length() > 0 ? " · " : "").append(forecast);
                }
                if (maxTemperature != null) {
                    builder.append(builder.length() > 0 ? " · " : "").append(maxTemperature);
                }
            }

            // May be empty when nothing was found, which the head row treats like null.
            weatherText = builder.toString();
        }

        // The head row is always at position 0, so only that row is rebound.
        notifyItemChanged(0);
    }

    /**
     * Returns the text of the first child whose type index names typeName in
     * DataObjectRefactored.types; the range check keeps a negative or too large type from indexing
     * outside that array.
     */
    private String findText(DataObjectRefactored parent, String typeName) {
        if (parent.getChildren() != null) {
            for (DataObjectRefactored child : parent.getChildren()) {
                DataObjectContentRefactored content = child.getContent();
                if (content != null && child.getType() >= 0 && child.getType() < DataObjectRefactored.types.length
                        && DataObjectRefactored.types[child.getType()].equals(typeName)) {
                    return content.getText();
                }
            }
        }
        return null;
    }

    public void setWeatherActive(boolean weatherActive) {
        this.weatherActive = weatherActive;
        notifyItemChanged(0);
    }

    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;
        notifyItemChanged(1);
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void removeOnClickListener() {
        this.clickListener = null;
    }

    public void setInstalledModules(Set<String> installedModules) {
        // Null means no modules, which drops Premium and Logout.
        this.installedModules = installedModules != null ? installedModules : new HashSet<String>();
        buildVisibleItems();
    }

    public MainNavigationItem getVisibleItemAtPosition(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        if (position >= 0 && position < visibleItems.size()) {
            return visibleItems.get(position);
        }
        return null;
    }

    /**
     * Marks the entry that equals a restored item (same source type, title and url).
     */
    public void highlightItem(MainNavigationItem item) {
        if (item == null) {
            return;
        }

        // The instance found in visibleItems, not the given one, becomes selected, since binding
        // compares by identity; only the first match is taken.
        for (MainNavigationItem visibleItem : visibleItems) {
            if (equal(visibleItem.getSourceType(), item.getSourceType())
                    && equal(visibleItem.getHeaderText(), item.getHeaderText())
                    && equal(visibleItem.getUrl(), item.getUrl())) {
                selectCurrentlySelectedItem(visibleItem);
                break;
            }
        }
    }

    private static boolean equal(String a, String b) {
        // Null-tolerant equality: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    public void selectCurrentlySelectedItem(MainNavigationItem item) {
        currentlySelectedItem = item;
        // The whole list is rebound because the row of the previous selection is not tracked.
        notifyDataSetChanged();
    }

    public void deselectCurrentlySelectedItem() {
        currentlySelectedItem = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = visibleItems.get(position).getViewType();
        if (viewType == VIEW_TYPE_CLOSE || viewType == VIEW_TYPE_SEARCH) {
            return viewType;
        }
        // Every other entry, from the server or added locally, shares view type 0.
        return 0;
    }

    @NonNull
    @Override
    public NavigationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_CLOSE) {
            return new NavigationViewHolder(inflater.inflate(R.layout.main_navigation_head_item, parent, false));
        } else if (viewType == VIEW_TYPE_SEARCH) {
            return new NavigationViewHolder(inflater.inflate(R.layout.main_navigation_search_item, parent, false));
        }
        return new NavigationViewHolder(inflater.inflate(R.layout.main_navigation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NavigationViewHolder holder, int position) {
        MainNavigationItem item = visibleItems.get(position);

        if (item.getViewType() == VIEW_TYPE_CLOSE) {
            TextView weather = holder.itemView.findViewById(R.id.main_navigation_weather_text);
            boolean showWeather = weatherActive && weatherText != null && !weatherText.isEmpty();
            weather.setText(showWeather ? weatherText : "");
            weather.setVisibility(showWeather ? View.VISIBLE : View.GONE);
        } else if (item.getViewType() == VIEW_TYPE_SEARCH) {
            final EditText searchField = holder.itemView.findViewById(R.id.main_navigation_search_field);
            searchField.setVisibility(searchActive ? View.VISIBLE : View.GONE);
            // Set anew on each bind; clickListener is read only when the action fires, so a
            // listener set later still receives the search.
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action with non-empty text is consumed; anything else
                    // returns false and falls to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText() != null && v.getText().length() > 0 && clickListener != null) {
                        clickListener.closeKeyboard();
                        clickListener.onSearch(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
        } else {
            TextView title = holder.itemView.findViewById(R.id.main_navigation_item_title);
            title.setText(item.getHeaderText());
            int padding = holder.itemView.getResources().getDimensionPixelSize(R.dimen.main_navigation_item_padding);
            // The indent grows with depth: left padding is padding × (1 + level), three times the
            // dimension at level 2, while the right padding stays one unit.
            title.setPadding(padding * (1 + item.getLevel()), title.getPaddingTop(), padding, title.getPaddingBottom());
            holder.itemView.setSelected(item == currentlySelectedItem);
        }
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Hands a tapped entry to the listener; the search row reports only its queries.
     */
    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        MainNavigationItem item = getVisibleItemAtPosition(position);
        // Taps on the search row are dropped because its queries come through the editor action
        // instead.
        if (item != null && item.getViewType() != VIEW_TYPE_SEARCH && clickListener != null) {
            clickListener.onClick(item);
        }
    }

    /**
     * Keeps no view references; onBindViewHolder looks the views up on each bind.
     */
    static class NavigationViewHolder extends RecyclerView.ViewHolder {
        NavigationViewHolder(View itemView) {
            super(itemView);
        }
    }
}
