/*
 * Moves song data in and out of zip archives. createBackupFile zips the app's Program Data folder
 * into a caller's stream. loadSongsFromBackupFile and restoreFromBackupFile read such an archive
 * entry by entry, buffering each entry in memory and parsing it through the
 * SongLocalPersistenceHelper singleton. The first returns the named songs plus a folder name; the
 * second upgrades, renames duplicates and saves. loadSongsFromMXLFile parses zipped MusicXML
 * entries instead. On normal exit each reader closes the zip stream, and with it the caller's
 * stream.
 */
package com.sc.pianosight.persistence;

import com.sc.pianosight.model.music.Song;
import com.sc.pianosight.render.helper.ApplicationData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RestorePersistenceHelper {

    /**
     * Writes one entry per file found directly in Program Data, named by the bare file name.
     * Closing the zip stream also closes outputStream, so callers cannot keep using it afterwards.
     */
    public static void createBackupFile(OutputStream outputStream) {

        try {
            // Create a buffer for reading the files
            byte[] buf = new byte[2048];


            ZipOutputStream out = new ZipOutputStream(outputStream);
            try {

            String programDataPath = ApplicationData.appContext.getFilesDir().getPath() + "/Program Data";

            File dir = new File(programDataPath);


            File[] files = dir.listFiles();


            // Compress the files

            for (int i = 0; i < files.length; i++) {

                FileInputStream in = new FileInputStream(files[i]);
                // This inner finally closes each source file even when writing its entry fails.
                try {

                // Add ZIP entry to output stream.
                out.putNextEntry(new ZipEntry(files[i].getName()));

                // Transfer bytes from the file to the ZIP file

                int len;

                while ((len = in.read(buf)) > 0) {

                    out.write(buf, 0, len);

                }

                // Complete the entry

                out.closeEntry();

                } finally {
                    in.close();
                }

            }


            } finally {
                // Complete the ZIP file
                out.close();
            }

        } catch (IOException e) {
            // The caller reports the failure; a partial backup is no backup.
            throw new RuntimeException(e);
        }
    }


    /**
     * Parses every entry but saves nothing. Songs with a null or empty name are dropped, and if
     * none remain it throws. folderName stays null without a .psfn marker entry, and when there
     * are several, the last one wins.
     */
    public static SBKSongsLoadingResult loadSongsFromBackupFile(InputStream inputStream) throws Exception {
        String sbkDestinationFolder = null;
        List<Song> set = new ArrayList<Song>();
        int begin = 0;

        SongLocalPersistenceHelper songLocalPersistenceHelper = SongLocalPersistenceHelper.getInstance();

        int numberOfSongsImported = 0;
        ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(inputStream));

        ZipEntry entry;
        // Each entry is copied fully into memory so the parser gets its own ByteArrayInputStream
        // rather than the shared zip stream.
        while ((entry = zis.getNextEntry()) != null) {
            int count;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte data[] = new byte[2048];
            // read the entry into memory
            while ((count = zis.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            String entryName = entry.getName();
            boolean found = false;

            // A ".psfn" entry carries the destination folder name instead of a song
            if (entryName.endsWith(".psfn")) {

                begin = entryName.indexOf("BEE_FolderName_");
                if (begin != -1) {
                    // Skips the 15-character marker, and the next step drops the 5-character .psfn
                    // suffix, so BEE_FolderName_Jazz.psfn yields Jazz.
                    begin += 15;
                    String presetName = entryName.substring(begin);
                    presetName = presetName.substring(0, presetName.length() - 5);

                    sbkDestinationFolder = presetName;

                    found = true;

                }
            }

            // A .psfn entry without the marker is not treated as a folder entry and is parsed as a
            // song like any other.
            Song song = null;
            if (!found) {
                InputStream is1 = new ByteArrayInputStream(outputStream.toByteArray());
                song = songLocalPersistenceHelper.loadFromInputStream(is1);
                is1.close();
            }
            outputStream.close();

            zis.closeEntry();

            if (!found) {
                if (song != null) {
                    //success
                    if (song.getName() != null && song.getName().length() > 0) {
                        set.add(song);
                        numberOfSongsImported++;
                    }
                }
            }
        }
        zis.close();
        if (numberOfSongsImported == 0) {
            throw new Exception("No songs restored!");
        }

        SBKSongsLoadingResult result = new SBKSongsLoadingResult();
        result.songs = set;
        result.folderName = sbkDestinationFolder;
        return result;
    }

    /**
     * Skips META-INF entries and parses each other entry as UTF-8 MusicXML, stopping at the first
     * song with a non-empty name. If no song qualifies, it returns the last parsed result, which
     * may be unnamed or null; an archive with no other entries yields null.
     */
    public static Song loadSongsFromMXLFile(InputStream inputStream) throws Exception {
        Song song = null;
        ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(inputStream));

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            if(entry.getName().contains("META-INF")) {
                continue;
            }
            int count;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte data[] = new byte[2048];
            // read the entry into memory
            while ((count = zis.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            InputStream is1 = new ByteArrayInputStream(outputStream.toByteArray());
            // Closing this reader also closes is1 beneath it.
            Reader reader = new BufferedReader(new InputStreamReader(is1, "UTF-8"));
            song = (new MusicXmlPersistenceHelper()).loadSong(reader);
            reader.close();
            is1.close();
            outputStream.close();

            zis.closeEntry();

            if (song != null && song.getName() != null && song.getName().length() > 0) {
               break;
            }
        }
        zis.close();
        return song;
    }


    /**
     * Unlike loadSongsFromBackupFile, every entry, .psfn ones included, goes to the song parser,
     * and each named song is saved right away. A name already taken is replaced by the helper's
     * dated variant, which also becomes the original file name. The exception for zero imports
     * comes after the loop, so songs saved earlier stay saved.
     */
    public static void restoreFromBackupFile(InputStream inputStream) throws Exception {
        SongLocalPersistenceHelper songLocalPersistenceHelper = SongLocalPersistenceHelper.getInstance();

        int numberOfSongsImported = 0;
        ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(inputStream));

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            int count;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte data[] = new byte[2048];
            // read the entry into memory
            while ((count = zis.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            InputStream is1 = new ByteArrayInputStream(outputStream.toByteArray());
            Song song = songLocalPersistenceHelper.loadFromInputStream(is1);
            if (song != null) {
                // Upgrading comes before the name check and save, so the stored copy is the
                // upgraded one.
                song.upgradeIfNeeded();
            }
            is1.close();
            outputStream.close();

            zis.closeEntry();

            if (song != null) {
                //success
                if (song.getName() != null && song.getName().length() > 0) {
                    boolean exists = songLocalPersistenceHelper.checkImportedSongNameExists(song.getName());

                    if (exists) {
                        // Calls the helper's own renaming method, not the static one below.
                        String newName = songLocalPersistenceHelper.getNewNameForDuplicatedName(song.getName());
                        song.setName(newName);
                        song.setOriginalFileName(newName);
                    }

                    songLocalPersistenceHelper.save(song);
                    numberOfSongsImported++;
                }
            }
        }
        zis.close();
        if (numberOfSongsImported == 0) {
            throw new Exception("No songs restored!");
        }
    }

    /**
     * Waltz becomes Waltz (imported yyyy-MM-dd HH:mm:ss) with the current local time filled in;
     * two calls in the same second give the same name.
     */
    public static String getNewNameForDuplicatedName(String songName) {
        // A fresh SimpleDateFormat per call means no instance is shared across threads, since the
        // class is not thread-safe; it formats in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = sdf.format(new Date());
        songName = songName + " (imported " + strDate + ")";
        return songName;
    }

}
