package elnevo.interred.de.apppublishing.adapter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of the drawer or the tab bar. The view type tells the drawer's own rows (13 close,
 * 15 settings, 16 logout, 21 premium) from the server's entries, which carry their node type;
 * the source type picks what the entry opens. Null access groups mean the entry is open to all.
 */
public class MainNavigationItem implements Serializable {
    private String headerText;
    private int viewType;
    private String url;
    private int level;
    private ArrayList<String> accessGroups;
    private String sourceType;
    private String template;
    private String set;
    private boolean ressortFilterActivated;

    public MainNavigationItem(String headerText, int viewType, String url, int level, ArrayList<String> accessGroups) {
        this.headerText = headerText;
        this.viewType = viewType;
        this.url = url;
        this.level = level;
        this.accessGroups = accessGroups;
    }

    public String getHeaderText() {
        return headerText;
    }

    public int getViewType() {
        return viewType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<String> getAccessGroups() {
        return accessGroups;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getSet() {
        return set;
    }

    public boolean getRessortFilterActivated() {
        return ressortFilterActivated;
    }
}
