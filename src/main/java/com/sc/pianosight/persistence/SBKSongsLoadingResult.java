/*
 * Pairs the songs read from a backup archive with its optional folder name.
 */
package com.sc.pianosight.persistence;

import com.sc.pianosight.model.music.Song;

import java.util.List;

public class SBKSongsLoadingResult {
    public List<Song> songs;
    public String folderName;
}
