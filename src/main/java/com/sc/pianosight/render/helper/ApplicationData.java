/*
 * Holds app-wide state as static fields, most of them user settings kept in the private
 * SharedPreferences file "pianosight". appContext must be assigned before initAppDataStorage or
 * any setter runs, because each of them calls it. initAppDataStorage is the startup step: it
 * creates the working folders under the app's files directory, copies the bundled sound font on
 * first run, and loads the stored settings, using defaults for absent keys. Most setters then
 * change their field and write it back with a synchronous commit under the key that
 * initAppDataStorage reads, so the field and the stored value stay in step.
 */
package com.sc.pianosight.render.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;

import com.sc.pianosight.model.music.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApplicationData {

    public static String APP_VERSION = "4.4.1";

    public static boolean isShowAdsInFreeVersion() {
        return true;
    }

    public static boolean loadSongSuccessful;

    public static final String FULL_VERSION_ID = "fullversion";

    public static final String FULL_VERSION_THREE_MONTHS_ID = "scorecreator.fullversion.threemonths";
    public static String FULL_VERSION_THREE_MONTHS_PRICE;

    public static final String FULL_VERSION_ONE_YEAR_ID = "scorecreator.fullversion.oneyear";
    public static String FULL_VERSION_ONE_YEAR_PRICE;

    public static String FULL_VERSION_PRICE;
    public static int osVersion;
    public static int NUM_OF_SONGS_IN_FREE_VERSION = 20;
    public static int NUM_OF_SONGS_TO_IMPORT_IN_FREE_VERSION = 10;
    public static Context appContext;

    public static float density;
    public static boolean isTablet;
    public static String selectedSongName;
    public static String selectedSongDisplayName;
    public static String selectedTutorialGroupName;
    public static String selectedTutorialFileName;
    public static String selectedLessonName;
    public static String selectedBookName;
    public static String selectedFolderName;

    public static boolean useRandomSong;
    /**
     * Created once at class load and shared by all callers; nothing in this class clears it.
     */
    public static List<File> filesToSendEmail = new ArrayList<>();
    public static String originalLanguageCode;

    public static int staffSize;

    /**
     * -1 means no start time is known yet; initAppDataStorage replaces it with the stored value,
     * or with the current time when none is stored.
     */
    public static long firstStartTime = -1;
    public static int chordPlaybackSound;
    public static int lyricFontSize;
    public static int staffHeight;

    //Auto save
    public static boolean autoSave;
    public static boolean defaultSettingEditing;
    public static int playbackMode;
    public static boolean adMobInitialized = false;
    public static boolean tappedFBButton = false;
    public static String userDisplayName;

    public static Uri selectedMIDIUriToImport;
    public static String selectedMIDIFileNameToImport;

    /**
     * Needs appContext set. mkdir creates only one level, which is enough because each folder sits
     * directly in getFilesDir. A failed sound font copy is caught, so the settings below still
     * load.
     */
    public static void initAppDataStorage() {

        File applicationData = new File(appContext.getFilesDir().getPath()
                + "/Program Data");
        if (!applicationData.exists()) {
            applicationData.mkdir();
        }

        File soundFontDir = new File(appContext.getFilesDir().getPath()
                + "/Sound Font");
        // The sound font is copied only when its folder is first created. If the copy throws, the
        // partial file and the folder are removed, so the next start copies again.
        if (!soundFontDir.exists()) {
            soundFontDir.mkdir();
            AssetManager assetManager = appContext.getResources().getAssets();
            try {
                // SOUND_FONT_NAME names both the asset under sound_font/ and the copied file, so
                // the two must match.
                InputStream source = assetManager.open("sound_font/"+SOUND_FONT_NAME);
                try {
                    String fileName = SOUND_FONT_NAME;
                    FileOutputStream outFile;
                    File path = soundFontDir;
                    // false truncates any existing file instead of appending to it.
                    outFile = new FileOutputStream(new File(path.getPath(),
                            fileName), false);
                    try {
                        // The nested finally blocks close the output first and then the input,
                        // even when copyFile throws; the exception then reaches the catch below.
                        copyFile(source, outFile);
                    } finally {
                        outFile.close();
                    }
                } finally {
                    source.close();
                }
            } catch (Exception e) {
                new File(soundFontDir, SOUND_FONT_NAME).delete();
                soundFontDir.delete();
            }
        }

        File tempDirectory = new File(appContext.getFilesDir().getPath()
                + "/temp");
        if (!tempDirectory.exists()) {
            tempDirectory.mkdir();
        }

        // init default settings
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        // Absent keys yield null, so these three fields stay null until the matching setter has
        // stored a value.
        userID = mSharedPreferences.getString("userID", null);
        userDisplayName = mSharedPreferences.getString("userDisplayName", null);
        userEmail = mSharedPreferences.getString("userEmail", null);

        // init first app start time
        firstStartTime = mSharedPreferences.getLong("firstStartTime", -1);
        if (firstStartTime == -1) {
            setFirstStartTime(System.currentTimeMillis());
        }

        // Each default applies only while its key is absent; once a setter has committed a value,
        // that value is read instead.
        chordPlaybackSound = mSharedPreferences.getInt("chordPlaybackSound", 41);
        lyricFontSize = mSharedPreferences.getInt("lyricFontSize", 9);
        chordFontSize = mSharedPreferences.getInt("chordFontSize", 10);

        quarterNoteSpace = mSharedPreferences.getInt("quarterNoteSpace", 40);
        noteSpaceScaleFactor = mSharedPreferences.getFloat("noteSpaceScaleFactor", 1.5f);

        staffSize = mSharedPreferences.getInt("staffSize", 4);
        staffHeight = mSharedPreferences.getInt("staffHeight", 90);
        autoSave = mSharedPreferences.getBoolean("autoSave", true);
        playbackMode = mSharedPreferences.getInt("playbackMode", 0);

        // The default is the device language read at this moment; nothing in this class stores
        // this key, so without a stored value it follows the current locale on each start.
        originalLanguageCode = mSharedPreferences.getString("originalLanguageCode", Locale.getDefault().getLanguage());
    }

    /**
     * Copies in 1 MiB chunks until read returns -1 at end of stream; it closes neither stream,
     * which stays the caller's job.
     */
    private static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        int read;
        // read may fill less than the buffer, so only the first read bytes are written; writing
        // the whole buffer would append leftover data.
        while ((read = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * commit writes synchronously before returning; its boolean result is ignored, so a failed
     * write leaves only the field updated.
     */
    public static void setFirstStartTime(long time) {
        firstStartTime = time;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("firstStartTime", firstStartTime);
        editor.commit();
    }

    public static void setAppDisplayLanguage(String lang) {
        appDisplayLanguageCode = lang;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("appDisplayLanguageCode", appDisplayLanguageCode);
        editor.commit();
    }


    /**
     * The field changes first, so readers in this process see it at once, then the value is
     * committed under the key initAppDataStorage reads.
     */
    public static void setChordPlaybackSound(int sound) {
        chordPlaybackSound = sound;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("chordPlaybackSound", chordPlaybackSound);
        editor.commit();
    }

    public static void setLyricFontSize(int fontSize) {
        lyricFontSize = fontSize;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("lyricFontSize", lyricFontSize);
        editor.commit();
    }

    public static int chordFontSize;
    public static void setChordFontSize(int value) {
        chordFontSize = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("chordFontSize", chordFontSize);
        editor.commit();
    }

    public static int quarterNoteSpace;

    public static void setQuarterNoteSpace(int value) {
        quarterNoteSpace = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("quarterNoteSpace", quarterNoteSpace);
        editor.commit();
    }

    public static float noteSpaceScaleFactor;

    public static void setNoteSpace(int value) {
    }

    public static void setStaffSize(int value) {
        staffSize = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("staffSize", staffSize);
        editor.commit();
    }

    public static void setStaffHeight(int value) {
        staffHeight = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("staffHeight", staffHeight);
        editor.commit();
    }

    public static void setAutoSave(boolean value) {
        autoSave = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("autoSave", autoSave);
        editor.commit();
    }

    public static void setPlaybackMode(int mode) {
        playbackMode = mode;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("playbackMode", playbackMode);
        editor.commit();
    }

    public static String userID;
    public static String userEmail;

    public static void setUserID(String id) {
        userID = id;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("userID", userID);
        editor.commit();
    }

    public static void setUserDisplayName(String value) {
        userDisplayName = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("userDisplayName", userDisplayName);
        editor.commit();
    }

    public static void setUserEmail(String value) {
        userEmail = value;
        SharedPreferences mSharedPreferences = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("userEmail", userEmail);
        editor.commit();
    }

    public static boolean openFullSong;
    public static String appDisplayLanguageCode;

    public static boolean is64Arch;
    public static boolean isX86;

    public static boolean isLowRAM;

    public static boolean isBEEPianoApp() {
        return false;
    }

    /**
     * The copy in initAppDataStorage runs only when the Sound Font folder is missing, so changing
     * this name does not copy a new file where that folder already exists.
     */
    public static String SOUND_FONT_NAME = "timgm6mb.sf2";
    public static Song editingSong;
}
