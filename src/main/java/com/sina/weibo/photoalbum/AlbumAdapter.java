/*
 * Feeds a three-column album grid with spacer, camera, photo, video and filler cells built from a
 * list of media entries. setDisplayOptions sets the camera mode, single-select flag, picture cap
 * and host agent. It must run before the camera cell is drawn in photo mode, because that cell
 * asks the agent whether video mode is on. getCount, getItemViewType and getMediaInfo share one
 * offset rule: three spacer positions, plus one more when a camera cell is shown, come before
 * index 0 of mediaInfos. Selection flags live on the media entries, and refreshSelection and
 * autoSelect keep them in line with the selected list of the PhotoAlbumManager singleton.
 */
package com.sina.weibo.photoalbum;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sina.resources.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.theme.ThemeManager;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.DeviceUtils.ImageInfo;
import com.sina.weibo.utils.DeviceUtils.MediaInfo;
import com.sina.weibo.utils.DeviceUtils.VideoInfo;
import com.sina.weibo.view.ImageSquareGrideViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter laid out as 3 columns. Positions 0 to 2 are top spacers, position 3 is the camera
 * cell when displayMode is not NONE, and media come next. Three trailing filler cells follow only
 * in multi-select, where they leave room for the bottom bar.
 */
public class AlbumAdapter extends BaseAdapter {
    /**
     * Host callbacks; of these, only isVideoMode is called in this class, when the camera cell
     * picks its icon.
     */
    public interface AlbumAdapterAgent {

        public void onBindMedia(ImageView mediaView, MediaInfo mediaInfo);

        public boolean isVideoMode();

        public void onSelectionChanged();
    }

    /**
     * Held by reference as given to setMediaInfos, so changes the caller makes to that list show
     * up on the next layout pass.
     */
    private List<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
    /**
     * Picture cap handed to each photo cell when it is bound.
     */
    private int maxPicNumber;

    private LayoutInflater inflater;

    private Context context;
    AlbumAdapterAgent agent = null;

    /**
     * Any value other than NONE adds the camera cell at position 3 and shifts every media position
     * by one.
     */
    private CameraDisplayMode displayMode = CameraDisplayMode.NONE;
    private boolean singleSelect = false;

    public AlbumAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public static enum CameraDisplayMode {
        NONE, CAMERA_PHOTO, CAMERA_VIDEO
    }

