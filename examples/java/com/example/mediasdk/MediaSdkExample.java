/*
 * Runs the library end to end as a JUnit test under Robolectric, printing each answer instead of
 * asserting it. The first half plays the host: it puts two empty track files with registered
 * metadata, plus a cover beside the first, into the app's usb folder, then creates the service and
 * hands its binder to any bindService for the service's component. The second half plays the
 * caller through MediaManager: it binds, idles the main looper so the connection arrives, and adds
 * a change listener. It then opens the USB list and drives transport, seek, play by id and the
 * album before unbinding.
 */
package com.example.mediasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.chinatsp.music.bean.AudioModel;
import com.chinatsp.music.service.InterfaceService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Starts the library against the stand-in music service, with Robolectric as the Android host, and
 * prints each answer: mvn test -Dtest=MediaSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSdkExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The host's part: two tracks and a cover in the service's usb folder.
        File usb = new File(application.getFilesDir(), "usb");
        usb.mkdirs();
        // Each row holds the file name, title, artist and duration in milliseconds, the three
        // values read back through MediaMetadataRetriever when the folder is loaded.
        String[][] tracks = {{"a.mp3", "Morning", "Ann", "180000"}, {"b.mp3", "Evening", "Bob", "240000"}};
        for (String[] track : tracks) {
            File file = new File(usb, track[0]);
            // An empty file is enough, because only its existence and the metadata registered
            // below for its path are used.
            new FileOutputStream(file).close();
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, track[1]);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, track[2]);
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, track[3]);
        }
        // The cover shares a.mp3's base name, so Morning has an album and Evening has none.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(usb, "a.png"));
        InterfaceService service = Robolectric.setupService(InterfaceService.class);
        // The manager's bind therefore reaches the binder of the service object created just
        // above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.chinatsp.music", "com.chinatsp.music.service.InterfaceService"),
                service.onBind(null));

        // The caller's part.
        MediaManager manager = MediaManager.getInstance();
        manager.addServiceConnectListener(connect -> System.out.println("onServiceConnected: " + connect));
        manager.bind(application);
        // Robolectric queues onServiceConnected on the main looper, so without idling it the calls
        // below would run before the connection is delivered.
        ShadowLooper.idleMainLooper();
        manager.addMediaChangeListener(new MediaManager.MediaChangeListener() {
            @Override
            public void onStatusChange() {
                System.out.println("onStatusChange: playing " + manager.isPlaying());
            }

            @Override
            public void onInfoChange() {
                System.out.println("onInfoChange: " + manager.getMediaTitle());
            }

            @Override
            public void onMediaListChange() {
                System.out.println("onMediaListChange");
            }
        });
        // The music list stays empty until this call loads the usb folder prepared above.
        System.out.println("open USB music: " + manager.opCustom(new OperateBean(MediaManager.OPERATE_OPEN_USB_MUSIC, null)));
        for (AudioModel model : manager.getMusicList()) {
            System.out.println("track " + model.getId() + ": " + model.getTitle() + " by " + model.getArtist());
        }
        System.out.println("play: " + manager.play());
        System.out.println("next: " + manager.next());
        // Evening lasts 240000 ms, so 60000 lies within the track.
        System.out.println("seekTo 60000: " + manager.seekTo(60000));
        System.out.println("now playing: " + manager.getMediaTitle() + " by " + manager.getMediaArtist() + ", "
                + manager.getMediaType() + ", " + manager.getPosition() + " of " + manager.getDuration() + " ms, "
                + manager.getPlayPath() + ", playing " + manager.isPlaying());
        // Ids follow file-name order from 1, so id 1 is a.mp3 and this plays Morning again.
        System.out.println("play by id 1: " + manager.opCustom(new OperateBean(MediaManager.OPERATE_PLAY_MUSIC_BY_ID,
                new JSONObject().put("id", 1))));
        // Morning's 8x8 cover comes back scaled to the asked 100 by 100.
        Bitmap album = manager.getMediaAlbum(100, 100);
        System.out.println("album of " + manager.getMediaTitle() + ": " + album.getWidth() + "x" + album.getHeight());
        System.out.println("pause: " + manager.pause());
        manager.unBind();
        System.out.println("unBind: connected " + manager.isServiceConnected());
    }
}
