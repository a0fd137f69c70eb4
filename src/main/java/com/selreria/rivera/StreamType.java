package com.selreria.rivera;

/**
 * How remote tracks are played: STREAM plays them from the network unless they were downloaded.
 */
public enum StreamType {
    STREAM
}
