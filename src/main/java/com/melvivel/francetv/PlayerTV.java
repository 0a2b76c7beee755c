/*
 * Plays live video streams in an ExoPlayer view, with the channel list and its links delivered by
 * a Firebase Realtime Database child listener and a Unity rewarded ad shown between some channel
 * changes. onCreate clears the link arrays, starts loading an ad, builds the drawer and dialogs
 * and, for a signed-in user, calls readChannels; onChildAdded collects links until the "zz" child,
 * then fills the drawer submenu and starts the first channel. A drawer pick goes through
 * showLinkChoice or straight to changeChannel, which either prepares the new source or shows an ad
 * whose show listener plays chosenUrl afterwards. The lifecycle methods build the player with
 * init() and drop it with release(), while url, chosenUrl and contentPosition are the state each
 * new player starts from.
 */
package com.melvivel.francetv;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class PlayerTV extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private static final String TAG = "ContentValues";
    private PlayerView playerView;
    private DefaultHttpDataSourceFactory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    /**
     * Survives recreation through onSaveInstanceState and is applied to every new trackSelector
     * that init() builds.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Compared by reference in onTracksChanged so the support check runs once per new set of track
     * groups; init() sets it to null so the first report from a new player is always checked.
     */
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * These three are filled from the live player by updateStartPosition, or set to unset values
     * by clearStartPosition, and written to the saved-state bundle.
     */
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    /**
     * Non-null only between init() and the next release(); the ad callbacks and onChildAdded check
     * for null before touching it.
     */
    private SimpleExoPlayer player;
    MediaSource contentMediaSource;
    SubMenu subMenu;
    DrawerLayout drawer;
    AlertDialog alertDialog;
    AlertDialog watchAdsDialog;
    /**
     * Seek target passed to seekTo before every prepare; only reset() assigns it, from the
     * player's content position.
     */
    private long contentPosition;
    int quit=0;
   /**
    * chosenUrl holds the last link given to changeChannel; init() prefers it over url, and the ad
    * callbacks play it once an ad ends.
    */
   String chosenUrl="";String[] channelNames; String[] secondLinkKeys;
    /**
     * rewardedAdLoaded is 1 after the load listener reports a ready ad and 0 after a load failure,
     * a show start or a show failure; changesBeforeAd counts channel changes left before an ad.
     */
    int rewardedAdLoaded=0; int changesBeforeAd;
    /**
     * linkCount counts children received before "zz"; linkChoice is 1 or 2 for the link in use;
     * selectedId is the 1-based menu item id of the current channel.
     */
    int linkCount=0;int linkChoice=1; int itemPosition=0; int selectedId=1; int ISL=0; int contr=1; int instshow=0;int inBackground=0;
    /**
     * The received arrays hold raw children in arrival order (two per channel); firstLinks and
     * secondLinks hold one slot per channel, indexed like channelNames.
     */
    String[] receivedLinks =new String[400];
    String[] firstLinks = new String[200];
    String[] secondLinks = new String[200];
    String[] receivedKeys = new String[400];
    String ReVideos="0";
    Bundle bundle;
    private FirebaseAuth mAuth;
    private FirebaseAnalytics firebaseAnalytics;
    FirebaseUser currentUser;
    DatabaseReference channelsReference;
    ChildEventListener childListener;
    /**
     * Labels of the two buttons that showLinkChoice puts on alertDialog.
     */
    static String firstLinkLabel="Lien 1"; static String secondLinkLabel="Lien 2";
    /**
     * The stream init() plays when chosenUrl is empty or "N"; onChildAdded sets it to the first
     * channel's first link and onChildChanged to a changed link in use.
     */
    String url;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playertv);
// inBackground is 0 while the activity is in the foreground; onChildChanged only applies stream updates
// while it is 0.
inBackground=0;
ISL=0;
selectedId=1;
instshow=0;
contr=1;
// Eight channel changes play directly before the first ad is attempted; see changeChannel.
changesBeforeAd=8;
quit=0;
ReVideos="0";
for (int i2=0;i2<firstLinks.length;i2++){
firstLinks[i2]="";
secondLinks[i2]="";
}
linkCount=0;
// The bound is firstLinks.length (200), so this covers every channel slot and the first 200 slots
// of the 400-entry received arrays.
for (int i1=0;i1<firstLinks.length;i1++){
    receivedLinks[i1]="";
    firstLinks[i1]="";
    secondLinks[i1]="";
    receivedKeys[i1]="";
}

