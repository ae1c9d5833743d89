/*
 * Gives callers one shared entry point to song storage. Loads, saves, deletes, file imports and
 * name lookups go to the SongLocalPersistenceHelper singleton captured when the proxy is built.
 * Loads return their Song through an IPersistenceNotifier callback instead of a return value,
 * while the other operations return directly.
 */
package com.sc.pianosight.persistence;

import android.content.ContentResolver;
import android.net.Uri;

import com.sc.pianosight.model.music.Song;

import java.util.List;

public class PersistenceProxy
{
  SongLocalPersistenceHelper localPersistenceHelper = SongLocalPersistenceHelper.getInstance();

  private static PersistenceProxy INSTANCE = null;

  /**
   * Creates the single instance on first call and hands the same object back afterwards.
   */
  public static PersistenceProxy getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new PersistenceProxy();
    }
    return INSTANCE;
  }

  public void load(String songName, IPersistenceNotifier persistenceNotifier) {
    // Forwards with -1 as numOfMeasures.
    load(songName, -1, persistenceNotifier);
  }

  /**
   * The notifier runs on the calling thread before this method returns; a null notifier simply
   * discards the loaded song.
   */
  public void load(String songName, int numOfMeasures, IPersistenceNotifier persistenceNotifier) {
    Song song = localPersistenceHelper.load(songName, null, numOfMeasures);
    if (persistenceNotifier != null) {
      persistenceNotifier.callback(song);
    }
  }

  public void save(Song song, boolean temporary) {
    localPersistenceHelper.save(song);
  }

  public void saveAs(Song song)
  {
    localPersistenceHelper.saveAs(song);
  }

  public void saveFileFromUri(Uri resourcePath, ContentResolver cr, String destinationFileName)
  {
    localPersistenceHelper.saveFileFromUri(resourcePath, cr, destinationFileName);
  }

  public void deleteSong(String songName) {
    localPersistenceHelper.deleteSong(songName);
  }

  public List<String> getCachedSongNames() {
    return localPersistenceHelper.getCachedSongNames();
  }

  public void loadSongNamesFromPersistence(IPersistenceNotifier persistenceNotifier) {

  }

  public boolean checkNameExists(String songName) {
    return localPersistenceHelper.checkImportedSongNameExists(songName);
  }
}
