package com.melvivel.francetv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host would: a stream server, a signed-in user and a channel list in the
 * database, then PlayerTV. Run with: mvn -q test -Dtest=StartPlayerTV
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayerTV {
    /** Writes the channel list under FRTV*: key then link, a channel's second link after it, then zz. */
    static void writeChannels(String... keysAndLinks) {
        DatabaseReference list = FirebaseDatabase.getInstance().getReference().child("FRTV*");
        // Keys and links go in pairs; an odd count throws at i + 1.
        for (int i = 0; i < keysAndLinks.length; i += 2) {
            list.child(keysAndLinks[i]).setValue(keysAndLinks[i + 1]);
        }
        // Children sort by key, so zz comes after every key starting with a capital letter.
        list.child("zz").setValue("fin");
    }

    /** Three channels: Arte with two links, France 3 whose second link is "N", TV5 whose second is "". */
    static String[] channels(StreamServer server, String... more) {
        // Keys in more sort among these rather than after them: X lands after TV5+.
        return Stream.concat(Stream.of("Arte", server.url("/arte.m3u8"), "Arte+", server.url("/arte2.m3u8"),
            "France 3", server.url("/f3.mpd"), "France 3+", "N", "TV5", server.url("/tv5.m3u8"), "TV5+", ""),
            Stream.of(more)).toArray(String[]::new);
    }

    static ActivityController<PlayerTV> start(String... keysAndLinks) {
        // Signs in before the list is written; the idle delivers the posted list events, so the
        // menu is filled on return.
        FirebaseAuth.getInstance().signInAnonymously();
        writeChannels(keysAndLinks);
        ActivityController<PlayerTV> controller = Robolectric.buildActivity(PlayerTV.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static Menu channelMenu(PlayerTV activity) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The channels are the submenu of the drawer's first item.
        return navigation.getMenu().getItem(0).getSubMenu();
    }

    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer();
        PlayerTV activity = start(channels(server)).get();
        // The result is not checked; this run only prints what it saw.
        server.await("/arte.m3u8", 1, 5000);
        Menu menu = channelMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("channel " + menu.getItem(i).getItemId() + ": " + menu.getItem(i).getTitle());
        }
        server.requests.forEach(request -> System.out.println("request: " + request));
        server.stop();
    }
}
