/*
 * Supplies the rows and cells of one server folder for a list or a grid and tracks which items are
 * selected in multiple-choice mode. Items come in one at a time, or as whole lists posted to
 * mHandler from controller callbacks. Whole lists are resorted so folders stay first and files
 * follow in the chosen order. Thumbnails are decoded from a local folder once AsyncLoadImage finds
 * them, then kept in mIcons until clear or setRefreshList(true). A "downloaded" mark is shown when
 * a local copy exists under localStorePath.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.lib.util.SortByFileInfo;
import com.nornevik.wp.R;
import com.nornevik.wp.util.AsyncLoadImage;
import com.nornevik.wp.util.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Adapter of the server folder on screen, shared by FileList's ListView (list type 1) and GridView
 * (list type 2). Outside the root, item 0 is the back entry (getIsBack) that FileList puts first.
 */
public class FileListAdapter extends BaseAdapter implements AsyncLoadImage.LoadImageCallback {
    public static final int CHOICE_MODE_SINGLE   = 0;
    public static final int CHOICE_MODE_MULTIPLE = 1;

    /**
     * In single mode no row shows a check mark, and setChoiceMode empties the selection when
     * returning to it.
     */
    private int choiceMode = CHOICE_MODE_SINGLE;
    /**
     * 2 draws grid cells; any other value draws list rows.
     */
    private int listType = 1;
    private Context mContext;
    private ArrayList<FileInfo> mList;
    private ArrayList<FileInfo> selectedItems;
    private String localStorePath = Const.PATH_DIR_ROOT;
    /**
     * Null turns thumbnails off, and every file then gets its type icon.
     */
    private String localThumbnailPath;
    private SortByFileInfo mSort = new SortByFileInfo();
    /**
     * Decoded thumbnails keyed by file path, so redraws do not decode the same file again.
     */
    private HashMap<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
    // Lists handed over by controller callbacks are added on the thread that built the adapter.
    private Handler mHandler = new Handler();

    public FileListAdapter(Context context){
        this.mContext = context;
        this.mList = new ArrayList<FileInfo>();
        this.selectedItems = new ArrayList<FileInfo>();
    }

    public ArrayList<FileInfo> getAllItem(){
        return mList;
    }

    public void setLocalStorePath(String path){
        this.localStorePath = path;
    }

    public void setLocalThumbnailPath(String path){
        this.localThumbnailPath = path;
    }

    /**
     * True after the screen was away: thumbnails may have changed on disk, so decoded icons are
     * dropped and read again.
     */
    public void setRefreshList(boolean refreshList){
        if(refreshList){
            mIcons.clear();
        }
    }

    public void setListType(int type){
        this.listType = type;
        this.notifyDataSetChanged();
    }

    public void setChoiceMode(int mode) {
        choiceMode = mode;
        this.notifyDataSetChanged();
        if (choiceMode == CHOICE_MODE_SINGLE) {
            selectedItems.clear();
        }
    }

    public ArrayList<FileInfo> getSelectedItems() {
        return selectedItems;
    }

    public int getSelectedCount() {
        return selectedItems==null?0:selectedItems.size();
    }

    /**
     * Away from the root, index 0 (the back entry) is left out.
     */
    public void selectAllItems(boolean p_isRoot) {
        // Example: away from the root, with back, dirA and f1, this selects dirA and f1.
        int startIndex = p_isRoot ? 0 : 1;
        selectedItems.clear();
        for (int i = startIndex; i < mList.size(); i++) {
            selectedItems.add(mList.get(i));
        }
        this.notifyDataSetChanged();
    }

    public void antiSelectedItems(boolean p_isRoot) {
        int startIndex = p_isRoot ? 0 : 1;
        ArrayList<FileInfo> antiSelectItems = new ArrayList<FileInfo>();
        for (int i = startIndex; i < mList.size(); i++) {
            // Inverts the selection over the same range, so the back entry never becomes selected.
            if (!selectedItems.contains(mList.get(i))) {
                antiSelectItems.add(mList.get(i));
            }
        }
        selectedItems = antiSelectItems;
        this.notifyDataSetChanged();
    }

