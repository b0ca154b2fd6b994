package pridano.interred.de.datalibrary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elnevo.interred.de.apppublishing.utils.database.regions.DaoRegions;
import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions;
import elnevo.interred.de.apppublishing.utils.database.regions.EntityPermissionsForRegionsComplex;
import elnevo.interred.de.apppublishing.utils.database.regions.EntityRegionsComplex;

/**
 * regions.db and ressort.db keep what the app stores in them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabasesTest {

    @After
    public void tearDown() {
        DatabaseRegions.Companion.destroyInstance();
        RessortEntityDatabase.Companion.destroyInstance();
    }

    @Test
    public void regionsAreReplacedWithTheirPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseRegions.Companion.destroyInstance();
        DaoRegions dao = DatabaseRegions.Companion.getInstance(context).regionsDao();
        // as AsyncRegionsLoadTask stores a loaded regions list
        dao.deleteAllEntityRegions();
        dao.insertEntitiesRegions(Arrays.asList(
                new EntityRegionsComplex("ac", "Aachen", "Aachener Zeitung", "/app", "/abo", "http://b", "/kiosk/ac", "/search", "/auth/login", "/auth/permissions", "/auth/register", "/auth/buy", "/img/ac.png"),
                new EntityRegionsComplex("dn", "Düren", "Dürener Zeitung", null, null, null, null, null, null, null, null, null, null)));
        dao.insertEntitiesPermissions(Arrays.asList(new EntityPermissionsForRegionsComplex("ac", "AZ_EPAPER_AC")));

        DatabaseRegions.Companion.destroyInstance();
        dao = DatabaseRegions.Companion.getInstance(context).regionsDao();
        EntityRegionsComplex aachen = dao.getOneEntityRegion("ac");
        assertEquals("Aachener Zeitung", aachen.getSublabel());
        assertEquals("/kiosk/ac", aachen.getKioskUrl());
        assertNull(dao.getOneEntityRegion("xx"));

        // the next load clears the regions, and their permissions go with them
        dao.deleteAllEntityRegions();
        Cursor permissions = DatabaseRegions.Companion.getInstance(context).getOpenHelper().getReadableDatabase().query("SELECT * FROM permissions_for_regions");
        assertEquals(0, permissions.getCount());
        permissions.close();
    }

    @Test
    public void ressortsKeepTheirOrderAndState() {
        Context context = RuntimeEnvironment.getApplication();
        RessortEntityDatabase.Companion.destroyInstance();
        RessortEntityDao dao = RessortEntityDatabase.Companion.getInstance(context).ressortEntityDao();
        dao.deleteAllRessortEntities();
        dao.insertRessortEntities(Arrays.asList(new RessortEntity("sport", "Sport", true), new RessortEntity("lokales", "Lokales", true)));
        dao.updateRessortEntity(new RessortEntity("sport", "Sport", false));

        RessortEntityDatabase.Companion.destroyInstance();
        List<RessortEntity> stored = RessortEntityDatabase.Companion.getInstance(context).ressortEntityDao().getAllRessortEntities();
        assertEquals(Arrays.asList(new RessortEntity("sport", "Sport", false), new RessortEntity("lokales", "Lokales", true)), stored);
    }
}
