/*
 * Lists the images of one media-store bucket in a grid, lets the user select them and sends the
 * selected paths to TaskController for upload. onCreate starts LoadImagePathTask, which queries
 * the bucket named by the "displayname" extra, keeps files that exist and are non-empty, and
 * places images with no finished upload task ahead of uploaded ones before filling
 * ImageListAdapter. When that task succeeds it starts LoadImageTask, which reads or builds cached
 * thumbnails for a window of STEP_LOAD_COUNT items, and scroll callbacks restart it for the
 * visible window. TaskController answers on taskHandler, and upload() then walks mTasks, pausing
 * on a file-exists dialog, and hands accepted tasks to NornevikService.
 */
package com.nornevik.wp.selector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.entity.MediaInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.R;
import com.nornevik.wp.TaskController;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.adapter.ImageListAdapter;
import com.nornevik.wp.service.NornevikService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own listener for the bottom buttons, grid clicks, grid scrolling and both
 * dialogs' buttons; the two onClick overloads are told apart by their parameter types.
 */
public class SelectImage extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, DialogInterface.OnClickListener
{
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GPRS_PROMPT        = 1;
    private static final int DIALOG_SERVER_FILE_EXISTS = 2;
    /**
     * Message code for mHandler; HANDLER_UPLOAD_NEXT also equals 1 but only reaches taskHandler,
     * so the codes do not collide.
     */
    private static final int HANDLER_NOT_FIND_IMAGE    = 0;
    /**
     * Size of one thumbnail batch: with firstVisibleItem at 36, one LoadImageTask run covers
     * positions 36 to 53.
     */
    public static final int STEP_LOAD_COUNT            = 18;
    /** 每张图片的宽度 */
    private static int imageWidth                      = 96;

    private TextView tvTitle;
    private TextView tvImageSelectedCount;
    private Button btnSelectAll;
    private Button btnSelectReverse;
    private Button btnSelectCancel;
    private Button btnUpload;
    /** 加载进度条 */
    private ProgressDialog progressDialog;

    private GridView gridview;
    private ImageListAdapter mImageAdapter;
    /** 第一次显示的cell */
    private int firstVisibleItem       = 0;
    /** 原来的第一次显示的cell */
    private int prevVisibalitem        = 0;
    /** 判断加载框是否是拖动状态 */
    private boolean isDragged          = false;

    /**
     * Both dialogs are kept so onClick(DialogInterface, int) can tell by identity which dialog was
     * answered.
     */
    private AlertDialog dialog_gprs_prompt;
    private AlertDialog dialog_server_file_exists;
    /**
     * One inflated view is reused by every showing of the file-exists dialog, so its checkbox
     * keeps its checked state between showings.
     */
    private View promptViewFileExists;
    /** 此次上传run模式 */
    private int mState;
    /** 待上传任务列表 */
    private ArrayList<Task> mTasks;
    /** 上传目标服务器路径 */
    private String currServerPath;
    /**
     * Task whose file-exists prompt is showing; the cover button adds it to needAddTasks.
     */
    private Task currUploadTask;
    /**
     * Next index of mTasks that upload() examines; it is advanced before each task is handled, so
     * after a prompt the walk resumes at the task after the prompted one.
     */
    private int currUploadIndex;
    /**
     * 0 means ask for each existing file; UPLOAD_COVER or UPLOAD_KEEP is set when the user ticks
     * the "do the same" checkbox, and then applies to the rest of the batch.
     */
    private int currUploadOperation;
    private static final int UPLOAD_COVER     = 1;
    private static final int UPLOAD_KEEP      = 2;
    /** 网络是否断开 */
    private boolean isDisconnected;

    /**
     * Per-path flags returned by imgIsUploaded; an int array starts at 0, so unmatched paths read
     * as IMAGE_NO_UPLOAD.
     */
    public static final int IMAGE_NO_UPLOAD=0;
    public static final int IMAGE_HAVE_UPLOAD=1;


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, and setFeatureInt then
        // installs the custom title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.media_list);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.file_list_title);
        
