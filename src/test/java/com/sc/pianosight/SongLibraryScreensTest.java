/*
 * Checks the song library and imported-songs screens through their ExpandableListViews. It covers
 * group order, which group opens a song as purchased, star icons, deleting user songs, folder
 * groups and search. User songs are saved with ScreenFlow.saveUserSong before a screen opens. Taps
 * go through list rows laid out by row(), and results are read from AppSettings and SongLibrary.
 */
package com.sc.pianosight;

import static com.sc.pianosight.ScreenFlow.launch;
import static com.sc.pianosight.ScreenFlow.message;
import static com.sc.pianosight.ScreenFlow.next;
import static com.sc.pianosight.ScreenFlow.press;
import static com.sc.pianosight.ScreenFlow.saveUserSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.midi.AppSettings;
import app.musicxml.SongLibrary;
import app.notation.Score;

import com.sc.pianosightfree.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The song library's groups, the user's songs and folders, search, star and the free version's locked groups. */
@RunWith(RobolectricTestRunner.class)
public class SongLibraryScreensTest {

    /** The row of the song in the (expanded) list, laid out as on the screen. */
    private static View row(ExpandableListView list, String title) {
        // The list has no window, so it is measured and laid out at 800x4000 pixels to create its
        // child rows. A title laid out below that height has no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        // Only laid-out children are searched. Views without expandedListItem (group headers) are
        // skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.expandedListItem);
            if (label != null && title.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // For a title with no row, null is returned; tap() then throws a NullPointerException.
        return null;
    }

    /** Taps the song's title in the list. */
    private static void tap(ExpandableListView list, String title) {
        row(list, title).findViewById(R.id.expandedListItem).performClick();
    }

    @Test
    public void libraryOpensTheFreeGroupFullyAndLocksTheOthers() throws Exception {
        WelcomeActivity welcome = launch();
        // Both songs go into the imported songs group, the eighth group (index 7).
        saveUserSong("My Song", null);
        saveUserSong("Other", null);
        welcome.btnSongLibraryPressed(null);
        SongsActivity songs = next(welcome, SongsActivity.class);

        // No Spanish group without Spanish songs, so the user's songs come right after the Christmas songs.
        assertEquals(Arrays.asList(songs.getString(R.string.free_songs), songs.getString(R.string.beginner_songs),
                songs.getString(R.string.children_songs), songs.getString(R.string.classical_songs),
                songs.getString(R.string.folk_songs), songs.getString(R.string.pop_songs),
                songs.getString(R.string.christmas_songs), songs.getString(R.string.imported_songs)), songs.groupTitles);
        songs.list.expandGroup(0);
        // Bundled songs show the star; the user song below hides it.
        assertEquals(View.VISIBLE, row(songs.list, "Ode to Joy").findViewById(R.id.imgStar).getVisibility());
        tap(songs.list, "Ode to Joy");
        next(songs, SongDetailActivity.class);
        assertEquals("Ode to Joy", AppSettings.songTitle);
        // Opening from group 0 (free) sets hasPurchased. The same title from group 1 clears it and
        // sets showAdvancedOptions.
        assertTrue(AppSettings.hasPurchased);

        songs.list.collapseGroup(0);
        songs.list.expandGroup(1);
        tap(songs.list, "Ode to Joy");
        assertFalse("the beginner group is locked in the free version", AppSettings.hasPurchased);
        assertTrue(AppSettings.showAdvancedOptions);

        songs.list.collapseGroup(1);
        songs.list.expandGroup(7);
        // User songs show no star.
        assertEquals(View.GONE, row(songs.list, "My Song").findViewById(R.id.imgStar).getVisibility());
        tap(songs.list, "My Song");
        assertEquals("My Song", AppSettings.songTitle);
        // A top-level user song opens with a null folder, and findSong with both values still
        // finds it.
        assertNull(AppSettings.songFolderName);
        assertNotNull(SongLibrary.getInstance().findSong(AppSettings.songTitle, AppSettings.songFolderName));
        // Edit is clicked on a group view made by the adapter. Then Other's delete button is
        // clicked, and the dialog is confirmed.
        songs.list.getExpandableListAdapter().getGroupView(7, true, null, songs.list).findViewById(R.id.btnEdit).performClick();
        row(songs.list, "Other").findViewById(R.id.btnDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Only My Song remains among the library's imported songs.
        assertEquals(Arrays.asList("My Song"), SongLibrary.getInstance().importedSongs);

        // " MY " with spaces and capitals still finds My Song, and no free song.
        songs.searchBox.setText(" MY ");
        songs.btnSearchPressed(null);
        assertEquals(Collections.emptyList(), songs.freeMatches);
        assertEquals(Arrays.asList("My Song"), songs.importedMatches);
        songs.searchBox.setText("nothing like this");
        songs.btnSearchPressed(null);
        // A search with no matches shows no_songs_found.
        assertEquals(songs.getString(R.string.no_songs_found), message());
    }

    @Test
    public void importedSongsScreenListsFoldersOpensTheirSongsAndDeletes() throws Exception {
        WelcomeActivity welcome = launch();
        saveUserSong("Mine", null);
        saveUserSong("Duet", "Duets");
        welcome.btnUserImportedSongsPressed(null);
        UserImportedSongsActivity imported = next(welcome, UserImportedSongsActivity.class);

        // Each folder becomes a group after the imported songs group.
        assertEquals(Arrays.asList(imported.getString(R.string.imported_songs), "Duets"), imported.groupTitles);
        imported.songList.expandGroup(1);
        tap(imported.songList, "Duet");
        next(imported, SongDetailActivity.class);
        // A song tapped in a folder group stores that folder in AppSettings, and findSong with
        // title and folder finds it.
        assertEquals("Duets", AppSettings.songFolderName);
        assertEquals("Duet", SongLibrary.getInstance().findSong(AppSettings.songTitle, AppSettings.songFolderName).title);

        imported.songList.expandGroup(0);
        // Called only to lay out the list, so the list's first child exists for the edit click.
        row(imported.songList, "Mine");
        imported.songList.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        row(imported.songList, "Mine").findViewById(R.id.btnDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(imported.allSongs.contains("Mine"));
        assertFalse(SongLibrary.titleExists("Mine"));
        // Deleting starts no other screen.
        assertTrue(shadowOf(imported).getNextStartedActivity() == null);
    }

    @Test
    public void bundledSongFileReadsAndWritesBackIdentical() throws Exception {
        WelcomeActivity welcome = launch();
        // The raw bytes, read from the assets directory relative to the working directory.
        byte[] file = Files.readAllBytes(Paths.get("assets/songs/Ode to Joy"));
        Score song = SongLibrary.getInstance().loadSong(welcome.getAssets().open("songs/Ode to Joy"), true);
        // The file decoded as UTF-8 must equal toXml of the loaded song, character for character.
        assertEquals(new String(file, "UTF-8"), song.toXml());
    }
}