Bundle extras = getIntent().getExtras();
if (extras != null) {
   ReVideos=extras.getString("ReVideos");
}

// Started early so an ad may be ready by the time changesBeforeAd first reaches 0.
loadRewardedAd();
url = "";

        chosenUrl = "";

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        drawer = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        // Empty until onChildAdded sees "zz" and adds one item per channel with ids starting at 1.
        subMenu = menu.addSubMenu("TL");
drawer.openDrawer(Gravity.START);
        playerView = findViewById(R.id.player_view);

// Both buttons of this dialog only dismiss it.
watchAdsDialog = new AlertDialog.Builder(this).create();
watchAdsDialog.setMessage("Regarder Ads vidéo pour lire les chaînes");
watchAdsDialog.setButton(AlertDialog.BUTTON_POSITIVE,"Oui",
new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int which) {
watchAdsDialog.dismiss();
}
});
watchAdsDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Non",
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                watchAdsDialog.dismiss();
            }
        });

// Shared by every showLinkChoice call, which replaces its two buttons each time before showing it.
alertDialog = new AlertDialog.Builder(this).create();
alertDialog.setTitle("");

        // A recreated activity takes the values written by onSaveInstanceState; a fresh start uses
        // default track parameters and an unset start position.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            clearStartPosition();
        }
drawer.openDrawer(Gravity.START);
// Without a signed-in user readChannels is never called, so no channels arrive and the submenu
// stays empty.
mAuth = FirebaseAuth.getInstance();
currentUser = mAuth.getCurrentUser();
if (currentUser!=null){
readChannels();
Log.d(TAG, "RealD1");}
}

private void updateStartPosition() {
if (player != null) {
startAutoPlay = player.getPlayWhenReady();
startWindow = player.getCurrentWindowIndex();
// Math.max clamps a negative content position to 0; with no player the previous values are kept.
startPosition = Math.max(0, player.getContentPosition());}
}

@Override
public void onSaveInstanceState(Bundle outState) {
super.onSaveInstanceState(outState);
// Called first so the bundle holds the live player's state rather than what was stored at the last
// release.
updateStartPosition();
outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
outState.putInt(KEY_WINDOW, startWindow);
outState.putLong(KEY_POSITION, startPosition);
    }

@Override
public void onClick(View view) {

 }

private void updateButtonVisibility() { }

