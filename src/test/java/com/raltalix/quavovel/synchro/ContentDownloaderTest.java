package com.raltalix.quavovel.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.bolton70th.Bolton70th;
import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.Funzione;
import com.raltalix.quavovel.domain.services.CheckInService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    private static List<String> homeFunctions(ApplicationData_V2 data) {
        List<String> names = new ArrayList<>();
        for (Funzione funzione : data.findFunzioniHome()) {
            names.add(funzione.getNome());
        }
        return names;
    }

    @Test
    public void applicationStartsPinnedToItsEvent() {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();

        assertTrue(app instanceof Bolton70th);
        assertEquals(917, app.getApplicationData().ID_EVENTO());
        assertNotNull(app.getService(CheckInService.class));
    }

    @Test
    public void downloadAllFillsTheEventAndKeepsTheCacheWhenTheServerIsDown() throws Exception {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        ApplicationData_V2 data = app.getApplicationData();

        ContentDownloader.downloadAll(app, false, true);

        assertEquals("Bolton 70th Anniversary", data.evento().getDenominazione());
        assertEquals(List.of("Programme", "Speakers", "Documents", "Messages"), homeFunctions(data));
        assertEquals(6, data.getGruppi().size());
        assertEquals(15, data.getOggetti().size());

        EventServer server = TestApp.server();
        server.stop();
        try {
            ContentDownloader.downloadAll(app, false, true);
        } finally {
            server.restart();
        }
        assertEquals("Bolton 70th Anniversary", data.evento().getDenominazione());
        assertEquals(List.of("Programme", "Speakers", "Documents", "Messages"), homeFunctions(data));
        assertEquals(15, data.getOggetti().size());
    }
}
