package com.selreria.rivera;

/**
 * What a live stream's status page (7.html) says about it: the listener counts, whether the server
 * is up, the bitrate and the song playing now. The fields keep the page's order.
 */
public class ResolvedItem {

    /** Shared on purpose: screens compare against it by reference to mean "no statistics". */
    private static final ResolvedItem EMPTY = new ResolvedItem(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream's source is off the air, anything else when it is on. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    ResolvedItem(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /** The song playing now; empty, never null, when the page names none. */
    public String getTitle() {
        return title;
    }

    public static ResolvedItem empty() {
        return EMPTY;
    }
}