        Bundle bundle = this.getIntent().getExtras();
        // Destination path that uploadImage later passes to TaskController.uploadFiles.
        currServerPath = bundle.getString("serverPath");

        // The selected-count label is the net_mode view of the custom title layout.
        tvImageSelectedCount = (TextView) this.findViewById(R.id.net_mode);
        tvTitle = (TextView) this.findViewById(R.id.app_title);
        tvTitle.setText(R.string.title_select_image);
        
        gridview = (GridView) this.findViewById(R.id.gridview);
        mImageAdapter = new ImageListAdapter(this, imageWidth);
        gridview.setAdapter(mImageAdapter);
        gridview.setOnItemClickListener(this);
        gridview.setOnScrollListener(this);

        // 底部菜单按钮
        btnSelectAll = (Button) this.findViewById(R.id.image_select_all);
        btnSelectReverse = (Button) this.findViewById(R.id.image_reverse_select);
        btnSelectCancel = (Button)this.findViewById(R.id.image_cancel_select);
        btnUpload = (Button)this.findViewById(R.id.image_upload);
        btnSelectAll.setOnClickListener(this);
        btnSelectReverse.setOnClickListener(this);
        btnSelectCancel.setOnClickListener(this);
        // Cancel and upload stay disabled until setSelectedCount sees a nonzero count.
        btnSelectCancel.setEnabled(false);
        btnUpload.setOnClickListener(this);
        btnUpload.setEnabled(false);

        //对话框
        promptViewFileExists = LayoutInflater.from(this).inflate(R.layout.prompt, null);
        
        int imgCount=bundle.getInt("imagecount");
        mImageAdapter.setImgCount(imgCount);
        // If a path-loading task is still running, onCreate returns here and skips the
        // setSelectedCount(0) call below.
        if (mLoadImagePathTask != null)
        {
            if (mLoadImagePathTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                return;
            }
            else
            {
                mLoadImagePathTask.cancel(true);
                mLoadImagePathTask = null;
            }
        }
        // The first thumbnail batch starts at position 0.
        firstVisibleItem=0;
        mLoadImagePathTask = new LoadImagePathTask();
        mLoadImagePathTask.execute();
    