    public void clearSelectedItems() {
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            this.notifyDataSetChanged();
        }
    }

    public void clear(){
        mList.clear();
        selectedItems.clear();
        mIcons.clear();
        this.notifyDataSetChanged();
    }

    public void addItem(FileInfo item){
        // Null items are ignored.
        if(item != null){
            mList.add(item);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Called from controller callbacks with a buffer the caller clears right after, so a copy is
     * posted.
     */
    public void addItem(ArrayList<FileInfo> items){
        // The list is copied before posting because the caller empties its buffer once this
        // returns.
        final ArrayList<FileInfo> copy = new ArrayList<FileInfo>(items);
        mHandler.post(new Runnable() {
            public void run() {
                mList.addAll(copy);
                FileListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the whole list, then sorts it. Like addItem(ArrayList) it may come from a
     * callback thread.
     */
    public void addAllItems(ArrayList<FileInfo> items, final boolean asc, final String sortColumn){
        final ArrayList<FileInfo> copy = new ArrayList<FileInfo>(items);
        mHandler.post(new Runnable() {
            public void run() {
                mList.clear();
                // The old selection is dropped with the old items.
                selectedItems.clear();
                mList.addAll(copy);
                // sort also redraws the view.
                sort(asc, sortColumn);
            }
        });
    }

    /**
     * Only files are sorted by the column ("fname", "fsize", "fdate"); the back entry and the
     * folders keep their order at the top, as SortByFileInfo leaves them.
     */
    public void sort(boolean asc, String sortColumn){
        // Files are taken out, sorted and put back at the end. Example with name ascending: back,
        // dirA, f2, dirB, f1 becomes back, dirA, dirB, f1, f2.
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        for (Iterator<FileInfo> iterator = mList.iterator(); iterator.hasNext();) {
            FileInfo info = iterator.next();
            if (!info.getIsBack() && info.getFileType() != FileInfo.DIR) {
                files.add(info);
                iterator.remove();
            }
        }
        mSort.setAsc(asc, sortColumn);
        Collections.sort(files, mSort);
        mList.addAll(files);
        this.notifyDataSetChanged();
    }

    /**
     * True while the row's thumbnail has not been shown yet; FileList then asks the server for it.
     */
    public boolean iconIsNull(int position){
        FileInfo item = getItem(position);
        // The flag is set by getThumbnail during drawing, so a row not yet drawn also reports
        // true.
        return item != null && !item.getIcon();
    }

    public void imageLoaded(String bitmapPath, String path) {
        // A redraw makes getThumbnail try the decode again now that the file is there.
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return mList==null?0:mList.size();
    }

    public FileInfo getItem(int position) {
        // Positions outside the list give null instead of throwing.
        if(position < getCount() && position >= 0){
            return mList.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The thumbnail KT<gcid>.jpg of an image file, or null while it is not on disk. The file check
     * runs in AsyncLoadImage, which calls imageLoaded once it is found.
     */
    private Bitmap getThumbnail(FileInfo item){
        Bitmap bitmap = null;
        if(localThumbnailPath != null && FileType.getFileType(item.getFileName()).equals("image")){
            // Thumbnail path: the thumbnail folder, then the THUMBNAIL_FILE_NAME_START prefix, the
            // gcid and ".jpg".
            String path = localThumbnailPath + "/" + Const.THUMBNAIL_FILE_NAME_START + item.getGcid() + ".jpg";
            bitmap = mIcons.get(path);
            // A null from loadImage means the file is not ready; the later imageLoaded callback
            // redraws and this line runs again.
            if(bitmap == null && AsyncLoadImage.getInstance().loadImage(path, this) != null){
                bitmap = BitmapFactory.decodeFile(path);
                if(bitmap != null){
                    // Only successful decodes are cached, so a failed decode is retried on the
                    // next redraw.
                    mIcons.put(path, bitmap);
                }
            }
        }
        // Records whether a thumbnail was shown, which iconIsNull reports to FileList.
        item.setIsIcon(bitmap != null);
        return bitmap;
    }

    private boolean isDown(FileInfo item){
        // A file counts as downloaded when the SD card is available and localStorePath plus the
        // item's full server path exists.
        return item.getFileType() == FileInfo.FILE && Common.isSDCardAvailable()
                && new File(localStorePath + item.getFullPath()).exists();
    }

    private int getFolderIcon(FileInfo item){
        if(item.getIsBack()){
            return R.drawable.folder_back;
        }
        // A share id above 0 marks a shared folder.
        return item.getShareId() > 0 ? R.drawable.folder_share : R.drawable.folder;
    }

    /**
     * Both views share this adapter, so a recycled view may carry the other layout; the id checks
     * inflate again in that case.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        FileInfo item = mList.get(position);
        // The back entry is never drawn as selected, even if it is in selectedItems.
        boolean selected = choiceMode == CHOICE_MODE_MULTIPLE && !item.getIsBack() && selectedItems.contains(item);
        // Folders never look for a thumbnail.
        Bitmap thumbnail = item.getFileType() == FileInfo.DIR ? null : getThumbnail(item);

        if(listType == 2){
            // A view without file_icon is a list row, so a new grid cell is inflated.
            if(convertView == null || convertView.findViewById(R.id.file_icon) == null){
                convertView = factory.inflate(R.layout.file_grid_item, null);
            }
            ImageView file_icon = (ImageView)convertView.findViewById(R.id.file_icon);
            ImageView file_down = (ImageView)convertView.findViewById(R.id.file_down);
            ImageView file_selected = (ImageView)convertView.findViewById(R.id.file_selected);
            TextView file_name = (TextView)convertView.findViewById(R.id.file_name);

            if(item.getFileType() == FileInfo.DIR){
                file_icon.setImageResource(getFolderIcon(item));
            }else if(thumbnail != null){
                file_icon.setImageBitmap(thumbnail);
            }else{
                // Without a thumbnail, the icon is chosen from the file name's type.
                file_icon.setImageResource(FileType.getIconFromFileName(item.getFileName()));
            }
            if(item.getIsBack()){
                file_name.setText(R.string.ret_parent_folder);
            }else{
                file_name.setText(item.getFileName());
            }
            if(isDown(item)){
                file_down.setImageResource(R.drawable.isdown);
                file_down.setVisibility(View.VISIBLE);
            }else{
                file_down.setVisibility(View.GONE);
            }
            if(selected){
                file_selected.setImageResource(R.drawable.selected_list);
                file_selected.setVisibility(View.VISIBLE);
            }else{
                file_selected.setVisibility(View.GONE);
            }
            // Selected cells get a tinted background; others are reset to 0 so a recycled view
            // loses an earlier tint.
            convertView.setBackgroundColor(selected ? 0x3346B0FF : 0);
            return convertView;
        }

        // A view without ftype_dir is a grid cell, so a new list row is inflated.
        if(convertView == null || convertView.findViewById(R.id.ftype_dir) == null){
            convertView = factory.inflate(R.layout.file_list_item, null);
        }
        ImageView file_type_icon = (ImageView)convertView.findViewById(R.id.file_type_icon);
        ImageView fileIsDown = (ImageView)convertView.findViewById(R.id.fileIsDown);
        LinearLayout ftype_dir = (LinearLayout)convertView.findViewById(R.id.ftype_dir);
        LinearLayout ftype_file = (LinearLayout)convertView.findViewById(R.id.ftype_file);
        ImageView multiCheckbox = (ImageView)convertView.findViewById(R.id.iv_file_selected);

        // One row layout holds both a folder part and a file part, and each draw shows one and
        // hides the other.
        if(item.getFileType() == FileInfo.DIR){
            ftype_dir.setVisibility(View.VISIBLE);
            ftype_file.setVisibility(View.GONE);
            file_type_icon.setImageResource(getFolderIcon(item));
            LinearLayout dir_layout = (LinearLayout)convertView.findViewById(R.id.dir_layout);
            TextView ret_parent = (TextView)convertView.findViewById(R.id.ret_parent);
            if(item.getIsBack()){
                dir_layout.setVisibility(View.GONE);
                // The back entry shows only the "return to parent" text in place of the name
                // block.
                ret_parent.setVisibility(View.VISIBLE);
            }else{
                ret_parent.setVisibility(View.GONE);
                dir_layout.setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.dir_name)).setText(item.getFileName());
                // Server folders carry no child count, so no detail line is shown.
                convertView.findViewById(R.id.dir_detail).setVisibility(View.GONE);
            }
        }else{
            ftype_dir.setVisibility(View.GONE);
            ftype_file.setVisibility(View.VISIBLE);
            if(thumbnail != null){
                file_type_icon.setImageBitmap(thumbnail);
            }else{
                file_type_icon.setImageResource(FileType.getIconFromFileName(item.getFileName()));
            }
            ((TextView)convertView.findViewById(R.id.file_name)).setText(item.getFileName());
            ((TextView)convertView.findViewById(R.id.file_size)).setText(Common.parseFileSizeWithDecimal(item.getFileLength()));
            // Server times are seconds.
            ((TextView)convertView.findViewById(R.id.file_modify_last_date)).setText(
                    Common.formatDate(item.getLastModifyDate()*1000L, "yyyy-MM-dd HH:mm:ss"));
        }
        // Folders are never marked as downloaded, because isDown accepts only FILE items.
        fileIsDown.setVisibility(isDown(item) ? View.VISIBLE : View.GONE);

        if (choiceMode == CHOICE_MODE_MULTIPLE && !item.getIsBack()) {
            multiCheckbox.setVisibility(View.VISIBLE);
            if (selected) {
                multiCheckbox.setImageResource(R.drawable.selected_list);
            } else {
                // Clearing the image removes a check mark left on a recycled row while keeping the
                // box visible.
                multiCheckbox.setImageBitmap(null);
            }
        } else {
            multiCheckbox.setVisibility(View.GONE);
        }
        convertView.setBackgroundColor(selected ? 0x3346B0FF : 0);

        return convertView;
    }

}
