/*
 * Checks MediaManager job by job against an InterfaceService created by Robolectric, whose binder
 * is handed to bindService for the service's component. Each test starts with three usb tracks,
 * Alpha, Beta and Gamma (100, 200 and 300 seconds), and a cover for Beta only. Tests bind through
 * the bind helper and mostly open the USB list before driving the manager. The one service object
 * keeps its list and listeners across binders, so rebinding sees the earlier state. No looper
 * idling follows a call, so the assertions expect each change to be heard before the call returns.
 */
package com.example.mediasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.chinatsp.music.bean.AudioModel;
import com.chinatsp.music.service.InterfaceService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Runs each job of MediaManager against the stand-in music service, bound as the example binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    private static final ComponentName COMPONENT =
            new ComponentName("com.chinatsp.music", "com.chinatsp.music.service.InterfaceService");
    /**
     * This is the reply opCustom gives for each successful operation here.
     */
    private static final String OK = "{\"result\":true}";

    private final MediaManager mManager = MediaManager.getInstance();
    private Application mApplication;
    private InterfaceService mService;

    /** Counts onStatusChange, onInfoChange and onMediaListChange, in that order. */
    private static class Counter implements MediaManager.MediaChangeListener {
        final int[] mCounts = new int[3];

        @Override
        public void onStatusChange() {
            mCounts[0]++;
        }

        @Override
        public void onInfoChange() {
            mCounts[1]++;
        }

        @Override
        public void onMediaListChange() {
            mCounts[2]++;
        }
    }

    /** Delegates to the service's binder and keeps the death recipient, so a test can kill it. */
    private static class DyingBinder extends Binder {
        final IBinder mTarget;
        /**
         * This stays null until the manager links to death, and the death tests call binderDied on
         * it to play a dead service.
         */
        DeathRecipient mRecipient;

        DyingBinder(IBinder target) {
            mTarget = target;
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            // A plain local Binder would ignore the recipient, so the override keeps it instead.
            mRecipient = recipient;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // No interface is attached, so queryLocalInterface gives null and an AIDL proxy's
            // transactions arrive here. They are passed on unchanged to the service's binder,
            // whose interface token still matches.
            return mTarget.transact(code, data, reply, flags);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // As on a device, unbindService does not call onServiceDisconnected.
        shadowOf(mApplication).setUnbindServiceCallsOnServiceDisconnected(false);
        // The folder is kept so the cover can go beside the tracks, named after b.mp3 so that only
        // Beta has an album.
        File usb = track("usb", "a.mp3", "Alpha", "100000");
        track("usb", "b.mp3", "Beta", "200000");
        track("usb", "c.mp3", "Gamma", "300000");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(usb, "b.png"));
        mService = Robolectric.setupService(InterfaceService.class);
    }

    @After
    public void tearDown() {
        // The manager comes from getInstance rather than a constructor, so unbinding here keeps
        // one test's connection and listeners out of the next.
        mManager.unBind();
    }

    private File track(String folder, String name, String title, String duration) throws Exception {
        File dir = new File(mApplication.getFilesDir(), folder);
        dir.mkdirs();
        String path = new File(dir, name).getPath();
        // The service finds tracks by listing the folder, so the file must exist even though the
        // metadata is keyed only by path.
        new File(path).createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        // The artist is the title plus " Band", which the now-playing test checks.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, title + " Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return dir;
    }

    private void bind(IBinder binder) {
        shadowOf(mApplication).setComponentNameAndServiceForBindService(COMPONENT, binder);
        mManager.bind(mApplication);
        // The connection callback is queued on the main looper, so isServiceConnected stays false
        // until this idles.
        ShadowLooper.idleMainLooper();
    }

    private void bindAndOpenUsb() {
        bind(mService.onBind(null));
        // After this the list holds three tracks, Alpha is current, playback is paused and the
        // position is 0.
        assertEquals(OK, mManager.opCustom(new OperateBean(MediaManager.OPERATE_OPEN_USB_MUSIC, null)));
    }

    @Test
    public void bindStartsAndBindsTheService() {
        bind(mService.onBind(null));
        assertTrue(mManager.isServiceConnected());
        // Binding is expected to start the service as well as bind it.
        assertEquals(COMPONENT, shadowOf(mApplication).getNextStartedService().getComponent());
    }

    @Test
    public void unBindDropsCallbackAndListenersUntilBoundAgain() {
        bindAndOpenUsb();
        Counter before = new Counter();
        mManager.addMediaChangeListener(before);
        mManager.unBind();
        assertFalse(mManager.isServiceConnected());
        assertEquals(1, shadowOf(mApplication).getUnboundServiceConnections().size());
        // Once unbound, calls throw rather than return defaults as they do after a binder death.
        assertThrows(UnsupportedOperationException.class, mManager::play);

        bind(mService.onBind(null));
        Counter after = new Counter();
        mManager.addMediaChangeListener(after);
        // The same service object still holds the opened list with Alpha current, so play
        // succeeds.
        assertTrue(mManager.play());
        assertArrayEquals(new int[3], before.mCounts);
        // The old callback is gone from the service and the new one is registered: heard once.
        assertArrayEquals(new int[]{1, 0, 0}, after.mCounts);
    }

    @Test
    public void transportChangesPlayingStateAndTrack() {
        bindAndOpenUsb();
        assertTrue(mManager.play());
        assertTrue(mManager.isPlaying());
        assertTrue(mManager.pause());
        assertFalse(mManager.isPlaying());
        assertTrue(mManager.playOrPause());
        assertTrue(mManager.isPlaying());
        assertTrue(mManager.next());
        assertEquals("Beta", mManager.getMediaTitle());
        assertTrue(mManager.pre());
        // From Beta, the first pre gives Alpha and the second wraps to the last track, Gamma.
        assertTrue(mManager.pre());
        assertEquals("Gamma", mManager.getMediaTitle());
        assertTrue(mManager.seekTo(1000));
        // stop rewinds the position to 0 as well as pausing.
        assertTrue(mManager.stop());
        assertFalse(mManager.isPlaying());
        assertEquals(0, mManager.getPosition());
    }

    @Test
    public void loopModeSteersNext() {
        bindAndOpenUsb();
        assertTrue(mManager.setLoopMode(MediaManager.ModePlayOne));
        // ModePlayOne keeps the current track on next, while ModePlayAll below moves on.
        mManager.next();
        assertEquals("Alpha", mManager.getMediaTitle());
        assertTrue(mManager.setLoopMode(MediaManager.ModePlayAll));
        mManager.next();
        assertEquals("Beta", mManager.getMediaTitle());
    }

    @Test
    public void playByIdPlaysThatTrack() {
        bindAndOpenUsb();
        // Ids follow file-name order from 1, so 3 is Gamma, and playById also starts playback; 99
        // matches no track.
        assertTrue(mManager.playById(3));
        assertEquals("Gamma", mManager.getMediaTitle());
        assertTrue(mManager.isPlaying());
        assertFalse(mManager.playById(99));
    }

    @Test
    public void seekMovesThePositionWithinTheTrack() {
        bindAndOpenUsb();
        assertTrue(mManager.seekTo(60000));
        assertEquals(60000, mManager.getPosition());
        // Alpha lasts 100000 ms, so 100001 is one past the end, and the failed seek leaves the
        // position at 60000.
        assertFalse(mManager.seekTo(100001));
        assertEquals(60000, mManager.getPosition());
    }

    @Test
    public void nowPlayingGivesTheCurrentTracksValues() {
        bindAndOpenUsb();
        mManager.next();
        // play does not rewind, so the position is still the 0 that next set.
        mManager.play();
        assertTrue(mManager.isPlaying());
        assertEquals("Beta", mManager.getMediaTitle());
        assertEquals("Beta Band", mManager.getMediaArtist());
        assertEquals("mp3", mManager.getMediaType());
        assertEquals(200000, mManager.getDuration());
        assertEquals(0, mManager.getPosition());
        assertTrue(mManager.getPlayPath().endsWith("/usb/b.mp3"));
    }

    @Test
    public void albumIsTheCoverAtTheAskedSize() {
        bindAndOpenUsb();
        // Only Beta has a cover, so the test moves there first; the 8x8 image is scaled to exactly
        // 40 by 30, whatever the aspect.
        mManager.next();
        Bitmap album = mManager.getMediaAlbum(40, 30);
        assertEquals(40, album.getWidth());
        assertEquals(30, album.getHeight());
    }

    @Test
    public void customOperationsReachTheServiceAsJson() throws Exception {
        List<String> received = new ArrayList<>();
        // A Controller of the same service records each JSON string before answering it normally,
        // which shows what the manager puts on the wire.
        bind(mService.new Controller() {
            @Override
            public String opCustom(String json) {
                received.add(json);
                return super.opCustom(json);
            }
        });
        // The hdd folder can be made after binding because it is only listed when the manager asks
        // to open it.
        track("hdd", "d.mp3", "Delta", "1000");
        assertEquals(OK, mManager.opCustom(new OperateBean(MediaManager.OPERATE_OPEN_HDD_MUSIC, null)));
        assertEquals("Delta", mManager.getMediaTitle());
        assertEquals(OK, mManager.opCustom(new OperateBean(MediaManager.OPERATE_OPEN_USB_MUSIC, null)));
        assertEquals(OK, mManager.opCustom(new OperateBean(MediaManager.OPERATE_PLAY_MUSIC_BY_ID,
                new JSONObject().put("id", 2))));
        assertEquals("Beta", mManager.getMediaTitle());
        assertEquals(OK, mManager.opCustom(new OperateBean(MediaManager.OPERATE_EXIT_MUSIC, null)));
        assertTrue(mManager.getMusicList().isEmpty());
        // After exit no track is current, so play fails.
        assertFalse(mManager.play());
        // A bean without a JSON object sends only OperateCode, and otherwise JsonObject carries
        // the object as a string, hence the escaped quotes.
        assertEquals(Arrays.asList("{\"OperateCode\":10003}", "{\"OperateCode\":10002}",
                "{\"OperateCode\":10001,\"JsonObject\":\"{\\\"id\\\":2}\"}", "{\"OperateCode\":10004}"), received);
    }

    @Test
    public void musicListHoldsTheServicesTracks() {
        bindAndOpenUsb();
        List<AudioModel> list = mManager.getMusicList();
        assertEquals(3, list.size());
        // Ids start at 1, so the second track has id 2.
        assertEquals(2, list.get(1).getId());
        assertEquals("Gamma", list.get(2).getTitle());
    }

    @Test
    public void changeListenersHearEachChangeOnce() {
        bindAndOpenUsb();
        Counter throwing = new Counter() {
            @Override
            public void onStatusChange() {
                // The call is counted before the throw, so the counts show whether the listener
                // was reached at all.
                super.onStatusChange();
                throw new IllegalStateException("listener failed");
            }
        };
        Counter heard = new Counter();
        Counter removed = new Counter();
        mManager.addMediaChangeListener(throwing);
        mManager.addMediaChangeListener(heard);
        // The same listener is added twice, but it is expected to be called only once per change.
        mManager.addMediaChangeListener(heard);
        mManager.addMediaChangeListener(removed);
        mManager.removeMediaChangeListener(removed);
        mManager.play();
        mManager.next();
        mManager.opCustom(new OperateBean(MediaManager.OPERATE_OPEN_USB_MUSIC, null));
        // play, next and opening USB give one status, one info and one list change. The throwing
        // listener still hears the last two, so its throw stops neither the other listeners nor
        // later changes.
        assertArrayEquals(new int[]{1, 1, 1}, throwing.mCounts);
        assertArrayEquals(new int[]{1, 1, 1}, heard.mCounts);
        assertArrayEquals(new int[3], removed.mCounts);
    }

    @Test
    public void connectListenersHearConnectAndAreDroppedOnDisconnect() {
        List<Boolean> connects = new ArrayList<>();
        mManager.addServiceConnectListener(new MediaManager.ServiceConnectListener() {
            @Override
            public void onServiceConnected(boolean connect) {
                // The listener removes itself while being notified, and the listener added after
                // it must still hear true.
                mManager.removeServiceConnectListener(this);
            }
        });
        mManager.addServiceConnectListener(connects::add);
        IBinder binder = mService.onBind(null);
        bind(binder);
        assertEquals(Arrays.asList(true), connects);
        Counter heard = new Counter();
        mManager.addMediaChangeListener(heard);

        ServiceConnection connection = shadowOf(mApplication).getBoundServiceConnections().get(0);
        // The recorded ServiceConnection is called directly to play a disconnect that
        // unbindService would not produce here.
        connection.onServiceDisconnected(COMPONENT);
        // On disconnect, media listeners are told of all three kinds of change.
        assertArrayEquals(new int[]{1, 1, 1}, heard.mCounts);
        connection.onServiceConnected(COMPONENT, binder);
        // The list is unchanged, so no false came on disconnect and the dropped listener was not
        // called again on reconnect.
        assertEquals(Arrays.asList(true), connects);
    }

    @Test
    public void afterBinderDeathCallsFailAndATimerBindsAgain() throws Exception {
        DyingBinder binder = new DyingBinder(mService.onBind(null));
        bind(binder);
        mManager.opCustom(new OperateBean(MediaManager.OPERATE_OPEN_USB_MUSIC, null));
        // Clearing here means any started service seen later can only come from binding again.
        shadowOf(mApplication).clearStartedServices();

        binder.mRecipient.binderDied();
        assertFalse(mManager.isServiceConnected());
        // The wait is a little over five seconds, within which the test expects the timer to have
        // bound again.
        Thread.sleep(5500);
        assertNotNull("the timer binds again", shadowOf(mApplication).getNextStartedService());
        // The looper has not been idled, so the rebind has not connected yet. Calls give the
        // defaults false, null and 0, and each call also starts a bind.
        assertFalse(mManager.play());
        assertNull(mManager.getMediaTitle());
        assertEquals(0, mManager.getDuration());
        assertNotNull("a call binds again", shadowOf(mApplication).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertTrue(mManager.isServiceConnected());
        // The service kept its list through the death, so Alpha is current again.
        assertEquals("Alpha", mManager.getMediaTitle());
    }

    @Test
    public void unBindBeforeTheTimerStopsIt() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        // Anything thrown on the timer's thread reaches the default handler rather than the test
        // thread, so the handler collects it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        DyingBinder binder = new DyingBinder(mService.onBind(null));
        bind(binder);
        binder.mRecipient.binderDied();
        mManager.unBind();
        Thread.sleep(5500);
        // The handler is cleared before asserting, so it is not left set if the assertion fails.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(new ArrayList<>(), thrown);
    }
}
