/*
 * Runs the picture filter screen for the pictures passed in the intent under media_request_data,
 * with a pager, a position counter, a delete button and a right-hand confirm button. readIntent
 * fills the media and picture lists and singlePicMode, and initViews then sets the counter and the
 * button title from them. Paging and deleting keep editIndex and the counter in line. Confirming
 * saves through SavePicsTask, cancelling rolls each edited picture back to its backup, and
 * deleting the last picture returns the remaining media with result 36868.
 */
package com.sina.weibo.photoalbum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.resources.R;
import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.net.NetRequest;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.ScreenUtils;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class PicFilterActivity  extends FilterBaseActivity {

    /**
     * Computed once when the class loads, from the external storage root.
     */
    public static String CAMERA_DIR = Environment.getExternalStorageDirectory().toString()
            + "/DCIM/Camera/";
    private ImageView deleteButton;
    private TextView countText;
    NetRequest netRequest = null;


    @Override
    protected void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        if (bundle != null) {
            // Reads back what onSaveInstanceState stored under the same key, which is also the
            // intent extra name.
            mediaAttachmentList = (MediaAttachmentList) bundle
                    .getSerializable("media_request_data");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putSerializable("media_request_data", mediaAttachmentList);
        }
    }

    @Override
    protected void readIntent() {
        super.readIntent();
        Intent intent = getIntent();
        if (intent != null) {
            // Keeps the current editIndex when the extra is missing.
            editIndex = intent.getIntExtra("edit_index", editIndex);
            isProcessing = false;

            showDeleteButton = intent.getBooleanExtra("edit_is_show_delete_button", showDeleteButton);
            mediaAttachmentList = (MediaAttachmentList) intent
                    .getSerializableExtra("media_request_data");
            // picAttachmentList is replaced only when the incoming list holds at least one
            // picture.
            if (mediaAttachmentList != null
                    && mediaAttachmentList.getPicAttachmentList().size() > 0) {
                picAttachmentList = mediaAttachmentList.getPicAttachmentList();
            }
        }
        // With zero or one picture singlePicMode is true. updateCountText then blanks the
        // counter, and the button title gets no count.
        if (picAttachmentList != null && picAttachmentList.getPicAttachments() != null
                && picAttachmentList.getPicAttachments().size() > 1) {
            singlePicMode = false;
        } else {
            singlePicMode = true;
        }
        // A new request object is made on each readIntent.
        netRequest = new NetRequest();
    }

    @Override
    protected void initViews() {
        super.initViews();
        deleteButton = (ImageView) findViewById(R.id.lyDelete);
        deleteButton.setOnClickListener(this);
        countText = (TextView) findViewById(R.id.txt_count);

        countText.setVisibility(View.VISIBLE);
        updateCountText(editIndex);
        updateDeleteButton();
        // A preset rightButtonText wins. Otherwise the title is the next label, with a count added
        // only when something is already selected and more than one picture is being edited.
        // Example: 3 already selected puts a count of 4 in the title.
        if (!TextUtils.isEmpty(rightButtonText)) {
            rightButton.setText(rightButtonText);
        } else {
            String title = getString(R.string.image_album_next);
            int selectCount = PhotoAlbumManager.getInstance().getSelectedMediaList().size();
            if (selectCount > 0 && !singlePicMode) {
                title += String.format(
                        getString(R.string.image_preview_album_save_number), selectCount + 1);
            }
            rightButton.setText(title);
        }
        updateCountText(editIndex);
        updateDeleteButton();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Set after super.applyTheme so white overrides the theme; countText must already be bound
        // by initViews.
        countText.setTextColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected PicAttachment getPicAttachment(int position) {
        PicAttachment picAttachment = null;
        // Returns null for a missing list or a position past the end instead of throwing.
        if (picAttachmentList != null && position < picAttachmentList.getPicAttachments().size()) {
            picAttachment = picAttachmentList.getPicAttachments().get(position);
        }
        return picAttachment;

    }

    @Override
    protected void onPageChanged(int position) {
        updateCountText(position);
        updateDeleteButton();
    }

    @Override
    protected void onCancel() {
        if (mediaAttachmentList != null) {
            // For every picture in the media list, looks for a backup whose original URI resolves
            // to the same file path. On a match it drops the picture's cache, restores the
            // backed-up image status and calls recoverPicAndDeleteBackupPic on it; if several
            // backups match, each is applied in turn.
            for (MediaAttachment mediaAttachment : mediaAttachmentList.getMediaAttachments()) {
                if (mediaAttachment != null && mediaAttachment instanceof PicAttachment) {
                    PicAttachment picSelected = (PicAttachment) mediaAttachment;
                    for (PicAttachment picBackup : backupPicAttachmentList.getPicAttachments()) {
                        if (ScreenUtils.getFilePath(picSelected.getOriginPicUri(), this).equals(
                                ScreenUtils.getFilePath(picBackup.getOriginPicUri(), this))) {
                            picSelected.clearCache();
                            picSelected.setImageStatus(picBackup.getImageStatus());
                            picSelected.getImageStatus().recoverPicAndDeleteBackupPic();
                        }
                    }

                }
            }

        }
        // Cancel returns RESULT_CANCELED whether or not anything was rolled back.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onConfirm() {
        startSaveTask();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.lyDelete) {
            deleteCurrentPic();
        }
        // 原图显示和编辑
        else if (id == R.id.picfilter_show_original_show_original
                || id == R.id.picfilter_show_original_show_original_text) {
            // Flips a flag held by the PhotoAlbumManager singleton, so it is shared with any other
            // screen that reads it.
            PhotoAlbumManager.getInstance().setShowOriginal(
                    !PhotoAlbumManager.getInstance().isShowOriginal());
        }
    }

    private void updateDeleteButton() {
        if (deleteButton != null) {
            if (picAttachmentList != null) {
                List<PicAttachment> pics = picAttachmentList.getPicAttachments();
                if (editIndex < pics.size()) {
                    PicAttachment pic = pics.get(editIndex);
                    pic.getImageStatus();

                }
                if (!showDeleteButton) {
                }
            }
        }
    }

    protected void updateCountText(int position) {
        if (countText != null) {
            // The counter is one-based: position 0 of 5 pages shows 1/5. It is blanked only when
            // singlePicMode holds and the pager has at most one page.
            if (singlePicMode && pagerAdapter.getCount() <= 1) {
                countText.setText("");
            } else {
                countText.setText((position + 1) + "/" + pagerAdapter.getCount());
            }
        }
    }

    private void startSaveTask() {
        try {
            // The running task is kept in asyncTask; if the executor rejects it, the exception is
            // logged and the screen stays open.
            asyncTask = new SavePicsTask(this).execute();
        } catch (RejectedExecutionException ree) {
            ScreenUtils.logException(ree);
        }
    }

    private void deleteCurrentPic() {
        // Without a picture list the screen closes without setting a result.
        if (picAttachmentList == null) {
            finish();
            return;
        }
        List<PicAttachment> pics = picAttachmentList.getPicAttachments();
        int picSize = pics.size();

        // The media list can hold other attachment types, so findMediaIndex maps editIndex into
        // it; the entry is removed only when the mapped index is in range.
        int pos = findMediaIndex(editIndex);
        if (pos >= 0 && pos < mediaAttachmentList.size()) {
            mediaAttachmentList.getMediaAttachments().remove(pos);
        }

        // 从列表中直接移除对象
        PicAttachment picAttachment = pics.remove(editIndex);
        picAttachment.clearCache();

        // When the last picture is gone, the remaining media list is returned under
        // return_media_data with result 36868.
        if (picAttachmentList.getPicAttachments().isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("return_media_data", mediaAttachmentList);
            setResult(36868, intent);
            finish();
        } else {
            // picSize was read before the removal, so this tests whether the deleted picture was
            // the last one. Example with 3 pictures: deleting index 2 moves editIndex and the
            // pager to 1, while deleting index 0 keeps editIndex 0, which now holds the former
            // second picture.
            if (editIndex == picSize - 1) {
                editIndex--;
                filterPager.setCurrentItem(editIndex);
            } else {
                updateCountText(editIndex);
            }
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            updateDeleteButton();
        }
    }

}
