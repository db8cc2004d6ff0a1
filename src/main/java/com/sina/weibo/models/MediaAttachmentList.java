/*
 * Holds the user's chosen media in order and finds entries by path, where pathOf gives a picture's
 * origin uri or a video's file path. It is built from a PicAttachmentList or filled through the
 * live list from getMediaAttachments, and getPicAttachmentList hands the pictures back out in a
 * new list.
 */
package com.sina.weibo.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of pictures and at most one video. Entries are keyed by path: a picture's origin
 * uri or a video's file path.
 */
public class MediaAttachmentList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MediaAttachment> mediaAttachments = new ArrayList<>();

    public static MediaAttachmentList createFromPicAttachmentList(PicAttachmentList picAttachmentList) {
        MediaAttachmentList list = new MediaAttachmentList();
        // Copies the references, so both lists hold the same picture objects.
        list.mediaAttachments.addAll(picAttachmentList.getPicAttachments());
        return list;
    }

    /**
     * The backing list itself; changes made to it change this list.
     */
    public List<MediaAttachment> getMediaAttachments() {
        return this.mediaAttachments;
    }

    /**
     * A new list holding the same picture objects, in order. Editing a picture reaches this list,
     * but adding to or removing from the returned list does not: the edit screens page over it
     * and remove from both lists themselves.
     */
    public PicAttachmentList getPicAttachmentList() {
        PicAttachmentList list = new PicAttachmentList();
        for (MediaAttachment attachment : this.mediaAttachments) {
            if (attachment instanceof PicAttachment) {
                list.add((PicAttachment) attachment);
            }
        }
        return list;
    }

    public int size() {
        return this.mediaAttachments.size();
    }

    /**
     * Position of the entry with this path, or -1.
     */
    public int indexOf(String path) {
        for (int i = 0; i < this.mediaAttachments.size(); i++) {
            // A null path never matches, and neither does an entry whose pathOf is null; with
            // duplicate paths the first index wins.
            if (path != null && path.equals(pathOf(this.mediaAttachments.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first video, or null when none is selected.
     */
    public VideoAttachment getVideoAttachment() {
        for (MediaAttachment attachment : this.mediaAttachments) {
            if (attachment instanceof VideoAttachment) {
                return (VideoAttachment) attachment;
            }
        }
        return null;
    }

    public void remove(String path) {
        int index = indexOf(path);
        if (index >= 0) {
            // Removes only the first entry with that path; an unknown or null path changes
            // nothing.
            this.mediaAttachments.remove(index);
        }
    }

    public void removeLastVideoAttachment() {
        // Scans from the end, so with several videos the one added last goes, while
        // getVideoAttachment returns the first.
        for (int i = this.mediaAttachments.size() - 1; i >= 0; i--) {
            if (this.mediaAttachments.get(i) instanceof VideoAttachment) {
                this.mediaAttachments.remove(i);
                return;
            }
        }
    }

    /**
     * A picture's origin uri or a video's file path.
     */
    public static String pathOf(MediaAttachment attachment) {
        if (attachment instanceof PicAttachment) {
            return ((PicAttachment) attachment).getOriginPicUri();
        }
        // Any other subclass has no path and so is never found by indexOf or remove.
        return attachment instanceof VideoAttachment ? ((VideoAttachment) attachment).getVideoPath() : null;
    }
}
