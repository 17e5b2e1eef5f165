/*
 * Lists the phone's non-empty video files from MediaStore, newest first, in a grid and lets the
 * user pick some to upload to the folder passed as the "serverPath" extra. LoadVideoTask reads the
 * paths on a background thread and hands them to the UI in one progress step. It then fills a
 * shared thumbnail array, asking for a redraw after each one. Selection is a list of grid
 * positions changed by taps and the four buttons, and refreshSelected updates the count label and
 * grid after each change. Upload turns the selection into paths for TaskController, whose reply on
 * taskHandler may ask the user to confirm before the tasks are queued.
 */
package com.nornevik.wp.selector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.R;
import com.nornevik.wp.TaskController;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.service.NornevikService;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the phone's videos (MediaStore), newest first. Taps select; image_upload hands the
 * chosen files to TaskController for the folder in the "serverPath" extra.
 */
public class SelectVideo extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Side of each square cell in dip, converted to pixels in getView.
     */
    private static final int VIDEO_WIDTH = 96;

    private String currServerPath;
    private TextView tvSelectedCount;
    private ArrayList<String> videoPaths = new ArrayList<String>();
    /**
     * Starts empty so getView can index it before the loader has run; afterwards it is the same
     * array LoadVideoTask fills.
     */
    private Bitmap[] thumbnails = new Bitmap[0];
    /**
     * Positions into videoPaths; taps add them in the order they are picked.
     */
    private ArrayList<Integer> selected = new ArrayList<Integer>();
    private VideoAdapter mAdapter = new VideoAdapter();
    private LoadVideoTask mLoadVideoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.media_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.file_list_title);
        currServerPath = getIntent().getStringExtra("serverPath");
        ((TextView) findViewById(R.id.app_title)).setText(R.string.title_select_video);
        tvSelectedCount = (TextView) findViewById(R.id.net_mode);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(mAdapter);
        gridview.setOnItemClickListener(this);
        int[] buttons = { R.id.image_select_all, R.id.image_reverse_select, R.id.image_cancel_select, R.id.image_upload };
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // Shows the zero count before any video is loaded.
        refreshSelected();
        mLoadVideoTask = new LoadVideoTask();
        mLoadVideoTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadVideoTask != null) {
            // The thumbnail loop checks isCancelled before each video, so no further thumbnails
            // are started after this.
            mLoadVideoTask.cancel(true);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Integer.valueOf makes this remove(Object). It returns false when the position was not
        // selected, so one tap toggles it.
        if (!selected.remove(Integer.valueOf(position))) {
            selected.add(position);
        }
        refreshSelected();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_select_all:
        case R.id.image_reverse_select:
            // Select-all and reverse share one loop: with four videos and position 1 selected,
            // reverse yields 0, 2, 3 and select-all yields 0 to 3.
            ArrayList<Integer> others = new ArrayList<Integer>();
            for (int i = 0; i < videoPaths.size(); i++) {
                if (v.getId() == R.id.image_select_all || !selected.contains(i)) {
                    others.add(i);
                }
            }
            selected = others;
            break;
        case R.id.image_cancel_select:
            selected.clear();
            break;
        case R.id.image_upload:
            // With nothing selected only a toast is shown; the refresh after the switch still
            // runs.
            if (selected.size() == 0) {
                Toast.makeText(this, R.string.message_no_file_selected, Toast.LENGTH_SHORT).show();
                break;
            }
            String[] paths = new String[selected.size()];
            for (int i = 0; i < paths.length; i++) {
                // Paths follow the order the positions were picked, not grid order.
                paths[i] = videoPaths.get(selected.get(i));
            }
            TaskController.getInstance().uploadFiles(paths, currServerPath, false, false, taskHandler);
            // The selection is dropped once handed to TaskController, before its reply arrives.
            selected.clear();
            break;
        }
        // Runs after every case, so each button leaves the label and the checkmarks in step with
        // selected.
        refreshSelected();
    }

    private void refreshSelected() {
        tvSelectedCount.setText(String.format(getString(R.string.message_selected_video_count), selected.size()));
        mAdapter.notifyDataSetChanged();
    }

    private void addUploadTask(ArrayList<Task> tasks) {
        NornevikService.addUploadTask(this, tasks);
        Toast.makeText(this, R.string.message_uploaded, Toast.LENGTH_SHORT).show();
    }

    /** TaskController answers with HANDLER_GPRS_PROMPT: the tasks, and "gprs" when the user must confirm. */
    Handler taskHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what != TaskController.HANDLER_GPRS_PROMPT) {
                return;
            }
            // The tasks come as a parcelable list under "data". With "gprs" set they are queued
            // only if the user picks continue, and cancel drops them.
            final ArrayList<Task> tasks = msg.getData().getParcelableArrayList("data");
            if (msg.getData().getBoolean("gprs")) {
                new AlertDialog.Builder(SelectVideo.this).setTitle(R.string.app_name)
                        .setMessage(R.string.net_prompt)
                        .setPositiveButton(R.string.dialog_btn_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addUploadTask(tasks);
                            }
                        })
                        .setNegativeButton(R.string.dialog_btn_cancel, null).show();
            } else {
                addUploadTask(tasks);
            }
        }
    };

    /** Lists the video files that exist, then makes their thumbnails one by one. */
    class LoadVideoTask extends AsyncTask<Void, ArrayList<String>, Void> {
        /**
         * Created in the background before the paths are published, so onProgressUpdate can point
         * thumbnails at it and later writes show on the next redraw.
         */
        private Bitmap[] thumbs;

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<String> paths = new ArrayList<String>();
            // DATA is the file path; rows whose file is missing or empty are skipped.
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Video.Media.DATA }, null, null, "date_added desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    File file = new File(cursor.getString(0));
                    if (file.exists() && file.length() > 0) {
                        paths.add(file.getPath());
                    }
                }
                cursor.close();
            }
            thumbs = new Bitmap[paths.size()];
            // The only progress call with an argument; the later ones pass none and just trigger a
            // redraw.
            publishProgress(paths);
            for (int i = 0; i < paths.size() && !isCancelled(); i++) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(paths.get(i), MediaStore.Video.Thumbnails.MICRO_KIND);
                // A video with no thumbnail leaves its slot null, so its cell keeps showing
                // video_loading.
                if (bitmap != null) {
                    thumbs[i] = bitmap;
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ArrayList<String>... values) {
            // values is empty for the per-thumbnail calls, so only the first call sets videoPaths
            // and thumbnails.
            if (values.length > 0) {
                // With no usable video the screen closes at once.
                if (values[0].size() == 0) {
                    Toast.makeText(SelectVideo.this, R.string.message_no_find_video, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                videoPaths = values[0];
                thumbnails = thumbs;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads videoPaths, thumbnails and selected from the activity on each call, so after they
     * change it needs only notifyDataSetChanged.
     */
    class VideoAdapter extends BaseAdapter {
        public int getCount() {
            return videoPaths.size();
        }

        public Object getItem(int position) {
            return videoPaths.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.video_list_item, null);
                int size = Common.dip2px(SelectVideo.this, VIDEO_WIDTH);
                convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                ((ImageView) convertView.findViewById(R.id.video_start)).setImageResource(android.R.drawable.ic_media_play);
            }
            // Guards against thumbnails being shorter than the list; an unset slot counts as still
            // loading.
            Bitmap bitmap = position < thumbnails.length ? thumbnails[position] : null;
            ((ImageView) convertView.findViewById(R.id.image_VideoCell)).setImageBitmap(bitmap);
            convertView.findViewById(R.id.video_loading).setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            ImageView sign = (ImageView) convertView.findViewById(R.id.sign_VideoCell);
            sign.setImageResource(R.drawable.selected_list);
            // The checkmark is shown or hidden on every call because cells are reused across
            // positions.
            sign.setVisibility(selected.contains(position) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
