/*
 * Times one recording by the uptime clock. start stamps the beginning and clears the end, stop
 * stamps the end, and getDuration reads either the finished span or the span so far.
 */
package com.sina.weibo.photoalbum.camera;

import android.os.SystemClock;

import java.io.File;

/**
 * One held-shutter recording of a video session: its file and how long it ran.
 */
public class VideoPart {

    /** Marked by the first tap on delete; the second removes it. */
    public boolean selected;

    final File file;

    private long startTime;

    private long endTime;

    VideoPart(File file) {
        this.file = file;
    }

    void start() {
        this.startTime = SystemClock.uptimeMillis();
        this.endTime = 0;
    }

    void stop() {
        this.endTime = SystemClock.uptimeMillis();
    }

    /** Milliseconds recorded; while recording, so far. */
    int getDuration() {
        // A part never started reports 0 ms, and an endTime of 0 means the part is still running.
        if (this.startTime == 0) {
            return 0;
        }
        long end = this.endTime != 0 ? this.endTime : SystemClock.uptimeMillis();
        return (int) (end - this.startTime);
    }
}
