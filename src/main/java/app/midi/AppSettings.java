/*
 * Holds process-wide settings as public static fields. loadSettings fills them from the private
 * "pianosight" shared preferences, and small setters update a field and commit it straight back.
 * appContext must be assigned before any method runs, because every method reaches preferences,
 * files, system services or analytics through it. loadSettings also prepares the files directories
 * and sound font, records the first start time and applies defaults for keys never written.
 * getSoundFontPath later reads the sound-font name it records, and firstStartTime feeds the trial
 * and purchase-timing checks.
 */
package app.midi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.notation.Score;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;

public abstract class AppSettings
{
    /**
     * The in-memory value changes before it is persisted. commit writes synchronously, so the
     * stored value is in place when the call returns.
     */
    public static void setUserDisplayName(String name) {
        AppSettings.userDisplayName2 = name;
        SharedPreferences.Editor editor =
            appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE).edit();
        editor.putString("userDisplayName", AppSettings.userDisplayName2);
        editor.commit();
    }
    
    public static void setUserEmail(String email) {
        AppSettings.userEmail2 = email;
        SharedPreferences.Editor editor =
            appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE).edit();
        editor.putString("userEmail", AppSettings.userEmail2);
        editor.commit();
    }
    
    /**
     * Only the stored preference changes; no static field holds the age.
     */
    public static void setUserAge(int age) {
        SharedPreferences.Editor editor =
            appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE).edit();
        editor.putInt("userAge", age);
        editor.commit();
    }
    
    public static void setStaffSize(int size) {
        staffSize = size;
        SharedPreferences.Editor editor =
            appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE).edit();
        editor.putInt("staffSize", staffSize);
        editor.commit();
    }
    
    public static void setConnectedMidiDeviceName(String name) {
        connectedMidiDeviceName = name;
        SharedPreferences.Editor editor =
            appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE).edit();
        editor.putString("currentConnectedMidiDeviceName", connectedMidiDeviceName);
        editor.commit();
    }
    
    /**
     * Needs appContext set. The results of the mkdir calls are ignored, so a directory that cannot
     * be created only shows up later, when files are written into it.
     */
    public static void loadSettings()
    {
        boolean backupSoundFont = true;
        SharedPreferences prefs = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        File programDataDir = new File(appContext.getFilesDir().getPath() + "/Program Data");
        if (! programDataDir.exists()) programDataDir.mkdir();
        File soundFontDir = new File(appContext.getFilesDir().getPath() + "/Sound Font");
        if (! soundFontDir.exists()) soundFontDir.mkdir();
        String soundFontFileName = "FluidR3_GM5.sf2";
        String path = appContext.getFilesDir().getPath();
        // Only the larger font's presence is checked. When the fallback font was used instead,
        // this whole copy block runs again on every call.
        File location = new File(path + "/Sound Font/" + soundFontFileName);
    
        // Copy the larger sound font from the free edition's assets, else fall back to the built-in one
        if (! location.exists())
        {
            try
            {
                // Opening another installed package's context throws when that package is absent,
                // and control then passes to the fallback below.
                Context otherContext = appContext.createPackageContext("com.sc.pianosightfree", 0);
                AssetManager am2 = otherContext.getAssets();
                File outFile = new File(soundFontDir.getPath(), soundFontFileName);
                try (InputStream is = am2.open("large_sound_font/" + soundFontFileName);
                     OutputStream os = new FileOutputStream(outFile, false))
                {
                    // Copies in chunks of 1048576 bytes until read returns -1. The false argument
                    // opens the output to overwrite it rather than append to it.
                    byte[] data = new byte[1048576];
                    int count;
                
                    while ((count = is.read(data, 0, data.length)) != -1) os.write(data, 0, count);
                }
                backupSoundFont = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                backupSoundFont = true;
            }
            // Any exception in the first copy, including a missing asset, selects the smaller font
            // from this app's own assets.
            if (backupSoundFont)
            {
                String soundFontFileName2 = "TimGM6mb.sf2";
                AssetManager am2 = appContext.getResources().getAssets();
                try
                {
                    File outFile = new File(soundFontDir.getPath(), soundFontFileName2);
                    try (InputStream is = am2.open("sound_font/" + soundFontFileName2);
                         OutputStream os = new FileOutputStream(outFile, false))
                    {
                        byte[] data = new byte[1048576];
                        int count;
            
                        while ((count = is.read(data, 0, data.length)) != -1) os.write(data, 0, count);
                    }
                }
                catch (Exception e)
                {
                    // A failed fallback copy is only logged. The name below is recorded whether or
                    // not the file was written.
                    e.printStackTrace();
                }
                soundFontFileName = soundFontFileName2;
            }
            
            // The chosen name is stored for getSoundFontPath to build the path from.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("soundFontName", soundFontFileName);
            editor.commit();
        }
    
        File tempDir = new File(appContext.getFilesDir().getPath() + "/temp");
        if (! tempDir.exists()) tempDir.mkdir();
    
        userId = prefs.getString("userID", null);
        userDisplayName2 = prefs.getString("userDisplayName", null);
        userEmail2 = prefs.getString("userEmail", null);
        prefs.getInt("userAge", 0);
    
        firstStartTime = prefs.getLong("firstStartTime", -1);
        // -1 is the default for an absent key, so this branch runs only when no start time has
        // been stored, and it stores the current time.
        if (firstStartTime == -1) // If first start (never store the value)
        {
            // Set the value of starting time
            firstStartTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE)
                    .edit();
            editor.putLong("firstStartTime", firstStartTime);
            editor.commit();
        }

        // Each read below returns the given default when its key has never been written.
        needToShowDemoVideos = prefs.getBoolean("needToShowDemoVideos", false);
        noteRecognitionConfiguration = prefs.getInt("noteRecognitionConfiguration", 1);
        colorKey0 = prefs.getInt("colorKey0", Color.RED);
        colorKey1 = prefs.getInt("colorKey1", Color.parseColor("#FF8000"));
        colorKey2 = prefs.getInt("colorKey2", Color.parseColor("#fdda0d"));
        colorKey3 = prefs.getInt("colorKey3", Color.parseColor("#00b200"));
        colorKey4 = prefs.getInt("colorKey4", Color.BLUE);
        colorKey5 = prefs.getInt("colorKey5", Color.parseColor("#371a8a"));
        colorKey6 = prefs.getInt("colorKey6", Color.parseColor("#8c00d3"));
        colorKey7 = prefs.getInt("colorKey7", Color.parseColor("#ffb6c1"));

        receivedMidiEvent = prefs.getBoolean("receivedMidiEvent", false);
        receivedMicroEvent = prefs.getBoolean("receivedMicroEvent", false);
        showIntroductionToImportFeatureNextTime = prefs.getBoolean("showIntroductionToImportFeatureNextTime", true);

        chordPlaybackSound = prefs.getInt("chordPlaybackSound", 41);

        lyricFontSize = prefs.getInt("lyricFontSize", 9);
        chordFontSize = prefs.getInt("chordFontSize", 10);
        quarterNoteSpace = prefs.getInt("quarterNoteSpace", 40);
        noteSpaceScaleFactor = prefs.getFloat("noteSpaceScaleFactor", 1.5f);

        staffSize = prefs.getInt("staffSize", 5);
        staffHeight = prefs.getInt("staffHeight", 105);

        autoSave = prefs.getBoolean("autoSave", true);

        playbackMode = prefs.getInt("playbackMode", 0);

        connectedMidiDeviceName = prefs.getString("currentConnectedMidiDeviceName", null);

        // With no stored value, the device's current default language is used, and it is not saved
        // here.
        originalLanguageCode = prefs.getString("originalLanguageCode", Locale.getDefault().getLanguage());
        // The display language the settings screen stored; until one is chosen, the device's.
        displayLanguageCode = prefs.getString("appDisplayLanguageCode", originalLanguageCode);
    }
    
    /**
     * Falls back to the smaller font's name when loadSettings has not yet recorded one. For
     * example, a stored FluidR3_GM5.sf2 yields the files directory followed by /Sound
     * Font/FluidR3_GM5.sf2.
     */
    public static String getSoundFontPath() {
        String soundFontName = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE)
                .getString("soundFontName", null);
        if (soundFontName == null) soundFontName = "TimGM6mb.sf2";
        return appContext.getFilesDir() + "/Sound Font/" + soundFontName;
    }

    /**
     * Picks a colour by index modulo 7, so index 9 gives 2 and returns colorKey2. A negative index
     * leaves a negative remainder, which matches no case and returns colorKey0.
     */
    public static int getColorKey(int index)
    {
        int mod = index % 7;
        switch (mod)
        {
            case 0: return colorKey0;
            case 1: return colorKey1;
            case 2: return colorKey2;
            case 3: return colorKey3;
            case 4: return colorKey4;
            case 5: return colorKey5;
            case 6: return colorKey6;
            case 7: return colorKey7;
        }

        return colorKey0;
    }

    /**
     * Tries each source in turn and returns the first two-letter code, lower-cased: the SIM
     * country, then the network country, then the first locale's country, and finally "us".
     */
    public static String getCountryCode()
    {
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2)
                return simCountry.toLowerCase();
            String networkCountry;
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
            {
                // On CDMA the network country is unreliable, so map the home operator's mobile country code
                try
                {
                    // Reads the home operator property through reflection on the non-public
                    // SystemProperties class. Its first three digits are parsed as the mobile
                    // country code.
                    Class systemProperties = Class.forName("android.os.SystemProperties");
                    int mcc = Integer.parseInt(((String) systemProperties.getMethod("get", String.class)
                            .invoke(systemProperties, "ro.cdma.home.operator.numeric")).substring(0, 3));
                    // "US" stays for codes 310, 311, 312 and 316, whose case only breaks. For
                    // example, 262 gives "DE", returned as "de", while an unlisted code gives
                    // null.
                    networkCountry = "US";
                    switch (mcc)
                    {
                        case 204: networkCountry = "NL"; break;
                        case 232: networkCountry = "AT"; break;
                        case 247: networkCountry = "LV"; break;
                        case 255: networkCountry = "UA"; break;
                        case 262: networkCountry = "DE"; break;
                        case 283: networkCountry = "AM"; break;
                        case 310:
                        case 311:
                        case 312:
                        case 316: break;
                        case 330: networkCountry = "PR"; break;
                        case 414: networkCountry = "MM"; break;
                        case 434: networkCountry = "UZ"; break;
                        case 450: networkCountry = "KR"; break;
                        case 455: networkCountry = "MO"; break;
                        case 460: networkCountry = "CN"; break;
                        case 619: networkCountry = "SL"; break;
                        case 634: networkCountry = "SD"; break;
                        default: networkCountry = null; break;
                    }
                }
                catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException | IndexOutOfBoundsException e)
                {
                    // A missing class or method, or a null or too-short property value, leaves no
                    // network country, so the locale is tried next.
                    networkCountry = null;
                }
            }
            else
                networkCountry = telephonyManager.getNetworkCountryIso();
            if (networkCountry != null && networkCountry.length() == 2)
                return networkCountry.toLowerCase();
        }
        // Uses the first locale of the app's current resource configuration.
        String country = appContext.getResources().getConfiguration().getLocales().get(0).getCountry();
        if (country != null && country.length() == 2)
            return country.toLowerCase();
        return "us";
    }
    
    /**
     * Logs at most one event for each preference store. The log_app_purchase flag is committed
     * before logging, so later calls find it and do nothing.
     */
    public static void logPurchaseDuration()
    {
        SharedPreferences prefs = appContext.getSharedPreferences("pianosight", Context.MODE_PRIVATE);
        if (! prefs.contains("log_app_purchase"))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("log_app_purchase", true);
            editor.commit();
            
            // Counts whole days by integer division, so 7.9 days of milliseconds gives 7 and logs
            // purchase_less_than_10_days. If firstStartTime is still -1, the count runs from the
            // epoch and the last bucket is logged.
            long duration = (System.currentTimeMillis() - firstStartTime) / (24 * 60 * 60 * 1000);
            if (duration < 1)
                logEvent("purchase_less_than_1_day");
            else if (duration < 5)
                logEvent("purchase_less_than_5_days");
            else if ((duration >= 5)&&(duration < 10))
                logEvent("purchase_less_than_10_days");
            else if ((duration >= 10)&&(duration < 20))
                logEvent("purchase_less_than_20_days");
            else if ((duration >= 20)&&(duration < 30))
                logEvent("purchase_less_than_30_days");
            else if ((duration >= 30)&&(duration < 60))
                logEvent("purchase_less_than_60_days");
            else
                logEvent("purchase_more_than_60_days");
        }
    };

    /**
     * Creates the analytics instance on first use, then logs the named event with an empty
     * parameter bundle.
     */
    public static void logEvent(String str) {
        if (AppSettings.analytics == null)
            AppSettings.analytics = FirebaseAnalytics.getInstance(AppSettings.appContext);
        Bundle bundle = new Bundle();
        analytics.logEvent(str, bundle);
    }

    public static boolean isInTrialPeriod()
    {
        // The window is (12 - 2) days, or 864,000,000 ms, which still fits in int arithmetic. The
        // result is true while less time than that has passed since firstStartTime.
        return (System.currentTimeMillis() - firstStartTime < (12 - 2) * 24 * 60 * 60 * 1000);
    }
    
    public static float screenDensity;

    public static final ArrayList pendingEvents = new ArrayList();

    public static boolean soundEnabled;

    public static boolean hasPurchased;
    public static boolean debugLoggingEnabled = false;
    public static boolean hasRated = false;
    public static boolean metronomeRunning = false;
    public static boolean isOfflineMode = false;
    public static boolean autoSave;
    public static boolean needToShowDemoVideos;
    public static int zoomLevel;
    public static int tempo;
    public static int classScreenMode;
    public static int beatDividerMode;
    public static int sheetMusicNoteNameMode;
    // The note-name style, 0 to 4, that the song screen's options set.
    public static int pianoKeyNameMode;
    public static int staffCount;
    public static int chordPlaybackSound;
    public static int quarterNoteSpace;
    public static int staffSize;
    public static int selectedInstrument;

    public static int colorKey0;
    public static int colorKey1;
    public static int colorKey2;
    public static int colorKey3;
    public static int colorKey4;
    public static int colorKey5;
    public static int colorKey6;
    public static int colorKey7;

    public static float noteSpaceScaleFactor;
    public static int noteRecognitionConfiguration;
    public static int staffHeight;

    public static int lyricFontSize;

    public static int chordFontSize;
    public static String fileDirectory;
    public static String oldClassName;
    public static String songFolderName;

    public static Uri pendingImportUri;
    public static String userDefinedFont;
    public static boolean defaultFont;
    public static String displayLanguageCode;

    public static boolean receivedMidiEvent;
    public static boolean receivedMicroEvent;
    public static FirebaseAnalytics analytics;
    public static boolean showIntroductionToImportFeatureNextTime = true;
    public static String originalLanguageCode;
    
    public static boolean childrenCourse;
    
    public static String userToken;
    public static String pendingImportFileName;
    public static String tutorialPage;
    public static boolean isExtraLargeScreen;

    public static String userId;
    public static String songTitle;
    // Set when a library song is opened at the advanced difficulty.
    public static boolean advancedDifficulty;
    // The signed-in account's name and email (songTitle is the open song's title).
    public static String userDisplayName2;
    public static String userEmail2;
    /**
     * Base address of the app's account and licence server; the system property points it at another
     * server, a test's stand-in for one.
     */
    public static String serverAddress = System.getProperty("pianosight.server", "http://localhost:8642");
    public static boolean canShowAds;
    public static boolean refreshOnResume;
    public static boolean appReady;
    public static boolean songOpen;
    
    public static String userPhone;
    public static String userLocale;
    public static String userCountry;
    public static String lastSyncTag;
    
    public static boolean colorCodedNotes;
    public static boolean tutorialShown;
    public static boolean showAdvancedOptions;
    public static boolean showWelcomeScreen = true;
    public static boolean metronomeEnabled;
    public static String themeName;
    public static String appVersionName;
    /**
     * Stays -1 until loadSettings reads or records the first start time.
     */
    public static long firstStartTime = - 1;
    
    public static String tutorialFolder;
    public static Context appContext;
    public static Context packageContext;
    public static Score newScore;
    public static int playbackMode;
    /**
     * setConnectedMidiDeviceName and loadSettings keep this in step with the stored
     * currentConnectedMidiDeviceName key.
     */
    public static String connectedMidiDeviceName;
}
