/*
 * Plays the songs in MainActivity.category's list through one MediaPlayer and keeps an ongoing
 * foreground notification with next, previous, play and pause buttons. It also attaches an
 * equalizer and a waveform visualizer to the player's audio session. A caller gets the service
 * through MusicBinder, sets mainActivity, picks an index with setSong and calls playSong. playSong
 * resets the player and prepares it asynchronously, and onPrepared then starts playback, posts the
 * notification and sizes the scrubber. onCompletion moves on with playNext, in order or at random.
 * The service reads and writes MainActivity's static views and fields directly, so these must
 * exist while songs play.
 */
package com.wellavan.winamp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Converted to pixels with the display density, so at density 2.0 the view is 100 px tall.
     */
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    /**
     * Created in initEqualizer on the player's current audio session. It is released and rebuilt
     * each time initEqualizer runs.
     */
    public Equalizer mEqualizer;
    private VisualizerView mVisualizerView;
    private RelativeLayout mLinearLayout;
    /**
     * Has to be set before initEqualizer or createPlaybackNotification, which use it for views and
     * PendingIntents.
     */
    public MainActivity mainActivity;
    private Visualizer mVisualizer;
    //media player
    public MediaPlayer player;
    //current position
    public int songPosn;
    public Boolean isAllFolders=false;
    //binder
    private final IBinder musicBind = new MusicBinder();
    //title of current song

    public String songTitle = "";

    /**
     * Set true by playSong and not cleared anywhere in this class.
     */
    public boolean isSongPlayed=false;
    //notification id
    private static final int NOTIFY_ID = 1;

    //shuffle flag and random
    public boolean shuffle = false;
    /**
     * Used only by shuffle mode in playNext.
     */
    private Random rand;

    /**
     * Needs player and mainActivity set. Both effects bind to the player's audio session, and
     * onUnbind replaces the player with one on a new session, so this must run again to follow it.
     */
    public void initEqualizer()
    {
        // A setup that runs again first releases the effects of the one before.
        if(mEqualizer!=null) mEqualizer.release();
        if(mVisualizer!=null) mVisualizer.release();
        // Priority 0 on the player's session. Creating an Equalizer can throw if the session or
        // effect is unavailable.
        mEqualizer = new Equalizer(0, player.getAudioSessionId());

        mEqualizer.setEnabled(true);

        // Creates mVisualizer in a disabled state, because a Visualizer's capture size can only be
        // changed while it is disabled.
        setupVisualizerFxAndUI();

        setupEqualizerFxAndUI();

        // Enabled only now, after the capture size and listener were set inside
        // setupVisualizerFxAndUI.
        mVisualizer.setEnabled(true);
    }
    @Override
    public void onCreate(){
        //create the service
        super.onCreate();
        //initialize position
        songPosn=0;
        //create player
        player = new MediaPlayer();
        // One Random serves all shuffle picks for the service's lifetime.
        rand=new Random();
        // The wake mode, stream type and listeners belong to this MediaPlayer instance, so each
        // new player needs this call (onUnbind does it).
        initMusicPlayer();
    }

    @Override
    public void onDestroy()  {
        // Drops the foreground notification and releases the audio effects, and the new player
        // that the last onUnbind left.
        stopForeground(true);
        // Releases the player that onUnbind or onCreate last created.
        player.release();
        if(mEqualizer!=null) mEqualizer.release();
        if(mVisualizer!=null) mVisualizer.release();
    }

    public void initMusicPlayer(){
        // A partial wake lock keeps the CPU running during playback with the screen off. It
        // requires the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }
    /**
     * Flips the flag that playNext reads, and takes effect from the next skip.
     */
    public void setShuffle(){
        if(shuffle) shuffle=false;
        else shuffle=true;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder, so all clients share this one service instance.
        return musicBind;
    }
    @Override
    public boolean onUnbind(Intent intent){
        // The released player is replaced by a new one, which the next screen that binds uses.
        player.stop();
        player.release();
        player = new MediaPlayer();
        initMusicPlayer();


        // Returning false means onRebind is not called when a client binds again later.
        return false;

    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        //move on to the next song once the current one has played
        if(player.getCurrentPosition()>0){
            mp.reset();
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        // Returning false marks the error as unhandled, so onCompletion follows and the position
        // check there ignores it.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        //start playback
        mp.start();

        // isPaused false, because playback has just started, so the notification shows the pause
        // button.
        createPlaybackNotification(false);

        // Duration is in milliseconds, the same unit as getPosn, so scrubber progress maps
        // directly onto the song position.
        MainActivity.scrubberSeekBar.setMax(player.getDuration());
    }

    /**
     * Rebuilds and reposts the whole notification on every call. The four button intents are
     * broadcasts whose action strings HeadsetPlugReceiver matches, so that receiver must be
     * registered for them.
     */
    public void createPlaybackNotification(boolean isPaused){
        Intent nextSongIntent=new Intent("notification_next");
        Intent prevSongIntent=new Intent("notification_previous");
        Intent pauseSongIntent=new Intent("notification_pause");
        Intent playSongIntent=new Intent("notification_play");
        nextSongIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        prevSongIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pauseSongIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playSongIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All four share request code 0. They still stay distinct PendingIntents because their
        // actions differ, and intent matching compares actions. mainActivity must be non-null
        // here.
        PendingIntent nextPending= PendingIntent.getBroadcast(mainActivity,0, nextSongIntent,0);
        PendingIntent prevPending=PendingIntent.getBroadcast(mainActivity,0, prevSongIntent,0);
        PendingIntent pausePending=PendingIntent.getBroadcast(mainActivity,0, pauseSongIntent,0);
        PendingIntent playPending=PendingIntent.getBroadcast(mainActivity,0, playSongIntent,0);
        RemoteViews customNotificationView=new RemoteViews(getPackageName(),R.layout.custom_notification);
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification body opens MainActivity. FLAG_UPDATE_CURRENT refreshes any
        // earlier PendingIntent for the same intent.
        PendingIntent pendInt = PendingIntent.getActivity(this, 0,
                notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;

        // Notification channels exist only from API 26. Creating a channel that already exists
        // does not duplicate it, so repeating this on each call keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.wellavan.winamp_channel";
            // Low importance posts without a sound, which suits a notification rebuilt on every
            // song change.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Winamp Music Player Channel",NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.winamp_notification)
                    .setContent(customNotificationView)
                    .setOngoing(true)
                    .setContentIntent(pendInt);

        } else {
            builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.winamp_notification)
                    .setContent(customNotificationView)
                    .setOngoing(true)
                    .setContentIntent(pendInt);
        }

        customNotificationView.setOnClickPendingIntent(R.id.notificationNextButton,nextPending);
        customNotificationView.setOnClickPendingIntent(R.id.notificatioPreviusButton,prevPending);
        customNotificationView.setOnClickPendingIntent(R.id.notificationPauseButton,pausePending);
        customNotificationView.setOnClickPendingIntent(R.id.notificationPlayButton,playPending);
        customNotificationView.setTextViewText(R.id.songTitleTextView,songTitle);
        // isPaused true shows play and hides pause, and false does the reverse, so exactly one of
        // the two buttons is visible.
        if(isPaused){
            customNotificationView.setViewVisibility(R.id.notificationPauseButton, View.GONE);
            customNotificationView.setViewVisibility(R.id.notificationPlayButton, View.VISIBLE);
        }
        else{
            customNotificationView.setViewVisibility(R.id.notificationPauseButton,View.VISIBLE);
            customNotificationView.setViewVisibility(R.id.notificationPlayButton,View.GONE);
        }





        // Posting under the same id each time replaces the earlier notification and keeps the
        // service in the foreground.
        startForeground(NOTIFY_ID, builder.getNotification());
    }

    /**
     * songPosn must be a valid index into MainActivity.category's list, or get throws
     * IndexOutOfBoundsException. Playback starts later in onPrepared, not here.
     */
    public void playSong(){
        //play a song
        player.reset();
        Product currentSong=(MainActivity.category.getMusicServiceProducts().get(songPosn));
        long currSong = currentSong.getID();
        // The song's MediaStore id becomes a content URI, for example id 42 becomes the external
        // audio URI with "/42" appended.
        Uri trackUri = ContentUris.withAppendedId(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                currSong);
        try{
            player.setDataSource(getApplicationContext(), trackUri);
            player.prepareAsync();
        }
        catch(Exception e){
            Log.e("MUSIC SERVICE", "Error setting data source", e);
        }
        songTitle = currentSong.getTitle();

        MainActivity.songTitleTextView.setText(songTitle);

        MainActivity.scrubberSeekBar.setProgress(0);

        isSongPlayed=true;
        MainActivity.CurrentSongID = currentSong.getID();
        MainActivity.CurrentGuidId=currentSong.getGuidId();



        // Refreshes the song list only when the song's all-folders flag matches the screen's. Both
        // flags false triggers a refresh, as do both true with currentDirectoryId equal to the
        // song's parent id. With both true but different directories, nothing is refreshed.
        if(MainActivity.category.getCurrentSongAllFolders()==MainActivity.category.getIsAllFolders()&&!MainActivity.category.getCurrentSongAllFolders()) {
            MainActivity.productAdapter.notifyDataSetChanged();
        }
        else if(MainActivity.category.getCurrentSongAllFolders()==MainActivity.category.getIsAllFolders()&&MainActivity.category.getCurrentSongAllFolders()&&MainActivity.currentDirectoryId==MainActivity.category.getCurrentSongParentId()){
            MainActivity.productAdapter.notifyDataSetChanged();

        }





    }

    /**
     * Only stores the index, with no bounds check. Playback waits for playSong.
     */
    public void setSong(int songIndex){
        songPosn=songIndex;
    }


    /**
     * Milliseconds into the current song.
     */
    public int getPosn(){
        return player.getCurrentPosition();
    }

    public int getDur(){
        return player.getDuration();
    }

    public boolean isPlaying(){
        return player.isPlaying();
    }

    public void pausePlayer(){
        player.pause();
    }

    public void seek(int posn){
        player.seekTo(posn);
    }

    public void go(){
        player.start();
    }

    public void playPrev(){
        // Wraps backwards: from index 0 in a 5-song list it goes to 4.
        songPosn--;
        if(songPosn<0) songPosn=MainActivity.category.getMusicServiceProducts().size()-1;
        playSong();
    }

    //skip to next
    public void playNext(){
        // Draws random indices until one differs from the current song. With a single song the
        // draw is skipped and that song plays again.
        if(shuffle){
            int newSong = songPosn;
            int songCount = MainActivity.category.getMusicServiceProducts().size();
            //a different song can only be picked when there is more than one
            if(songCount != 1){
                while(newSong==songPosn){
                    newSong=rand.nextInt(MainActivity.category.getMusicServiceProducts().size());
                }
            }
            songPosn=newSong;
        }
        else{
            songPosn++;
            // Wraps forwards: from index 4 in a 5-song list it becomes 5 and then 0.
            if(songPosn>=MainActivity.category.getMusicServiceProducts().size()) songPosn=0;
        }
        playSong();
    }

    //binder
    public class MusicBinder extends Binder {
        /**
         * Hands out the running instance itself, so callers in the same process call its methods
         * directly.
         */
        MusicService getService() {
            return MusicService.this;
        }
    }

    private void equalizeSound(){

        List<String> listEqualizer = new ArrayList<>();



        ArrayAdapter<String> equalizerPresetNames = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item,listEqualizer);
        equalizerPresetNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++)
            listEqualizer.add(mEqualizer.getPresetName(i));
    }

    /**
     * Builds one vertical seek bar per equalizer band in linearLayoutEqual, each placed at the end
     * of the previous band's wrapper. Progress is the band level offset by the lower bound. For a
     * range of -1500..1500 millibels the max is 3000, a level of 0 shows as progress 1500, and
     * progress 600 sets -900 mB.
     */
    private void setupEqualizerFxAndUI()
    {
        RelativeLayout equalizerSeekBarsLayout=mainActivity.findViewById(R.id.linearLayoutEqual);
        TextView equalizeHeader=new TextView(mainActivity);
        equalizeHeader.setText("Equalizer");
        RelativeLayout.LayoutParams headerParam=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParam.setMargins(0,5,10,0);
        equalizeHeader.setLayoutParams(headerParam);
        equalizeHeader.setTextSize(18);
        equalizeHeader.setGravity(Gravity.CENTER);
        equalizeHeader.setId(ViewIdGenerator.generateViewId());
        // Holds the id of the last added wrapper, and 0 means none has been added yet. The first
        // band therefore gets no END_OF rule.
        int previousChild =0;
        final short numberFrequencyBands = mEqualizer.getNumberOfBands();

        final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
        final short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];


        for (short i = 0; i < numberFrequencyBands; i++) {
            TextView freqTextView = new TextView(mainActivity);
            freqTextView.setId(ViewIdGenerator.generateViewId());
            float scale = mainActivity.getResources().getDisplayMetrics().density;
            // The 150 dp height becomes pixels with rounding: at density 2.0, 150 * 2 + 0.5
            // truncates to 300.
            RelativeLayout.LayoutParams layoutParams2=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)(150 * scale + 0.5f));
            if(previousChild!=0) {
                layoutParams2.addRule(RelativeLayout.END_OF,previousChild);

                layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            freqTextView.setLayoutParams(layoutParams2);
            freqTextView.setGravity(Gravity.CENTER);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz, for example 60000
            // becomes "60 Hz".
            freqTextView.setText((mEqualizer.getCenterFreq(i) / 1000) + " Hz");
            freqTextView.setRotation(270);
            RelativeLayout.LayoutParams layoutParams3=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams3.addRule(RelativeLayout.BELOW,freqTextView.getId());
            TextView lowerEqTextView = new TextView(mainActivity);
            lowerEqTextView.setId(ViewIdGenerator.generateViewId());
            lowerEqTextView.setLayoutParams(layoutParams3);
            // Band levels are in millibels, so dividing by 100 gives dB, for example -1500 becomes
            // "-15 dB".
            lowerEqTextView.setText((lowerEqualizerBandLevel / 100) + " dB");
            RelativeLayout.LayoutParams layoutParams4=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams4.addRule(RelativeLayout.BELOW,freqTextView.getId());
            TextView upperEqTextView = new TextView(mainActivity);
            upperEqTextView.setId(ViewIdGenerator.generateViewId());
            upperEqTextView.setLayoutParams(layoutParams4);
            upperEqTextView.setText((upperEqualizerBandLevel / 100) + " dB");
            VerticalSeekBarWrapper verticalSeekBarWrapper=new VerticalSeekBarWrapper(mainActivity);
            verticalSeekBarWrapper.setId(ViewIdGenerator.generateViewId());
            int baseHeight=100;
            // 100 dp converted to pixels, plus a fixed 20 px.
            RelativeLayout.LayoutParams layoutParams6=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)(baseHeight * scale + 0.5f)+20);
            if(previousChild!=0) {
                layoutParams6.addRule(RelativeLayout.END_OF,previousChild);

                layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams6.setMargins((int)(30 * scale + 0.5f),0,0,0);
            }
            verticalSeekBarWrapper.setLayoutParams(layoutParams6);
            VerticalSeekBar verticalSeekBar = new VerticalSeekBar(mainActivity);
            verticalSeekBar.setThumb(this.getDrawable(R.drawable.thumb_selector));
            verticalSeekBar.setBackground(this.getDrawable(R.drawable.black_line));
            verticalSeekBar.setProgressDrawable(this.getDrawable(android.R.color.transparent));
            verticalSeekBar.setId(ViewIdGenerator.generateViewId());
            verticalSeekBar.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
            // Copied into a final local so the listener can capture this band's index.
            final int equalizerBandIndex=i;
            verticalSeekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);

            // Starts each bar at the band's current level, shifted into the bar's 0-based range.
            verticalSeekBar.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
            verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                /** Called when the progress level has changed. **/
                @Override
                public void onProgressChanged(SeekBar verticalSeekBar, int progress, boolean fromUser) {
                    // Shifts progress back into millibels. The result stays within the band level
                    // range, so the short cast keeps its value.
                    mEqualizer.setBandLevel((short) equalizerBandIndex, (short)(progress + lowerEqualizerBandLevel));

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}});

            verticalSeekBarWrapper.addView(verticalSeekBar);

            equalizerSeekBarsLayout.addView(verticalSeekBarWrapper);
            // The next band lays itself out after this wrapper.
            previousChild=verticalSeekBarWrapper.getId();

            equalizeSound();
        }

    }

    /**
     * Adds a 50 dp VisualizerView to linearLayoutVisual and attaches a Visualizer to the player's
     * audio session. Waveform captures are pushed into the view.
     */
    private void setupVisualizerFxAndUI()
    {
        LinearLayout visualizerWrapper=mainActivity.findViewById(R.id.linearLayoutVisual);
        mVisualizerView = new VisualizerView(mainActivity);
        mVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density)));
        visualizerWrapper.addView(mVisualizerView);


        // Tied to the current player's session, so a replaced player needs a new Visualizer from
        // initEqualizer.
        mVisualizer = new Visualizer(player.getAudioSessionId());
        mVisualizer.setEnabled(false);
        // Uses the largest capture size the device allows, which gives the view the most samples
        // per frame.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,int samplingRate){
                mVisualizerView.updateVisualizer(bytes);}

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,int samplingRate) {}},
                Visualizer.getMaxCaptureRate() / 2, true, false);

    }


}
