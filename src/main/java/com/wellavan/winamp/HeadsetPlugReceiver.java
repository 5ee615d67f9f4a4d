/*
 * Turns notification button broadcasts and headset plug events into calls on MainActivity. After a
 * pause it rebuilds the service's notification so the notification shows the play button, and
 * after a play it shows the pause button.
 */
package com.wellavan.winamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    /**
     * Every action handled here goes through this activity and its musicSrv, so the receiver has
     * to be built with the one-argument constructor.
     */
    private MainActivity mainActivity;
    public HeadsetPlugReceiver( MainActivity  mainActivity ){
        this.mainActivity=mainActivity;
    }
    public HeadsetPlugReceiver(){

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // These action strings must match the Intents built in
        // MusicService.createPlaybackNotification.
        if("notification_next".equals(intent.getAction())){
            mainActivity.playNext(null);
        }
        else if("notification_previous".equals(intent.getAction())){
            mainActivity.playPrev(null);
        }
        else if("notification_pause".equals(intent.getAction())){
            mainActivity.pause(null);
            // Rebuilt with isPaused true, so the notification swaps its pause button for a play
            // button.
            mainActivity.musicSrv.createPlaybackNotification(true);
        }
        else if("notification_play".equals(intent.getAction())){
            mainActivity.start(null);
            mainActivity.musicSrv.createPlaybackNotification(false);
        }

        else if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
            // A "state" of 1 means plugged in. A missing extra defaults to 0 and counts as
            // unplugged.
            int headsetSwitch=intent.getIntExtra("state",0);
            boolean connectedHeadphones;
            if(headsetSwitch==1){
                connectedHeadphones=true;
            }
            else{
                connectedHeadphones=false;
            }

            Log.i("connectedHeadphones",Boolean.toString(connectedHeadphones));

            // Only unplugging acts here. Plugging a headset back in does not resume playback.
            if(!connectedHeadphones){
                mainActivity.pauseOnHeadPhonesRemoved();
                mainActivity.musicSrv.createPlaybackNotification(true);
            }
        }
    }
}
