/*
 * MediaController whose hide() does nothing, so its controls stay on screen once shown.
 */
package com.wellavan.winamp;

import android.content.Context;
import android.widget.MediaController;

public class MusicController extends MediaController {

    public MusicController(Context context) {
        super(context);
    }

    @Override
    public void hide() {}

}
