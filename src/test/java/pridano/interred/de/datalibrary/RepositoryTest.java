package pridano.interred.de.datalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import contentserver.ContentServer;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridano.interred.de.datalibrary.dagger.DaggerWrapper;
import pridano.interred.de.datalibrary.data.DataObjectRefactored;
import pridano.interred.de.datalibrary.data.ResponseObject;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.database.standard.entity.EntityHtAccess;
import pridano.interred.de.datalibrary.database.standard.entity.EntityPermission;
import pridano.interred.de.datalibrary.database.standard.entity.EntityUser;

/**
 * The Repository that DaggerWrapper builds, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("contentserver.token", "test-token");
        // no database of an earlier test stays open
        DatabaseStandard.Companion.destroyInstance();
        server = ContentServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("contentserver.token");
        DatabaseStandard.Companion.destroyInstance();
    }

    @Test
    public void fetchesContentAndStoresTheLoggedInUser() throws Exception {
        Repository repository = DaggerWrapper.Companion.getComponent(RuntimeEnvironment.getApplication()).repository();
        String host = "http://localhost:" + server.getPort();

        // credentials stored for the host go along as one Basic header line
        DatabaseStandard.Companion.getInstance(RuntimeEnvironment.getApplication()).daoHtAccessTable()
                .insertHtAccess(new EntityHtAccess(null, host, "redaktion", "geheim"));
        ResponseObject response = run(c -> repository.getContentJson(host + "/app/list/alle", new HashMap<>(), "{\"data\":{\"response_type\":\"data\"}}", c));
        DataObjectRefactored list = response.getDataObject();
        assertEquals("list", DataObjectRefactored.types[list.getType()]);
        assertEquals("article", DataObjectRefactored.types[list.getChildren().get(0).getType()]);
        // the answer is cached under its url
        assertNotNull(DatabaseStandard.Companion.getInstance(RuntimeEnvironment.getApplication()).daoContentTable()
                .getOneEntityContentWithRequestUrl(host + "/app/list/alle"));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("authtoken", "test-token");
        run(c -> repository.login(host + "/auth/login", headers, "{\"username\":\"probe@example.de\",\"password\":\"probe123\"}", c));

        EntityUser user = await(repository.getUser());
        assertEquals("probe@example.de", user.getUsername());
        assertEquals("P-1002", user.getHash_id());
        assertEquals("Probe", user.getLastname());
        List<String> keys = new ArrayList<>();
        for (EntityPermission permission : await(repository.getPermissions())) {
            keys.add(permission.getPermission_key());
        }
        assertEquals(2, keys.size());
        assertEquals(true, keys.contains("AZ_EPAPER_DN"));
    }

    /** Runs a suspend call of the Repository off the main thread, as Room requires there. */
    @SuppressWarnings("unchecked")
    private static <T> T run(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        return (T) BuildersKt.runBlocking(Dispatchers.getIO(), (scope, continuation) -> call.invoke((Continuation<? super T>) continuation));
    }

    /** Observes the LiveData until Room has delivered a value to the main thread. */
    private static <T> T await(LiveData<T> liveData) throws InterruptedException {
        liveData.observeForever(value -> { });
        for (int i = 0; i < 100 && liveData.getValue() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return liveData.getValue();
    }
}
