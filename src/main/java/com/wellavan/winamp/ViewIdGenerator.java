/*
 * Hands out view ids from one shared atomic counter, retrying the compare-and-set whenever another
 * thread moved the counter first.
 */
package com.wellavan.winamp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ids for views made in code, as View.generateViewId gives from API 17 on: they count from 1
 * and wrap before aapt's range of 0x01000000 and up.
 */
final class ViewIdGenerator {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // At 0x00FFFFFF that id is still returned, and the counter goes back to 1.
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