private void showToast(String message) {
Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    /**
     * Builds a new data source factory, track selector, load control and player on each call and
     * starts playing chosenUrl or url from contentPosition; buildMediaSource relies on the
     * dataSourceFactory set here.
     */
    public void init() {

        // A channel chosen earlier (chosenUrl) takes priority over url when the player is rebuilt
        // after a stop, unless it is empty or "N".
        if(!chosenUrl.equals("")&&!chosenUrl.equals("N")){ url=chosenUrl;}

String userAgent = "FRsTVAg99*";
// The last argument lets HTTP redirects that cross between http and https be followed.
dataSourceFactory =  new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this,
DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
trackSelector = new DefaultTrackSelector(trackSelectionFactory);
trackSelector.setParameters(trackSelectorParameters);
lastSeenTrackGroupArray = null;
DefaultAllocator defaultAllocator=new DefaultAllocator(true,C.DEFAULT_BUFFER_SEGMENT_SIZE);
// Buffer limits in milliseconds: keep at least 15 s and at most 50 s, need 2.5 s before starting
// and 5 s to resume after a rebuffer; true gives time thresholds priority over size.
DefaultLoadControl loadControl=new DefaultLoadControl.Builder().setAllocator(defaultAllocator).setBufferDurationsMs(15000,DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES).setPrioritizeTimeOverSizeThresholds(true).build();
// The extension renderer mode set above makes the player try extension decoders before the
// platform ones when both can play a track.
player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
lastSeenTrackGroupArray = null;
        player.addListener(new PlayerEventListener());
        playerView.setPlayer(player);
        contentMediaSource = buildMediaSource(Uri.parse(url));
        player.seekTo(contentPosition);
        // prepare with resetPosition false keeps the position given to seekTo just before, while
        // resetState true clears the previous source's state.
        player.prepare(contentMediaSource, false, true);
        player.setPlayWhenReady(true);
}

    /**
     * Resets autoplay to true and window and position to ExoPlayer's unset markers, so no earlier
     * position is carried over.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Unlike release(), records the content position into contentPosition, the value init() and
     * the channel-change paths seek to.
     */
    public void reset() {
        if (player != null) {
            contentPosition = player.getContentPosition();
            player.release();
            player = null;
        }
    }

    /**
     * One instance is attached to each player that init() builds.
     */
    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateButtonVisibility();
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // A stream that fell behind its live window cannot resume where it was, so the player
            // is rebuilt with a cleared start position and init() plays chosenUrl or url again.
            if (isBehindLiveWindow(e)) {
                release();
                clearStartPosition();
                init();
            } else {
                updateButtonVisibility();
            }
        }

        @SuppressWarnings("ReferenceEquality")
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            updateButtonVisibility();
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // A toast is shown when a video or audio track exists but no renderer can play
                    // it.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast("");
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast("");
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();inBackground=0;
        Log.d(TAG, "RealD3");
        // From API 24 the player is built in onStart and released in onStop, so it keeps playing
        // while the activity is visible but not focused, as in multi-window; older versions use
        // onResume and onPause instead.
        if (Util.SDK_INT > 23) {
            init();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground=0;
        Log.d(TAG, "RealD4");
        // A null player here means it was released, e.g. by onNewIntent, so it is rebuilt on any
        // API level.
        if (player == null) {
            init();
            if (playerView != null) {
                playerView.onResume();
            }
        } else {
            if (Util.SDK_INT <= 23) {
                init();
                if (playerView != null) {
                    playerView.onResume();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // inBackground is set on every API level, so onChildChanged stops applying link updates
        // even while an API 24+ player still exists.
        super.onPause(); inBackground=1;
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();inBackground=1;
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            release();
        }
    }

    @Override
    public void onDestroy() {
inBackground=1;
// Removing the listener stops database changes from reaching this activity after it is gone.
if (channelsReference != null) {channelsReference.removeEventListener(childListener);}
        super.onDestroy();
}

/**
 * Keeps playback state through updateStartPosition, then drops the player and its source;
 * contentPosition is left as it was.
 */
private void release() {
if (player != null) {
updateStartPosition();
player.release();
player = null;
contentMediaSource = null;

}}

private MediaSource buildMediaSource(Uri uri) {

// Util.inferContentType decides by the path's extension, e.g. ".m3u8" gives HLS and ".mpd" DASH; a
// path matching none of the known endings gives TYPE_OTHER and a progressive source.
int type = Util.inferContentType(uri);
switch (type) {
case C.TYPE_DASH:
return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
case C.TYPE_SS:
return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
case C.TYPE_HLS:
return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
case C.TYPE_OTHER:
return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
default:
{
// Any other type throws IllegalStateException, and the callers shown do not catch it.
throw new IllegalStateException("Unsupported type: " + type);
}
}
    }

private static boolean isBehindLiveWindow(ExoPlaybackException e) {
if (e.type != ExoPlaybackException.TYPE_SOURCE) {
return false;
}
// The BehindLiveWindowException may be wrapped, so the whole cause chain is walked.
Throwable cause = e.getSourceException();
while (cause != null) {
if (cause instanceof BehindLiveWindowException) {
return true;
}
cause = cause.getCause();
}
return false;
}

@Override
public void onNewIntent(Intent intent) {
super.onNewIntent(intent);
// The player is released and the new intent stored; onResume then finds a null player and builds a
// new one.
release();
clearStartPosition();
setIntent(intent);
}

@SuppressLint("InlinedApi")
@Override
public void onWindowFocusChanged(boolean hasFocus) {
super.onWindowFocusChanged(hasFocus);
// Immersive sticky mode lets bars reappear on a swipe and hides them again, and re-applying the
// flags on each focus gain restores full screen after dialogs or the drawer.
if (hasFocus) {
hideSystemUI();
}
}

@SuppressLint("InlinedApi")
private void hideSystemUI() {
View v = getWindow().getDecorView();int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
v.setSystemUiVisibility(uiOptions);
}

// Plays the given stream; every few channel changes a rewarded ad is shown first when one is loaded.
public void changeChannel(String channelUrl){
chosenUrl=channelUrl;
// An empty link or "o" only updates chosenUrl; nothing is played and the counter is not touched.
if(!channelUrl.equals("")&&!channelUrl.equals("o")){
// Trace: starting from 8, changes one to seven leave 7 down to 1 and play at once; the eighth
// reaches 0 and takes the ad branch.
changesBeforeAd=changesBeforeAd-1;
if(changesBeforeAd>0){
contentMediaSource = buildMediaSource(Uri.parse(channelUrl));player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);

}else{

Log.d(TAG, "The interstitial contr3");
changesBeforeAd=0;

// The stream is not started here; onUnityAdsShowComplete or onUnityAdsShowFailure plays chosenUrl once
// the ad ends (init() does if the activity was stopped meanwhile), so chosenUrl must be set before this
// point.
if(rewardedAdLoaded==1){quit=0;

UnityAds.show(PlayerTV.this, "Rewarded_Android",new UnityAdsShowOptions(), showListener);

 }else{

Log.d(TAG, "The rewarded ad wasn't ready yet.");
// With no ad ready the counter is set to 1, so the very next change decrements to 0 and tries the
// ad again while this channel plays at once.
changesBeforeAd=1;loadRewardedAd();
contentMediaSource = buildMediaSource(Uri.parse(channelUrl));
          player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);}}}}

