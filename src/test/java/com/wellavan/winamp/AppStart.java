/*
 * Hosts the program as a unit test: fills Robolectric's media library with songs, wires
 * MusicService so that binding returns a real instance, builds MainActivity through its lifecycle,
 * and prints the list rows, the title, the equalizer bar count and whether the ad placeholder is
 * shown. addSong and startMainActivity are shared with the other tests, which call addSong first
 * so the songs exist when the screen's query runs.
 */
package com.wellavan.winamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The program's start under Robolectric, its host here: puts every .wav file under -Dmusic on the
 * device as a song, grants the permissions as a user who accepts, starts MainActivity and prints
 * what the screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dmusic=folder
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dmusic, the current directory is searched.
        Path music = Paths.get(System.getProperty("music", "."));
        List<Path> wavs;
        try (Stream<Path> files = Files.walk(music)) {
            // Sorted paths make the insertion order the same on every run.
            wavs = files.filter(p -> p.toString().endsWith(".wav")).sorted().collect(Collectors.toList());
        }
        for (Path wav : wavs) {
            // The folder relative to the root becomes the song's RELATIVE_PATH under Music/, so
            // each subfolder shows as its own folder in the app.
            Path folder = music.relativize(wav.getParent());
            addSong(wav.getFileName().toString().replace(".wav", ""), "Music/" + folder + "/", durationMillis(wav.toFile()));
        }
        MainActivity activity = startMainActivity();

        ListView list = activity.findViewById(R.id.songListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("row: " + ((Product) list.getAdapter().getItem(i)).getTitle());
        }
        System.out.println("title: " + MainActivity.songTitleTextView.getText());
        System.out.println("equalizer bars: " + ((RelativeLayout) activity.findViewById(R.id.linearLayoutEqual)).getChildCount());
        System.out.println("ad placeholder shown: " + MainActivity.mAdView.isShown());
    }

    /** Adds a song to the device's media library, playable for the given time. */
    static Uri addSong(String title, String relativePath, int durationMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".wav");
        // IS_MUSIC 1 passes the app's IS_MUSIC != 0 filter.
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
        Application application = RuntimeEnvironment.getApplication();
        Uri inserted = application.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The row's Uri is rebuilt from its id, the same form PlayerTest builds from a Product's
        // ID, so the media info below is registered under the source the player is given.
        Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(inserted));
        // The duration is as given and the preparation delay is 0, so prepare completes as soon as
        // the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, song), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        return song;
    }

    /** Starts MainActivity as the device does once the user has granted its permissions. */
    static MainActivity startMainActivity() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // setupService creates the service and runs its onCreate, so its player exists before the
        // shadow is configured.
        MusicService service = Robolectric.setupService(MusicService.class);
        // The player answers a call made in the wrong state as a device's does.
        shadowOf(service.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Any bind to MusicService now hands back this instance's binder, which is what
        // MainActivity's connection receives.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MusicService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted, including the service connection; the scrubber task reposts
        // itself half a second later, so idling does not loop on it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int durationMillis(File wav) throws Exception {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(wav)) {
            // Frames times 1000 divided by frames per second: 88200 frames at 44100 Hz give 2000
            // ms. The division is done in float, and the cast truncates.
            return (int) (stream.getFrameLength() * 1000 / stream.getFormat().getFrameRate());
        }
    }
}
