package com.elmevia.activity;

/**
 * One video of the device's media store.
 */
final class VideoItem {
    long id;
    String title;
    long duration;
    String path;
    long dateTaken;
}