    /**
     * Triggers a relayout because the single-select flag changes getCount, and the camera mode
     * changes both the count and the mapping from position to media index.
     */
    public void setDisplayOptions(CameraDisplayMode displayMode, boolean singleSelect,
            int maxPicNumber, AlbumAdapterAgent agent) {
        this.singleSelect = singleSelect;
        this.displayMode = displayMode;
        this.maxPicNumber = maxPicNumber;
        this.agent = agent;
        this.notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do that (refreshSelection does) before
     * the grid reflects the new list.
     */
    public void setMediaInfos(List<MediaInfo> medias) {
        mediaInfos = medias;
    }

    /**
     * Replaces a null list with an empty one, so the result is never null.
     */
    public List<MediaInfo> getMediaInfos() {
        if (mediaInfos == null) {
            mediaInfos = new ArrayList<MediaInfo>();
        }
        return mediaInfos;
    }

    /**
     * For example, 10 media with a camera give 10+3+1 = 14 in single-select, or 10+6+1 = 17
     * in multi-select.
     */
    @Override
    public int getCount() {
        if (singleSelect) {
            if (displayMode != CameraDisplayMode.NONE) {
                return mediaInfos.size() + 3 + 1;
            } else {
                return mediaInfos.size() + 3;
            }
        } else {
            if (displayMode != CameraDisplayMode.NONE) {
                return mediaInfos.size() + 6 + 1;
            } else {
                return mediaInfos.size() + 6;
            }

        }
    }

    /**
     * Must cover every value getItemViewType returns, 0 to 4, since the list recycles views per
     * type and getView casts convertView to the class its case expects.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // The order of checks matters: spacers first, then the camera, then anything past the last
        // media position is filler, and only the rest reaches getMediaInfo. Example with a camera
        // and 10 media: positions 0 to 2 give 3, position 3 gives 0, 4 to 13 give 1 or 2 by media
        // type, and 14 and up give 4.
        if (position < 3) {
            return 3;
        } else {
            if (displayMode != CameraDisplayMode.NONE) {
                if (position == 3) {
                    return 0;
                } else {
                    if (position >= mediaInfos.size() + 3 + 1) {
                        return 4;
                    }
                }
            } else {
                if (position >= mediaInfos.size() + 3) {
                    return 4;
                }
            }
        }
        MediaInfo mediaInfo = getMediaInfo(position);
        if (mediaInfo != null) {
            // Media type 2 is drawn as a video cell; every other type falls to the photo cell.
            if (mediaInfo.getType() == 2) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 4;
        }
    }

    /**
     * Subtracts the spacer rows and, when present, the camera cell: with a camera, position 4 maps
     * to index 0; without one, position 3 does.
     */
    public MediaInfo getMediaInfo(int position) {
        if (displayMode != CameraDisplayMode.NONE) {
            return mediaInfos.get(position - 3 - 1);
        } else {
            return mediaInfos.get(position - 3);
        }
    }

    @Override
    public Object getItem(int position) {
        return getMediaInfo(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The first three positions return a fresh title-height spacer before the theme lookup,
        // without reusing convertView.
        if (position < 3) {
            View view = new View(context);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources()
                    .getDimensionPixelSize(R.dimen.baselayout_title_height)));
            return view;
        }

        ThemeManager theme = ThemeManager.getInstance(context);
        switch (getItemViewType(position)) {
            case 3: {
                View view = new View(context);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context
                        .getResources().getDimensionPixelSize(
                                R.dimen.baselayout_title_height)));
                return view;
            }
            case 4: {
                // Trailing fillers split in two: those that complete the last media row become
                // blank square cells, and those in the final row get the bottom-bar height.
                // Example in multi-select with a camera and 10 media: count is 17 and 17 % 3 = 2.
                // Position 14 leaves 3, which is more than 2, so it is square, while 15 and 16
                // leave 2 and 1 and get the bottom height. When the count is a multiple of 3,
                // every filler gets the bottom height.
                if (getCount() % 3 == 0 || getCount() - position <= getCount() % 3) {
                    View view = new View(context);
                    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context
                            .getResources().getDimensionPixelSize(
                                    R.dimen.photo_album_bottom_height)));
                    return view;
                } else {
                    View view = new ImageSquareGrideViewItem(context);
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                    return view;
                }
            }
            case 0: {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.photo_album_camera_item, null);
                }
                ImageView cameraImage = (ImageView) convertView
                        .findViewById(R.id.photo_album_grideview_camera_image);
                cameraImage.setBackgroundDrawable(theme
                        .getDrawable(R.drawable.compose_photo_photograph_background));
                // With CAMERA_VIDEO the agent is not consulted; with CAMERA_PHOTO
                // agent.isVideoMode() is called, so the agent must already be set.
                if (displayMode == CameraDisplayMode.CAMERA_VIDEO || agent.isVideoMode()) {
                    cameraImage.setImageDrawable(theme
                            .getDrawable(R.drawable.btn_video_album_camera));
                } else {
                    cameraImage.setImageDrawable(theme
                            .getDrawable(R.drawable.btn_photo_album_camera));
                }
                return convertView;
            }
            case 1: {
                ItemPhotoView itemView;
                // The cast relies on the list only passing back a view of the same view type,
                // which getViewTypeCount and getItemViewType keep apart.
                if (convertView != null) {
                    itemView = (ItemPhotoView) convertView;
                } else {
                    itemView = new ItemPhotoView(context);
                }
                ImageInfo imageInfo = (ImageInfo) getMediaInfo(position);
                if (imageInfo != null) {
                    // Stores the full grid position, spacer and camera offset included, on the
                    // media entry.
                    imageInfo.setPosition(position);
                }
                // A new PhotoViewCallback bound to this adapter is created on each bind.
                itemView.bindData(imageInfo, maxPicNumber, new PhotoViewCallback(this));
                return itemView;
            }
            case 2: {
                ItemVideoView itemView;
                if (convertView != null) {
                    itemView = (ItemVideoView) convertView;
                } else {
                    itemView = new ItemVideoView(context);
                }
                VideoInfo videoInfo = (VideoInfo) getMediaInfo(position);
                if (videoInfo != null) {
                    videoInfo.setPosition(position);
                }
                // The video cell also receives the single-select flag, which photo cells do not
                // get.
                itemView.bindVideo(videoInfo, singleSelect,
                        new VideoItemCallback(this));
                return itemView;
            }
            default:
                return null;
        }
    }

    public void refreshSelection() {
        MediaAttachmentList selectedMedias = PhotoAlbumManager.getInstance().getSelectedMediaList();
        // When nothing is selected the loop is skipped and entries keep their current flags;
        // notifyDataSetChanged still runs either way.
        if (selectedMedias.size() > 0) {
            int count = mediaInfos.size();
            for (int i = 0; i < count; i++) {
                MediaInfo mediaInfo = mediaInfos.get(i);
                // Matches by path through the selected list, so entries with the same path get the
                // same flag.
                mediaInfo.setSelected(isSelectedPath(mediaInfo.getPath()));
            }
        }
        notifyDataSetChanged();
    }

    public void autoSelect(int count) {
        PicAttachmentList selectedMedias = PhotoAlbumManager.getInstance().getSelectedMediaList()
                .getPicAttachmentList();
        // Runs only when a positive count is asked for and the picture list of the selection is
        // empty; entries outside that list do not block it.
        if (count > 0 && selectedMedias.size() == 0) {
            if (mediaInfos != null && mediaInfos.size() > 0) {
                int selected = 0;
                for (MediaInfo mediaInfo : mediaInfos) {
                    // Only type 1 entries are picked, in list order, and the loop returns once
                    // count of them are added. Example: count 2 over types 2, 1, 1, 1 selects the
                    // entries at indexes 1 and 2. No notifyDataSetChanged is sent here.
                    if (mediaInfo.getType() == 1) {
                        mediaInfo.setSelected(true);
                        PhotoAlbumManager.getInstance().addSelected((ImageInfo) mediaInfo);
                        if (++selected >= count) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * indexOf on the selected list is given a path string; any result above -1 counts as selected.
     */
    private boolean isSelectedPath(String path) {
        MediaAttachmentList selectedMedias = PhotoAlbumManager.getInstance().getSelectedMediaList();
        return selectedMedias.indexOf(path) > -1;
    }

}