/**
 * The buttons are set again on every call, so each press uses the id of the channel currently
 * chosen; linkChoice records which link is playing so onChildChanged updates the right one.
 */
public void showLinkChoice(final int id){alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,firstLinkLabel,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){linkChoice=1; changeChannel(firstLinks[id]);}});alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,secondLinkLabel,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){linkChoice=2;changeChannel(secondLinks[id]);}});alertDialog.show();}

@Override
public boolean onNavigationItemSelected(@NonNull MenuItem item) {

// Item ids equal channel index plus 1, so id 3 leads to channelNames[2] and to firstLinks[2] or
// secondLinks[2].
selectedId=item.getItemId();
itemPosition=0;
bundle = new Bundle();
bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "tcha");
bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "tchb");
// channelNames is only assigned once the "zz" child has arrived, so a menu pick before that would fail
// here.
bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, channelNames[selectedId-1]);
 firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

boolean found=false;
// Scans submenu positions until one has the selected id; the dialog is offered only when the
// channel's second link is neither empty nor "N", otherwise the first link plays directly.
while((itemPosition<channelNames.length)&&found==false){    if(selectedId==(subMenu.getItem(itemPosition).getItemId())){
if(!secondLinks[itemPosition].equals("")&&!secondLinks[itemPosition].equals("N")) {showLinkChoice(itemPosition);}else{linkChoice=1;changeChannel(firstLinks[itemPosition]);}found=true;}
itemPosition=itemPosition+1;
}
    // Returning true marks the picked item as selected in the navigation view.
    return true;
}

