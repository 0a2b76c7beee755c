/*
 * Robolectric tests that drive PlayerTV through its lifecycle against a local StreamServer, with
 * channels kept in the in-memory database stub and ads in the Unity Ads stub. Each test writes
 * channels and starts the activity, then picks channels from the navigation menu, answers the
 * two-link dialog or rewrites links, and checks the player's link, its manifest type or the
 * server's recorded requests. Database and ad events are posted to the main looper, so helpers
 * idle it before asserting, and StreamServer.waitUntil also runs the clock while playback talks to
 * the server.
 */
package com.melvivel.francetv;

import static com.melvivel.francetv.StartPlayerTV.channelMenu;
import static com.melvivel.francetv.StartPlayerTV.channels;
import static com.melvivel.francetv.StartPlayerTV.start;
import static com.melvivel.francetv.StreamServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTVTest {
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        // The database, sign-in and ad stubs are process-wide singletons, so each test resets them
        // here; otherwise one test's channels, listeners, user or ad setting would carry into the
        // next.
        FirebaseDatabase.getInstance().clearForTests();
        FirebaseAuth.getInstance().signOut();
        UnityAds.setAdAvailable(true);
        // A fresh server binds a new free port and starts with an empty request list, so await
        // counts only this test's requests.
        server = new StreamServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Player player(PlayerTV activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /** The link the player on screen was last given. */
    private static String playing(PlayerTV activity) {
        return player(activity).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static Set<Thread> playbackThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeping only threads with this name lets the live-window test tell the first player's
        // playback threads apart from ones that were already running.
        threads.removeIf(thread -> !thread.getName().equals("ExoPlayer:Playback"));
        return threads;
    }

    private static void pick(PlayerTV activity, int channelId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Selects the item with that id as a tap would; channel ids start at 1 in menu order, as
        // the signed-in test checks.
        navigation.getMenu().performIdentifierAction(channelId, 0);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a one-link channel and checks that it plays at once, or only once the ad is over. */
    private void pickAndPlay(PlayerTV activity, int channelId, String path, boolean atOnce) {
        String before = playing(activity);
        pick(activity, channelId);
        // Before idling, a pick held behind an ad leaves the old link playing. Idling then runs
        // the ad stub's posted events, start and completion or a failure, after which the new link
        // must play.
        assertEquals(atOnce ? server.url(path) : before, playing(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url(path), playing(activity));
    }

    private void change(String key, String path) {
        // Idling delivers the change event that the database stub posts to listeners of FRTV*.
        FirebaseDatabase.getInstance().getReference().child("FRTV*").child(key).setValue(server.url(path));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithTheDrawerOpenAndAPlayer() {
        PlayerTV activity = Robolectric.buildActivity(PlayerTV.class).setup().get();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertNotNull(player(activity));
    }

    @Test
    public void channelListIsReadOnlyWhenSignedInAndKeepsWholePairs() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        // The activity is paused and stopped before any channel exists, so the posted child events
        // arrive while it is stopped; after restart and resume it must play Arte's first link.
        ActivityController<PlayerTV> leftEarly = Robolectric.buildActivity(PlayerTV.class).setup().pause().stop();
        StartPlayerTV.writeChannels(channels(server));
        shadowOf(Looper.getMainLooper()).idle();
        leftEarly.restart().resume();
        assertEquals(server.url("/arte.m3u8"), playing(leftEarly.get()));

        FirebaseAuth.getInstance().signOut();
        PlayerTV signedOut = Robolectric.buildActivity(PlayerTV.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The channels written above are still in the tree, yet with nobody signed in the menu
        // stays empty.
        assertEquals(0, channelMenu(signedOut).size());

        // Zouk gets a link but no Zouk+ entry, and start() with no arguments writes only zz, so
        // the menu must still list just the three complete pairs in key order.
        FirebaseDatabase.getInstance().getReference().child("FRTV*").child("Zouk").setValue(server.url("/zouk.m3u8"));
        PlayerTV activity = start().get();
        assertEquals(3, channelMenu(activity).size());
        String[] names = {"Arte", "France 3", "TV5"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], channelMenu(activity).getItem(i).getTitle().toString());
            assertEquals(i + 1, channelMenu(activity).getItem(i).getItemId());
        }
        assertTrue(server.await("/arte.m3u8", 1, 5000));
        // Requests are recorded as path then user agent, so this checks both that the first
        // request was Arte's playlist and which agent string was sent.
        assertEquals("/arte.m3u8 FRsTVAg99*", server.requests.get(0));
    }

    @Test
    public void pickPlaysAOneLinkChannelAtOnceAndAsksForTwoLinks() throws Exception {
        // France 3's second link is "N" and TV5's is "", so both play at once. Arte has two links:
        // the dialog's negative button plays arte2, and the positive one plays the first link,
        // which is then requested for the second time after the start.
        PlayerTV activity = start(channels(server)).get();
        pick(activity, 2);
        assertTrue(server.await("/f3.mpd", 1, 5000));
        pick(activity, 3);
        assertTrue(server.await("/tv5.m3u8", 1, 5000));

        pick(activity, 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.await("/arte2.m3u8", 1, 5000));
        pick(activity, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(server.await("/arte.m3u8", 2, 5000));
    }

    @Test
    public void liveLinkChangePlaysOnlyTheLinkInUseWhileInTheForeground() throws Exception {
        ActivityController<PlayerTV> controller = start(channels(server));
        PlayerTV activity = controller.get();
        // Arte is the channel on screen, so its new link is fetched at once.
        change("Arte", "/arte-new.m3u8");
        assertTrue(server.await("/arte-new.m3u8", 1, 5000));
        change("Arte+", "/arte2-new.m3u8");
        change("TV5", "/tv5-new.m3u8");
        // New links for Arte+ and TV5 must not switch the player while Arte plays, but later picks
        // use them.
        assertEquals(server.url("/arte-new.m3u8"), playing(activity));
        pick(activity, 3);
        assertEquals(server.url("/tv5-new.m3u8"), playing(activity));
        pick(activity, 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(server.url("/arte2-new.m3u8"), playing(activity));

        controller.pause().stop();
        // Arte+ is the link in use here, yet while the activity is stopped its new link must not
        // be requested within a second.
        change("Arte+", "/stopped.m3u8");
        assertFalse(server.await("/stopped.m3u8", 1, 1000));
    }

    @Test
    public void rewardedAdComesFirstEveryFewChanges() {
        // X has link "" and Y has "o", each with "N" as its second link; in key order they get ids
        // 4 and 5, and picking them must leave the first link playing.
        ActivityController<PlayerTV> controller = start(channels(server, "X", "", "X+", "N", "Y", "o", "Y+", "N"));
        PlayerTV activity = controller.get();
        String first = playing(activity);
        pick(activity, 4);
        pick(activity, 5);
        assertEquals(first, playing(activity));
        // For change 1 to 7, 2 + change % 2 gives ids 3, 2, 3 and so on, so each pick moves
        // between TV5 and France 3. All seven play at once, while the eighth pick, France 3, waits
        // for the ad.
        for (int change = 1; change <= 7; change++) {
            pickAndPlay(activity, 2 + change % 2, change % 2 == 0 ? "/f3.mpd" : "/tv5.m3u8", true);
        }
        pickAndPlay(activity, 2, "/f3.mpd", false);
        for (int change = 1; change <= 4; change++) {
            pickAndPlay(activity, 2 + change % 2, change % 2 == 0 ? "/f3.mpd" : "/tv5.m3u8", true);
        }
        // With no ad to give, the pick is still held until the stub's posted failure runs, and
        // then it plays.
        UnityAds.setAdAvailable(false);
        pickAndPlay(activity, 3, "/tv5.m3u8", false);
        UnityAds.setAdAvailable(true);
        pickAndPlay(activity, 2, "/f3.mpd", true);
        String before = playing(activity);
        // This pick is still held when the activity stops; after idling, restart and resume, TV5
        // must be playing.
        pick(activity, 3);
        assertEquals(before, playing(activity));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().resume();
        assertEquals(server.url("/tv5.m3u8"), playing(activity));
    }

    @Test
    public void streamTypeFollowsTheUrl() throws Exception {
        // Keys D, H, M and P sort into ids 1 to 4, each with a link of a different stream type.
        PlayerTV activity = start("D", server.url("/s.mpd"), "D+", "N", "H", server.url("/s.m3u8"), "H+", "N",
                "M", server.url("/s.ism/Manifest"), "M+", "N", "P", server.url("/s.mp4"), "P+", "N").get();
        // The class of the reported manifest shows which source the URL chose: DASH for .mpd, HLS
        // for .m3u8 and SmoothStreaming for /Manifest.
        assertTrue(waitUntil(() -> player(activity).getCurrentManifest() instanceof DashManifest, 5000));
        pick(activity, 2);
        assertTrue(waitUntil(() -> player(activity).getCurrentManifest() instanceof HlsManifest, 5000));
        pick(activity, 3);
        assertTrue(waitUntil(() -> player(activity).getCurrentManifest() instanceof SsManifest, 5000));
        pick(activity, 4);
        assertTrue(server.await("/s.mp4", 1, 5000));
        // The .mp4 link gets a 404 and, being a plain file, has no manifest.
        assertEquals(null, player(activity).getCurrentManifest());
        for (String request : server.requests) {
            assertTrue(request, request.endsWith(" FRsTVAg99*"));
        }
    }

    @Test
    public void playerLivesFromStartToStopAndAcrossRecreationAndNewIntent() throws Exception {
        ActivityController<PlayerTV> controller = start(channels(server));
        pick(controller.get(), 3);
        Player first = player(controller.get());
        // Stopping must leave the player idle, and resuming builds a different one on the last
        // picked channel, TV5.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        controller.restart().resume();
        assertNotSame(first, player(controller.get()));
        assertEquals(server.url("/tv5.m3u8"), playing(controller.get()));

        WeakReference<PlayerTV> destroyed = new WeakReference<>(controller.get());
        // Calling System.gc() until the weak reference clears checks that nothing keeps the
        // destroyed activity alive; the new activity starts again on Arte and plays when ready.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitUntil(() -> { System.gc(); return destroyed.get() == null; }, 5000));
        assertEquals(server.url("/arte.m3u8"), playing(controller.get()));
        assertTrue(player(controller.get()).getPlayWhenReady());

        Player beforeIntent = player(controller.get());
        // A new intent while paused must idle the old player, and resume must build a new one on
        // Arte.
        controller.pause().newIntent(new Intent());
        assertEquals(Player.STATE_IDLE, beforeIntent.getPlaybackState());
        controller.resume();
        assertNotSame(beforeIntent, player(controller.get()));
        assertEquals(server.url("/arte.m3u8"), playing(controller.get()));
    }

    @Test
    public void behindTheLiveWindowRebuildsThePlayerAndOtherErrorsStop() throws Exception {
        Set<Thread> earlier = playbackThreads();
        // Live's playlist jumps its media sequence by 100 on each load, so playback falls behind
        // the live window. The test expects a new player, the end of the first player's playback
        // threads, and at least three playlist loads.
        PlayerTV activity = start("Live", server.url("/live.m3u8"), "Live+", "N", "Mort", server.url("/mort.mp4"), "Mort+", "N").get();
        Player first = player(activity);
        Set<Thread> firstThreads = playbackThreads();
        firstThreads.removeAll(earlier);
        assertTrue(waitUntil(() -> player(activity) != first, 10000));
        assertTrue(waitUntil(() -> firstThreads.stream().noneMatch(Thread::isAlive), 5000));
        assertTrue(server.await("/live.m3u8", 3, 5000));

        // Mort's .mp4 link answers 404, and that error must leave the same player in the idle
        // state.
        pick(activity, 2);
        Player second = player(activity);
        assertTrue(waitUntil(() -> second.getPlayerError() != null, 10000));
        assertEquals(Player.STATE_IDLE, second.getPlaybackState());
        assertSame(second, player(activity));
    }

    @Test
    public void unsupportedVideoShowsAToast() throws Exception {
        PlayerTV activity = start(channels(server)).get();
        assertEquals(0, ShadowToast.shownToastCount());
        pick(activity, 2);
        assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > 0, 5000));
    }

    @Test
    public void windowFocusHidesTheSystemBars() {
        ActivityController<PlayerTV> controller = Robolectric.buildActivity(PlayerTV.class).setup();
        controller.windowFocusChanged(true);
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking checks only these three bits, whatever else the decor view sets.
        assertEquals(flags, controller.get().getWindow().getDecorView().getSystemUiVisibility() & flags);
    }
}
