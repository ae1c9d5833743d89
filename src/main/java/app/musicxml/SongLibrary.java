package app.musicxml;

import app.midi.AppSettings;
import app.notation.ContextComparator;
import app.notation.Score;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The songs the screens list and open. The user's songs are files under the files folder's
 * "Program Data", each named by its title and written by Score.toXml; every subfolder is an
 * imported-songs folder. The library's own groups name songs whose files are under assets/songs/.
 */
public final class SongLibrary {
    private static SongLibrary instance;

    public final ArrayList<String> freeSongs = new ArrayList<>();
    public final ArrayList<String> beginnerSongs = new ArrayList<>();
    public final ArrayList<String> childrenSongs = new ArrayList<>();
    public final ArrayList<String> classicalSongs = new ArrayList<>();
    public final ArrayList<String> folkSongs = new ArrayList<>();
    public final ArrayList<String> popSongs = new ArrayList<>();
    public final ArrayList<String> christmasSongs = new ArrayList<>();
    public final ArrayList<String> spanishSongs = new ArrayList<>();
    public final ArrayList<String> vietnameseSongs = new ArrayList<>();
    /**
     * Songs that open through the difficulty chooser.
     */
    public final ArrayList<String> advancedSongs = new ArrayList<>();
    public final ArrayList<String> starredSongs = new ArrayList<>();

    public final ArrayList<String> notesReadingSongs = new ArrayList<>();
    public final ArrayList<String> beyerSongs = new ArrayList<>();
    public final ArrayList<String> czernySongs = new ArrayList<>();
    public final ArrayList<String> gurlittSongs = new ArrayList<>();
    public final ArrayList<String> mph49Songs = new ArrayList<>();
    public final ArrayList<String> alexanderReinagleSongs = new ArrayList<>();

    /**
     * Lesson keys ("Lesson 1" ...) of the adult and advanced courses and of the children's
     * lessons; the maps give a key's exercise titles.
     */
    public final ArrayList<String> adultLessonKeys = new ArrayList<>();
    public final HashMap<String, List<String>> adultLessonExercises = new HashMap<>();
    public final ArrayList<String> advancedLessonKeys = new ArrayList<>();
    public final HashMap<String, List<String>> advancedLessonExercises = new HashMap<>();
    public final ArrayList<String> lessons = new ArrayList<>();
    public final HashMap<String, List<String>> exercises = new HashMap<>();

    /**
     * The user's songs in Program Data itself, then its folders and the songs of each.
     */
    public final ArrayList<String> importedSongs = new ArrayList<>();
    public final ArrayList<String> customGroupNames = new ArrayList<>();
    public final HashMap<String, List<String>> customSongs = new HashMap<>();

    private SongLibrary() {
        freeSongs.add("Ode to Joy");
        beginnerSongs.add("Ode to Joy");
        starredSongs.add("Ode to Joy");
        for (int i = 1; i <= 36; i++) {
            adultLessonKeys.add("Lesson " + i);
            if (i <= 34) {
                advancedLessonKeys.add("Lesson " + i);
            }
            if (i <= 30) {
                lessons.add("Lesson " + i);
            }
        }
        // The exercise songs under assets/songs; the courses' first lessons share theirs.
        adultLessonExercises.put("Lesson 1", Collections.singletonList("Lesson 1 - Exercise 1"));
        adultLessonExercises.put("Lesson 2", Collections.singletonList("Lesson 2 - Exercise 1"));
        advancedLessonExercises.put("Lesson 1", Collections.singletonList("Lesson 1 - Exercise 1"));
        exercises.put("Lesson 1", Collections.singletonList("Lesson 1 - Exercise 1"));
        folder(null).mkdirs();
        reloadSongs();
        loadCustomGroups();
    }

    public static SongLibrary getInstance() {
        if (instance == null) {
            instance = new SongLibrary();
        }
        return instance;
    }

    /**
     * Program Data, or its subfolder of that name.
     */
    private static File folder(String folderName) {
        File programData = new File(AppSettings.appContext.getFilesDir(), "Program Data");
        return folderName == null ? programData : new File(programData, folderName);
    }

    private List<String> songNames(File folder) {
        ArrayList<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names, new ContextComparator(this, 1));
        return names;
    }

    public void reloadSongs() {
        importedSongs.clear();
        importedSongs.addAll(songNames(folder(null)));
    }

    public void loadCustomGroups() {
        customGroupNames.clear();
        customSongs.clear();
        File[] files = folder(null).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    customGroupNames.add(file.getName());
                    customSongs.put(file.getName(), songNames(file));
                }
            }
        }
        Collections.sort(customGroupNames, new ContextComparator(this, 1));
    }

    /**
     * Makes the folder that the songs of a backup library are saved into.
     */
    public void setLibraryName(String folderName) {
        folder(folderName).mkdirs();
    }

    /**
     * Reads a song file: the compact format that Score.toXml writes when compact is true, else the
     * long format of .sc files.
     */
    public Score loadSong(InputStream in, boolean compact) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        return compact ? ScoreImporter.parseLegacySong(reader) : ScoreImporter.parseSong(reader);
    }

    /**
     * The user's song of that title in the folder (null for Program Data itself), else the library's
     * own song; null when neither can be read.
     */
    public Score findSong(String title, String folderName) {
        try {
            File file = new File(folder(folderName), title);
            InputStream in = file.isFile() ? new FileInputStream(file) : AppSettings.appContext.getAssets().open("songs/" + title);
            try {
                return loadSong(in, true);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The song file's text, as a class member receives it.
     */
    public String songTag(String folderName, String songName) {
        Score song = findSong(songName, folderName);
        return song == null ? null : song.toXml();
    }

    public static boolean titleExists(String title) {
        return new File(folder(null), title).exists();
    }

    /**
     * Writes the song under its title into the folder (null for Program Data itself); with reload
     * the song lists are read again.
     */
    public static void saveSong(Score song, String folderName, boolean reload) {
        try {
            // The first song may be saved before anything has read the library on a fresh install.
            folder(folderName).mkdirs();
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder(folderName), song.title)), "UTF-8");
            try {
                writer.write(song.toXml());
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (reload) {
            getInstance().reloadSongs();
            getInstance().loadCustomGroups();
        }
    }

    public void deleteSong(String title) {
        new File(folder(null), title).delete();
        reloadSongs();
    }

    /**
     * Song names such as "p12-3 ..." sort by page 12, then by number 3 on it; the first and second
     * runs of digits after the "p". 0 when there is none.
     */
    public static int pageNumberOf(SongLibrary library, String name) {
        return numberAt(name, 0);
    }

    public static int pageIndexOf(SongLibrary library, String name) {
        return numberAt(name, 1);
    }

    private static int numberAt(String name, int run) {
        String[] numbers = name.substring(1).split("\\D+");
        int found = 0;
        for (String number : numbers) {
            if (number.length() > 0 && found++ == run) {
                return Integer.parseInt(number);
            }
        }
        return 0;
    }
}