void readChannels(){
// Listens to the child "FRTV*" of the database root; each child already there is delivered once to
// onChildAdded when the listener attaches.
channelsReference= FirebaseDatabase.getInstance().getReference().child("FRTV*");

Log.d(TAG, "wxc 00PP");
 // The returned listener is kept so onDestroy can remove it.
 childListener = channelsReference.addChildEventListener(new ChildEventListener() {
// Children arrive in key order, so after "zz" the even positions (0, 2, 4…) hold each channel's
// first link and the odd positions its second link; with 7 entries, channelCount is 3 and the seventh has
// no pair, so it is dropped.
@Override
public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
Log.d(TAG, "wxc 00");
// The "zz" child marks the end of the list; before it, children alternate between first and second link of each channel.
if(!dataSnapshot.getKey().equals("zz")){
           // Each value is stored with its key at the same index; linkCount also sizes the later
           // pairing and the onChildChanged loop.
           receivedLinks[linkCount] = dataSnapshot.getValue(String.class);
            receivedKeys[linkCount]=dataSnapshot.getKey();
            linkCount=linkCount+1;}
else{
int channelCount=linkCount/2;
Log.d(TAG, "ikl2"+channelCount);
channelNames=new String[channelCount];
secondLinkKeys=new String[channelCount];
int d=0;
          for (int k=0;k<channelCount*2;k++){
                if(k%2==0){
                channelNames[d] =receivedKeys[k];
                firstLinks[d]=receivedLinks[k];
                d=d+1;
                }
                else{
                // d was already advanced by the even entry of this pair, so d-1 is the channel
                // that entry created.
                secondLinkKeys[d-1] =receivedKeys[k];
                secondLinks[d-1]=receivedLinks[k];}
                            }
// Playback starts on the first channel's first link as soon as the list is complete; while the
// activity is stopped there is no player, and init() plays url when it starts again.
url=firstLinks[0];
contentMediaSource = buildMediaSource(Uri.parse(url));
if (player != null) {player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);}

                // Item ids start at 1, so the channel at index i has id i+1;
                // onNavigationItemSelected and onChildChanged read channelNames[selectedId-1] on that basis.
                for(int i=0;i<channelNames.length;i++){subMenu.add(i,i+1,1,channelNames[i]);}

// The drawer is opened again so the new channel list is in view.
drawer.openDrawer(Gravity.START);
}

    }

   @Override
public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildKey) {
// Read once and used for the player below; the loop reads the value again for the arrays.
String newUrl=dataSnapshot.getValue(String.class);
// Setting l to linkCount/2-1 makes the loop stop after this pass once a key matches, so only the first
// channel with that key is updated.
for(int l=0;l<linkCount/2;l++){if(dataSnapshot.getKey().equals(channelNames[l])){firstLinks[l]=dataSnapshot.getValue(String.class);l=linkCount/2-1;}  if(dataSnapshot.getKey().equals(secondLinkKeys[l])){secondLinks[l]=dataSnapshot.getValue(String.class);l=linkCount/2-1;}}
// The new link is applied to the player only when it belongs to the selected channel, it is the
// link in use (linkChoice), and the activity is in the foreground (inBackground is 0).
if(dataSnapshot.getKey().equals(channelNames[selectedId-1])){Log.d(TAG, "Lcha"+channelNames[selectedId-1]);if(linkChoice==1){url=newUrl;if( inBackground==0){contentMediaSource = buildMediaSource(Uri.parse(url));player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);}}}
// Mirror of the check above for the selected channel's second link, applied only when linkChoice
// is 2.
if(dataSnapshot.getKey().equals(secondLinkKeys[selectedId-1])){Log.d(TAG, "Lchb"+secondLinkKeys[selectedId-1]);if(linkChoice==2){url=newUrl;if( inBackground==0){contentMediaSource = buildMediaSource(Uri.parse(url));player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);
}}}

}

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        // Only logged; the listener stays registered and no state changes.
        Log.e(TAG, "DDatabaseError" + error);

    }

});
}

    public void loadRewardedAd(){
// The result arrives through loadListener, which sets rewardedAdLoaded for changeChannel.
UnityAds.load("Rewarded_Android", loadListener);}

private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {

@Override
public void onUnityAdsAdLoaded(String placementId) {rewardedAdLoaded=1;}

@Override
public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
// With the flag at 0, the next ad attempt in changeChannel plays the channel directly and requests
// another ad.
Log.e("UnityAdsExample", "Unity Ads failed to load ad for " + placementId + " with error: [" + error + "] " + message);rewardedAdLoaded=0;
}
};

private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {

@Override
public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
Log.e("UnityAdsExample", "Unity Ads failed to show ad for " + placementId + " with error: [" + error + "] " + message);
// A failed show still plays the channel the user picked, then clears the flag and requests a new
// ad.
contentMediaSource = buildMediaSource(Uri.parse(chosenUrl));
        if (player != null) {player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);}rewardedAdLoaded=0;
loadRewardedAd();
}

@Override
public void onUnityAdsShowStart(String placementId) {
// The flag drops as soon as the ad starts, so a second change during it cannot show the same ad
// again.
Log.v("UnityAdsExample", "onUnityAdsShowStart: " + placementId);rewardedAdLoaded=0;}

@Override
public void onUnityAdsShowClick(String placementId) {
Log.v("UnityAdsExample", "onUnityAdsShowClick: " + placementId);
}

@Override
public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
Log.v("UnityAdsExample", "onUnityAdsShowComplete: " + placementId);

// Only a completed ad restarts the counter at 5, so the next four changes play directly and the
// fifth tries an ad; other completion states change nothing here.
if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {changesBeforeAd=5;rewardedAdLoaded=0;
contentMediaSource = buildMediaSource(Uri.parse(chosenUrl));
        if (player != null) {player.seekTo(contentPosition);
player.prepare(contentMediaSource, false,true);
player.setPlayWhenReady(true);}loadRewardedAd();}
}
};

}
