/*
 * Feeds the album folder list. Each row shows a bucket's cover, name and count, is highlighted
 * when its id equals currentBucketId, and gets a check mark when it holds an attachment selected
 * in PhotoAlbumManager. Covers are filled through the BucketImageCallback given to the
 * constructor, which gets the row's image view and bucket on every bind. setBuckets keeps the
 * caller's list and reorders it in place so a camera folder sits third. Changing the current id or
 * a bucket's count calls notifyDataSetChanged so the list redraws.
 */
package com.sina.weibo.photoalbum;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BucketAdapter extends BaseAdapter
{
    /**
     * Absolute DCIM path on external storage, ending in a slash. moveCameraBucketToFront appends a
     * folder name and needs an exact string match.
     */
    private static final String DCIM_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/DCIM/";
    private List<DeviceUtils.BucketInfo> buckets = new ArrayList<DeviceUtils.BucketInfo>();
    private LayoutInflater inflater;
    private ThemeManager skin;
    private BucketImageCallback callback;
    private Context context;
    /**
     * Id of the bucket being shown. It is 0 until set, and only the row with an equal id gets the
     * highlighted background.
     */
    private int currentBucketId;

    public BucketAdapter(Context context, BucketImageCallback bucketAdapterAgent)
    {
        skin = ThemeManager.getInstance(context);
        this.callback = bucketAdapterAgent;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setCurrentBucketId(int id)
    {
        currentBucketId = id;
        // Redraws every row so the highlight moves to the new bucket.
        notifyDataSetChanged();
    }

    public int getCurrentBucketId()
    {
        return currentBucketId;
    }


    public void setBuckets(List<DeviceUtils.BucketInfo> buckets)
    {
        // The list is kept by reference, not copied, and must allow remove and add because the
        // camera bucket is moved inside it.
        this.buckets = buckets;
        moveCameraBucketToFront();
    }

    /**
     * 更新相册的相片总数
     *
     * @param bucketId
     * @param count
     */
    public void updateBucketCount(int bucketId, int count)
    {
        // Uses the first bucket with a matching id. When none matches, no count changes and no
        // redraw happens.
        DeviceUtils.BucketInfo bean = null;
        for (DeviceUtils.BucketInfo tempBean : buckets)
        {
            if (bucketId == tempBean.getBucketId())
            {
                bean = tempBean;
                break;
            }
        }
        if (bean != null)
        {
            bean.setCount(count);
            notifyDataSetChanged();
        }
    }

    public List<DeviceUtils.BucketInfo> getBuckets()
    {
        // A null list left by setBuckets is replaced by an empty one, so this getter never returns
        // null.
        if (buckets == null)
        {
            buckets = new ArrayList<DeviceUtils.BucketInfo>();
        }
        return buckets;
    }

    @Override
    public int getCount()
    {
        return buckets.size();
    }

    @Override
    public Object getItem(int position)
    {
        return buckets.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        // A recycled view is reused only if it is a ViewGroup, and its holder comes from the tag
        // set at inflation. Theme drawables and colors are applied only when a row is inflated.
        if (convertView == null || !(convertView instanceof ViewGroup))
        {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.photo_album_listview_item, null);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.photo_album_listeview_item_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.photo_album_listview_item_name);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.photo_album_listview_item_count);
            viewHolder.selectedMark = (ImageView) convertView.findViewById(R.id.photo_album_listeview_item_select);
            viewHolder.thumbnail.setImageDrawable(skin.getDrawable(R.drawable.photo_filter_image_empty));
            viewHolder.selectedMark.setImageDrawable(skin.getDrawable(R.drawable.compose_photo_filter_checkbox_checked));
            viewHolder.nameView.setTextColor(skin.getColor(R.color.main_content_text_color));
            viewHolder.countView.setTextColor(skin.getColor(R.color.main_content_text_color));
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            // The reused thumbnail is reset to the empty placeholder so the previous row's cover
            // does not stay visible while this bucket's cover loads.
            viewHolder.thumbnail.setImageDrawable(skin.getDrawable(R.drawable.photo_filter_image_empty));
        }

        /** 获得对应的相册信息 */
        DeviceUtils.BucketInfo bucketInfo = buckets.get(position);
        // Set on every bind, so after a reorder the bucket carries its current row position.
        bucketInfo.setPosition(position);

        if (callback != null)
        {
            callback.loadBucketImage(viewHolder.thumbnail, bucketInfo);
        }
        viewHolder.nameView.setText(bucketInfo.getName());

        // The resource string is used as a format template and needs one placeholder for the
        // count.
        viewHolder.countView.setText(String.format(
                context.getString(R.string.image_album_pic_num),
                bucketInfo.getCount()));

        if (currentBucketId == bucketInfo.getBucketId()) {
            convertView.setBackgroundDrawable(context.getResources()
                    .getDrawable(R.drawable.photos_list_item_background_highlighted));
        } else {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.photos_list_item_bg));
        }
        // The check mark depends only on hasSelectedInBucket, which reads the shared selection on
        // every bind.
        if (hasSelectedInBucket(bucketInfo.getPath(), bucketInfo.getBucketId())) {
            viewHolder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectedMark.setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * 判断是否有已选择的相片在这个队列
     *
     * @param path
     * @param bucketId
     * @return
     */
    private boolean hasSelectedInBucket(String path, int bucketId)
    {
        // False when nothing is selected. For id 4096 any selected picture or video with a
        // non-empty path counts, and for 4097 only a VideoAttachment does. Any other bucket counts
        // only an attachment whose path lies directly in the bucket folder, not in a subfolder.
        boolean result = false;
        MediaAttachmentList mediaAttachmentList = PhotoAlbumManager.getInstance().getSelectedAttachments();
        // 判断选择的照片是否在此文件夹中
        if (mediaAttachmentList != null && mediaAttachmentList.size() != 0)
        {
            // 遍历mediaList
            if (TextUtils.isEmpty(path) && bucketId != 4096
                    && bucketId != 4097)
            {
                // Other buckets match by folder path, so an empty path means no mark.
                return result;
            }
            for (MediaAttachment mediaAttachment : mediaAttachmentList
                    .getMediaAttachments())
            {
                // Pictures use their origin URI and attachments of type 7 their video path.
                // Anything else keeps an empty path and is skipped.
                String mediaPath = "";
                if (mediaAttachment instanceof PicAttachment)
                {
                    mediaPath = ((PicAttachment) mediaAttachment)
                            .getOriginPicUri();
                }
                else if (mediaAttachment.getAttachmentType() == 7)
                {
                    mediaPath = ((VideoAttachment) mediaAttachment)
                            .getVideoPath();
                }
                if (!TextUtils.isEmpty(mediaPath))
                {
                    if (bucketId == 4096)
                    {
                        result = true;
                        break;
                    }
                    else if (bucketId == 4097)
                    {
                        if (mediaAttachment instanceof VideoAttachment)
                        {
                            result = true;
                            break;
                        }
                    }
                    else if (mediaPath.contains(path))
                    {
                        // Keeps what follows the folder path and its separator. For folder /a/b,
                        // /a/b/c.jpg leaves c.jpg, a direct child. /a/b/x/c.jpg leaves x/c.jpg,
                        // which holds a separator and does not count.
                        mediaPath = mediaPath.substring(
                                mediaPath.indexOf(path) + path.length() + 1,
                                mediaPath.length());
                        if (!mediaPath.contains(File.separator))
                        {
                            result = true;
                            break;
                        }
                    }

                }
            }
        }
        return result;
    }


    /**
     * Moves the first bucket whose path is the DCIM Camera, 100ANDRO or 100MEDIA folder. Only one
     * is moved, even when several are present.
     */
    private void moveCameraBucketToFront()
    {
        if (buckets != null)
        {
            int size = buckets.size();
            DeviceUtils.BucketInfo cameraBucket = null;
            for (int i = 0; i < size; i++)
            {
                String path = buckets.get(i).getPath();
                if ((DCIM_DIR + "Camera").equals(path)
                        || (DCIM_DIR + "100ANDRO").equals(path)
                        || (DCIM_DIR + "100MEDIA").equals(path))
                {
                    cameraBucket = buckets.get(i);
                    // Breaking right after the remove stops the loop before it reads indices that
                    // have shifted.
                    buckets.remove(i);
                    break;
                }
            }

            if (cameraBucket != null)
            {
                // It is reinserted at index 2, after the first two entries, or last when fewer
                // remain.
                buckets.add(Math.min(2, buckets.size()), cameraBucket);
            }
        }
    }

    /**
     * Keeps a row's child views in the row's tag so a rebind skips findViewById.
     */
    public static final class ViewHolder
    {
        private ImageView thumbnail;
        private TextView nameView;
        private TextView countView;
        private ImageView selectedMark;
    }

    /**
     * Implemented by the caller to fill a row's cover. getView calls it on every bind, after
     * resetting the view to the placeholder.
     */
    public interface BucketImageCallback {
        void loadBucketImage(ImageView imageView, DeviceUtils.BucketInfo bucketInfo);
    }
}
