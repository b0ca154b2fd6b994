/*
 * Extends the reflectively filled string fields of DataObjectMeta with lists and maps that the
 * parsers fill one entry at a time through the add methods. Only the access groups and the region
 * ids have getters, and these return the live lists, so a caller that changes them changes this
 * object.
 */
package pridano.interred.de.datalibrary.data;

import pridano.interred.de.datalibrary.data.old.DataObjectMeta;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Meta of a node: the string fields of its superclass plus the lists the parsers collect.
 */
public class DataObjectMetaRefactored extends DataObjectMeta {
    private ArrayList<String> keywords = new ArrayList<>();
    private ArrayList<String> access_Groups = new ArrayList<>();
    private ArrayList<String> region_names = new ArrayList<>();
    private ArrayList<String> region_ids = new ArrayList<>();
    /**
     * Each badge is a map from a key to its own string map; addBadge appends, keeping order and
     * duplicates.
     */
    private ArrayList<HashMap<String, HashMap<String, String>>> badges = new ArrayList<>();
    private HashMap<String, String> layout_position = new HashMap<>();

    public void addKeyword(String keyword) {
        keywords.add(keyword);
    }

    public void addAccess_Group(String accessGroup) {
        access_Groups.add(accessGroup);
    }

    public void addRegion_name(String regionName) {
        region_names.add(regionName);
    }

    public void addRegion_id(String regionId) {
        region_ids.add(regionId);
    }

    public void addBadge(HashMap<String, HashMap<String, String>> badge) {
        badges.add(badge);
    }

    /**
     * A key added again replaces its earlier value.
     */
    public void addLayoutPosition(String key, String value) {
        layout_position.put(key, value);
    }

    public ArrayList<String> getAccess_Groups() {
        return access_Groups;
    }

    public ArrayList<String> getRegion_ids() {
        return region_ids;
    }
}
