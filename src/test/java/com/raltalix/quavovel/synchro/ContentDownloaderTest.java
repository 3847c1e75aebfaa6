/*
 * Checks that the content download keeps the local copy when the server cannot be reached. A first
 * downloadAll caches the event, and a second one with the server stopped leaves the event name,
 * home functions and object count in place. After a login, a download with the server down leaves
 * the user's expiry date in the future.
 */
package com.raltalix.quavovel.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.TestApp;
import com.raltalix.quavovel.application.ApplicationData_V2;
import com.raltalix.quavovel.domain.models.Funzione;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.EventServer;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    /**
     * Names come back in the order findFunzioniHome returns them, which is the order the assertion
     * expects.
     */
    private static List<String> homeFunctions(ApplicationData_V2 data) {
        List<String> names = new ArrayList<>();
        for (Funzione funzione : data.findFunzioniHome()) {
            names.add(funzione.getNome());
        }
        return names;
    }

    private static void downloadAllWithTheServerDown(Quavovel app) throws Exception {
        EventServer server = TestApp.server();
        server.stop();
        try {
            ContentDownloader.downloadAll(app, false, true);
        } finally {
            server.restart();
        }
    }

    @Test
    public void downloadAllKeepsTheCachedEventWhenTheServerIsDown() throws Exception {
        Quavovel app = (Quavovel) RuntimeEnvironment.getApplication();
        ApplicationData_V2 data = app.getApplicationData();

        // The first download, with the server up, fills the data the second one must keep.
        ContentDownloader.downloadAll(app, false, true);
        downloadAllWithTheServerDown(app);
        assertEquals("Bolton 70th Anniversary", data.evento().getDenominazione());
        assertEquals(List.of("Programme", "Speakers", "Documents", "Messages"), homeFunctions(data));
        assertEquals(15, data.getOggetti().size());
    }

    @Test
    public void aReLoginThatCannotReachTheServerLeavesTheUserActive() throws Exception {
        Quavovel app = TestApp.loginAndSync("alice@example.com", "alice70");
        downloadAllWithTheServerDown(app);
        // USER_CESS must still lie after the current time, so the failed re-login did not end the
        // user's session.
        assertTrue(app.getApplicationData().USER_CESS().after(new Date()));
    }
}
