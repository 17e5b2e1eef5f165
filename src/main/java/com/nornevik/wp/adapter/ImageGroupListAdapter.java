/*
 * Backs a grid of album cells, each showing up to four preview bitmaps and the album name with its
 * count. Albums are appended to a working list, and a removed one is blanked to null there.
 * Preview arrays are stored per album entry in a map. refreshData rebuilds the shown list from the
 * non-null working entries and notifies the grid, so getCount, getItem and getView see only what
 * the last refreshData copied.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornevik.lib.entity.ImageGroupInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Album cells of SelectImageGroup. The loader fills the working list (addItem, getListItem,
 * removeItem, refreshItem by album index) off the UI thread; refreshData copies what is left into
 * the shown list on the UI thread. A removed album keeps its index as null, so later indexes stay.
 */
public class ImageGroupListAdapter extends BaseAdapter {

    /**
     * Order of the four preview slots in grid_cell; getView fills slot i from element i of an
     * album's bitmap array.
     */
    private static final int[] IMAGE_IDS = { R.id.image_up_left, R.id.image_up_right,
            R.id.image_down_left, R.id.image_down_right };

    private Context mContext;
    private int imageWidth;
    private ArrayList<ImageGroupInfo> mList = new ArrayList<ImageGroupInfo>();
    private ArrayList<ImageGroupInfo> mShowList = new ArrayList<ImageGroupInfo>();
    /**
     * Previews are keyed by the album entry, not by its index, so they stay with the album when
     * refreshData drops removed ones and later positions shift.
     */
    private HashMap<ImageGroupInfo, Bitmap[]> mImages = new HashMap<ImageGroupInfo, Bitmap[]>();

    public ImageGroupListAdapter(Context context, int imageWidth){
        this.mContext = context;
        this.imageWidth = imageWidth;
    }

    public synchronized void addItem(ImageGroupInfo info){
        mList.add(info);
    }

    public synchronized ImageGroupInfo getListItem(int index){
        return mList.get(index);
    }

    public synchronized void removeItem(int index){
        // The slot is set to null rather than removed so that indexes handed out earlier keep
        // pointing at the same album: after removing index 1 of three albums, index 2 is still the
        // third.
        mList.set(index, null);
    }

    public synchronized void refreshItem(Bitmap[] images, int index){
        // A removed album has no entry to key its previews by, so bitmaps arriving for it
        // afterwards are dropped.
        if (mList.get(index) != null) {
            mImages.put(mList.get(index), images);
        }
    }

    public synchronized void refreshData(){
        // A fresh list is built and swapped in whole, rather than the shown list being cleared and
        // refilled.
        mShowList = new ArrayList<ImageGroupInfo>();
        for (ImageGroupInfo info : mList) {
            if (info != null) {
                mShowList.add(info);
            }
        }
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return mShowList.size();
    }

    public ImageGroupInfo getItem(int position) {
        return mShowList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_cell, null);
            // The four previews share a square of imageWidth dip.
            int size = Common.dip2px(mContext, imageWidth);
            convertView.findViewById(R.id.grid_cell_layout).setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }
        ImageGroupInfo info = mShowList.get(position);
        // Reused cells keep their old bitmaps, so every slot is set each time. An album with no
        // previews yet gets all four cleared, and a non-null array must hold at least four
        // entries.
        Bitmap[] images = mImages.get(info);
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            ImageView image = (ImageView)convertView.findViewById(IMAGE_IDS[i]);
            image.setImageBitmap(images == null ? null : images[i]);
        }
        ((TextView)convertView.findViewById(R.id.grid_text)).setText(info.getDisplay_name() + " (" + info.getLength() + ")");
        return convertView;
    }

}
