/*
 * Exercises folder browsing on the three songs of PlayerTest.startWithThreeSongs (Alpha and Bravo
 * in Rock, Charlie in Jazz) and reads the list back as a space-joined string of titles. Long
 * presses call the list's long-click listener directly, with no row view.
 */
package com.wellavan.winamp;

import static com.wellavan.winamp.PlayerTest.click;
import static com.wellavan.winamp.PlayerTest.rowColor;
import static com.wellavan.winamp.PlayerTest.tap;
import static com.wellavan.winamp.PlayerTest.title;
import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browsing all folders, choosing the folders whose songs the list shows, and playing from a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void start() {
        activity = PlayerTest.startWithThreeSongs();
        list = activity.findViewById(R.id.songListView);
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(((Product) list.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        return rows.toString().trim();
    }

    private void longPress(int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    @Test
    public void allFoldersListsTheFoldersOpensOneAndBackReturns() {
        click(activity, R.id.foldersButton);
        // Folders appear in order of their first song by title, so Rock precedes Jazz; the button
        // now offers the songs view.
        assertEquals("Rock Jazz", rows());
        assertEquals("Songs", ((Button) activity.findViewById(R.id.foldersButton)).getText().toString());
        tap(list, 1);
        assertEquals("Charlie", rows());
        // Back from an open folder returns to the folder list rather than leaving the screen.
        activity.onBackPressed();
        assertEquals("Rock Jazz", rows());
        click(activity, R.id.foldersButton);
        assertEquals("Alpha Bravo Charlie", rows());
        assertEquals("Folders", ((Button) activity.findViewById(R.id.foldersButton)).getText().toString());
    }

    @Test
    public void aLongPressTakesAFolderOutOfTheSelectionAndASecondBringsItBack() {
        click(activity, R.id.foldersButton);
        assertEquals(ProductAdapter.SELECTED_FOLDER_COLOR, rowColor(list, 0));
        longPress(0);
        // 0 is the transparent colour: Rock is no longer selected.
        assertEquals(0, rowColor(list, 0));
        click(activity, R.id.foldersButton);
        // With Rock out of the selection, the songs view shows only Jazz's song.
        assertEquals("Charlie", rows());
        click(activity, R.id.foldersButton);
        longPress(0);
        click(activity, R.id.foldersButton);
        // The songs view keeps title order, whatever order the folders were selected in.
        assertEquals("Alpha Bravo Charlie", rows());
    }

    @Test
    public void aSongFromAnOpenFolderQueuesThatFolderAndIsMarkedThere() {
        click(activity, R.id.foldersButton);
        tap(list, 0);
        // Row 1 of the open Rock folder is Bravo.
        tap(list, 1);
        assertEquals("Bravo", title());
        assertEquals(ProductAdapter.PLAYING_COLOR, rowColor(list, 1));
        // The queue holds only Rock's two songs, so next wraps from Bravo to Alpha.
        click(activity, R.id.nextButton);
        assertEquals("Alpha", title());
        assertEquals(ProductAdapter.PLAYING_COLOR, rowColor(list, 0));
    }
}