        // 状态显示
        setSelectedCount(0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * cancel(true) interrupts the thumbnail thread; its loop also stops on isCancelled().
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(progressDialog !=null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
        if(mLoadImageTask != null)
        {
            mLoadImageTask.cancel(true);
            mLoadImageTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.upload_media_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean r = true;
        switch (item.getItemId())
        {
        case R.id.menu_back_root:
            // Returns the launching intent with "back" set to true as an OK result, so the caller
            // can tell this exit apart.
            Intent sIntent = this.getIntent();
            sIntent.putExtra("back", true);
            this.setResult(Activity.RESULT_OK, sIntent);
            this.finish();
            break;
        default:
            r = super.onOptionsItemSelected(item);
            break;
        }
        return r;
    }

    @Override
    public void onClick(View v)
    {
        // Buttons do nothing while the adapter has no items; any view other than the three
        // selection buttons is treated as the upload button.
        if(mImageAdapter.getAllItems()!=null&&mImageAdapter.getAllItems().size()!=0)
        {
            if (v == btnSelectAll)
            {
                mImageAdapter.selectAllImage();
            }
            else if (v == btnSelectReverse)
            {
                mImageAdapter.reverseSelectImage();
            }
            else if (v == btnSelectCancel)
            {
                mImageAdapter.cancelSelectImage();
            }
            else
            {
                uploadImage();
            }
            // The label and button states are refreshed from the adapter's selected-id list after
            // every action.
            setSelectedCount(mImageAdapter.getSelectedItemIdList().size());
        }

    }

    /**
     * 上传选中的图片操作
     **/
    private void uploadImage()
    {
        // Only the selected images' paths are sent; an empty selection shows a toast instead.
        String[] array = mImageAdapter.getSelectImagePath();
        if (array.length > 0)
        {
            TaskController.getInstance().uploadFiles(array, currServerPath, false, false, taskHandler);
        }
        else
        {
            Toast.makeText(this, R.string.message_no_file_selected, Toast.LENGTH_SHORT).show();
        }
        // The selection is cleared whether or not an upload was requested. TaskController replies
        // to taskHandler with HANDLER_GPRS_PROMPT.
        this.mImageAdapter.cancelSelectImage();
    }

    /** 设置上传照片个数 **/
    private void setSelectedCount(int count)
    {
        // Fills the count into the resource string, for example 3 becomes the message for three
        // selected images.
        String selectedText = String.format(this.getResources().getString(R.string.message_selected_image_count), 
            count);
        tvImageSelectedCount.setText(selectedText);
        // A nonzero count enables cancel and upload only while connected; select-all and reverse
        // are left to connectionStateChanged.
        if (count == 0)
        {
            btnSelectCancel.setEnabled(false);
            btnUpload.setEnabled(false);
        }
        else
        {
            if (!isDisconnected)
            {
                btnSelectCancel.setEnabled(true);
                btnUpload.setEnabled(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Selection is frozen while disconnected, matching the buttons disabled in
        // connectionStateChanged.
        if (isDisconnected)
            return;
        if(mImageAdapter.getAllItems()==null||mImageAdapter.getAllItems().size()==0)
            return;
        MediaInfo info = (MediaInfo) mImageAdapter.getItem(position);  
            
        if (mImageAdapter.getSelectedItemIdList().contains(info.getId()))
        {
            // Boxing the id selects remove(Object), so the id value is removed rather than the
            // element at that index.
            mImageAdapter.getSelectedItemIdList().remove(Integer.valueOf(info.getId()));
        }
        else
        {
            mImageAdapter.getSelectedItemIdList().add(info.getId());
        }
        // Redraws the grid so the item's selected mark follows the toggle.
        mImageAdapter.refreshData();
        setSelectedCount(mImageAdapter.getSelectedItemIdList().size());
    }

    /**
     * Stores the first visible position; during a touch drag, two callbacks in a row with the same
     * position (say 12 and 12) mean the grid has paused there, so thumbnails load from 12.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, 
        int visibleItemCount, int totalItemCount)
    {
        this.firstVisibleItem = firstVisibleItem;
        if (isDragged)
        {
            if (prevVisibalitem == this.firstVisibleItem)
            {
                loadImage();
            }
            prevVisibalitem = this.firstVisibleItem;
        }
    }

    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Touch scrolling arms the pause check in onScroll, idle loads the current window, and a
        // fling disarms it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        {
            isDragged = true;
        }
        else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            loadImage();
        }
        else
        {
            isDragged = false;
        }
    }

    private LoadImagePathTask mLoadImagePathTask;
    /**
     * Does nothing until LoadImagePathTask has created the first LoadImageTask, so scrolling
     * before the paths arrive loads nothing; otherwise a running batch is cancelled and a new one
     * starts at the current position.
     */
    private void loadImage()
    {
        if(mImageAdapter.getAllItems()==null||mImageAdapter.getAllItems().size()==0)
            return;       

        if(mLoadImageTask == null)
            return;
        if (mLoadImageTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            mLoadImageTask.cancel(true);
        }
        mImageAdapter.setFirstVisibleItem(firstVisibleItem);
        mLoadImageTask = null;
        mLoadImageTask = new LoadImageTask();
        mLoadImageTask.execute();
        // Cleared so onScroll does not trigger another load until the next touch scroll.
        isDragged = false;
    }
    
    private LoadImageTask mLoadImageTask;

    /**
     * mCancelled, set in onCancelled, stops the cursor loop early and keeps onPostExecute from
     * acting.
     */
    class LoadImagePathTask extends AsyncTask<String, String, String>
    {
        private boolean mCancelled = false;

        @Override
        protected String doInBackground(String... params)
        {           
            ContentResolver cr = getContentResolver();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
            // Selects images whose bucket display name equals the "displayname" extra, newest
            // first by date_added; String.valueOf turns a null extra into the string "null".
            String select = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
            String[] selectArgs = new String[] {
                String.valueOf(getIntent().getExtras().getString("displayname")) };
            String order = "date_added desc";
            Cursor cursor = cr.query(baseUri, projection, select, selectArgs, order);
            String result;
            if(cursor==null)
            {
                // A null cursor makes onPostExecute show a toast and finish the activity.
                result="err";
            }
            else
            {
                int i=0;
                int count=cursor.getCount();
                if(count>0)
                {
                    ArrayList<String> imgPaths=new ArrayList<String>();
                    for(i=0; i<count&&!mCancelled; i++)
                    {
                        //得到它的路径
                        cursor.moveToNext();
                        // Column 1 is DATA, the file path, by the projection order above; missing
                        // or zero-length files are dropped.
                        String path=cursor.getString(1);
                        File file=new File(path);           
                        if(file.exists()&&file.length()>0)
                        {
                            imgPaths.add(path);
                        }
                    }
                    cursor.close();
                    int[] isUploaded=imgIsUploaded(imgPaths);
                    String[] list=new String[isUploaded.length];
                    // 未上传的排在前面，已上传的从末尾倒序排列
                    int start=0,end=list.length-1;
                    // Not-yet-uploaded paths fill the front in query order and uploaded ones fill
                    // from the back in reverse; with flags 0,1,0,1 for a,b,c,d the list becomes
                    // a,c,d,b with end ending at 1, and the loop stops once start passes end,
                    // meaning every slot is filled.
                    for(i=0;i<list.length&&start<=end;i++)
                    {
                        switch(isUploaded[i])
                        {
                            case IMAGE_NO_UPLOAD:
                                list[start++]=imgPaths.get(i);
                            break;
                            case IMAGE_HAVE_UPLOAD:
                                list[end--]=imgPaths.get(i);
                            break;
                            default:
                                break;
                        }
                    }
                    // The second argument is the number of uploaded paths at the tail: 4 - 1 - 1 =
                    // 2 in the example above.
                    mImageAdapter.refreshItems(list,list.length-end-1);
                    // The adapter's data is set on the worker thread, but the grid is redrawn in
                    // onProgressUpdate on the UI thread.
                    publishProgress();
                }
                else
                {
                    // An empty bucket shows a toast through mHandler yet still returns "ok";
                    // onPostExecute then finds no items and starts no thumbnail task.
                    mHandler.sendEmptyMessage(HANDLER_NOT_FIND_IMAGE);
                    cursor.close();
                }
                result="ok";
            }
            return result;
        }
        
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            mImageAdapter.refreshData();
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            mCancelled = true;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (!mCancelled)
            {
                // Only "ok" with a non-empty list starts the first thumbnail batch; "err" closes
                // the activity.
                if(result.equals("ok")){
                    if(mImageAdapter.getAllItems()!=null&&mImageAdapter.getAllItems().size()>0)
                    {
                        if(mLoadImageTask==null)
                        {
                            mLoadImageTask = new LoadImageTask();
                            mLoadImageTask.execute();
                        }
                    }
                }else{
                    Toast.makeText(SelectImage.this, 
                            R.string.message_load_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }                                           
            }
        }
    }

    class LoadImageTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Creates the thumbnail cache directory on first use.
            File mediaDir = new File(Const.PATH_MEDIA_THUMBNAILS);
            if (!mediaDir.exists())
            {
                mediaDir.mkdirs();
            }
            if(mImageAdapter.getAllItems().size()>0)
            {
                int i = 0;
                int end=firstVisibleItem+STEP_LOAD_COUNT;
                MediaInfo mInfo = null;
                Bitmap b=null;
                
                // The size is read on each pass because removeItem shrinks the list while the loop
                // runs.
                for(i=firstVisibleItem; i<mImageAdapter.getAllItems().size()&&i<end&&!isCancelled(); i++)
                {
                    mInfo = (MediaInfo)mImageAdapter.getItem(i);                        
                        
                    // Items that already hold a bitmap are skipped, so repeated batches over the
                    // same window only fill gaps.
                    if(mInfo != null && mInfo.getImage() != null)
                    {
                       continue; 
                    }
                    
                    String path=mImageAdapter.getAllItems().get(i).getMediaPath();   
                    if(path!=null&&path.length()>0)
                    {
                        // The cache name is the path after "/sdcard/" with slashes turned into
                        // dashes, e.g. "/mnt/sdcard/DCIM/a.jpg" gives "DCIM-a.jpg"; with no
                        // "/sdcard/", indexOf gives -1 and the cut starts at index 7.
                        String thumbPath=Const.PATH_MEDIA_THUMBNAILS+"/"+path.substring(path.indexOf("/sdcard/")+8).replace("/", "-");
                        File file=new File(thumbPath);
                        // A non-empty cached file is decoded directly; a zero-length one is
                        // rebuilt.
                        if(file.exists()&&file.length()>0)
                        {  
                            b = BitmapFactory.decodeFile(thumbPath);
                        }
                        else
                        {
                            FileOutputStream fos;
                            try
                            {
                                fos = new FileOutputStream(file);                                                  
                                // The target width is imageWidth in dp converted to pixels; a null
                                // bitmap leaves an empty cache file, which the length check above
                                // rebuilds next time.
                                b = Common.compressImage(path,Common.dip2px(SelectImage.this, imageWidth),true);                            
                                if (b != null)
                                {
                                    b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                }
                                fos.close();
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                                b = null;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // An image that cannot be decoded is removed and i steps back one, so the
                        // item that slid into this position is processed next.
                        if (b == null)
                        {
                            mImageAdapter.removeItem(i);
                            i--;                        
                        }
                        else
                        {
                            mImageAdapter.refreshItem(b, i);
                        }
                    }
                    //修改一次更新一次界面
                    publishProgress();
                    // At indices 0, 10, 20 and so on, asks for a GC and pauses 100 ms; an
                    // interrupt from cancel(true) is swallowed here, and the loop condition then
                    // sees isCancelled().
                    if(i%10==0){
                        System.gc();
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception e)
                        {
                        }
                    }                    
                }
                // Advances the shared start position by one batch, for example 0 to 18; the next
                // onScroll call overwrites it.
                firstVisibleItem+=STEP_LOAD_COUNT;
            }
            else
            {
                mHandler.sendEmptyMessage(HANDLER_NOT_FIND_IMAGE);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            mImageAdapter.refreshData();
        }
    }

    /**
     * 判断图片是否已上传
     */
    private int[] imgIsUploaded(ArrayList<String> imgPaths){
        int[] isUpload=new int[imgPaths.size()];
        // Collects full paths of upload tasks in the finished state.
        String where = "tstate = ? AND ttype = ?";
        String[] selectionArgs = new String[] { 
            String.valueOf(Task.STATE_FINISH), 
            String.valueOf(Task.TYPE_UPLOAD)};

        Cursor cursor = getContentResolver().query(NornevikContent.Task.CONTENT_URI, 
            NornevikContent.Task.CONTENT_PROJECTION, where, selectionArgs, null);
        if(cursor!=null)
        {
            // The map serves as a set of paths; its values are unused.
            HashMap<String,String> list=new HashMap<String,String>();
            while(cursor.moveToNext())
            {
                // Projection columns 5 and 4 are joined by getFileFullPath; a MediaStore path
                // counts as uploaded only on an exact string match.
                list.put(com.nornevik.lib.util.Common.getFileFullPath(cursor.getString(5),
                    cursor.getString(4)), null);
            }
            cursor.close();
            for(int i=0;i<imgPaths.size();i++)
            {
                if (list.containsKey(imgPaths.get(i)))
                {
                    isUpload[i] = IMAGE_HAVE_UPLOAD;
                }
            }
            return isUpload;
        }
        else 
        {
            // Without a cursor, null is returned instead of a flag array.
            return null;
        }
    }
    
    @Override
    public void connectionStateChanged(int connectionState)
    {
        // -1 sets isDisconnected, clears the selection and disables all four buttons; any other
        // state after a disconnect re-enables select-all and reverse, and enables cancel only if
        // something is selected.
        if(connectionState==-1)
        {
            isDisconnected=true;
            //取消所有选择
            mImageAdapter.cancelSelectImage();
            btnSelectAll.setEnabled(false);
            btnSelectReverse.setEnabled(false);
            btnSelectCancel.setEnabled(false);
            btnUpload.setEnabled(false);            
        }
        else if(isDisconnected)
        {
            isDisconnected=false;
            btnSelectAll.setEnabled(true);
            btnSelectReverse.setEnabled(true);
            btnSelectCancel.setEnabled(mImageAdapter.getSelectedItemIdList().size() > 0);
        }
    }    
    
    /**
     * Created on the UI thread during field initialization, so messages sent from the worker
     * threads run on the UI thread, where toasts can be shown.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (Thread.currentThread().isAlive())
            {
                switch (msg.what)
                {
                    case HANDLER_NOT_FIND_IMAGE:
                        Toast.makeText(SelectImage.this, R.string.message_no_find_image, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    /**
     * Resumes upload() after a dialog answer; posting it lets the click callback return before the
     * walk continues.
     */
    private final static int HANDLER_UPLOAD_NEXT=1;
    private final static long MAX_IMAGE_SIZE = 10 * 1024 * 1024; 
    /**
     * Passed to TaskController.uploadFiles, which replies with the task list to upload.
     */
    Handler taskHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HANDLER_UPLOAD_NEXT:
                    upload(mTasks);
                    break;

                // HANDLER_GPRS_PROMPT carries "gprs", "type" and the task list in "data". Tasks left from
                // an earlier batch are cleared first, and so are its index and answer, which a
                // dismissed prompt leaves behind. When "gprs" is set, uploading waits for the
                // user to confirm in the prompt dialog.
                case TaskController.HANDLER_GPRS_PROMPT:
                    boolean gprs = msg.getData().getBoolean("gprs");
                    if (needAddTasks != null)
                    {
                        needAddTasks.clear();
                    }
                    currUploadIndex = 0;
                    currUploadOperation = 0;
                    mState = msg.getData().getInt("type");
                    if (gprs)
                    {
                        mTasks = msg.getData().getParcelableArrayList("data");
                        showDialog(DIALOG_GPRS_PROMPT);
                    }
                    else
                    {
                        mTasks = msg.getData().getParcelableArrayList("data");
                        upload(mTasks);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Accepted tasks gathered across one or more upload() calls of a batch and handed to
     * NornevikService at its end.
     */
    private ArrayList<Task> needAddTasks=new ArrayList<Task>();    
    /**
     * Runs before each showing: sets the file name and hides the "do the same" checkbox for a
     * single task or for the last task, e.g. with 3 tasks a prompt on the third has
     * currUploadIndex 3 equal to count.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
        case DIALOG_SERVER_FILE_EXISTS:
            String message="";
            if(currUploadTask!=null)
            {
                message=currUploadTask.fileName;
                message=String.format(getString(R.string.uploadfile_server_exist), message);
            }
            TextView tv=(TextView)promptViewFileExists.findViewById(R.id.tv_promopt_text);
            tv.setText(message);
            CheckBox cbDoSame = (CheckBox)promptViewFileExists.findViewById(R.id.cb_promopt_checked);
            int count = mTasks.size();
            // 批量上传选出现
            if (count == 1 || (count > 1 && currUploadIndex == count))
            {
                cbDoSame.setVisibility(View.GONE);
            }
            else
            {
                cbDoSame.setVisibility(View.VISIBLE);
                cbDoSame.setText(R.string.uploadfile_do_same_operation);
            }
            dialog_server_file_exists.setView(promptViewFileExists);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog dialog = null;
        // Each dialog is built once and reused on later showDialog calls; both send their buttons
        // to onClick(DialogInterface, int).
        switch (id)
        {
        case DIALOG_GPRS_PROMPT:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.net_prompt)
                    .setPositiveButton(R.string.dialog_btn_continue, this)
                    .setNegativeButton(R.string.dialog_btn_cancel, this)
                    .create();
            dialog_gprs_prompt = dialog;
            break;
        case DIALOG_SERVER_FILE_EXISTS:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setView(promptViewFileExists)
                    .setPositiveButton(R.string.dialog_btn_cover, this)
                    .setNegativeButton(R.string.dialog_btn_cancel, this)
                    .create();
            dialog_server_file_exists = dialog;
            break;
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (dialog == dialog_gprs_prompt)
        {
            // Continue uploads only when the batch type is an upload and has tasks; cancel does
            // nothing, and the next HANDLER_GPRS_PROMPT replaces mTasks.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                if (mState == Task.TYPE_UPLOAD)
                {
                    if (mTasks.size() > 0)
                    {
                        upload(mTasks);
                    }
                }
            }
        }
        else if (dialog == dialog_server_file_exists)
        {
            boolean checked= ((CheckBox) dialog_server_file_exists.findViewById(R.id.cb_promopt_checked)).isChecked();
            switch (which)
            {
            // 覆盖
            case DialogInterface.BUTTON_POSITIVE:
                // Cover adds the current task, and a ticked checkbox applies cover to the rest of
                // the batch; cancel skips the task, and a ticked checkbox skips every later
                // existing file. Both resume the walk through HANDLER_UPLOAD_NEXT.
                if (checked)
                {
                    currUploadOperation = UPLOAD_COVER;
                }
                needAddTasks.add(currUploadTask);
                taskHandler.sendEmptyMessage(HANDLER_UPLOAD_NEXT);
                break;
            // 取消
            case DialogInterface.BUTTON_NEGATIVE:
                 if(checked)
                 {
                     currUploadOperation = UPLOAD_KEEP;
                 }
                 taskHandler.sendEmptyMessage(HANDLER_UPLOAD_NEXT);
                break;
            }
        }
    }
    
    /**
     * Tasks whose nodeID fileExist reports are asked about, covered or skipped by
     * currUploadOperation; others are accepted. With tasks A, B, C and only B existing, A is
     * added, the prompt for B returns early with the index at 2, and after cover the next call
     * adds B's answer and C, then submits A, B and C.
     */
    private void upload(ArrayList<Task> tasks)
    {
        for (int i = currUploadIndex; i < tasks.size(); i++)
        {
            currUploadIndex++;
            Task task = tasks.get(i);
            if (task == null)
            {
                continue;
            }
            if (NornevikContent.File.fileExist(this, task.nodeID))
            {
                switch (currUploadOperation)
                {
                //提示选择
                case 0:
                    currUploadTask = task;
                    showDialog(DIALOG_SERVER_FILE_EXISTS);
                    // Returns without submitting; the rest of the batch runs when the dialog
                    // answer posts HANDLER_UPLOAD_NEXT.
                    return;
                //覆盖
                case UPLOAD_COVER:
                    needAddTasks.add(tasks.get(i));
                    break;
                //取消
                case UPLOAD_KEEP:
                    break;
                default:
                    break;
                }
            }
            else
            {
                needAddTasks.add(task);
            }
        }
        // The service is called only when at least one task was accepted.
        if (needAddTasks.size() > 0)
        {
            NornevikService.addUploadTask(this, needAddTasks);
            Toast.makeText(this, R.string.message_uploaded, Toast.LENGTH_SHORT).show();
        }
        // Resets the per-batch state. needAddTasks itself is cleared only when the next HANDLER_GPRS_PROMPT
        // message arrives.
        currUploadIndex = 0;
        currUploadOperation = 0;
        currUploadTask = null;
        mTasks.clear();
    }
    
}
