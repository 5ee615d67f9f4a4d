/*
 * Drives the whole player through the screen, the media controller, the notification's remote
 * views and broadcasts; each test starts from three songs of 3000, 4000 and 5000 ms in two
 * folders. The static helpers tap, click, rowColor and title are shared with FoldersTest; tap and
 * click idle the main looper afterwards, so posted work such as preparation and playback start
 * completes before the assertions. Playback time advances only when the looper is idled for a
 * duration, which the scrubber and end-of-song tests rely on.
 */
package com.wellavan.winamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's jobs, each run from the start: listing, playing, the transport controls, shuffle, the
 * scrubber, the notification, the headset and the audio effects.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void start() {
        activity = startWithThreeSongs();
        list = activity.findViewById(R.id.songListView);
    }

    /** Two songs in the folder Rock and one in Jazz, then the start. */
    static MainActivity startWithThreeSongs() {
        AppStart.addSong("Alpha", "Music/Rock/", 3000);
        AppStart.addSong("Bravo", "Music/Rock/", 4000);
        AppStart.addSong("Charlie", "Music/Jazz/", 5000);
        return AppStart.startMainActivity();
    }

    static String title() {
        return MainActivity.songTitleTextView.getText().toString();
    }

    /** Taps the row at the position and lets the player prepare and start. */
    static void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rowColor(ListView list, int position) {
        // Builds a fresh row with no view to recycle and reads the colour that setBackgroundColor
        // put on it.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses, and
        // setAccessible opens private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private View findControllerButton(String name) throws ReflectiveOperationException {
        MusicController controller = (MusicController) field(activity, "controller");
        // MediaController's buttons carry framework ids, looked up by name in the android package:
        // next, prev and pause.
        return controller.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
    }

    /** The foreground notification's view, as the status bar draws it. */
    private View notificationView() {
        Notification notification = shadowOf(activity.musicSrv).getLastForegroundNotification();
        // Applying the RemoteViews inflates a real view whose buttons can be clicked.
        return notification.contentView.apply(activity, null);
    }

    private void assertNotificationShows(String title, boolean paused) {
        View view = notificationView();
        assertEquals(title, ((TextView) view.findViewById(R.id.songTitleTextView)).getText().toString());
        // While playing, the pause button shows and the play button is gone; while paused, the
        // reverse.
        assertEquals(paused ? View.GONE : View.VISIBLE, view.findViewById(R.id.notificationPauseButton).getVisibility());
        assertEquals(paused ? View.VISIBLE : View.GONE, view.findViewById(R.id.notificationPlayButton).getVisibility());
    }

    @Test
    public void startListsTheSongsBindsTheServiceAndRegistersTheReceiver() {
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alpha", ((Product) list.getAdapter().getItem(0)).getTitle());
        assertNotNull(activity.musicSrv);
        // One bar per equalizer band, five here.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.linearLayoutEqual)).getChildCount());
        // Each action the receiver was registered for must reach a receiver.
        for (String action : new String[]{Intent.ACTION_HEADSET_PLUG, "notification_next", "notification_previous", "notification_pause", "notification_play"}) {
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void startAsksForThePermissionsAndGoesOnOnceGranted() {
        // Denied up front, so onCreate requests the permissions and returns before loading
        // anything.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView asked = asking.findViewById(R.id.songListView);
        assertEquals(0, asked.getAdapter().getCount());
        String[] permissions = shadowOf(asking).getLastRequestedPermission().requestedPermissions;

        // One denial in the answer keeps the list empty.
        asking.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(0, asked.getAdapter().getCount());
        // The permissions are granted on the application as well as answered as granted, as a
        // device would have them by then.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        asking.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Now the songs load and the service binds.
        assertEquals(3, asked.getAdapter().getCount());
        assertNotNull(asking.musicSrv);
    }

    @Test
    public void tappingASongPlaysItShowsItAndMarksItsRow() {
        tap(list, 1);
        assertTrue(activity.musicSrv.isPlaying());
        assertEquals("Bravo", title());
        // The scrubber's max is Bravo's duration in milliseconds.
        assertEquals(4000, MainActivity.scrubberSeekBar.getMax());
        assertNotificationShows("Bravo", false);
        assertEquals(ProductAdapter.PLAYING_COLOR, rowColor(list, 1));
        // Only the playing row gets the mark.
        assertNotEquals(ProductAdapter.PLAYING_COLOR, rowColor(list, 0));
    }

    @Test
    public void aSongWhoseFileIsMissingStopsTheOneBeforeAndNextStillPlays() {
        tap(list, 0);
        Uri missing = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ((Product) list.getAdapter().getItem(1)).getID());
        // Registering an IOException for Bravo's source makes setting it fail, as for a file that
        // is gone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, missing), new IOException("missing"));
        tap(list, 1);
        // The failed song leaves nothing playing, since Alpha was stopped before the switch.
        assertFalse(activity.musicSrv.isPlaying());
        click(activity, R.id.nextButton);
        // Next still moves on from Bravo's position to Charlie.
        assertEquals("Charlie", title());
        assertTrue(activity.musicSrv.isPlaying());
    }

    @Test
    public void aScreenBuiltAnewPlaysThroughTheServiceTheOldOneLeft() {
        tap(list, 0);
        MusicService service = activity.musicSrv;
        // Only the screen goes; the service object is kept so it can be checked afterwards.
        activity.onDestroy();
        // What the system calls once the last screen has unbound; the started service stays.
        service.onUnbind(null);
        // The new screen binds to the same started service through the binder that AppStart
        // registered.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(again.findViewById(R.id.songListView), 1);
        assertTrue(service.isPlaying());
        assertEquals("Bravo", title());
    }

    @Test
    public void theScreensButtonsPausePlayAndMoveWrappingAtBothEnds() {
        tap(list, 0);
        click(activity, R.id.pauseButton);
        assertFalse(activity.musicSrv.isPlaying());
        click(activity, R.id.playButton);
        assertTrue(activity.musicSrv.isPlaying());
        // Previous from the first song wraps to the last, Charlie.
        click(activity, R.id.prevButton);
        assertEquals("Charlie", title());
        click(activity, R.id.nextButton);
        // Next from the last song wraps to the first, and playback continues.
        assertEquals("Alpha", title());
        assertTrue(activity.musicSrv.isPlaying());
    }

    @Test
    public void theMediaControllerPausesAndMoves() throws Exception {
        tap(list, 1);
        // Controller buttons are clicked directly, then the looper runs the posted work.
        findControllerButton("next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Charlie", title());
        findControllerButton("prev").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bravo", title());
        findControllerButton("pause").performClick();
        assertFalse(activity.musicSrv.isPlaying());
    }

    @Test
    public void shuffleNeverPlaysTheSameSongNext() {
        tap(list, 0);
        click(activity, R.id.shuffleButton);
        // Twenty steps make a repeat very likely if shuffle allowed one.
        for (int i = 0; i < 20; i++) {
            String before = title();
            click(activity, R.id.nextButton);
            assertNotEquals(before, title());
        }
    }

    @Test
    public void theScrubberFollowsPlaybackAndMovingItSeeks() {
        tap(list, 2);
        // After one second of playback the scrubber task has run at 500 and 1000 ms, so the bar is
        // at least at 500 and within one tick of the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(MainActivity.scrubberSeekBar.getProgress() >= 500);
        assertEquals(activity.musicSrv.getPosn(), MainActivity.scrubberSeekBar.getProgress(), 500);
        // Calling the listener with fromUser true acts as a drag would.
        shadowOf(MainActivity.scrubberSeekBar).getOnSeekBarChangeListener().onProgressChanged(MainActivity.scrubberSeekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, activity.musicSrv.getPosn());
    }

    @Test
    public void theNextSongPlaysWhenOneEnds() {
        tap(list, 0);
        // Alpha lasts 3000 ms, so 3100 ms passes its end, and the completion moves on to Bravo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Bravo", title());
        assertTrue(activity.musicSrv.isPlaying());
    }

    @Test
    public void theNotificationsButtonsMovePauseAndResume() {
        tap(list, 0);
        // A fresh view is inflated for each click so that it reflects the latest notification.
        notificationView().findViewById(R.id.notificationNextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotificationShows("Bravo", false);
        notificationView().findViewById(R.id.notificationPauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.musicSrv.isPlaying());
        assertNotificationShows("Bravo", true);
        notificationView().findViewById(R.id.notificationPlayButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.musicSrv.isPlaying());
        assertNotificationShows("Bravo", false);
    }

    @Test
    public void unpluggingHeadphonesPausesAndPluggingChangesNothing() {
        tap(list, 0);
        // state 1 means plugged in; only state 0, unplugged, pauses.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.musicSrv.isPlaying());
        assertNotificationShows("Alpha", false);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.musicSrv.isPlaying());
        // The pause caused by the unplug also shows in the notification.
        assertNotificationShows("Alpha", true);
    }

    @Test
    public void eachEqualizerBarStartsAtItsBandsLevelAndSetsIt() {
        ViewGroup bars = activity.findViewById(R.id.linearLayoutEqual);
        for (short band = 0; band < 5; band++) {
            SeekBar bar = (SeekBar) ((ViewGroup) bars.getChildAt(band)).getChildAt(0);
            // Each bar spans 3000 steps and starts at 1500, the middle.
            assertEquals(3000, bar.getMax());
            assertEquals(1500, bar.getProgress());
            bar.setProgress(2000 + band);
            // The band level is the progress minus 1500: progress 2000 on band 0 sets 500.
            assertEquals(500 + band, activity.musicSrv.mEqualizer.getBandLevel(band));
        }
    }

    @Test
    public void aCapturedWaveformIsDrawnByTheVisualizerView() throws Exception {
        // mVisualizer is private, so it is read by reflection.
        Visualizer visualizer = (Visualizer) field(activity.musicSrv, "mVisualizer");
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // Samples alternate between 0 and 255, the extremes, so the first segment runs
                    // from the top to nearly the bottom.
                    waveform[i] = (byte) (i % 2 == 0 ? 0 : 255);
                }
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        VisualizerView view = (VisualizerView) ((LinearLayout) activity.findViewById(R.id.linearLayoutVisual)).getChildAt(0);
        // A width of 1023 with 1024 samples, as the point-count assertion implies, puts one pixel
        // between samples.
        view.layout(0, 0, 1023, 100);
        final float[][] drawn = new float[1][];
        // A Canvas subclass records the points instead of drawing them; the one-element array lets
        // the inner class hand them out.
        view.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, Paint paint) {
                drawn[0] = points;
            }
        });
        assertEquals(1023 * 4, drawn[0].length);
        assertEquals(0f, drawn[0][1], 0.01f);
        assertEquals(1f, drawn[0][2], 0.01f);
        // Sample 255 reads as -1 and is shifted to 127: 50 + 127*50/128 = 100*255/256.
        assertEquals(100f * 255 / 256, drawn[0][3], 0.01f);
    }
}
