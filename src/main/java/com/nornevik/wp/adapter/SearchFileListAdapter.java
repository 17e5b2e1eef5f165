/*
 * Backs the search result list. FileInfo entries arrive through addItem, addItems or setList, and
 * getView draws folder rows, file rows and one trailing load-more row. Whether that extra row
 * exists depends on currIndex and searchTotal, which the caller sets and delItem decrements;
 * getCount compares them against SearchFileList.PAGE_LIST_COUNT. For file rows, getView checks
 * whether a file at the same path exists under localStorePath and shows the fileIsDown image if
 * so. setList swaps the list through a Handler post, so the new data appears only once that
 * Runnable runs.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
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
import com.nornevik.wp.R;
import com.nornevik.wp.SearchFileList;
import com.nornevik.wp.util.FileType;

import java.io.File;
import java.util.ArrayList;

public class SearchFileListAdapter extends BaseAdapter {

    private int currIndex;
    private int searchTotal;
    private Context mContext;
    private ArrayList<FileInfo> mList;
    /**
     * Begins at Const.PATH_DIR_ROOT; setLocalStorePath appends to it.
     */
    private String localStorePath = Const.PATH_DIR_ROOT;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the adapter.
     */
    private Handler mHandler = new Handler();

    public SearchFileListAdapter(Context context){
        this.mContext = context;
        this.mList = new ArrayList<FileInfo>();
    }

    public ArrayList<FileInfo> getAllItems() {
        return mList;
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    public void setSearchTotal(int total){
        this.searchTotal = total;
    }

    public void setCurrIndex(int index) {
        this.currIndex = index;
    }

    public int getListSize() {
        return mList.size();
    }

    public void clear(){
        if(mList.size() > 0) {
            mList.clear();
            refresh();
        }
    }

    public void setLocalStorePath(String userName){
        // Appends rather than replaces: calling it twice with the name u yields root/u/u, so it
        // should be called once per adapter.
        localStorePath += "/" + userName;
    }

    /**
     * 增加item
     * @param info
     */
    public void addItem(FileInfo info){
        if(info != null){
            // Fills the preformatted size and date on the entry itself. Unlike addItems, this does
            // not notify, so callers refresh after a batch.
            info.setFormatFileSize(Common.parseFileSizeWithDecimal(info.getFileLength()));
            // The date is multiplied by 1000L, treating the stored value as seconds and doing the
            // multiply in long arithmetic.
            info.setFormatDate(Common.formatDate(info.getLastModifyDate()*1000L, "yyyy-MM-dd HH:mm:ss"));
            mList.add(info);
        }
    }

    /**
     * 增加item
     * @param item
     */
    public void addItems(ArrayList<FileInfo> item){
        // Entries added here do not get a formatted size or date filled in.
        if(item != null && item.size() != 0){
            for(int i=0; i<item.size(); i++){
                mList.add(item.get(i));
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * 删除item
     * @param item
     */
    public void delItem(FileInfo item){
        if(item != null){
            // 减去本地删除的
            this.searchTotal = this.searchTotal - 1;
            mList.remove(item);
            this.notifyDataSetChanged();
        }
    }

    /**
     * 设置整个list
     * @param infos
     */
    public void setList(final ArrayList<FileInfo> infos) {
        if(infos != null){
            // The assignment and the notify run together later on the handler's thread, so
            // getCount and getView see the new list only from then on. A null list is ignored.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mList = infos;
                    SearchFileListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getCount() {
        if(mList == null){
            return 0;
        }else{
            // For example, with searchTotal 50 and currIndex plus PAGE_LIST_COUNT equal to 40, one
            // extra row is counted for loading more. Once the sum reaches 50 or more, only the
            // loaded entries are counted.
            if(currIndex+SearchFileList.PAGE_LIST_COUNT >= searchTotal){
                return mList.size();
            }else{
                return mList.size()+1;
            }
        }
    }

    @Override
    public FileInfo getItem(int position) {
        // Checks against the real list size, not getCount, so the load-more position returns null.
        if(position < mList.size() && position >= 0){
            return mList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions at or past the list size are the load-more row.
        if(convertView == null){
            LayoutInflater factory = LayoutInflater.from(mContext);
            if(position >= mList.size()){
                convertView = factory.inflate(R.layout.search_file_more, null);
            }else{
                convertView = factory.inflate(R.layout.search_file_list_item, null);
            }
        }

        // The adapter reports a single view type, so a recycled view may carry the other layout.
        // The presence of an id unique to each layout decides whether to inflate anew.
        if(position >= mList.size()){
            if(convertView.findViewById(R.id.search_text_more) == null){
                LayoutInflater factory = LayoutInflater.from(mContext);
                convertView = factory.inflate(R.layout.search_file_more, null);
            }
        }else{
            if(convertView.findViewById(R.id.search_ftype_dir) == null){
                LayoutInflater factory = LayoutInflater.from(mContext);
                convertView = factory.inflate(R.layout.search_file_list_item, null);
            }

            LinearLayout ftype_dir = (LinearLayout)convertView.findViewById(R.id.search_ftype_dir);
            LinearLayout ftype_file = (LinearLayout)convertView.findViewById(R.id.search_ftype_file);
            ImageView file_type_icon = (ImageView)convertView.findViewById(R.id.search_file_type_icon);
            ImageView fileIsDown = (ImageView)convertView.findViewById(R.id.search_fileIsDown);
            ImageView multiCheckbox = (ImageView)convertView.findViewById(R.id.search_iv_file_selected);

            FileInfo item = mList.get(position);

            if(item.getFileType() == FileInfo.DIR){
                ftype_dir.setVisibility(View.VISIBLE);
                ftype_file.setVisibility(View.GONE);
                fileIsDown.setVisibility(View.GONE);

                TextView dir_name = (TextView)convertView.findViewById(R.id.search_dir_name);
                TextView dir_path = (TextView)convertView.findViewById(R.id.search_dir_path);
                // A positive share id picks the shared-folder icon.
                if(item.getShareId() > 0){
                    file_type_icon.setImageResource(R.drawable.folder_share);
                }else{
                    file_type_icon.setImageResource(R.drawable.folder);
                }
                dir_name.setText(item.getFileName());
                dir_path.setText(item.getFilePath());

                multiCheckbox.setVisibility(View.GONE);
                convertView.setBackgroundColor(0);
            }else{
                String fileType = FileType.getFileType(item.getFilePath());
                file_type_icon.setImageResource(FileType.getIconFromFileType(fileType));
                ftype_dir.setVisibility(View.GONE);
                ftype_file.setVisibility(View.VISIBLE);

                TextView file_name = (TextView)convertView.findViewById(R.id.search_file_name);
                TextView file_path = (TextView)convertView.findViewById(R.id.search_file_path);

                file_name.setText(item.getFileName());
                file_path.setText(item.getFilePath());

                // Without an available SD card the local path is not checked and the image stays
                // hidden.
                if(Common.isSDCardAvailable()){
                    // getFilePath is appended directly after localStorePath with no separator
                    // added between them.
                    String strPath = localStorePath+item.getFilePath();
                    File file = new File(strPath);
                    if(file.exists()){
                        fileIsDown.setVisibility(View.VISIBLE);
                    }else{
                        fileIsDown.setVisibility(View.GONE);
                    }
                }else{
                    fileIsDown.setVisibility(View.GONE);
                }

                multiCheckbox.setVisibility(View.GONE);
                convertView.setBackgroundColor(0);
            }
        }

        return convertView;
    }

}
