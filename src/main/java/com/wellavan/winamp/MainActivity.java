/*
 * Runs the player screen: once both permissions are granted, startPlayer reads every music item
 * from the media library, groups songs by parent folder, fills the list, registers the broadcast
 * receiver, and binds and starts MusicService. Taps and buttons call into the bound service. The
 * static fields here, chiefly category and CurrentGuidId, are state that ProductAdapter and the
 * service read. Category holds the view mode, the selected folders and the queue handed over when
 * a song is picked. A repeating handler task keeps the scrubber in step with playback until
 * onDestroy removes it.
 */
package com.wellavan.winamp;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The player's screen: the song or folder list, the transport buttons, the scrubber, the equalizer
 * and visualizer that MusicService adds, and the ad placeholder.
 */
public class MainActivity extends AppCompatActivity implements MediaController.MediaPlayerControl {

    /**
     * Both are asked for together with request code 1; the result handler does not check the code
     * and goes on only when every answer is a grant.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /**
     * These are static so other classes reach them without a reference to this screen; each
     * onCreate replaces them, so the newest screen's objects win.
     */
    public static Category category;
    public static ProductAdapter productAdapter;
    public static TextView songTitleTextView;
    public static SeekBar scrubberSeekBar;
    public static View mAdView;
    public static boolean isUserBuyFreeAd;
    public static long CurrentSongID;
    public static String CurrentGuidId;
    /**
     * Path of the folder opened in the all-folders view, or null while the folder list itself
     * shows or the songs view is on.
     */
    public static String currentDirectoryId;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the getters below
     * check for null, while the button handlers expect a bound service.
     */
    public MusicService musicSrv;
    private MusicController controller;
    private HeadsetPlugReceiver headsetPlugReceiver;
    private Button foldersButton;
    /**
     * Every music item from the query, in title order, filled once by startPlayer.
     */
    private final ArrayList<Product> songs = new ArrayList<>();
    /** Each folder that holds a song, by its path. */
    private final LinkedHashMap<String, Product> folders = new LinkedHashMap<>();
    /** The rows the list shows now. */
    private final ArrayList<Product> shownProducts = new ArrayList<>();
    private final Handler handler = new Handler();

    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The back-reference is set before initEqualizer runs, so the service already holds
            // this screen when its equalizer set-up starts.
            musicSrv = ((MusicService.MusicBinder) service).getService();
            musicSrv.mainActivity = MainActivity.this;
            musicSrv.initEqualizer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicSrv = null;
        }
    };

    /** Moves the scrubber along with playback every half second. */
    private final Runnable followPlayback = new Runnable() {
        @Override
        public void run() {
            if (musicSrv != null && musicSrv.isPlaying()) {
                // Progress is in milliseconds, the same unit as the scrubber's max; while paused
                // the bar stays put, but the task keeps rescheduling itself.
                scrubberSeekBar.setProgress(musicSrv.getPosn());
            }
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each screen gets a fresh Category; the two resets below also clear the open folder and
        // the playing mark left by an earlier screen.
        category = new Category();
        currentDirectoryId = null;
        CurrentGuidId = null;
        songTitleTextView = findViewById(R.id.songTitleTextView);
        scrubberSeekBar = findViewById(R.id.scrubberSeekBar);
        foldersButton = findViewById(R.id.foldersButton);
        mAdView = findViewById(R.id.adView);
        // Read at every start, so a saved true hides the ad placeholder from launch on; with no
        // saved value the ad stays.
        isUserBuyFreeAd = getSharedPreferences("com.wellavan.winamp", MODE_PRIVATE).getBoolean("isUserBuyFreeAd", false);
        if (isUserBuyFreeAd) {
            mAdView.setVisibility(View.GONE);
        }

        ListView songListView = findViewById(R.id.songListView);
        productAdapter = new ProductAdapter(this, shownProducts);
        songListView.setAdapter(productAdapter);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                songPicked(position);
            }
        });
        // Returning false when the folder list is not shown leaves the long press unconsumed.
        songListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return toggleFolder(position);
            }
        });
        scrubberSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false when followPlayback sets the progress, so only a drag seeks;
                // without the check, every tick would seek to where playback already is.
                if (fromUser && musicSrv != null) {
                    musicSrv.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        controller = new MusicController(this);
        // MediaController takes the next listener first and the previous one second.
        controller.setPrevNextListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext(v);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrev(v);
            }
        });
        // The controller's buttons and progress call back into the MediaPlayerControl methods at
        // the end of this class.
        controller.setMediaPlayer(this);
        controller.setAnchorView(songListView);

        // If either permission is missing, both are requested and startup stops here, leaving the
        // list empty; startPlayer then runs from onRequestPermissionsResult.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
                return;
            }
        }
        startPlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial leaves the player unstarted; only a later all-granted answer starts it.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startPlayer();
    }

    /** Loads the songs, then registers the receiver and binds the service; needs both permissions. */
    private void startPlayer() {
        // Columns are read by index, so their order here (id, title, file path) must match the
        // getters below; the filter keeps rows whose IS_MUSIC is not 0, and the sort gives title
        // order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE);
        while (cursor != null && cursor.moveToNext()) {
            Product song = new Product(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
            songs.add(song);
            File folder = new File(song.getGuidId()).getParentFile();
            // Only the first song of a folder creates its entry, with ID 0, the folder's name as
            // title and its path as guid.
            if (!folders.containsKey(folder.getPath())) {
                folders.put(folder.getPath(), new Product(0, folder.getName(), folder.getPath()));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // All folders start selected, so the songs view first lists every song.
        category.setSelectedFolders(new ArrayList<>(folders.values()));
        showList();

        // One receiver handles both headphone plugging and the four actions that the
        // notification's buttons send.
        headsetPlugReceiver = new HeadsetPlugReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("notification_next");
        filter.addAction("notification_previous");
        filter.addAction("notification_pause");
        filter.addAction("notification_play");
        registerReceiver(headsetPlugReceiver, filter);

        Intent playIntent = new Intent(this, MusicService.class);
        // Binding gives this screen the service object; starting it as well keeps it running after
        // the screen unbinds, which lets a new screen bind to the same player.
        bindService(playIntent, musicConnection, BIND_AUTO_CREATE);
        startService(playIntent);
        handler.post(followPlayback);
    }

    /** True when the list shows all folders rather than songs. */
    private boolean showsFolderList() {
        // The folder list shows only in all-folders mode with no folder open; a folder opened in
        // that mode shows its songs instead.
        return category.getIsAllFolders() && currentDirectoryId == null;
    }

    /**
     * Fills the list for the current view: the songs of the selected folders, all folders, or the
     * songs of the open folder.
     */
    private void showList() {
        shownProducts.clear();
        if (showsFolderList()) {
            shownProducts.addAll(folders.values());
        } else {
            for (Product song : songs) {
                // Every song's parent path was added to folders in startPlayer, so the lookup
                // returns the same object that the selection holds.
                Product folder = folders.get(new File(song.getGuidId()).getParent());
                // In all-folders mode this keeps the songs of the open folder; otherwise it keeps
                // songs whose folder is in the selection. Product has no equals of its own, so
                // contains matches the very folder objects from the map.
                if (category.getIsAllFolders() ? folder.getGuidId().equals(currentDirectoryId)
                        : category.getSelectedFolders().contains(folder)) {
                    shownProducts.add(song);
                }
            }
        }
        productAdapter.notifyDataSetChanged();
        // The button names the view it switches to.
        foldersButton.setText(category.getIsAllFolders() ? "Songs" : "Folders");
    }

    private void songPicked(int position) {
        // In the folder list, a tap opens the folder instead of playing.
        if (showsFolderList()) {
            currentDirectoryId = shownProducts.get(position).getGuidId();
            showList();
            return;
        }
        // The rows shown now become the queue and position indexes into it, so next and previous
        // move within this view, for example within one open folder.
        category.setMusicServiceProducts(shownProducts);
        // The mode and the open folder are stored alongside the queue, recording which view the
        // playing song came from.
        category.setCurrentSongAllFolders(category.getIsAllFolders());
        category.setCurrentSongParentId(currentDirectoryId);
        musicSrv.setSong(position);
        musicSrv.playSong();
        controller.show(0);
    }

    /** A long press on a folder in the folder list selects it or takes it out of the selection. */
    private boolean toggleFolder(int position) {
        if (!showsFolderList()) {
            return false;
        }
        // Works on a copy and hands it back through the setter rather than changing the list the
        // getter returned.
        ArrayList<Product> selectedFolders = new ArrayList<>(category.getSelectedFolders());
        Product folder = shownProducts.get(position);
        // remove returns false when the folder was not selected, and then the same press adds it;
        // a second press undoes the first.
        if (!selectedFolders.remove(folder)) {
            selectedFolders.add(folder);
        }
        category.setSelectedFolders(selectedFolders);
        // Only the row colours change; the rows stay the folder list.
        productAdapter.notifyDataSetChanged();
        return true;
    }

    public void switchFolders(View view) {
        // Switching either way closes any open folder, so entering all-folders mode always starts
        // at the folder list.
        category.setAllFolders(!category.getIsAllFolders());
        currentDirectoryId = null;
        showList();
    }

    public void openAddFeatures(View view) {
        startActivity(new Intent(this, AddFeaturesActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Inside an opened folder, back returns to the folder list; otherwise the screen handles
        // back as usual.
        if (category.getIsAllFolders() && currentDirectoryId != null) {
            currentDirectoryId = null;
            showList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * These View-taking methods have the form that a layout's onClick handler uses; they all need
     * a bound service.
     */
    public void playNext(View view) {
        musicSrv.playNext();
        controller.show(0);
    }

    public void playPrev(View view) {
        musicSrv.playPrev();
        controller.show(0);
    }

    public void pause(View view) {
        pause();
    }

    public void start(View view) {
        start();
    }

    public void shuffle(View view) {
        musicSrv.setShuffle();
    }

    /**
     * Pauses only when something is playing, so a second unplug does nothing.
     */
    public void pauseOnHeadPhonesRemoved() {
        if (isPlaying()) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the scrubber task, which would otherwise keep posting itself and hold on to this
        // screen.
        handler.removeCallbacks(followPlayback);
        // The receiver is non-null only once startPlayer has run, which is also when the service
        // was bound, so both are undone together; without granted permissions neither happened.
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
            unbindService(musicConnection);
        }
        super.onDestroy();
    }

    @Override
    public void start() {
        musicSrv.go();
    }

    @Override
    public void pause() {
        musicSrv.pausePlayer();
    }

    /**
     * The player only answers getDuration once prepared, so this reads the scrubber's max, which
     * MusicService.onPrepared sets to the song's duration.
     */
    @Override
    public int getDuration() {
        // Returns 0 until the service reports a song played, so the controller shows no length
        // before then.
        return musicSrv != null && musicSrv.isSongPlayed ? scrubberSeekBar.getMax() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return musicSrv != null && musicSrv.isSongPlayed ? musicSrv.getPosn() : 0;
    }

    @Override
    public void seekTo(int pos) {
        musicSrv.seek(pos);
    }

    @Override
    public boolean isPlaying() {
        return musicSrv != null && musicSrv.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Playback comes from files on the device, so there is no buffering to report.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return musicSrv.player.getAudioSessionId();
    }
}
