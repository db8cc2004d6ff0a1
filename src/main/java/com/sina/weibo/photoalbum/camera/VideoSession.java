/*
 * Keeps the ordered list of parts, names each new part's file from the session name and a counter,
 * and removes or discards parts together with their files. VideoRecorder adds parts through
 * newPart and joins them by reading getParts.
 */
package com.sina.weibo.photoalbum.camera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts recorded for one video, kept in the session's cache folder until VideoRecorder joins
 * them into the MP4 at the session's path.
 */
public class VideoSession {

    private final String name;

    private final File cacheDir;

    private final String path;

    private final List<VideoPart> parts = new ArrayList<VideoPart>();

    /**
     * Only ever grows, so a file name never repeats: after parts 1 and 2, removing 2 and adding a
     * new part gives name_3.mp4.
     */
    private int partCount;

    VideoSession(String name, File cacheDir, String path) {
        this.name = name;
        this.cacheDir = cacheDir;
        this.path = path;
    }

    /** A new part at the end, with its file in the cache folder. */
    VideoPart newPart() {
        this.partCount++;
        VideoPart part = new VideoPart(new File(this.cacheDir, this.name + "_" + this.partCount + ".mp4"));
        this.parts.add(part);
        return part;
    }

    /** The parts in recording order; the live list. */
    public List<VideoPart> getParts() {
        // ProgressView iterates this list directly, while VideoRecorder.generate copies it before
        // reading.
        return this.parts;
    }

    public VideoPart getPart(int index) {
        return this.parts.get(index);
    }

    /** The last part recorded, the one delete marks; null when there is none. */
    public VideoPart getCurrentPart() {
        return this.parts.isEmpty() ? null : this.parts.get(this.parts.size() - 1);
    }

    public void removePart(VideoPart part, boolean deleteFile) {
        this.parts.remove(part);
        if (deleteFile) {
            // The file is deleted even when the part was not in the list.
            part.file.delete();
        }
    }

    /** Drops every part with its file, and the cache folder. */
    public void discard() {
        for (VideoPart part : this.parts) {
            part.file.delete();
        }
        this.parts.clear();
        // File.delete removes a folder only when it is empty, so anything else left inside keeps
        // the folder.
        this.cacheDir.delete();
    }

    /** The milliseconds of all parts. */
    public int getDuration() {
        int duration = 0;
        for (VideoPart part : this.parts) {
            // Includes the time so far of a part still recording.
            duration += part.getDuration();
        }
        return duration;
    }

    /** Where the joined MP4 goes. */
    public String getPath() {
        return this.path;
    }
}
