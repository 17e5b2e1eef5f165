/*
 * Supplies the rows and the prefix filter of an e-mail auto-complete field. mList is the caller's
 * full list, and mShowList is the filtered part that the rows show. The Filter computes matches
 * from a snapshot of mList, and publishResults swaps them into mShowList before redrawing. A row's
 * delete icon removes the address from the stored preferences and from both lists at once.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.wp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * E-mail suggestions of an AutoCompleteTextView: the items that start with the typed text, each
 * once. With canDelete (login and register screens), addresses stored from earlier logins show a
 * delete icon that removes them from the preferences and from the caller's list.
 */
public class AutoCompleteAdapter<T> extends BaseAdapter implements Filterable {

    private Context mContext;
    /**
     * The caller's own list object, not a copy, so deleting a row also changes the list the caller
     * holds.
     */
    private List<T> mList;
    private ArrayList<T> mShowList;
    private boolean canDelete;

    public AutoCompleteAdapter(Context context, List<T> list, boolean canDelete){
        this.mContext = context;
        this.mList = list;
        // Every item is shown until the first filtering replaces this list.
        this.mShowList = new ArrayList<T>(list);
        this.canDelete = canDelete;
    }

    public int getCount() {
        return mShowList.size();
    }

    public T getItem(int position) {
        return mShowList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.auto_complete_list_item, null);
        }
        final T item = mShowList.get(position);
        final NornevikPreference pref = AppInitializer.getInstance().getNornevikPreference();
        ((TextView)convertView.findViewById(R.id.auto_textview)).setText(String.valueOf(item));
        ImageView delete = (ImageView)convertView.findViewById(R.id.auto_imageview);
        // Only addresses found in the stored preferences get a delete icon, and only when
        // canDelete is set.
        if (canDelete && pref.containsEmailAddress(String.valueOf(item))) {
            delete.setImageResource(android.R.drawable.ic_delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pref.removeEmailAddress(String.valueOf(item));
                    mList.remove(item);
                    mShowList.remove(item);
                    // Redraws at once. The next filtering reads mList, so the removed address does
                    // not come back.
                    notifyDataSetChanged();
                }
            });
        } else {
            delete.setVisibility(View.GONE);
            // Recycled rows may still hold an earlier row's listener, so it is removed along with
            // hiding the icon.
            delete.setOnClickListener(null);
        }
        return convertView;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // A null prefix becomes "", which every item starts with, so all items match.
                String start = prefix == null ? "" : prefix.toString().toLowerCase();
                ArrayList<T> values = new ArrayList<T>();
                // Iterates a copy because filtering runs on a worker thread while a delete click
                // may change mList.
                for (T item : new ArrayList<T>(mList)) {
                    // Case-insensitive prefix match with repeats dropped. Example: "Ab" matches
                    // "abc@x" and "ABD@y", and a second "abc@x" is skipped.
                    if (String.valueOf(item).toLowerCase().startsWith(start) && !values.contains(item)) {
                        values.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = values;
                results.count = values.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the shown list with the new matches.
                mShowList = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
