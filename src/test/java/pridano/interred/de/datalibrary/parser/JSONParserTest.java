package pridano.interred.de.datalibrary.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridano.interred.de.datalibrary.data.DataObjectMetaRefactored;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void buildsTheTreeWithTypesContentMetaAndLists() {
        String json = "{\"header\":{\"checksum\":\"c1\"},\"data\":{\"list\":{"
                + "\"meta\":{\"layout\":\"list\",\"active\":\"true\",\"prio_source\":\"publication_date\",\"access_groups\":[\"AZ_EPAPER_AC\"],\"region_ids\":[\"ac\",\"dn\"]},"
                + "\"items\":[{\"headline\":{\"content\":{\"text\":\"Titel\",\"external\":{\"unit_id\":\"/123/ad\"}}}},"
                + "{\"image\":{\"content\":{\"url\":\"/img/1.jpg\",\"meta\":{\"width\":\"600\"}},\"meta\":{\"height\":\"800\"}}},"
                + "{\"unbekannt\":{}}]}}}";

        DataObjectRefactored root = JSONParser.transformJsonToDataObject(json).getDataObject();

        assertEquals(0, root.getType());
        DataObjectMetaRefactored meta = root.getMeta();
        assertEquals("list", meta.getLayout());
        assertEquals("publication_date", meta.getPrio_source());
        assertTrue(meta.isActive());
        assertEquals(Arrays.asList("AZ_EPAPER_AC"), meta.getAccess_Groups());
        assertEquals(Arrays.asList("ac", "dn"), meta.getRegion_ids());

        assertEquals(3, root.getChildren().size());
        DataObjectRefactored headline = root.getChildren().get(0);
        assertEquals(6, headline.getType());
        assertEquals("Titel", headline.getContent().getText());
        assertEquals("/123/ad", headline.getContent().getExternalData("unit_id"));
        DataObjectRefactored image = root.getChildren().get(1);
        assertEquals(11, image.getType());
        assertEquals("/img/1.jpg", image.getContent().getUrl());
        assertEquals("600", image.getContent().getMeta().getWidth());
        assertEquals("800", image.getMeta().getHeight());
        assertEquals(-1, root.getChildren().get(2).getType());
    }

    @Test
    public void textThatIsNotJsonGivesNull() {
        ResponseObject response = JSONParser.transformJsonToDataObject("<html>503</html>");
        assertNull(response);
    }
}
