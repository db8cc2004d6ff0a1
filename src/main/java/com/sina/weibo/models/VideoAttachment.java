/*
 * Describes one video by file path and duration in milliseconds, with an optional createType;
 * createVideoAttachment builds one from a DeviceUtils.VideoInfo, and getAttachmentType reports
 * TYPE_VIDEO.
 */
package com.sina.weibo.models;

import com.sina.weibo.utils.DeviceUtils;

/**
 * A picked or recorded video file and its duration in milliseconds.
 */
public class VideoAttachment extends MediaAttachment {

    private static final long serialVersionUID = 1L;

    private String videoPath;
    private long duration;
    private String createType;

    public static VideoAttachment createVideoAttachment(DeviceUtils.VideoInfo videoInfo) {
        VideoAttachment attachment = new VideoAttachment();
        // Only the path and duration are taken; createType stays null until setCreateType is
        // called.
        attachment.setVideoPath(videoInfo.getFilePath());
        attachment.setDuration(videoInfo.getDuration());
        return attachment;
    }

    @Override
    public int getAttachmentType() {
        return TYPE_VIDEO;
    }

    /**
     * This path is the key MediaAttachmentList.pathOf uses to find and remove this entry.
     */
    public String getVideoPath() {
        return this.videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Where the video came from, e.g. "shooting" for one recorded by the camera.
     */
    public void setCreateType(String createType) {
        this.createType = createType;
    }
}
