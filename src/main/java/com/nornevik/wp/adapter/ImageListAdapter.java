/*
 * Backs the image grid of one album; each MediaInfo carries a path, an id and a thumbnail that
 * loaders set and setFirstVisibleItem releases. refreshItems rebuilds the working list from paths
 * and marks uploaded ids, while refreshItem, removeItem and the selection methods change it under
 * the adapter's lock. refreshData copies the working list into the shown list that getCount and
 * getView read. Selected and uploaded state are held as ids, so they follow an image when
 * removeItem shifts positions.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nornevik.lib.entity.MediaInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Image cells of one album in SelectImage. The loaders work on the item list (getAllItems,
 * getItem, refreshItem, removeItem) off the UI thread; refreshData copies it into the shown list
 * on the UI thread. Until the first refreshData, imgCount empty cells are shown. The selection
 * holds MediaInfo ids.
 */
public class ImageListAdapter extends BaseAdapter {
    /** Bitmaps further than this many cells from the first visible one are released. */
    private static final int KEEP_COUNT = 36;

    private Context mContext;
    private int imageWidth;
    /**
     * Cell count used before refreshData has ever run, when getView draws empty loading cells.
     */
    private int imgCount;
    private List<MediaInfo> mList = new ArrayList<MediaInfo>();
    private List<MediaInfo> mShowList;
    private List<Integer> selectedIds = new ArrayList<Integer>();
    private HashSet<Integer> uploadedIds = new HashSet<Integer>();

    public ImageListAdapter(Context context, int imageWidth){
        this.mContext = context;
        this.imageWidth = imageWidth;
    }

    public void setImgCount(int count){
        this.imgCount = count;
    }

    /**
     * Returns the working list itself, not a copy, so the caller works on the same entries.
     */
    public List<MediaInfo> getAllItems(){
        return mList;
    }

    public List<Integer> getSelectedItemIdList(){
        return selectedIds;
    }

    /**
     * paths lists the images not yet uploaded first; the last uploadedCount ones are already
     * uploaded and get the uploaded mark. Ids are the indexes in paths.
     */
    public synchronized void refreshItems(String[] paths, int uploadedCount){
        mList.clear();
        uploadedIds.clear();
        for (int i = 0; i < paths.length; i++) {
            MediaInfo info = new MediaInfo();
            info.setId(i);
            info.setMediaPath(paths[i]);
            mList.add(info);
            // With 5 paths and uploadedCount 2 the test is i >= 3, so ids 3 and 4 get the mark;
            // uploadedCount 0 marks none.
            if (i >= paths.length - uploadedCount) {
                uploadedIds.add(i);
            }
        }
    }

    public synchronized void refreshItem(Bitmap bitmap, int index){
        if (index >= 0 && index < mList.size()) {
            mList.get(index).setImage(bitmap);
        }
    }

    public synchronized void removeItem(int index){
        if (index >= 0 && index < mList.size()) {
            // Integer.valueOf picks remove(Object), so the image's id leaves the selection rather
            // than the entry at that position. Later images shift down one index, unlike the null
            // slot used for albums.
            selectedIds.remove(Integer.valueOf(mList.remove(index).getId()));
        }
    }

    public synchronized void setFirstVisibleItem(int first){
        for (int i = 0; i < mList.size(); i++) {
            // Keeps half as many cells behind the first visible one as ahead: with first 40,
            // entries 22 to 75 keep their bitmaps and all others drop to null.
            if (i < first - KEEP_COUNT / 2 || i >= first + KEEP_COUNT) {
                mList.get(i).setImage(null);
            }
        }
    }

    public synchronized String[] getSelectImagePath(){
        ArrayList<String> paths = new ArrayList<String>();
        // Walks the list rather than the selection, so paths come back in grid order whatever
        // order the ids were picked in.
        for (MediaInfo info : mList) {
            if (selectedIds.contains(info.getId())) {
                paths.add(info.getMediaPath());
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    public synchronized void selectAllImage(){
        selectedIds.clear();
        for (MediaInfo info : mList) {
            selectedIds.add(info.getId());
        }
        refreshData();
    }

    public synchronized void reverseSelectImage(){
        // The new selection is collected apart first because the contains checks must read the old
        // selection while it is being inverted.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (MediaInfo info : mList) {
            if (!selectedIds.contains(info.getId())) {
                ids.add(info.getId());
            }
        }
        selectedIds.clear();
        selectedIds.addAll(ids);
        refreshData();
    }

    public synchronized void cancelSelectImage(){
        selectedIds.clear();
        refreshData();
    }

    public synchronized void refreshData(){
        // A copy, so changes to which entries the working list holds reach the grid only on the
        // next refreshData.
        mShowList = new ArrayList<MediaInfo>(mList);
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return mShowList == null ? imgCount : mShowList.size();
    }

    public synchronized Object getItem(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.image_list_item, null);
            int size = Common.dip2px(mContext, imageWidth);
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        // Positions past the shown list, and any position before the first refreshData, draw as an
        // empty cell with image_loading visible.
        MediaInfo info = mShowList == null || position >= mShowList.size() ? null : mShowList.get(position);
        Bitmap bitmap = info == null ? null : info.getImage();
        ((ImageView)convertView.findViewById(R.id.image_ImageView)).setImageBitmap(bitmap);
        convertView.findViewById(R.id.image_loading).setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        ImageView sign = (ImageView)convertView.findViewById(R.id.sign_ImageView);
        ImageView upload = (ImageView)convertView.findViewById(R.id.sign_upload);
        // Both marks are set or hidden on every call because convertView may still carry the state
        // of another image.
        if (info != null && selectedIds.contains(info.getId())) {
            sign.setImageResource(R.drawable.selected_list);
            sign.setVisibility(View.VISIBLE);
        } else {
            sign.setVisibility(View.GONE);
        }
        if (info != null && uploadedIds.contains(info.getId())) {
            upload.setImageResource(R.drawable.icon_upload);
            upload.setVisibility(View.VISIBLE);
        } else {
            upload.setVisibility(View.GONE);
        }
        return convertView;
    }

}
