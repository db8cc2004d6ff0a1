/*
 * Describes one chosen picture and its editing: the origin uri, a nested ImageStatus and the flags
 * and size used for sending. ImageStatus holds rotation, matrix, filter, auto-optimise and crop
 * settings plus saved output paths. isEdited decides from the status whether the picture differs
 * from its origin, and getOutPutPicPath then picks the saved edit or the origin. ImageStatus can
 * snapshot itself with backupPic and roll back with recoverPicAndDeleteBackupPic, so an edit
 * screen can be cancelled.
 */
package com.sina.weibo.models;

import java.io.File;
import java.io.Serializable;

/**
 * A picked picture: its origin uri, its edit state and the output the sender needs.
 */
public class PicAttachment extends MediaAttachment implements Cloneable {

    private static final long serialVersionUID = 1L;

    private String originPicUri;
    private ImageStatus imageStatus = new ImageStatus();
    private boolean sendOriginal;
    private int width;
    private int height;

    @Override
    public int getAttachmentType() {
        return TYPE_PIC;
    }

    /**
     * The copy has its own image status, so editing one leaves the other as it was.
     */
    @Override
    public PicAttachment clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the status must be replaced below; the other
        // fields are strings and primitives.
        PicAttachment copy = (PicAttachment) super.clone();
        copy.imageStatus = new ImageStatus();
        copy.imageStatus.copyFrom(this.imageStatus);
        // The snapshot itself stays shared; recovering only reads it and then drops the reference,
        // so either copy can restore from it.
        copy.imageStatus.backup = this.imageStatus.backup;
        return copy;
    }

    public ImageStatus getImageStatus() {
        return this.imageStatus;
    }

    public void setImageStatus(ImageStatus imageStatus) {
        this.imageStatus = imageStatus;
    }

    public String getOriginPicUri() {
        return this.originPicUri;
    }

    public void setOriginPicUri(String originPicUri) {
        this.originPicUri = originPicUri;
    }

    /**
     * The saved edited picture when the picture is edited and has been saved, else the origin.
     */
    public String getOutPutPicPath() {
        // An editedPicPath left from an edit that has since been undone is ignored: e.g. a
        // rotation back to 360 with no crop, filter or optimise makes isEdited false, so the
        // origin is returned.
        if (isEdited() && this.imageStatus.editedPicPath != null) {
            return this.imageStatus.editedPicPath;
        }
        return this.originPicUri;
    }

    /**
     * True when the picture is rotated, cropped, filtered or auto-optimised.
     */
    public boolean isEdited() {
        ImageStatus status = this.imageStatus;
        // The modulo treats full turns as unedited: 0, 360 and -720 give false, while 90 or -90
        // give true; only autoOptId 1 counts, and other non-zero ids do not.
        return status.rotateAngle % 360 != 0 || status.cropPicPath != null || status.filterId != 0
                || status.autoOptId == 1;
    }

    /**
     * Drops every edit, back to the untouched origin.
     */
    public void reset() {
        // The new status also has no backup, so an earlier snapshot can no longer be recovered.
        this.imageStatus = new ImageStatus();
    }

    public void setSendOriginal(boolean sendOriginal) {
        this.sendOriginal = sendOriginal;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Deletes the auto-optimised picture, which is regenerated from the current source when
     * needed.
     */
    public void clearCache() {
        if (this.imageStatus.autoOptPicPath != null) {
            // A missing file makes delete return false, and that result is ignored.
            new File(this.imageStatus.autoOptPicPath).delete();
        }
    }

    /**
     * True for a picture whose origin is an http or https address.
     */
    public boolean isFromNet() {
        // Only a lowercase scheme counts, and a null uri gives false.
        return this.originPicUri != null
                && (this.originPicUri.startsWith("http://") || this.originPicUri.startsWith("https://"));
    }

    /**
     * Edit state of a picture. Filter id 0 and auto-optimise id 0 mean none; auto-optimise id 1
     * means on. backupPic keeps a snapshot that recoverPicAndDeleteBackupPic restores.
     */
    public static class ImageStatus implements Serializable {

        private static final long serialVersionUID = 1L;

        private int rotateAngle;
        private String matrixString;
        private int autoOptId;
        private String autoOptPicPath;
        private int filterId;
        private String cropPicPath;
        private String editedPicPath;
        /**
         * Snapshot from backupPic; copyFrom never copies this field, so a snapshot never holds
         * another snapshot.
         */
        private ImageStatus backup;

        private void copyFrom(ImageStatus other) {
            this.rotateAngle = other.rotateAngle;
            this.matrixString = other.matrixString;
            this.autoOptId = other.autoOptId;
            this.autoOptPicPath = other.autoOptPicPath;
            this.filterId = other.filterId;
            this.cropPicPath = other.cropPicPath;
            this.editedPicPath = other.editedPicPath;
        }

        public void backupPic() {
            // A fresh object each time, so a second backupPic replaces the first snapshot instead
            // of stacking.
            this.backup = new ImageStatus();
            this.backup.copyFrom(this);
        }

        /**
         * Restores the state saved by backupPic, if any, and forgets it.
         */
        public void recoverPicAndDeleteBackupPic() {
            if (this.backup != null) {
                copyFrom(this.backup);
                // Cleared so a second recover does nothing rather than restoring the same state
                // again.
                this.backup = null;
            }
        }

        public int getRotateAngle() {
            return this.rotateAngle;
        }

        public void setRotateAngle(int rotateAngle) {
            this.rotateAngle = rotateAngle;
        }

        public String getMatrixString() {
            return this.matrixString;
        }

        public void setMatrixString(String matrixString) {
            this.matrixString = matrixString;
        }

        public int getAutoOptId() {
            return this.autoOptId;
        }

        public void setAutoOptId(int autoOptId) {
            this.autoOptId = autoOptId;
        }

        public String getAutoOptPicPath() {
            return this.autoOptPicPath;
        }

        public void setAutoOptPicPath(String autoOptPicPath) {
            this.autoOptPicPath = autoOptPicPath;
        }

        public int getFilterId() {
            return this.filterId;
        }

        public void setFilterId(int filterId) {
            this.filterId = filterId;
        }

        public String getCropPicPath() {
            return this.cropPicPath;
        }

        public void setCropPicPath(String cropPicPath) {
            this.cropPicPath = cropPicPath;
        }

        public String getEditedPicPath() {
            return this.editedPicPath;
        }

        public void setEditedPicPath(String editedPicPath) {
            this.editedPicPath = editedPicPath;
        }
    }
}
