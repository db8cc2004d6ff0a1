/*
 * Base of the serializable selected media; subclasses report their kind through getAttachmentType,
 * using the package-level TYPE_PIC or TYPE_VIDEO.
 */
package com.sina.weibo.models;

import java.io.Serializable;

/**
 * A picture or video picked for sending.
 */
public abstract class MediaAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    static final int TYPE_PIC = 1;
    static final int TYPE_VIDEO = 7;

    /**
     * Returns 1 for a picture and 7 for a video.
     */
    public abstract int getAttachmentType();
}
