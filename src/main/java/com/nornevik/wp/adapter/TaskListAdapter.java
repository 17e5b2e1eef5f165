/*
 * Backs the transfer task list. Each row shows a Task's title, a state or type icon, and either a
 * live progress bar or a status text. Live progress is pushed for one task at a time through
 * setProgressBar, which stores the task id, text, value and wait flag for all rows and then
 * refreshes. getView uses those values only for the row whose mId matches. Selection holds Task
 * objects themselves and is drawn only in multiple-choice mode; setList does not notify, so
 * refresh must follow it.
 */
package com.nornevik.wp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.R;

import java.util.ArrayList;

public class TaskListAdapter extends BaseAdapter {
	public static final int CHOICE_MODE_SINGLE = 0;
	public static final int CHOICE_MODE_MULTIPLE = 1;

	private int choiceMode = CHOICE_MODE_SINGLE;
	private String progressText = "";
	private int progress = 0;
	private long currTaskId;
	private boolean wait;
	private Context mContext;
	private ArrayList<Task> mList;
	/**
	 * Holds Task objects, so contains and removeAll depend on how Task defines equality.
	 */
	private ArrayList<Task> selectedItems;

	public TaskListAdapter(Context context) {
		this.mContext = context;
		mList = new ArrayList<Task>();
		selectedItems = new ArrayList<Task>();
	}

	public ArrayList<Task> getAllItem() {
		if (mList != null) {
			return mList;
		}

		return null;
	}

	/**
	 * Only an exact switch to CHOICE_MODE_SINGLE empties the selection.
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

	public ArrayList<Task> getSelectedItems() {
		return selectedItems;
	}

	public int getSelectedCount() {
		return selectedItems == null ? 0 : selectedItems.size();
	}

	public void selectAllItems() {
		selectedItems.clear();

		for (int i = 0; i < mList.size(); i++) {
			selectedItems.add(mList.get(i));
		}

		this.notifyDataSetChanged();

	}

	public void antiSelectedItems() {
		// Equal sizes mean everything is selected, so the inversion clears. Otherwise the
		// complement is built; for example, 4 tasks with 1 selected leaves the other 3. The new
		// list replaces selectedItems, so earlier references from getSelectedItems go stale.
		if ((selectedItems.size()) != mList.size()) {
			ArrayList<Task> antiSelectItems = new ArrayList<Task>();
			for (int i = 0; i < mList.size(); i++) {
				antiSelectItems.add(mList.get(i));
			}
			antiSelectItems.removeAll(selectedItems);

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

	public void clear() {
		if (mList.size() > 0) {
			mList.clear();
			this.notifyDataSetChanged();
		}
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	public void setList(ArrayList<Task> list) {
		this.mList = list;
	}

	public void addItem(Task item) {
		if (item != null) {
			mList.add(item);
			this.notifyDataSetChanged();
		}
	}

	public void delItem(Task item) {
		if (item != null) {
			mList.remove(item);
			this.notifyDataSetChanged();
		}
	}

	public Task getItem(int position) {
		if (position < getCount() && position >= 0) {
			return mList.get(position);
		}

		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * One set of progress fields serves every row. A call with another task id moves the bar to
	 * that task's row on the next refresh.
	 */
	public void setProgressBar(long taskId, String text, int progress,
			boolean wait) {
		this.progressText = text;
		this.progress = progress;
		this.currTaskId = taskId;
		this.wait = wait;
		refresh();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.task_list_item, null);
		}

		Task item = mList.get(position);

		ImageView taskTypeIcon = (ImageView) convertView
				.findViewById(R.id.task_icon);
		ProgressBar taskProgressBar = (ProgressBar) convertView
				.findViewById(R.id.task_progress_bar);
		TextView taskTitle = (TextView) convertView
				.findViewById(R.id.task_title);
		TextView taskProgressText = (TextView) convertView
				.findViewById(R.id.task_progress_text);
		ImageView multiCheckbox = (ImageView) convertView
				.findViewById(R.id.iv_task_selected);

		// The bar shows only for the matching task while its state is below STATE_PAUSE and wait
		// is false. Its text is white there and black in the status branch.
		if (item.mId == currTaskId && item.state < Task.STATE_PAUSE
				&& !wait) {
			taskProgressBar.setVisibility(View.VISIBLE);
			taskProgressBar.setProgress(progress);
			taskProgressText.setTextColor(Color.WHITE);
			taskProgressText.setText(progressText);
		} else {
			taskProgressBar.setVisibility(View.INVISIBLE);
			taskProgressText.setTextColor(Color.BLACK);
			switch (item.state) {
			case Task.STATE_WAIT:
				taskProgressText.setText(R.string.progress_wait);
				break;
			case Task.STATE_RETRY:
				taskProgressText.setText(R.string.progress_retry);
				break;
			case Task.STATE_PAUSE:
			case Task.STATE_CANCEL:
			// Paused, cancelled and finished tasks show the formatted date and file length, joined
			// by a bar.
			case Task.STATE_FINISH:
				String str = Common.formatDate(item.dateTime,
						"yyyy-MM-dd HH:mm:ss")
						+ " | "
						+ Common.parseFileSizeWithDecimal(item.fileLength);
				taskProgressText.setText(str);
				break;
			}

		}

		// The icon does not depend on the progress branch. Paused and cancelled tasks get their
		// own icons; all other states show download or upload according to taskType.
		switch (item.state) {
		case Task.STATE_PAUSE:
			taskTypeIcon.setImageResource(R.drawable.icon_pause);
			break;
		case Task.STATE_CANCEL:
			taskTypeIcon.setImageResource(R.drawable.icon_cancel);
			break;
		default:
			if (item.taskType == Task.TYPE_DOWNLOAD) {
				taskTypeIcon.setImageResource(R.drawable.icon_download);
			} else {
				taskTypeIcon.setImageResource(R.drawable.icon_upload);
			}
			break;
		}

		taskTitle.setText(item.fileName);

		if (choiceMode == CHOICE_MODE_MULTIPLE) {
			multiCheckbox.setVisibility(View.VISIBLE);
			// A selected row shows the selected_list image and the highlight. An unselected row
			// clears the image with a null bitmap and resets the background.
			if (selectedItems.contains(item)) {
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

		return convertView;
	}
}
