/*
 * Robolectric tests for backing up the user's songs to a .sbk zip and restoring from one. The
 * backup test first checks that an empty file name is refused. It then writes the backup to a
 * cache file, reads the zip's entry names, deletes the song and restores it. A second restore
 * while the song still exists is expected to keep both copies. The other test checks the message
 * when no file is chosen, and that a file that is not a zip is refused with nothing imported.
 */
package com.sc.pianosight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.musicxml.SongLibrary;

import com.sc.pianosightfree.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's songs are backed up to a .sbk file and restored from it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Restores through the screen as a user would: choose a file, answer the picker with the
     * backup, press done, then wait until a message shows.
     */
    private static RestoreActivity restore(WelcomeActivity welcome, Uri backup) throws Exception {
        RestoreActivity restore = ScreenFlow.open(welcome, RestoreActivity.class);
        restore.btnChooseFilePressed(null);
        ScreenFlow.pick(restore, backup);
        restore.btnDonePressed(null);
        ScreenFlow.waitFor(() -> ScreenFlow.message() != null);
        return restore;
    }

    @Test
    public void backupOfTheUsersSongsRestoresThem() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        ScreenFlow.saveUserSong("Mine", null);
        ScreenFlow.saveUserSong("Duet", "Duets"); // a folder's song, which a backup leaves out

        BackupActivity backup = ScreenFlow.open(welcome, BackupActivity.class);
        // An empty name must be refused with a message; pressOk closes that message so the next
        // attempt can go ahead.
        backup.fileNameField.setText("");
        backup.btnDonePressed(null);
        assertEquals(backup.getString(R.string.file_name_must_not_be_empty), ScreenFlow.message());
        ScreenFlow.pressOk();
        backup.fileNameField.setText("songs");
        backup.exportOptionSpinner.setSelection(1);
        backup.btnDonePressed(null);
        // The picker is answered with this cache file, so the zip can be read from it afterwards.
        File file = new File(backup.getCacheDir(), "songs.sbk");
        Intent request = ScreenFlow.pick(backup, Uri.fromFile(file));
        // The .sbk extension is added to the name the user typed.
        assertEquals("songs.sbk", request.getStringExtra(Intent.EXTRA_TITLE));
        ArrayList<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The zip has exactly one entry, named by the song's title, so the folder song was left
        // out.
        assertEquals(Collections.singletonList("Mine"), entries);

        // Mine is deleted so that the restore has a song to bring back.
        SongLibrary.getInstance().deleteSong("Mine");
        RestoreActivity restore = restore(welcome, Uri.parse("content://com.sc.pianosightfree.email.file.provider/songs.sbk"));
        assertEquals(restore.getString(R.string.restore_success), ScreenFlow.message());
        ScreenFlow.pressOk();
        // After a successful restore, pressing OK closes the restore screen.
        assertTrue(restore.isFinishing());
        // The restored song keeps all 8 bars of the bundled song it was made from.
        assertEquals(8, SongLibrary.getInstance().findSong("Mine", null).maxBarCount());

        // A song that is there already is kept; the restored one gets a new title.
        restore(welcome, Uri.parse("content://com.sc.pianosightfree.email.file.provider/songs.sbk"));
        // The second restore adds a copy instead of replacing the song, so the list holds two
        // songs, and the second has the new title.
        assertEquals(2, SongLibrary.getInstance().importedSongs.size());
        assertTrue(SongLibrary.getInstance().importedSongs.get(1).startsWith("Mine (restored from backup "));
    }

    @Test
    public void restoreAsksForABackupAndReportsOneThatHoldsNoSongs() throws Exception {
        WelcomeActivity welcome = ScreenFlow.launch();
        RestoreActivity restore = ScreenFlow.open(welcome, RestoreActivity.class);
        // Pressing done before choosing a file must show a message instead of starting a restore.
        restore.btnDonePressed(null);
        assertEquals(restore.getString(R.string.you_have_to_choose_file_to_restore), ScreenFlow.message());
        ScreenFlow.pressOk();

        // The chosen document holds bytes that are not a zip.
        restore = restore(welcome, ScreenFlow.document("old.sbk", new ByteArrayInputStream("no zip".getBytes("UTF-8"))));
        assertEquals(restore.getString(R.string.error_import), ScreenFlow.message());
        // After a failed restore the screen stays open and no song has been imported.
        assertFalse(restore.isFinishing());
        assertTrue(SongLibrary.getInstance().importedSongs.isEmpty());
    }
}
