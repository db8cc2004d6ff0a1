/*
 * Toggles selection of a grid photo when its cell is clicked. It keeps the entry's flag, the
 * PhotoAlbumManager selection, the cell's animation and the agent notice in step.
 */
package com.sina.weibo.photoalbum;

import android.view.View;
import android.widget.Toast;

import com.sina.resources.R;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.FileUtils;
import com.sina.weibo.utils.ToastUtils;

class PhotoItemClickListener implements View.OnClickListener {

    final ItemPhotoView itemView;
    final ItemPhotoView.ItemPhotoAgent agent;

    PhotoItemClickListener(ItemPhotoView itemView, ItemPhotoView.ItemPhotoAgent agent) {
        this.itemView = itemView;
        this.agent = agent;
    }

    @Override
    public void onClick(View v) {
        // A file that is gone from disk only shows a toast; no selection state changes.
        if (!FileUtils.isFileExists(itemView.imageInfo.getPath())) {
            ToastUtils.show(itemView.context, R.string.photo_album_file_deiete,
                    Toast.LENGTH_SHORT);
        } else {
            PicAttachmentList selectedMedias = PhotoAlbumManager.getInstance()
                    .getSelectedMediaList()
                    .getPicAttachmentList();
            // Deselecting has no limit check; the entry is removed from the manager by path.
            if (itemView.imageInfo.isSelected()) {
                itemView.imageInfo
                        .setSelected(!itemView.imageInfo.isSelected());
                PhotoAlbumManager.getInstance().removeSelected(
                        itemView.imageInfo.getPath());
                itemView.animateSelect(false, itemView.imageInfo.getPath());
                if (agent != null) {
                    agent.onSelectChanged(false);
                }
            } else {
                // The cap counts only entries in the picture list. Example with maxPicNumber 9: at
                // 8 selected the click adds the ninth, and at 9 it shows the limit message
                // instead.
                if (selectedMedias.size() < itemView.maxPicNumber) {
                    itemView.imageInfo
                            .setSelected(!itemView.imageInfo.isSelected());
                    PhotoAlbumManager.getInstance().addSelected(
                            itemView.imageInfo);
                    itemView.animateSelect(true, itemView.imageInfo.getPath());
                    if (agent != null) {
                        // agent may be null; then only the cell and the manager are updated.
                        agent.onSelectChanged(true);
                    }
                } else {
                    itemView.showMaxMessage();
                }
            }
        }
    }

}
