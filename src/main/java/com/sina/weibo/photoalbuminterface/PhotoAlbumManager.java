/*
 * Keeps album state in one process-wide instance created when the class loads, so every screen
 * reads and changes the same selection, flags and limits. The selection is a single
 * MediaAttachmentList that the getters return directly. Edits made through any reference are
 * therefore seen by all, until setSelectedMedia replaces the list.
 */
package com.sina.weibo.photoalbuminterface;

import android.net.Uri;

import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.utils.DeviceUtils;

import java.io.File;

/**
 * Holds the album's shared state: the one list of selected media, the original-picture flags,
 * the whole album's pictures handed to the preview, and the video upload limits.
 */
public class PhotoAlbumManager {

    private static final PhotoAlbumManager INSTANCE = new PhotoAlbumManager();

    /**
     * Starts empty; the add and remove methods change this object in place.
     */
    private MediaAttachmentList selectedMedia = new MediaAttachmentList();
    /**
     * Null until setAlbumPicAttachmentList is first called.
     */
    private PicAttachmentList albumPicAttachmentList;
    private boolean sendOriginal = false;
    private boolean showOriginal = false;
    private final VideoUploadConfig videoUploadConfig = new VideoUploadConfig();

    private PhotoAlbumManager() {
    }

    public static PhotoAlbumManager getInstance() {
        return INSTANCE;
    }

    /**
     * getSelectedMediaList, getSelectedMedia, getSelectedMediaAttachmentList and
     * getSelectedAttachments all return this same object.
     */
    public MediaAttachmentList getSelectedMediaList() {
        return this.selectedMedia;
    }

    public MediaAttachmentList getSelectedMedia() {
        return this.selectedMedia;
    }

    public MediaAttachmentList getSelectedMediaAttachmentList() {
        return this.selectedMedia;
    }

    public MediaAttachmentList getSelectedAttachments() {
        return this.selectedMedia;
    }

    public void setSelectedMedia(MediaAttachmentList selectedMedia) {
        // Replaces the shared list; references obtained earlier still point at the old one.
        this.selectedMedia = selectedMedia;
    }

    public void clearSelected() {
        // Empties the list in place, so every holder of the reference sees it empty.
        this.selectedMedia.getMediaAttachments().clear();
    }

    /**
     * Drops selected local files that were deleted since they were picked.
     */
    public void syncSelected() {
        this.selectedMedia.getMediaAttachments().removeIf(
                attachment -> isDeletedFile(MediaAttachmentList.pathOf(attachment)));
    }

    private static boolean isDeletedFile(String path) {
        if (path != null && path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        return path != null && path.startsWith("/") && !new File(path).exists();
    }

    /**
     * Selects the picture; its origin uri is the image's uri, or its path when it has no uri.
     */
    public void addSelected(DeviceUtils.ImageInfo imageInfo) {
        PicAttachment attachment = new PicAttachment();
        // Appended without a duplicate check, so selecting the same picture twice adds two
        // entries.
        attachment.setOriginPicUri(imageInfo.getUri() != null ? imageInfo.getUri() : imageInfo.getPath());
        this.selectedMedia.getMediaAttachments().add(attachment);
    }

    public void addImage(DeviceUtils.ImageInfo imageInfo) {
        addSelected(imageInfo);
    }

    public void removeSelected(String path) {
        this.selectedMedia.remove(path);
    }

    public void addAttachment(MediaAttachment attachment) {
        this.selectedMedia.getMediaAttachments().add(attachment);
    }

    public void removeAttachment(String path) {
        this.selectedMedia.remove(path);
    }

    public boolean isSendOriginal() {
        return this.sendOriginal;
    }

    public void setSendOriginal(boolean sendOriginal) {
        this.sendOriginal = sendOriginal;
    }

    public boolean isShowOriginal() {
        return this.showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    /**
     * The selected pictures, as the album marks them after the preview returns.
     */
    public PicAttachmentList getPreviewPicAttachmentList() {
        return this.selectedMedia.getPicAttachmentList();
    }

    public PicAttachmentList getAlbumPicAttachmentList() {
        return this.albumPicAttachmentList;
    }

    public void setAlbumPicAttachmentList(PicAttachmentList albumPicAttachmentList) {
        this.albumPicAttachmentList = albumPicAttachmentList;
    }

    public VideoUploadConfig getVideoUploadConfig() {
        return this.videoUploadConfig;
    }

    /**
     * Largest video the album lets the user pick: size in MB, duration in seconds.
     */
    public static class VideoUploadConfig {

        /**
         * The defaults of 50 MB and 300 seconds hold until a setter changes them; the config
         * object is final, so these setters are the only way to change the limits.
         */
        private long size = 50;
        private long duration = 300;

        public long getSize() {
            return this.size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getDuration() {
            return this.duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }
}
