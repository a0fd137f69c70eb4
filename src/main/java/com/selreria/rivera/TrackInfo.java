package com.selreria.rivera;

/**
 * The tags of one audio file, as the track-info dialog shows them. A tag the file does not have is
 * an empty string, so the dialog simply hides that section.
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
