/*
 * Backs a list view of local files: callers fill or replace an ArrayList of LocalFileInfo, and
 * getView draws each entry as either a folder row or a file row from one layout. Selection is kept
 * apart as a list of file names, and getView consults it only in multiple-choice mode. Every
 * method that changes the list, except setList, calls notifyDataSetChanged. After setList the
 * caller must call reDataSetChanged for the view to update. selectAllItems and antiSelectedItems
 * take a flag that, when false, leaves position 0 out of the selection.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornevik.lib.entity.LocalFileInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.R;
import com.nornevik.wp.util.FileType;

import java.util.ArrayList;

public class LocalFileListAdapter extends BaseAdapter {
    public static final int CHOICE_MODE_SINGLE   = 0;
    public static final int CHOICE_MODE_MULTIPLE = 1;

    /**
     * Starts in single mode. Only CHOICE_MODE_MULTIPLE changes how rows are drawn.
     */
    private int choiceMode = CHOICE_MODE_SINGLE;
    private Context mContext;
    private ArrayList<LocalFileInfo> mList;
    /**
     * Holds file names rather than items, so two entries that share a name are selected or
     * unselected together.
     */
    private ArrayList<String> selectedItems;

    public LocalFileListAdapter(Context context){
        this.mContext = context;
        this.mList = new ArrayList<LocalFileInfo>();
        this.selectedItems = new ArrayList<String>();
    }

    public ArrayList<LocalFileInfo> getAllItem(){
        if (mList != null) {
            return mList;
        }

        return null;
    }

    /**
     * Only an exact switch to CHOICE_MODE_SINGLE empties the selection; any other value keeps it.
     */
    public void setChoiceMode(int mode) {
        choiceMode = mode;
        this.notifyDataSetChanged();
        if (choiceMode == CHOICE_MODE_SINGLE) {
            selectedItems.clear();
        }
    }

    public int getChoiceMode() {
        return choiceMode;
    }

    public ArrayList<String> getSelectedItems() {
        return selectedItems;
    }

    public int getSelectedCount() {
        return selectedItems==null?0:selectedItems.size();
    }

    public void selectAllItems(boolean p_isRoot) {
        // startIndex is 1 outside the root, so the entry at position 0 is never selected there; at
        // the root every entry can be.
        int startIndex = 0;
        if (p_isRoot)
            startIndex = 0;
        else
            startIndex = 1;


        // Cleared first, so calling this again does not add names twice.
        selectedItems.clear();

        for (int i = startIndex; i < mList.size(); i++) {
            selectedItems.add(mList.get(i).getFileName());
        }

        this.notifyDataSetChanged();

    }

    public void antiSelectedItems(boolean p_isRoot) {
        int startIndex = 0;
        if (p_isRoot)
            startIndex = 0;
        else
            startIndex = 1;

        // The selected count plus startIndex equals the list size only when every selectable entry
        // is selected; for example, 5 entries off root with 4 selected. In that case the inversion
        // just clears. Otherwise the complement is built: with 5 entries off root and the names at
        // positions 1 and 2 selected, positions 3 and 4 remain.
        if ((selectedItems.size() + startIndex) != mList.size()) {
            ArrayList<String> antiSelectItems = new ArrayList<String>();
            for (int i = startIndex; i < mList.size(); i++) {
                antiSelectItems.add(mList.get(i).getFileName());
            }
            antiSelectItems.removeAll(selectedItems);

            // Replaces the list object, so a list obtained earlier from getSelectedItems no longer
            // reflects the selection.
            selectedItems = antiSelectItems;
        } else {
            selectedItems.clear();
        }

        this.notifyDataSetChanged();
    }

    public void clearSelectedItems() {
        if (selectedItems.size() > 0) {
            selectedItems.clear();
            this.notifyDataSetChanged();
        }
    }

    public void clear(){
        if(mList.size() > 0) {
            mList.clear();
            this.notifyDataSetChanged();
        }
    }

    public void reDataSetChanged() {
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return mList==null?0:mList.size();
    }

    /**
     * Adopts the given list as is and does not notify; call reDataSetChanged afterwards. getCount
     * treats a null list as empty.
     */
    public void setList(ArrayList<LocalFileInfo> list) {
        this.mList = list;
    }

    public void addItem(LocalFileInfo item){
        if(item != null){
            mList.add(item);
            this.notifyDataSetChanged();
        }
    }

    public void delItem(LocalFileInfo item){
        if(item != null){
            mList.remove(item);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Out-of-range positions yield null rather than throwing.
     */
    public Object getItem(int position) {
        if(position < getCount() && position >= 0){
            return mList.get(position);
        }

        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled by the list, so each branch below sets visibility, icon and background
        // again instead of relying on the inflated defaults.
        if(convertView == null){
            LayoutInflater factory = LayoutInflater.from(mContext);
            convertView = factory.inflate(R.layout.file_list_item, null);
        }

        LocalFileInfo item = mList.get(position);

        ImageView file_type_icon = (ImageView)convertView.findViewById(R.id.file_type_icon);

        LinearLayout ftype_dir = (LinearLayout)convertView.findViewById(R.id.ftype_dir);
        LinearLayout ftype_file = (LinearLayout)convertView.findViewById(R.id.ftype_file);
        LinearLayout fdir_folder = (LinearLayout)convertView.findViewById(R.id.dir_layout);
        ImageView multiCheckbox = (ImageView)convertView.findViewById(R.id.iv_file_selected);

        // Type 1 uses the folder block. getIsClose picks both the icon and whether the dir_layout
        // block or the ret_parent text is shown.
        if(item.getFileType() == 1){
            ftype_dir.setVisibility(View.VISIBLE);
            ftype_file.setVisibility(View.GONE);

            TextView dir_name = (TextView)convertView.findViewById(R.id.dir_name);
            TextView dir_detail = (TextView)convertView.findViewById(R.id.dir_detail);
            TextView ret_parent_folder = (TextView)convertView.findViewById(R.id.ret_parent);
            if(item.getIsClose())
                file_type_icon.setImageResource(R.drawable.folder);
            else
                file_type_icon.setImageResource(R.drawable.folder_back);

            dir_name.setText(item.getFileName());
            dir_detail.setVisibility(View.VISIBLE);
            dir_detail.setText(String.format(mContext.getString(R.string.message_dir_detail), item.getFileLength()));

            if(!item.getIsClose()){
                fdir_folder.setVisibility(View.GONE);
                ret_parent_folder.setVisibility(View.VISIBLE);
            }else{
                ret_parent_folder.setVisibility(View.GONE);
                fdir_folder.setVisibility(View.VISIBLE);
            }

            // Folder rows never show the checkbox or the highlight, even in multiple mode.
            multiCheckbox.setVisibility(View.GONE);
            convertView.setBackgroundColor(0);
        }else{
            file_type_icon.setImageResource(FileType.getIconFromFileName(item.getFileName()));
            ftype_dir.setVisibility(View.GONE);
            ftype_file.setVisibility(View.VISIBLE);

            TextView file_name = (TextView)convertView.findViewById(R.id.file_name);
            TextView file_size = (TextView)convertView.findViewById(R.id.file_size);
            TextView file_modify_last_date = (TextView)convertView.findViewById(R.id.file_modify_last_date);

            file_name.setText(item.getFileName());
            file_size.setText(Common.parseFileSizeWithDecimal(item.getFileLength()));
            file_modify_last_date.setText(Common.formatDate(item.getLastModified(), "yyyy-MM-dd HH:mm:ss"));

            // Outside multiple mode the checkbox is hidden and the background reset, so a recycled
            // highlighted row does not keep its colour.
            if (choiceMode == CHOICE_MODE_MULTIPLE) {
                multiCheckbox.setVisibility(View.VISIBLE);
                // Membership is tested by file name, matching how selectAllItems and
                // antiSelectedItems fill the selection.
                if (selectedItems.contains(item.getFileName())) {
                    multiCheckbox.setImageResource(R.drawable.selected_list);
                    // translucent highlight for selected rows
                    convertView.setBackgroundColor(0x3346B0FF);
                } else {
                    multiCheckbox.setImageBitmap(null);
                    convertView.setBackgroundColor(0);
                }
            } else {
                multiCheckbox.setVisibility(View.GONE);
                convertView.setBackgroundColor(0);
            }
        }

        return convertView;
    }

}
