package com.galsavo.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player, started from the menu's cards, reading its list from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so bucket files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    /**
     * volatile because the test thread writes status and json while HttpServer's own thread reads
     * them when serving a request.
     */
    private volatile int status = 200;
    private volatile String json;
    /**
     * Kept so that a test can drive pause, stop and destroy after interacting with the player.
     */
    private ActivityController<Main2Activity> controller;
    private Main2Activity player;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which start reads back through getAddress;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so "/data/.json" and any other path get the same body.
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as a fixed content length, and the same body goes out even
            // when status is 500.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("firebase.storage.dir", folder.getRoot().getPath());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** One JSON item whose audio file exists in the bucket and plays for the given time. */
    private String item(String key, String field, int duration) throws IOException {
        File file = new File(folder.getRoot(), "bucket/" + key + ".mp3");
        file.getParentFile().mkdirs();
        // An empty file is enough: the lookup checks only that the file exists, and the media
        // shadow supplies the duration.
        file.createNewFile();
        // ShadowMediaPlayer only plays data sources registered with it; MediaInfo(duration, 0)
        // sets the length in ms and zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        return "\"" + key + "\":{\"title\":\"Title " + key + "\",\"date\":\"Date " + key
                + "\",\"link\":\"gs://bucket/" + key + ".mp3\",\"" + field + "\":\"Name " + key + "\"}";
    }

    private void start(int card, String section, String items) throws Exception {
        // Items are nested under the section key, giving for example {"podcast":{"a":{...}}}.
        json = "{\"" + section + "\":{" + items + "}}";
        // The intent comes from clicking the card on a freshly launched menu, so the player
        // receives whatever the menu puts into it.
        controller = Robolectric.buildActivity(Main2Activity.class, MenuTest.open(MenuTest.launch(), card));
        player = controller.get();
        // Set after construction but before setup, so the address is in place when onCreate runs.
        player.serverLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/.json";
        controller.setup();
        // The request finishes off the main thread, so this polls until loadOnce turns false or
        // mess reads Disconnected, which are the two end states the tests look for.
        await(() -> !player.loadOnce || player.mess.equals("Disconnected"));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before failing; each round idles the
        // main looper so that results posted back to it run.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void advance(int ms) {
        // idleFor moves the paused looper's clock forward by ms and runs the tasks that fall due;
        // advance(0) runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ListView list() {
        return player.findViewById(R.id.data_list);
    }

    private void tap(int row) {
        // A null view is passed, with position and id both set to the row index.
        list().performItemClick(null, row, row);
        advance(0);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        advance(0);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int icon(View parent, int id) {
        // Icons are compared by the resource id the drawable was created from, not by the drawable
        // object.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, whatever is currently laid out
        // on screen.
        return list().getAdapter().getView(position, null, list());
    }

    private int position() {
        return player.mediaPlayer.getCurrentPosition();
    }

    private View root() {
        return player.getWindow().getDecorView();
    }

    @Test
    public void podcastListsItsItemsInOrderBySpeaker() throws Exception {
        // Keys are given as b and then a, and the rows read b then a, so the list follows the JSON
        // order.
        start(R.id.podcast_holder, "podcast", item("b", "speaker", 1000) + "," + item("a", "speaker", 1000));
        assertEquals("Podcast", text(root(), R.id.title_label));
        assertEquals(R.drawable.ic_wifi, icon(root(), R.id.wifi));
        assertEquals(2, list().getCount());
        View first = row(0);
        assertEquals(R.drawable.ic_music, icon(first, R.id.listview_image));
        assertEquals("Title b", text(first, R.id.listview_item_title));
        assertEquals("By:", text(first, R.id.speaker_label));
        assertEquals("Name b", text(first, R.id.speaker_data));
        assertEquals("Date b", text(first, R.id.date_data));
        assertEquals("Title a", text(row(1), R.id.listview_item_title));
    }

    @Test
    public void worshipListsArtistsAndAsksForASong() throws Exception {
        start(R.id.worship_holder, "worship", item("w", "artist", 1000));
        assertEquals("Worship", text(root(), R.id.title_label));
        assertEquals("Artist:", text(row(0), R.id.speaker_label));
        assertEquals("Name w", text(row(0), R.id.speaker_data));
        click(R.id.toggle_play);
        assertEquals(player.getString(R.string.select_worship), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFieldOrFailedRequestLeavesNoList() throws Exception {
        // The second item has only a title, and the adapter stays null, so one incomplete item
        // leaves no list at all.
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 1000) + ",\"b\":{\"title\":\"No link\"}");
        assertNull(list().getAdapter());

        // A 500 response gives the no-wifi icon and mess "Disconnected"; clicking next with no
        // list keeps the placeholder title.
        status = 500;
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 1000));
        assertEquals(R.drawable.ic_no_wifi, icon(root(), R.id.wifi));
        assertEquals("Disconnected", player.mess);
        assertNull(list().getAdapter());
        click(R.id.next);
        assertEquals("Select to play", text(root(), R.id.text_title));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 125000) + "," + item("b", "speaker", 60000));
        // A second tap before the first link resolves: the second row plays. As on a device, a
        // call in the wrong state throws.
        shadowOf(player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The looper is not run here, so row 1's link lookup is still pending when row 0 is
        // tapped; the title "Title a" shows that the later tap wins.
        list().performItemClick(null, 1, 1);
        tap(0);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("Title a", text(root(), R.id.text_title));
        assertEquals(R.drawable.ic_pause, icon(root(), R.id.toggle_play));
        // 125000 ms is 125 s, or 2 min 5 s, so the label reads "2:05", while the seek bar's max
        // stays in raw ms.
        assertEquals("2:05", text(root(), R.id.duration));
        assertEquals(125000, ((SeekBar) player.findViewById(R.id.music_seeker)).getMax());
        assertEquals(View.VISIBLE, player.findViewById(R.id.toggle_play).getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.img_loader).getVisibility());
    }

    @Test
    public void linkWithoutFileKeepsTheLoaderUp() throws Exception {
        // missing.mp3 is never created, so the link lookup fails and nothing ever becomes ready to
        // play.
        start(R.id.podcast_holder, "podcast",
                "\"m\":{\"title\":\"T\",\"date\":\"D\",\"link\":\"gs://bucket/missing.mp3\",\"speaker\":\"S\"}");
        tap(0);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.img_loader).getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.toggle_play).getVisibility());
    }

    @Test
    public void toggleAsksForASelectionThenPausesAndResumes() throws Exception {
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 60000));
        click(R.id.toggle_play);
        assertEquals(player.getString(R.string.select_speech), ShadowToast.getTextOfLatestToast());
        tap(0);
        click(R.id.toggle_play);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(root(), R.id.toggle_play));
        // Seeking works only while playing.
        int paused = position();
        click(R.id.forward);
        // forward while paused leaves the position unchanged.
        assertEquals(paused, position());
        click(R.id.toggle_play);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(root(), R.id.toggle_play));
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() throws Exception {
        start(R.id.podcast_holder, "podcast",
                item("a", "speaker", 60000) + "," + item("b", "speaker", 60000) + "," + item("c", "speaker", 60000));
        tap(0);
        // prev on the first item stays on that item, and next on the last stays on the last.
        click(R.id.prev);
        assertEquals("Title a", text(root(), R.id.text_title));
        click(R.id.next);
        click(R.id.next);
        assertEquals("Title c", text(root(), R.id.text_title));
        click(R.id.next);
        assertEquals("Title c", text(root(), R.id.text_title));
        click(R.id.prev);
        assertEquals("Title b", text(root(), R.id.text_title));
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void forwardAndBackwardMoveFiveSecondsWithinTheItem() throws Exception {
        // With an 8000 ms item, a second backward from the start goes to 0 rather than below it,
        // and two forwards from 0 reach 5000, then stop at 8000 instead of 10000.
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 8000));
        tap(0);
        int start = position();
        click(R.id.forward);
        assertEquals(start + 5000, position());
        click(R.id.backward);
        assertEquals(start, position());
        click(R.id.backward);
        assertEquals(0, position());
        click(R.id.forward);
        click(R.id.forward);
        assertEquals(8000, position());
    }

    @Test
    public void finishedItemAdvancesAndTheLastRestoresPlay() throws Exception {
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 1000) + "," + item("b", "speaker", 1000));
        tap(0);
        // 1200 ms passes a's 1000 ms length, so completion fires and b starts; the next 1200 ms
        // ends b, the last item, and the button returns to play.
        advance(1200);
        assertEquals("Title b", text(root(), R.id.text_title));
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(root(), R.id.toggle_play));
        advance(1200);
        assertEquals(R.drawable.ic_play, icon(root(), R.id.toggle_play));
    }

    @Test
    public void connectivityPollSetsTheIconAndItsToast() throws Exception {
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 1000));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the 2000 ms advance gives the periodic check
        // time to run.
        shadowOf(cm).setActiveNetworkInfo(null);
        advance(2000);
        assertEquals(R.drawable.ic_not_connected, icon(root(), R.id.wifi));
        click(R.id.wifi);
        assertEquals("Disconnected to network", ShadowToast.getTextOfLatestToast());
        // The error toast's background colour is recorded so that the later Connected toast can be
        // shown to use a different one.
        int errorColour = ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        advance(2000);
        // mess may turn "Connected" only after work off the main thread, so it is awaited rather
        // than read straight after advance.
        await(() -> player.mess.equals("Connected"));
        assertEquals(R.drawable.ic_wifi, icon(root(), R.id.wifi));
        click(R.id.wifi);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertNotEquals(errorColour, ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
    }

    @Test
    public void backFinishesAndDestroyReleasesThePlayer() throws Exception {
        start(R.id.podcast_holder, "podcast", item("a", "speaker", 60000));
        tap(0);
        MediaPlayer mediaPlayer = player.mediaPlayer;
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // State END on the shadow means release was called on the player; the two checks below
        // show that both handlers' callbacks were removed.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertFalse(player.handler.hasCallbacks(player.runnable));
        assertFalse(player.mediaHandler.hasCallbacks(player.mediaRun));
    }
}
