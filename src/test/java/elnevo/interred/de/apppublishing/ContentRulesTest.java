/*
 * Checks three static rules on rows built with JSONParser. ListContentAdapter maps a row's meta
 * layout, plus type for ads, to a holder number. SortChildComparator orders rows by a meta field,
 * numerically, in either direction. PermissionManager grants an item when none of its groups are
 * required or when the user shares one of them.
 */
package elnevo.interred.de.apppublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import elnevo.interred.de.apppublishing.adapter.ListContentAdapter;
import elnevo.interred.de.apppublishing.utils.PermissionManager;
import elnevo.interred.de.apppublishing.utils.SortChildComparator;

import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.parser.JSONParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the content screens rest on: a row's holder follows its layout, children are sorted
 * by their priority field, and navigation items are gated by access groups.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    /**
     * Wraps one article whose meta holds layout and, when type is non-null, type. For example,
     * row("ad", "rectangle") gives meta {"layout":"ad","type":"rectangle"}. The parsed document's
     * first child is that article.
     */
    private static DataObjectRefactored row(String layout, String type) throws Exception {
        String meta = "\"layout\":\"" + layout + "\"" + (type == null ? "" : ",\"type\":\"" + type + "\"");
        String json = "{\"data\":{\"list\":{\"items\":[{\"article\":{\"meta\":{" + meta + "}}}]}}}";
        return JSONParser.transformJsonToDataObject(json).getDataObject().getChildren().get(0);
    }

    @Test
    public void holderIsChosenByLayout() throws Exception {
        assertEquals(0, ListContentAdapter.getListTypeOfDataObject(row("article", null)));
        assertEquals(4, ListContentAdapter.getListTypeOfDataObject(row("big_teaser", null)));
        assertEquals(8, ListContentAdapter.getListTypeOfDataObject(row("gallery", null)));
        assertEquals(12, ListContentAdapter.getListTypeOfDataObject(row("ad", "rectangle")));
        // A layout with no holder maps to -1.
        assertEquals(-1, ListContentAdapter.getListTypeOfDataObject(row("weather", null)));
    }

    @Test
    public void childrenAreSortedByPriority() throws Exception {
        DataObjectRefactored a = row("teaser", "3");
        DataObjectRefactored b = row("teaser", "7");
        DataObjectRefactored c = row("teaser", "5");

        // The arguments are the meta field "type", numeric comparison and direction. "1" sorts 3,
        // 5, 7 ascending and "0" gives 7, 5, 3. A TreeSet keeps one of any rows that compare
        // equal, so duplicate priorities would collapse.
        TreeSet<DataObjectRefactored> ascending = new TreeSet<>(new SortChildComparator("type", "numeric", "1"));
        ascending.addAll(Arrays.asList(a, b, c));
        assertEquals(Arrays.asList(a, c, b), new ArrayList<>(ascending));

        TreeSet<DataObjectRefactored> descending = new TreeSet<>(new SortChildComparator("type", "numeric", "0"));
        descending.addAll(Arrays.asList(a, b, c));
        assertEquals(Arrays.asList(b, c, a), new ArrayList<>(descending));
    }

    @Test
    public void accessGroupsGateNavigationItems() {
        HashSet<String> user = new HashSet<>(Arrays.asList("AZ_EPAPER_AC"));
        // A null required list grants access. An empty user set against an empty list, at 212,
        // does not.
        assertTrue(PermissionManager.isUserEntitled(user, null));
        assertTrue(PermissionManager.isUserEntitled(user, new ArrayList<>(Arrays.asList("AZ_EPAPER_DN", "AZ_EPAPER_AC"))));
        assertFalse(PermissionManager.isUserEntitled(user, new ArrayList<>(Arrays.asList("AZ_EPAPER_DN"))));
        assertFalse(PermissionManager.isUserEntitled(new HashSet<>(), new ArrayList<>()));
    }
}
