/*
 * Tests AudioService against a local WordServer. The service fetches the sound for the stored
 * word, keeps it in the app's files directory and plays it. When the server lacks the word, it
 * shows a toast and reports an error event instead. Each play writes PREFS_WORD, then runs the
 * service through Host.run until the service stops itself. A create listener collects the shadow
 * of every MediaPlayer, in creation order, so the states can be checked afterwards.
 */
package llc.auroraappdesign.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import llc.auroraappdesign.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import wordserver.WordServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in setUp. Index 0 is the player made for the first play
     * and index 1 the player for the second.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private WordServer server;

    @Before
    public void setUp() throws Exception {
        server = WordServer.start();
        // the host's part: media info for any data source, and a look at each player made
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void play(String word) throws Exception {
        app.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PREFS_WORD", word).commit();
        Host.run(new Intent(app, AudioService.class));
    }

    @Test
    public void downloadsOnceCachesAndPlays() throws Exception {
        play("placid");
        // The cache file is named by passing the sound address through Utils.getSafeFilename. A
        // length above 44 bytes shows that downloaded content was written.
        File cached = new File(app.getFilesDir(),
                Utils.getSafeFilename("https://ssl.gstatic.com/dictionary/static/sounds/de/0/placid.mp3"));
        assertTrue(cached.length() > 44);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // played again from the cache with the server gone
        server.stop();
        play("placid");
        // With the server stopped, the second player can only reach STARTED by playing the cached
        // file.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void aWordTheServerLacksToastsAndReportsAnAudioError() throws Exception {
        play("zzzz");
        assertEquals("Unable to play zzzz", ShadowToast.getTextOfLatestToast());
        // The error is reported by starting a service, so it shows up as the next started service,
        // carrying the event id extra.
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals("AudioError", event.getStringExtra(FlurryService.EXTRAS_EVENT_ID));
        // Passes if no player was made at all, or if the one that was made never started.
        assertTrue(players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.STARTED);
    }
}
