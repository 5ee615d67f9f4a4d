/*
 * Gives a fixed level range of -1500..1500 mB, five fixed centre frequencies and a starting band
 * level of 0, where a real equalizer reports its device's own.
 */
package com.wellavan.winamp.stubs;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stand-in for the device's equalizer effect: Robolectric's own shadow gives a level range of 0..0
 * and centre frequencies of 0. This one answers as a phone does: 5 bands, -1500..1500 mB and their
 * centre frequencies. Band levels start at 0 mB and keep what setBandLevel sets.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {

    private static final int[] CENTER_FREQUENCIES_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer parameters = parameter.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        switch (parameters.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(value.putShort((short) -1500).putShort((short) 1500).rewind());
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(value.putInt(CENTER_FREQUENCIES_MILLIHERTZ[parameters.getInt(4)]).rewind());
            case Equalizer.PARAM_BAND_LEVEL:
                return Optional.of(ByteBuffer.allocate(2));
            default:
                return super.getDefaultParameter(parameter);
        }
    }
}
