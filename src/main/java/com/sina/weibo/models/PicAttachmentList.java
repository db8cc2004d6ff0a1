/*
 * Serializable ordered holder of pictures; getPicAttachments exposes the live list, which
 * MediaAttachmentList copies from and which getPicAttachmentList fills through add.
 */
package com.sina.weibo.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of pictures.
 */
public class PicAttachmentList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<PicAttachment> picAttachments = new ArrayList<>();

    /**
     * The backing list itself; changes made to it change this list.
     */
    public List<PicAttachment> getPicAttachments() {
        return this.picAttachments;
    }

    public void add(PicAttachment picAttachment) {
        // Duplicates are kept; nothing checks for a repeated origin uri.
        this.picAttachments.add(picAttachment);
    }

    public int size() {
        return this.picAttachments.size();
    }
}
