/*
 * Shows one folder of the user's cloud storage as a list or grid and runs file actions on it. A
 * folder opens in two steps. BindDataTask first fills the adapter from the local content provider,
 * then NornevikController fetches the server listing. FileListListener receives that listing and
 * the results of make-dir, rename, move, copy and delete, and posts to mHandler, which does every
 * UI change. Downloads and uploads go through TaskController, which answers on taskHandler. The
 * current folder lives in serverPath and parentNodeID, and the pending operation in selectedItems
 * and fileOperationType. The three listeners are registered in onResume and removed in onPause.
 */
package com.nornevik.wp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.downloadtask.DownloadTasklistener;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.ActivityMonitor;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.adapter.FileListAdapter;
import com.nornevik.wp.imageview.ViewImage;
import com.nornevik.wp.selector.SelectFile;
import com.nornevik.wp.selector.SelectImageGroup;
import com.nornevik.wp.selector.SelectVideo;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.share.EmailShare;
import com.nornevik.wp.share.WeiboShare;
import com.nornevik.wp.util.AsyncLoadImage;
import com.nornevik.wp.util.FileType;
import com.nornevik.wp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

/**
 * The activity is its own listener for view clicks, scrolling, dialog buttons, dialog cancels,
 * list items and context menus. Each onClick overload therefore tells its source apart by
 * comparing the view or dialog with the stored fields.
 */
public class FileList extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener, View.OnCreateContextMenuListener {
	private static final String TAG = "FileList";
	/**
	 * Node id of the root folder. parentNodeID is compared with it across the class to decide
	 * whether the view is at the root, where there is no back entry at adapter position 0.
	 */
	public static final String DIR_ROOT_NID = Common.computeFingerprint(Const.PHONE_ROOT_DIR);
	/**
	 * Replaced in onCreate with the root directory plus "/" plus the user name. A file's local
	 * copy is always this path followed by the file's full server path.
	 */
	private static String localStorePath = Const.PATH_DIR_ROOT;
	public static int[] error_timeout_count = new int[6];

	/**
	 * Extra read by the HANDLER_ACTION_ACTIVITY case. Only positive values start a follow-up
	 * screen, so the -1 put by actionFileList opens nothing.
	 */
	public static final String EXTRA_ACTION_ACTIVITY = "extra_action_activity";
	/**
	 * 消息处理
	 */
	public static final int ACTION_PUSHMESSAGE = 1;
	/**
	 * 邀请好友
	 */
	public static final int ACTION_INVITE = 2;

	/**
	 * Message codes for mHandler. Listener callbacks and background threads send these codes
	 * instead of touching views, and the handler does the view work on the thread that created the
	 * activity.
	 */
	private static final int HANDLER_GET_UPDATE_INFO = 1;
	private static final int HANDLER_GET_UPDATE_INFO_OK = 2;
	private static final int HANDLER_GET_SHORT_URL = 8;
	private static final int HANDLER_UPLOAD_NEXT = 7;
	private static final int HANDLER_REFRESH_ICON = 16;// 图标刷新
	private static final int HANDLER_REFRESH_LIST = 17;// 列表刷新
	private static final int HANDLER_UPDATE_LIST = 18;// 重新获取整个列表
	private static final int HANDLER_REFRESH_LOCAL_DATA = 19;// 更改文件时变更底层数据
	private static final int HANDLER_SORT_LIST = 20;// 对列表进行排序
	private static final int HANDLER_CLEAR_LIST = 21;// 清空列表数据
	private static final int HANDLER_SHARE_TO_WEIBO = 22;
	private static final int HANDLER_START_LOAD_ThUMBNAIL = 23;// 开始刷新图标
	private static final int HANDLER_EXIST_NEW_MEDIA = 33;
	private static final int HANDLER_DISMISS_PROGRESS = 48;
	private static final int HANDLER_SHOW_PROGRESS = 49;
	private static final int HANDLER_SHOW_TOAST = 50;//不带参数的提示
	private static final int HANDLER_SHOW_TOAST_STR = 51;//带参数的一般提示
	private static final int HANDLER_SHOW_DIALOG = 52;//显示提示框
	private static final int HANDLER_SHOW_NULL_DIR =53;//显示空目录
	private static final int HANDLER_ERROR = 68;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog once and keeps most of them in
	 * fields, which is how onClick(DialogInterface, int) works out which dialog was pressed.
	 */
	private static final int DIALOG_MAKE_DIR = 1;
	private static final int DIALOG_RENAME = 2;
	private static final int DIALOG_FILE_OPERATION = 3;
	private static final int DIALOG_DELETE_LOCAL_FILE = 4;
	private static final int DIALOG_GPRS_PROMPT = 5;
	private static final int DIALOG_SERVER_NO_MORE_SPACE = 6;
	private static final int DIALOG_LOCAL_NO_MORE_SPACE = 7;
	private static final int DIALOG_SERVER_FILE_EXISTS = 8;
	private static final int DIALOG_CONFIRM_EXIT_APP = 9;
	private static final int DIALOG_FIRST_DOWNLOAD = 10;
	private static final int DIALOG_HAVE_NEW_VERSION = 11;
	private static final int DIALOG_SORT_TYPE_SELECT = 14;
	private static final int DIALOG_ABOUT = 15;
	private static final int DIALOG_LOCAL_IS_NEW = 16;
	private static final int DIALOG_EXIST_NEW_MEDIA = 17;
	private static final int DIALOG_UPDATE_CONTENT = 18;
	private static final int DIALOG_SYNC_CONTACTS_FAIL = 34;//同步通迅录失败
	private static final int DIALOG_SYNC_CONTACTS_OK = 35;//同步通迅录成功
	private static final int DIALOG_NO_RECOVERY_FILE = 36;//云端无通迅录备份
	private static final int DIALOG_UPLOAD_SELECT = 49;

	/**
	 * Keys for showProgress and dismissProgress. Ids 0 to 4 are modal ProgressDialogs, each held
	 * in its own field. PROGRESS_REFRESH_DATA is the spinner in the title bar.
	 */
	private static final int PROGRESS_MAKE_DIR = 0;
	private static final int PROGRESS_RENAME = 1;
	private static final int PROGRESS_FILE_OPERATION = 2;
	private static final int PROGRESS_GET_SHARE_IMAGE = 3;
	private static final int PROGRESS_GET_FILE_LIST = 4;
	private static final int PROGRESS_REFRESH_DATA = 5;
	
	/**
	 * More mHandler message codes, sharing the same switch as the block above, so no two of them
	 * may have the same value.
	 */
	private static final int HANDLER_SET_NETWORK_STATE = 54;
	private static final int HANDLER_OPEN_FILE = 55;
	private static final int HANDLER_ACTION_ACTIVITY = 56;
	private static final int HANDLER_SDCARD_ERROR_NO_THUMB = 57;
	private static final int HANDLER_RE_REGISTER = 64;
	private static final int HANDLER_RE_LOGIN = 65;
	private static final int HANDLER_SERVER_NO_MORE_SPACE = 67;
	private static final int HANDLER_AUTO_LOGIN = 66;
	private static final int HANDLER_ACTION_PINLOCK = 69;

	/**
	 * Request codes for startActivityForResult, matched by the switch in onActivityResult.
	 */
	private static final int ACTIVITY_TAKE_PICTURE = 1;
	private static final int ACTIVITY_TAKE_VIDEO = 2;
	private static final int ACTIVITY_START_GUIDE = 3;
	private static final int ACTIVITY_SEARCH_FILE = 4;

	private static final int TYPE_IMAGE = 0;
	private static final int TYPE_VIDEO = 1;

	/**
	 * Values of fileOperationType. They are also indexes into operation_name, which onCreate fills
	 * in the order delete, move, copy.
	 */
	private static final int TYPE_DELETE = 0;
	private static final int TYPE_MOVE = 1;
	private static final int TYPE_COPY = 2;

	/**
	 * Must match the item order of the DIALOG_UPLOAD_SELECT list (image, video, others), because
	 * uploadFile receives the clicked index directly.
	 */
	private static final int TYPE_UPLOAD_IMAGE = 0;
	private static final int TYPE_UPLOAD_VIDEO = 1;
	private static final int TYPE_UPLOAD_OTHER = 2;
	
	public final static int FILE_DONT_OPEN = 0;//不打开
	public final static int FILE_NEED_OPEN = 1;//需要打开文件

	/**
	 * Values of currUploadOperation. The default 0 makes upload() ask about each file that already
	 * exists on the server. COVER and KEEP apply one answer to the rest of the batch.
	 */
	private static final int UPLOAD_COVER = 1;
	private static final int UPLOAD_KEEP = 2;

	/**
	 * Streamed server entries are buffered by addItem and handed to the adapter in groups of this
	 * size.
	 */
	public static final int STEP_COUNT = 50;

	/**
	 * Launch intent. It is kept only until the HANDLER_ACTION_ACTIVITY case reads its extras and
	 * sets it to null.
	 */
	private Intent mIntetn_activity;

	private NornevikPreference mNornevikPre;
	private UserInfoPreference mUserInfoPre;
	/**
	 * Filled from the TaskController reply on taskHandler and kept while the mobile-network prompt
	 * is open, so that a confirm can still start the tasks.
	 */
	private int mState;// 实现在GPRS模式下选择操作后触发
	private ArrayList<NornevikContent.Task> mTasks;// 实现在GPRS模式下选择后开始任务
	private UpgradeInfo mUpgradeInfo;

	private View renameView;
	private View makeDirView;
	private View promptViewFileExists;
	private View promptViewExitApp;
	
	private Button btnChangeView;
	private Button btnChoiceMode;
	private Button btnOpenCamera;
	private Button btnSort;

	private LinearLayout operationlayout;
	private Button btnDelete;
	private Button btnMove;
	private Button btnCopy;
	private Button btnDownload;
	private Button btnSelectAll;
	private Button btnAntiSelect;
	private Button btnCancelSelect;
	private Button btnCloseSelect;

	private LinearLayout pastelayout;
	private Button btnPaste;
	private Button btnClosePaste;

	private View viewFolderNull;
	private TextView folderisNull;
	private TextView currPath;
	private TextView netMode;
	private ProgressBar pbRefreshData;

	private FileListAdapter fileListAdapter;
	private ListView fileListView;
	private GridView fileGridView;

	private LayoutInflater inflater;
	private ProgressDialog progress_make_dir;
	private ProgressDialog progress_rename;
	private ProgressDialog progress_file_operation;
	private ProgressDialog progress_get_share_image;
	private ProgressDialog progress_get_file_list;

	private BindDataTask mBindDataTask;

	private MenuItem miMainPage;

	private AlertDialog dialog_first_download;
	private AlertDialog dailog_local_is_new;
	private AlertDialog dialog_have_new_upgrade;
	private AlertDialog dialog_file_operation;
	private AlertDialog dialog_delete_local_file;
	private AlertDialog dialog_make_dir;
	private AlertDialog dialog_gprs_prompt;
	private AlertDialog dialog_rename;
	private AlertDialog dialog_server_file_exists;
	private AlertDialog dialog_confirm_exit_app;
	private AlertDialog dialog_sort_type_select;
	private AlertDialog dialog_exist_new_media;
	private AlertDialog dialog_update_content;
	private AlertDialog dialog_upload_select;

	private DownLoadFileListener mDownLoadFileListener;
	private UploadFileListener mUploadFileListener;
	private FileListListener mFileListListener;

	/**
	 * 1 means the ListView is shown and 2 means the GridView. startLoadThumbnail reads the visible
	 * positions from whichever view this selects.
	 */
	private int list_type = 1;
	/**
	 * State of the upload() loop, which can stop at the file-exists dialog. currUploadIndex is
	 * where the loop resumes, currUploadTask is the file in question, and currUploadOperation is
	 * the remembered answer.
	 */
	private int currUploadOperation;
	private NornevikContent.Task currUploadTask;
	private int currUploadIndex;
	private int fileOperationType = TYPE_DELETE;
	/**
	 * Reset to name, ascending, on every changeServerPath. The same values build the provider sort
	 * order in BindDataTask and drive fileListAdapter.sort.
	 */
	private String sortColumnName = "fname";
	private boolean sortIsAsc = true;
	/**
	 * Set by cancelbindData and cleared when a BindDataTask begins its query. parseFileInfos and
	 * onPostExecute check it so that a bind for a folder the user has left is dropped.
	 */
	private boolean mcancelbindData;

	private String dirName = "";
	private Uri uploadNewMediaUri = null;
	/**
	 * File to open as soon as its download ends, checked in DownLoadFileListener.endConnecting.
	 * Only one file waits at a time, and later requests keep the first unless it has been cleared.
	 */
	private FileInfo needOpenFile;
	/**
	 * Paths of the last upload request. Their count decides whether the file-exists dialog offers
	 * the apply-to-all checkbox.
	 */
	private String[] uploadFilePath;
	/**
	 * Only the first download started from an item tap asks for confirmation. Later taps download
	 * at once.
	 */
	private boolean isFirstDownload = true;
	/**
	 * Set in onPause, handed to the adapter in onResume, then cleared, so the adapter learns that
	 * the activity came back from the background.
	 */
	private boolean refreshList = false;
	private boolean sdcardErrorPrompt = false;
	private String thumbnailPath;
	private String toNodeId;

	private String serverPath = "/";
	/**
	 * Fingerprint of serverPath. Provider rows whose fpid equals it are the children of the folder
	 * on screen.
	 */
	private String parentNodeID = DIR_ROOT_NID;
	private FileInfo parentNode;
	/**
	 * Taken from parentNode in addParentNode and passed to loadFileList as the folder's last known
	 * modify time.
	 */
	private long parentNodeModifyTime = 0;
	/**
	 * Items that the pending delete, move, copy, rename or local delete works on. They are copied
	 * from the adapter's selection or set to the single item of a context menu.
	 */
	private ArrayList<FileInfo> selectedItems = new ArrayList<FileInfo>();
	private FileInfo shareFile;// 预备分享文件

	private String renameFileName = "";
	private String renameFileNewName = "";
	private String fileOperationInfo = "";
	/**
	 * Set after the first StatisticsThread run, so the new-media scan happens once for each
	 * activity instance.
	 */
	private boolean isShowDialog = false;
	
	private String[] operation_name;
	/**
	 * Set when new media is found while the update-content dialog exists. The new-media prompt is
	 * then shown when that dialog is clicked or cancelled.
	 */
	private boolean   showedExitNewMedia = false; 
	private String strMediaMessage = "";
	/**
	 * 0 shows the empty-folder text, and tapping it opens the upload choice. 1 shows the
	 * not-loaded text, used when offline or when the server returns an error.
	 */
	private int dir_null_type = 0;
	private NornevikClientHttpApi mClientHttpApi = NornevikClientHttpApi.getInstance();
	private StatisticsThread mStatisticsThread = null;
	private DownloadDir mDownloadDir;
	/**
	 * Files waiting for the first-download or local-is-new dialogs, or gathered by DownloadDir,
	 * until the user confirms.
	 */
	private FileInfo[] downloadArray;// 待下载文件数组

	/**
	 * Extra is -1, so the handler starts no follow-up screen. CLEAR_TOP reuses an existing
	 * instance that is already in the task.
	 */
	public static Intent actionFileList(Context context) {
		Intent intent = new Intent(context, FileList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_ACTION_ACTIVITY, -1);
		return intent;
	}

	public static Intent actionFileListByInvite(Context context) {
		Intent intent = new Intent(context, FileList.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_ACTION_ACTIVITY, ACTION_INVITE);
		return intent;
	}

	/**
	 * The bundle keys id, title, content and url travel on. HANDLER_ACTION_ACTIVITY copies every
	 * extra into the PushMessage intent.
	 */
	public static Intent actionFileListByPushMessage(Context context,
			NornevikContent.Message message) {// 收到信息的处理
		Intent notificationIntent = new Intent(context, FileList.class);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_ACTION_ACTIVITY, ACTION_PUSHMESSAGE);
		bundle.putString("id", message.msgId + "");
		bundle.putString("title", message.title);
		bundle.putString("content", message.content);
		bundle.putString("url", message.webUrl);
		notificationIntent.putExtras(bundle);
		return notificationIntent;
	}

	/**
	 * Runs on the thread that created the activity. Every view change requested from a callback,
	 * AsyncTask or thread is routed through here.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Drops the message if the handling thread has its interrupt flag set.
			if (!Thread.currentThread().isAlive() || Thread.currentThread().isInterrupted()) { return;}
			switch (msg.what) {
			case HANDLER_AUTO_LOGIN:
				// Logs in again with the stored user name and password. The outcome comes back
				// through FileListListener.loginCallback.
				NornevikController.getInstance().login(mUserInfoPre.getUserInfo().getUsername(), mUserInfoPre.getUserInfo().getUserPassword());
				break;
			case HANDLER_UPDATE_LIST:
				startGetData(false);
				break;
			case HANDLER_REFRESH_LIST:
				fileListAdapter.notifyDataSetChanged();
				break;
			case HANDLER_REFRESH_ICON:
				fileListAdapter.notifyDataSetChanged();
				break;
			// Both image paths arrive in the message data. A missing or empty picture path starts
			// no share screen.
			case HANDLER_SHARE_TO_WEIBO:
				String spath = msg.getData().getString("path");
				String sIcon = msg.getData().getString("icon");
				if (spath != null && spath.length() != 0){
					Intent sIntent = new Intent(FileList.this,WeiboShare.class);
					sIntent.putExtra("icon", sIcon);
					sIntent.putExtra("path", spath);
					startActivity(sIntent);
				}
				break;
			case HANDLER_START_LOAD_ThUMBNAIL:
				startLoadThumbnail();
				break;
			case HANDLER_REFRESH_LOCAL_DATA:
				bindLocalPath();
				break;
			case HANDLER_SORT_LIST:
				fileListAdapter.sort(sortIsAsc, sortColumnName);
				break;
			case HANDLER_CLEAR_LIST:
				fileListAdapter.clear();
				break;
			case HANDLER_GET_UPDATE_INFO:
				new GetUpgradeInfo().execute();
				break;
			case HANDLER_GET_UPDATE_INFO_OK:
				showDialog(DIALOG_HAVE_NEW_VERSION);
				break;
			case HANDLER_GET_SHORT_URL:
				String shortUrl = msg.getData().getString("surl");
				if (shortUrl != null) {
					mUserInfoPre.getUserSettingInfo().setShortUrl(shortUrl);
					mUserInfoPre.save();
				}
				break;
			case HANDLER_UPLOAD_NEXT:
				upload();
				break;
			// The count comes from getNeedUploadMediaInfo. It is formatted into the prompt, for
			// example 3 gives the upload-photo string for 3, and both counters are reset so the
			// next scan starts from zero. If the update-content dialog has been created, the
			// prompt waits for it.
			case HANDLER_EXIST_NEW_MEDIA:
				if (uploadPhotoCount > 0) {
					strMediaMessage = String.format(getString(R.string.dialog_message_upload_photo), uploadPhotoCount);
					strMediaMessage += getString(R.string.dialog_message_upload_media_prompt);
					uploadPhotoCount = 0;
					uploadVideoCount = 0;
					if (dialog_update_content == null) {
						showDialog(DIALOG_EXIST_NEW_MEDIA);
					} else { 
						showedExitNewMedia = true;
					}
				}
				break;
			case HANDLER_DISMISS_PROGRESS:
				// The actual dialog work for the ids sent by dismissProgress and showProgress.
				int progressId = msg.getData().getInt("progressId");
				dismissProgressDialog(progressId);
				break;
			case HANDLER_SHOW_PROGRESS:
				int stringId = msg.getData().getInt("progressId");
				String info = msg.getData().getString("info");
				showProgressDialog(stringId, info);
				break;
			case HANDLER_SHOW_TOAST:				
				Toast.makeText(FileList.this,msg.getData().getInt("stringId"),Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_SHOW_TOAST_STR:
				Toast.makeText(FileList.this,msg.getData().getString("message"),Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_SERVER_NO_MORE_SPACE:
				showDialog(DIALOG_SERVER_NO_MORE_SPACE);
				break;
			case HANDLER_SHOW_DIALOG:
				showDialog(msg.getData().getInt("messageId"));
				break;
			// After a session error the user is sent to Login and this screen closes. After an
			// unknown-user error the same happens with Register.
			case HANDLER_RE_LOGIN:
				showToast(R.string.session_invalid);
				Login.actionLogin(mContext);
				finish();
				break;
			case HANDLER_RE_REGISTER:
				showToast(R.string.user_not_exists);
				Intent intentRegister = new Intent(FileList.this, Register.class);
				startActivity(intentRegister);
				finish();
				break;
			case HANDLER_SHOW_NULL_DIR:
				// Nothing is shown unless the last bind found no rows. dir_null_type chooses
				// between the empty-folder text and the not-loaded text.
				if(dirIsNull){
					if(dir_null_type == 0){
						folderisNull.setText(R.string.folder_null);
					}else{
						folderisNull.setText(R.string.folder_unload);
					}
					folderisNull.setVisibility(View.VISIBLE);
					viewFolderNull.setVisibility(View.VISIBLE);
				}
				break;
			case HANDLER_SET_NETWORK_STATE:
				changeNetworkState(msg.getData().getInt("state"));
				break;
			case HANDLER_OPEN_FILE:
				Util.openFile(msg.getData().getString("data"), FileList.this);
				break;
			// Action 1 opens PushMessage and action 2 opens InviteOthers, both with every launch
			// extra. 0 or -1 start nothing. The intent is then cleared so the action runs once.
			case HANDLER_ACTION_ACTIVITY:
				Intent actIntent = new Intent();
				int actionType = mIntetn_activity.getIntExtra(EXTRA_ACTION_ACTIVITY, 0);
				switch (actionType) {
				case ACTION_PUSHMESSAGE:
					actIntent.setClass(mContext, PushMessage.class);
					break;
				case ACTION_INVITE:
					actIntent.setClass(mContext, InviteOthers.class);
					break;
				}
				if(actionType > 0){
					actIntent.putExtras(mIntetn_activity.getExtras());
					mContext.startActivity(actIntent);
				}
				mIntetn_activity = null;
				break;
			case HANDLER_SDCARD_ERROR_NO_THUMB:
				if(!sdcardErrorPrompt){
					showToast(R.string.sdcard_err_no_thumb);
					sdcardErrorPrompt = true;
				}
				break;
			case HANDLER_ACTION_PINLOCK:
				PinLock.actionPinLock(mContext);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Compared with "MIUI" after a capture. When the display id contains it, the camera is not
	 * reopened for another shot.
	 */
	private String mDISPLAY = Build.DISPLAY;
	
	/**
	 * Order matters. The preferences must load before the user name builds localStorePath, and the
	 * thumbnail path must exist before controlInit hands it to the adapter. mFileListListener and
	 * the views must exist before changeServerPath, which writes to both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIntetn_activity = getIntent();
		mNornevikPre = AppInitializer.getInstance().getNornevikPreference();
		mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
		mFileListListener = new FileListListener();
		mDownLoadFileListener = new DownLoadFileListener();
		mUploadFileListener = new UploadFileListener();
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.file_list_title);
		// The per-user local mirror, with a hidden thumbnail folder inside it.
		localStorePath =  Const.PATH_DIR_ROOT
				+ "/" + mUserInfoPre.getUserInfo().getUsername();
		thumbnailPath = localStorePath + "/" + ".thumbnail";
		operation_name = new String[]{
				getString(R.string.operation_delete), 
				getString(R.string.operation_move),
				getString(R.string.operation_copy)};
		createThumbnailFolder(thumbnailPath);
		controlInit();
		preferenceInit();
		// Reopens the folder the user last viewed. Nornevik.CurrentPath is updated on every path
		// change and reset to the root on exit.
		changeServerPath(false,false,Nornevik.CurrentPath,null);
		restartService();		
		NornevikService.loadPushMessage(mContext);
		NornevikService.pushMessatgeHint(mContext);
		// A launch from a notification or invite posts the follow-up action so it runs after
		// onCreate returns.
		if (mIntetn_activity != null
				&& mIntetn_activity.hasExtra(EXTRA_ACTION_ACTIVITY)) {
			mHandler.sendEmptyMessage(HANDLER_ACTION_ACTIVITY);
		}
		// Only the first creation in the process runs the media and statistics thread and the
		// upgrade check, because FristRun is cleared below.
		if (Nornevik.FristRun) {
			uploadStatistics(0);
			mHandler.sendEmptyMessage(HANDLER_GET_UPDATE_INFO);
		}
		NornevikController.getInstance().statisticsOpen();
		// The PIN screen appears when a PIN is enabled and set, and only on a first run or when
		// AppRun is false.
		boolean isOpen = mUserInfoPre.getUserSettingInfo().isPin_open();
		if(isOpen && mUserInfoPre.getUserSettingInfo().getPinPassword() != null){
			if(Nornevik.FristRun||!Nornevik.AppRun){
				mHandler.sendEmptyMessage(HANDLER_ACTION_PINLOCK);
			}
		}
		Nornevik.FristRun = false;
	}

	@Override
	protected void onPause() {
		// Callbacks stop reaching this screen while it is hidden. refreshList tells onResume that
		// the adapter must refresh.
		super.onPause();
		refreshList = true;
		NornevikController.getInstance().removeListener(mFileListListener);
		DownloadTask.getInstance().removeListener(mDownLoadFileListener);
		UploadTask.getInstance().removeListener(mUploadFileListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mUserInfoPre.save();
	}

	@Override
	protected void onStart() {
		super.onStart();
		int netStete = AppInitializer.getInstance().getNetworkStatus()
				.getNetWorkState();
		setNetworkState(netStete);
	}

	@Override
	public void onResume() {
		// Listeners are added again here as the counterpart of onPause. The adapter then gets the
		// refresh flag and the local path, and redraws.
		super.onResume();
		NornevikController.getInstance().addListener(mFileListListener);
		DownloadTask.getInstance().addListener(mDownLoadFileListener);
		UploadTask.getInstance().addListener(mUploadFileListener);
		fileListAdapter.setRefreshList(refreshList);
		fileListAdapter.setLocalStorePath(localStorePath);
		fileListAdapter.notifyDataSetChanged();
		refreshList = false;
		// A new-media prompt that was open when the screen was left is dismissed and shown again.
		if(dialog_exist_new_media != null && dialog_exist_new_media.isShowing()){
			dialog_exist_new_media.dismiss();
			dialog_exist_new_media.show();
		}
				
		if(mIsConnection){
			startLoadThumbnail();
		}
	
	}

	@Override
	public void onDestroy() {
		// Stops push-message handling and any bind still running. The stop flag is set before the
		// task is interrupted.
		super.onDestroy();

		NornevikService.unLoadPushMessage(mContext);
		NornevikService.unPushMessatgeHint(mContext);
		cancelbindData();
		AndroidUtils.cancelTaskInterrupt(mBindDataTask);
		mBindDataTask = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("unused")
	private void setNetworkState(int state) {
		// Sent through mHandler because connectionStateChanged may run off the UI thread, while
		// netMode must change on it.
		Message msg = new Message();
		msg.what = HANDLER_SET_NETWORK_STATE;
		msg.getData().putInt("state", state);
		mHandler.sendMessage(msg);
	}

	private void changeNetworkState(int state) {
		// 3, 2 and 1 show the 3G, GPRS and Wi-Fi labels, -1 shows not connected and 0 shows
		// unknown. Any other value leaves the label as it is.
		switch (state) {
		case 3:
			netMode.setText(R.string.connect_mode_link_3g);
			break;
		case 2:
			netMode.setText(R.string.connect_mode_link_gprs);
			break;
		case 1:
			netMode.setText(R.string.connect_mode_link_wifi);
			break;
		case -1:
			netMode.setText(R.string.connect_mode_unlink);
			break;
		case 0:
			netMode.setText(R.string.connect_mode_unknown);
			break;
		}
	}
	
	@SuppressWarnings("unused")
	private void showErrorInfo(String info){
		Message msg = mHandler.obtainMessage();
		msg.what = HANDLER_ERROR;
		msg.getData().putString("info", info);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Builds and shows the toast directly, so unlike the other two overloads it must be called on
	 * the UI thread.
	 */
	private void showToast(int fromatStringId,String params){
		String info = getString(fromatStringId);
		info = String.format(info, params);
		Toast.makeText(FileList.this, info, Toast.LENGTH_SHORT).show();
		
	}
	
	private void showToast(int stringId){
		// Only the string id is sent, and mHandler shows the toast, so this overload can be called
		// from any thread.
		Message msg = mHandler.obtainMessage();
		msg.getData().putInt("stringId",stringId);
		msg.what = HANDLER_SHOW_TOAST;
		mHandler.sendMessage(msg);
	}	
	
	private void showToast(String message){
		Message msg = mHandler.obtainMessage();
		msg.getData().putString("message",message);
		msg.what = HANDLER_SHOW_TOAST_STR;
		mHandler.sendMessage(msg);
	}
	
	private void openFile(String filePath){
		// Sent through mHandler so that the download listener can open a finished file from
		// whatever thread reports it.
		Message sMessage = mHandler.obtainMessage();
		sMessage.getData().putString("data",filePath);
		sMessage.what = HANDLER_OPEN_FILE;
		mHandler.sendMessage(sMessage);
	}
	
	/**
	 * 关闭进度框到通知对象
	 * */
	private void dismissProgress(int progressId) {
		// Removes every pending show message of any progress id, so a show still in the queue
		// cannot appear after this dismiss. When the dialog was never created, the removal alone
		// is enough and nothing is sent.
		mHandler.removeMessages(HANDLER_SHOW_PROGRESS);
		if (!isProgressAbsent(progressId)) {
			Message msg = new Message();
			msg.what = HANDLER_DISMISS_PROGRESS;
			msg.getData().putInt("progressId",progressId);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 判断进度框是否存在
	 * */
	private boolean isProgressAbsent(int progressId) {
		// True when the progress UI for this id is absent: the dialog field is null, or the title
		// bar spinner is INVISIBLE. showProgress posts only when this is true and dismissProgress
		// only when it is false, so each kind of progress is shown at most once.
		switch (progressId) {
		case PROGRESS_MAKE_DIR:
			if (progress_make_dir == null) {
				return true;
			}
			break;
		case PROGRESS_RENAME:
			if (progress_rename == null) {
				return true;
			}
			break;
		case PROGRESS_FILE_OPERATION:
			if (progress_file_operation == null) {
				return true;
			}
			break;
		case PROGRESS_GET_SHARE_IMAGE:
			if (progress_get_share_image == null) {
				return true;
			}
			break;
		case PROGRESS_GET_FILE_LIST:
			if (progress_get_file_list == null) {
				return true;
			}
			break;
		case PROGRESS_REFRESH_DATA:
			if (pbRefreshData.getVisibility() == View.INVISIBLE) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * 关闭进度框
	 * */
	private void dismissProgressDialog(int progressId) {
		// Setting the field to null after dismissing lets isProgressAbsent report the id as free
		// again, so the next showProgress can create a new dialog. A dialog that is no longer
		// showing is left in its field.
		switch (progressId) {
		case PROGRESS_MAKE_DIR:
			if (progress_make_dir != null && progress_make_dir.isShowing()) {
				progress_make_dir.dismiss();
				progress_make_dir = null;
			}
			break;
		case PROGRESS_RENAME:
			if (progress_rename != null && progress_rename.isShowing()) {
				progress_rename.dismiss();
				progress_rename = null;
			}
			break;
		case PROGRESS_FILE_OPERATION:
			if (progress_file_operation != null
					&& progress_file_operation.isShowing()) {
				progress_file_operation.dismiss();
				progress_file_operation = null;
			}
			break;
		case PROGRESS_GET_SHARE_IMAGE:
			if (progress_get_share_image != null
					&& progress_get_share_image.isShowing()) {
				progress_get_share_image.dismiss();
				progress_get_share_image = null;
			}
			break;
		case PROGRESS_GET_FILE_LIST:
			if (progress_get_file_list != null
					&& progress_get_file_list.isShowing()) {
				progress_get_file_list.dismiss();
				progress_get_file_list = null;
			}
			break;
		case PROGRESS_REFRESH_DATA:
			pbRefreshData.setVisibility(View.INVISIBLE);
			break;
		}

	}

	/**
	 * 显示进度框到通知对象
	 * */
	private void showProgress(int progressId, String info) {		
		// Sends the show request only when no dialog exists for the id, so repeated calls while
		// one is open do nothing.
		if (isProgressAbsent(progressId)) {
			Message msg = new Message();
			msg.what = HANDLER_SHOW_PROGRESS;
			msg.getData().putInt("progressId",progressId);
			msg.getData().putString("info",info);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 显示进度框
	 * */
	private void showProgressDialog(int progressId, String info) {
		// Every dialog is indeterminate and can be cancelled. All but the file-operation dialog
		// report cancels to onCancel, which handles only the file-list one.
		switch (progressId) {
		case PROGRESS_MAKE_DIR:
			progress_make_dir = ProgressDialog.show(FileList.this, null, info,
					true, true);
			progress_make_dir.setOnCancelListener(this);
			break;
		case PROGRESS_RENAME:
			progress_rename = ProgressDialog.show(FileList.this, null, info,
					true, true);
			progress_rename.setOnCancelListener(this);
			break;
		case PROGRESS_FILE_OPERATION:
			progress_file_operation = ProgressDialog.show(FileList.this, null,
					info, true, true);
			break;
		case PROGRESS_GET_SHARE_IMAGE:
			progress_get_share_image = ProgressDialog.show(FileList.this, null,
					getString(R.string.share_get_image), true, true);
			progress_get_share_image.setOnCancelListener(this);
			break;
		case PROGRESS_GET_FILE_LIST:
			progress_get_file_list = ProgressDialog.show(FileList.this, null,
					getString(R.string.progress_get_file_list), true,
					true);
			progress_get_file_list.setOnCancelListener(this);
			break;
		case PROGRESS_REFRESH_DATA:
			pbRefreshData.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * True when the last bind found no provider rows for this folder. The server listing is then
	 * streamed straight into the adapter by newFileInfoCallback, and the empty view may be shown.
	 */
	private boolean dirIsNull;
	
	/**
	 * 更改显示路径
	 * */
	private void changeServerPath(boolean back,boolean home, String path, FileInfo parentNode) {
		// Each path change first stops everything still working on the old folder: the listener
		// flag, the thumbnail and file-list commands, the local bind and the image loader. Only
		// then is a new BindDataTask started. If the old work were left running, its results
		// could be bound under the new folder.
		folderisNull.setVisibility(View.GONE);
		viewFolderNull.setVisibility(View.GONE);
		dirIsNull = false;
		dismissProgress(PROGRESS_REFRESH_DATA);
		mFileListListener.cancelloadfilelist = true;
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
		cancelbindData();
		AsyncLoadImage.getInstance().clear();
		// New path, worked through. Home gives "/". Back from "/a/b" finds the last slash at 2 and
		// gives "/a". Back from "/a" finds it at 0 and gives "/". Otherwise the given path is
		// used.
		if (home) {
			serverPath = "/";
		} else if (back) {
			int pos = serverPath.lastIndexOf("/");
			if (pos == 0) {
				serverPath = "/";
			} else {
				serverPath = serverPath.substring(0, pos);
			}
		} else {
			serverPath = path;
		}
		Nornevik.CurrentPath = serverPath;
		// Hashed with the same fingerprint that newFileInfoCallback and DownloadDir use for node
		// ids, so fpid in the provider matches this value.
		parentNodeID = Common.computeFingerprint(serverPath);
		sortColumnName = "fname";
		sortIsAsc = true;
		// A folder opened from the list brings its own FileInfo. Back, home and restored paths
		// load it from the provider. addParentNode uses it as the back entry.
		if(parentNode == null){
			this.parentNode = NornevikContent.File.loadNode(this,parentNodeID);
		}else{
			this.parentNode = parentNode;	
		}
		showProgress(PROGRESS_REFRESH_DATA, null);
		mBindDataTask = new BindDataTask();
		// true makes onPostExecute go on to startGetData and fetch the server listing after the
		// local rows are shown.
		mBindDataTask.execute(true);
	}
	
	private void cancelbindData(){
		// Only sets the flag. The running task checks it while parsing and in onPostExecute.
		mcancelbindData = true;
	}
	
	/**
	 * 重新绑定本地数据
	 * */
	private void bindLocalPath() {
		// Stops the same work as changeServerPath but keeps the path, the sort and the image
		// cache. execute(false) rebinds only from the provider and then loads thumbnails, with no
		// server fetch.
		folderisNull.setVisibility(View.GONE);
		viewFolderNull.setVisibility(View.GONE);
		dirIsNull = false;
		dismissProgress(PROGRESS_REFRESH_DATA);
		mFileListListener.cancelloadfilelist = true;
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
		cancelbindData();
		showProgress(PROGRESS_REFRESH_DATA, null);
		mBindDataTask = new BindDataTask();
		mBindDataTask.execute(false);
	}
	/**
	 * 
	 * @param showProgress 是否显示进度框
	 */
	private void startGetData(boolean showProgress) {
		// Online, this shows the title spinner, optionally the modal list progress, and asks the
		// controller for the listing at offset 0 with the folder's known modify time. Offline, it
		// shows the not-loaded text and closes both progress indicators.
		if (mIsConnection) {
			if(showProgress){
				showProgress(PROGRESS_GET_FILE_LIST, null);
			}
			folderisNull.setVisibility(View.GONE);
			viewFolderNull.setVisibility(View.GONE);		
			showProgress(PROGRESS_REFRESH_DATA, null);
			NornevikController.getInstance().loadFileList(serverPath, 0,
					parentNodeModifyTime);
		} else {
			dir_null_type = 1;
			mHandler.sendEmptyMessage(HANDLER_SHOW_NULL_DIR);
			dismissProgress(PROGRESS_REFRESH_DATA);
			dismissProgress(PROGRESS_GET_FILE_LIST);
		}
	}

	/**
	 * Time of the last item tap, used by onItemClick to drop rapid repeat taps.
	 */
	private long lastTime;

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Taps less than 500 ms after the previous one are dropped, and each dropped tap still
		// moves lastTime. Taps at 0, 300 and 600 ms: only the first runs, because 600 minus 300 is
		// still under 500.
		long currentTime = System.currentTimeMillis();
		if(currentTime -lastTime < 500){
			lastTime = currentTime;
			return;
		}else{
			lastTime = currentTime;
		}
		
		if (fileListAdapter.getCount() == 0) {
			return;
		}
		FileInfo item = fileListAdapter.getItem(position);
		if(item==null){return;}
		// 如果在多选模式下
		if (operationlayout.getVisibility() == View.VISIBLE) {
			if (fileListAdapter.getSelectedItems().contains(item)) {
				fileListAdapter.getSelectedItems().remove(item);
			} else {
				fileListAdapter.getSelectedItems().add(item);
			}
			fileListAdapter.notifyDataSetChanged();
		} else {
			// The back entry goes up one level. Any other folder opens with its own FileInfo as
			// the new parent node.
			if (item.getFileType() == FileInfo.DIR) {// 文件夹
				if(item.getIsBack()){
					changeServerPath(true,false,null,null);
				}else{
					changeServerPath(false,false,item.getFullPath(),item);
				}
			} else if (item.getFileType() == FileInfo.FILE) {// 文件
				// File taps do nothing while a move or copy is waiting to be pasted.
				if (pastelayout.getVisibility() == View.VISIBLE) {
					return;
				}
				// Images open in the viewer with the whole adapter list. Downloads and the list
				// and thumbnail commands are stopped first.
				if (FileType.getFileType(item.getFileName()).equals("image")) {
					NornevikService.stopDownloadTask(this);
					NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
					NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
					cancelbindData();
					Intent intent = new Intent(this, ViewImage.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					bundle.putString("nid", item.getNodeID());
					bundle.putParcelableArrayList("data",
							fileListAdapter.getAllItem());
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					// The connection is checked before the local copy, so even a file already on
					// the card cannot be opened from a tap while offline.
					if (!mIsConnection) {
						showToast(R.string.net_error);
						return;
					}
					// Local copy, worked through. If a task for the node is queued, the user is
					// told it is syncing. If the sizes match, for example both 1000, the file
					// opens. A size of 800 against 1000 opens the local-is-new dialog. With no
					// local copy the file downloads.
					String path = localStorePath +  item.getFullPath();
					File file = new File(path);
					if (file.exists() && file.length() > 0) {
						if (NornevikContent.Task.taskExist(this, item.getNodeID(),false)) {
							showToast(R.string.message_operation_sync_file);
						} else if (file.length() == item.getFileLength()) { // 文件存在
							Util.openFile(path, this);
						} else {
							needOpenFile = item;
							downloadArray = new FileInfo[] { item };
							showDialog(DIALOG_LOCAL_IS_NEW);
						}
					} else {
						// The first missing file asks for confirmation and becomes the file to
						// open. Later taps queue the download without opening anything.
						if (isFirstDownload) {
							downloadArray = new FileInfo[] { item };
							showDialog(DIALOG_FIRST_DOWNLOAD);
							isFirstDownload = false;
							if (needOpenFile == null) {
								needOpenFile = item;
							}
						} else {
							download(new FileInfo[] { item }, null, false);
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu during multi-select or paste mode, or for the back entry.
		if ((operationlayout.getVisibility() == View.VISIBLE)
				|| (pastelayout.getVisibility() == View.VISIBLE)) {
			return;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FileInfo finfo = (FileInfo) fileListView.getAdapter().getItem(
				info.position);
		if(finfo.getIsBack()){
			return;
		}
		if (finfo.getFileType() == FileInfo.DIR) {
			menu.setHeaderTitle(finfo.getFileName());
			getMenuInflater().inflate(R.menu.folder_list_menu, menu);
			// Offline folders keep only the first menu item enabled, starting the disable loop at
			// 1.
			if (!mIsConnection) {
				for (int i = 1; i < menu.size(); i++) {
					menu.getItem(i).setEnabled(false);
				}
			}
		} else if (finfo.getFileType() == FileInfo.FILE) {
			menu.setHeaderTitle(finfo.getFileName());
			getMenuInflater().inflate(R.menu.file_list_menu, menu);
			String path = localStorePath + finfo.getFullPath();
			File file;
			if(Common.isSDCardAvailable()){
				file = new File(path);
			}else{
				file = null;
			}
			// Weibo sharing is offered only for jpg, gif, jpeg and png names, compared in lower
			// case.
			String ext = Common.getFileExteNodot(finfo.getFileName())
					.toLowerCase();
			if (!ext.equals("jpg") && !ext.equals("gif") && !ext.equals("jpeg")
					&& !ext.equals("png")) {
				menu.removeItem(R.id.menu_share_image_by_weibo);
			}
			
			// Online, the download item is hidden when the local copy has the same size and the
			// same modified time as the server entry. Without a local copy, the two local-file
			// items are hidden.
			if (mIsConnection) {
				if (file != null && file.exists()) {//存在
					if(file.length() == finfo.getFileLength()){
						if(file.lastModified() == finfo.getLastModifyDate()){//文件没修改
							menu.removeItem(R.id.menu_download_file);
						}
					}
				} else {
					menu.removeItem(R.id.menu_delete_local_file);
					menu.removeItem(R.id.menu_upload_local_file);
				}
			} else {
				// Offline, a local copy leaves only open and local delete enabled. With no copy
				// the menu is cleared and an error toast is shown instead.
				if (file != null && file.exists()) { // 存在
					for (int i = 0; i < menu.size(); i++) {
						menu.getItem(i).setEnabled(false);
					}

					menu.findItem(R.id.menu_open_file).setEnabled(true);
					menu.findItem(R.id.menu_delete_local_file).setEnabled(true);
				} else {
					menu.clear();
					showToast(R.string.net_error);
				}
			}
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		FileInfo finfo = fileListAdapter.getItem(info.position);
		// Weibo share: if both cached pictures for the gcid exist they are shared at once.
		// Otherwise shareFile is kept and a type 2 thumbnail load starts, and
		// loadThumbnailCallBack finishes the share.
		switch (item.getItemId()) {
		case R.id.menu_share_image_by_weibo:// 分享图片到微博
			if (!mIsConnection) {
				showToast(R.string.net_error);
				break;
			}

			// Both file names are built from fixed prefixes and the file's gcid, and
			// loadThumbnailCallBack builds them the same way.
			String path = thumbnailPath + "/" + "KT2"
					+ finfo.getGcid() + ".jpg";
			if (new File(path).exists()) {
				String iconPath = thumbnailPath + "/"
						+ "KT2I"
						+ finfo.getGcid() + ".jpg";
				if (new File(iconPath).exists()) {
					Message msg = new Message();
					msg.getData().putString("icon", iconPath);
					msg.getData().putString("path", path);
					msg.what = HANDLER_SHARE_TO_WEIBO;
					mHandler.sendMessage(msg);
					break;
				}
			}

			shareFile = finfo;
			HashMap<Integer, FileInfo> thumbnailMap = new HashMap<Integer, FileInfo>();
			thumbnailMap.put(0, finfo);
			NornevikController.getInstance().loadThumbnail(
					mUserInfoPre.getUserInfo().getUid(),
					mUserInfoPre.getUserInfo().getSid(), thumbnailMap,
					2, thumbnailPath);
			break;
		case R.id.menu_share_by_email://分享文件到邮箱
		{
				// EmailShare gets the file's host id, size, name and gcid with the user's uid, sid
				// and name. It does not need a local copy.
				Intent intent = new Intent(this, EmailShare.class);
				Bundle bundle = new Bundle();
				bundle.putInt("hostId", finfo.getHostId());
				bundle.putLong("fileSize",finfo.getFileLength());
				bundle.putString("fileName",finfo.getFileName());
				bundle.putString("gcid",finfo.getGcid());
				bundle.putString("uid",mUserInfoPre.getUserInfo().getUid());
				bundle.putString("sid",mUserInfoPre.getUserInfo().getSid());
				bundle.putString("userName",mUserInfoPre.getUserInfo().getUsername());
				intent.putExtras(bundle);
				startActivity(intent);
		}
			break;
		case R.id.menu_open_file://打开文件
			// A non-empty local copy opens at once. Otherwise the file downloads, a toast warns if
			// other downloads are running, and the file becomes the one to open unless another is
			// already waiting.
			String sPath = localStorePath + finfo.getFullPath();
			File sFile = new File(sPath);
			if (sFile.exists() && sFile.length() > 0) {
				Util.openFile(sPath, this);
				return true;
			}else{
				if(DownloadTask.getInstance().getTotalSize() > 0){
					showToast(R.string.message_download_not_open);
				}
				if(needOpenFile == null){
					needOpenFile = finfo;
				}
				download(new FileInfo[] { finfo }, null, false);
			}
			break;
		// Folders are listed on the server by DownloadDir, and their direct files are then
		// downloaded. Single files go straight to download.
		case R.id.menu_download_file:// 下载文件
			if (finfo.getFileType() == FileInfo.DIR) {// 文件夹：DownloadDir 取其文件再下载
				(mDownloadDir = new DownloadDir()).execute(finfo.getFullPath());
				break;
			}
			download(new FileInfo[] { finfo }, null, false);
			break;
		case R.id.menu_delete_local_file:// 删除本地文件
			selectedItems.clear();
			selectedItems.add(finfo);
			showDialog(DIALOG_DELETE_LOCAL_FILE);
			break;
		case R.id.menu_upload_local_file:// 上传本地文件
			uploadLocalFile(finfo);
			break;
		case R.id.menu_open_dir:// 浏览文件夹
			changeServerPath(false,false,finfo.getFullPath(),finfo);
			break;

		default:
			// The remaining items change the server. They act only when online and always on just
			// the long-pressed item.
			if (mIsConnection) {
				selectedItems.clear();
				selectedItems.add(finfo);

				switch (item.getItemId()) {
				case R.id.menu_move_file:// 移动文件
				case R.id.menu_move_dir:// 移动文件夹
					fileOperationType = TYPE_MOVE;
					openPastePanel();// 进入粘贴模式
					break;
				case R.id.menu_copy_file:// 复制文件
				case R.id.menu_copy_dir:// 复制文件夹
					fileOperationType = TYPE_COPY;
					openPastePanel();// 进入粘贴模式
					break;
				case R.id.menu_rename_file:// 重命名文件
				case R.id.menu_rename_dir:// 重命名文件夹
					renameFileName = finfo.getFileName();
					showDialog(DIALOG_RENAME);
					break;
				case R.id.menu_delete_file:// 删除文件
				case R.id.menu_delete_dir:// 删除文件夹
					fileOperationType = TYPE_DELETE;
					showDialog(DIALOG_FILE_OPERATION);
					break;
				}
			}
			break;
		}
		// The superclass result is returned even for items handled above.
		return super.onContextItemSelected(item);
	}

	private void createThumbnailFolder(String path) {
		if(Common.isSDCardAvailable()){
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}

	/**
	 * 控件对象实例化
	 * */
	private void controlInit() {
		// The list and the grid share one adapter and the same listeners, so switching views keeps
		// the data and the selection.
		inflater = LayoutInflater.from(this);

		fileListAdapter = new FileListAdapter(this);
		fileListView = (ListView) findViewById(R.id.file_listview);
		fileListAdapter.setLocalThumbnailPath(thumbnailPath);
		fileListView.setAdapter(fileListAdapter);
		fileListView.setOnItemClickListener(this);
		fileListView.setOnCreateContextMenuListener(this);
		fileListView.setOnScrollListener(this);

		fileGridView = (GridView) findViewById(R.id.file_gridview);
		fileGridView.setAdapter(fileListAdapter);
		fileGridView.setOnItemClickListener(this);
		fileGridView.setOnCreateContextMenuListener(this);
		fileGridView.setOnScrollListener(this);

		currPath = (TextView) findViewById(R.id.curr_path);
		netMode = (TextView) findViewById(R.id.net_mode);
		folderisNull = (TextView) findViewById(R.id.folder_is_null_text);
		folderisNull.setOnClickListener(this);
		viewFolderNull = findViewById(R.id.folder_is_null_view);
		pbRefreshData = (ProgressBar) findViewById(R.id.progressBar_title);

		btnChoiceMode = (Button) findViewById(R.id.btn_multichoice);
		btnChoiceMode.setOnClickListener(this);

		btnOpenCamera = (Button) findViewById(R.id.btn_camera);
		btnOpenCamera.setOnClickListener(this);

		btnSort = (Button) findViewById(R.id.btn_sort);
		btnSort.setOnClickListener(this);

		btnChangeView = (Button) findViewById(R.id.btn_change_view);
		btnChangeView.setOnClickListener(this);

		operationlayout = (LinearLayout) findViewById(R.id.linear_operation);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnMove = (Button) findViewById(R.id.btn_move);
		btnCopy = (Button) findViewById(R.id.btn_copy);
		btnDownload = (Button) findViewById(R.id.btn_download);
		btnSelectAll = (Button) findViewById(R.id.btn_select_all);
		btnAntiSelect = (Button) findViewById(R.id.btn_anti_select);
		btnCancelSelect = (Button) findViewById(R.id.btn_cacel_select);
		btnCloseSelect = (Button) findViewById(R.id.btn_close_select);
		btnDelete.setOnClickListener(this);
		btnMove.setOnClickListener(this);
		btnCopy.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnAntiSelect.setOnClickListener(this);
		btnCancelSelect.setOnClickListener(this);
		btnCloseSelect.setOnClickListener(this);

		pastelayout = (LinearLayout) findViewById(R.id.linear_paste);
		btnPaste = (Button) findViewById(R.id.btn_paste);
		btnClosePaste = (Button) findViewById(R.id.btn_close_paste);
		btnPaste.setOnClickListener(this);
		btnClosePaste.setOnClickListener(this);

		makeDirView = inflater.inflate(R.layout.make_dir, null);
		renameView = inflater.inflate(R.layout.rename, null);
		promptViewFileExists = inflater.inflate(R.layout.prompt, null);
		promptViewExitApp = inflater.inflate(R.layout.prompt, null);
		
	}

	private void preferenceInit() {
		if ((mUserInfoPre.getUserSettingInfo().getShortUrl() == null)
				&& (mUserInfoPre.getUserInfo().getUsername() != null)) {
			// The short URL is fetched once, when none is stored and a user name exists. The
			// thread sends the result to mHandler, which saves it.
			new GetShortUrlThread().start();		
		}
	}

	private void download(FileInfo[] infos,String dirPath,boolean modifyFile) {
		// TaskController answers on taskHandler with the tasks and whether the user must confirm
		// use of the mobile network.
		TaskController.getInstance().downloadFiles(infos, localStorePath, dirPath, modifyFile, taskHandler);
	}

	private void upload(String[] filePath, boolean isUpToPhoto,boolean isNewPhoto,boolean modifyFile) {
		if (filePath == null) return;
		if(!Common.isSDCardAvailable()){
			showToast(R.string.sdcard_err);
		}else{
			uploadFilePath = filePath;
			if (mIsConnection) {
				// Photos from the camera go to the fixed album folder. Everything else goes to the
				// folder on screen.
				String targetPath = isUpToPhoto ? "/手机相册" : serverPath;
				TaskController.getInstance().uploadFiles(filePath, targetPath, isNewPhoto, modifyFile, taskHandler);
				dirName = "";
			} else {
				showToast(R.string.net_error);
			}
		}
	}

	private void uploadLocalFile(FileInfo info) {
		String path = localStorePath + info.getFullPath();
		// modifyFile is true, so a successful upload of a file in this folder makes
		// UploadFileListener rebind from the provider.
		upload(new String[] { path }, false,false,true);
	}

	private void upload() {
		// Works through mTasks from currUploadIndex. The index is raised before each task is
		// handled, so after a stop at task i it already points to i+1 and the next run resumes
		// after the file asked about.
		if (mTasks == null || mTasks.size() == 0)
			return;
		for (int i = currUploadIndex; i < mTasks.size(); i++) {
			currUploadIndex++;
			NornevikContent.Task sTask = mTasks.get(i);
			if (sTask == null) continue;
			// A file that exists on the server makes the loop stop and ask when no answer is
			// remembered, queue it after a cover answer, or skip it after a keep answer. New files
			// are always queued.
			if (NornevikContent.File.fileExist(this, sTask.nodeID)) {
				switch (currUploadOperation) {
				case 0:
					currUploadTask = sTask;
					showDialog(DIALOG_SERVER_FILE_EXISTS);
					return;
				case UPLOAD_COVER:
					needAddTasks.add(mTasks.get(i));
					break;
				default:
					break;
				}
			} else {
				needAddTasks.add(sTask);
			}
		}
		// Three tasks where only the second exists: the first is queued and the loop stops with
		// the index at 2. If the user covers, that task is added and the loop resumes at the
		// third. At the end everything queued is handed over and the state is reset.
		if (needAddTasks.size() > 0) {
			NornevikService.addUploadTask(this, needAddTasks);
		}
		currUploadIndex = 0;
		currUploadOperation = 0;
		currUploadTask = null;
		mTasks.clear();
	}
	/**
	 * 非WiFi网络下，文件超过1M时不再继续拍摄
	 * @param fPath 文件路径
	 * @return boolean
	 */
	private boolean canTakeNewMedia(String fPath){
		// Network states above 1 are the mobile ones in changeNetworkState. On those, a capture
		// larger than TaskController.GPRS_SIZE ends continuous shooting.
		if((AppInitializer.getInstance().getNetworkStatus().getNetWorkState()) > 1){
			
			File sFile = new File(fPath);
			if(sFile.exists()){
				if(sFile.length() > TaskController.GPRS_SIZE){
					return false;
				}
			}
		}
		return true;
	}

	private String getParentFolderId() {
		// Below the root, adapter position 0 is the back entry, which holds the current folder's
		// node, so its id is the paste target. At the root the root id is used.
		return serverPath.length() > 1 ? fileListAdapter.getAllItem().get(0).getNodeID() : DIR_ROOT_NID;
	}
	
	/**
	 * Only replies from TaskController arrive here. The data holds a mobile-network flag, a task
	 * type and the tasks.
	 */
	Handler taskHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TaskController.HANDLER_GPRS_PROMPT:// 确认网络是否是wifi
				// Cleared for each new batch so that upload() starts collecting from empty.
				if (needAddTasks != null)
					needAddTasks.clear();
				boolean gprs = msg.getData().getBoolean("gprs");
				mState = msg.getData().getInt("type");
				mTasks = msg.getData().getParcelableArrayList("data");
				// On a mobile network the tasks wait in mState and mTasks until the prompt is
				// answered. Otherwise downloads are queued at once and uploads go through the
				// exists check in upload().
				if (gprs) { // 不是wifi，但允许在gprs下操作
					showDialog(DIALOG_GPRS_PROMPT);
				} else {
					if (mTasks != null && mTasks.size() > 0) {
						switch (mState) {
						case NornevikContent.Task.TYPE_DOWNLOAD:// 下载
							NornevikService.addDownloadTask(FileList.this, mTasks);
							break;
						case NornevikContent.Task.TYPE_UPLOAD:// 上传
							upload();
							break;
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * Upload tasks collected by upload() and the file-exists dialog, and sent to the service when
	 * the loop ends.
	 */
	private ArrayList<NornevikContent.Task> needAddTasks = new ArrayList<NornevikContent.Task>();

	/**
	 * 按钮动作事件
	 * */
	public void onClick(View v) {
		// Dispatches by comparing v with the stored buttons and with the empty-folder text.
		if (v == btnChoiceMode) {
			if (operationlayout.getVisibility() == View.VISIBLE) {
				closeOperationPanel();
			} else {
				if(!mIsConnection){
					showToast(R.string.net_error);
					return;
				}
				// Below the root, position 0 is the back entry, so the panel needs more than one
				// item. At the root a single item is enough.
				if(!parentNodeID.equals(DIR_ROOT_NID)){
					if (fileListAdapter.getCount() > 1) {
						openOperationPanel();
					}					
				}else{
					if (fileListAdapter.getCount() > 0) {
						openOperationPanel();
					}		
				}

			}
		} else if (v == btnChangeView) {
			// Switches between list and grid and moves the first visible position across, so the
			// same part of the folder stays on screen.
			if (list_type == 1) {
				fileListView.setVisibility(View.GONE);
				fileGridView.setVisibility(View.VISIBLE);
				fileGridView.requestFocus();
				fileGridView.setSelection(fileListView.getFirstVisiblePosition());
			} else {
				fileGridView.setVisibility(View.GONE);
				fileListView.setVisibility(View.VISIBLE);
				fileGridView.requestFocus();
				fileListView.setSelection(fileGridView
						.getFirstVisiblePosition());
			}
			fileListAdapter
			.setListType((list_type == 1) ? 2
					: 1);
			list_type = (list_type == 1) ? 2
					: 1;
		} else if (v == btnOpenCamera) {
			takePhoto();
		} else if (v == btnSort) {
			showDialog(DIALOG_SORT_TYPE_SELECT);

		} else if (v == btnMove || v == btnCopy || v == btnDelete
				|| v == btnDownload) {
			// Copies the adapter's selection into selectedItems, which every later step uses.
			selectedItems.clear();
			for (int i = 0; i < fileListAdapter.getSelectedCount(); i++) {
				selectedItems.add(fileListAdapter.getSelectedItems().get(i));
			}
	
			// More than 1000 items are refused, and the toast gives the excess: 1005 selected
			// gives "5".
			int count = selectedItems.size();
			if (count > 1000){
				showToast(R.string.message_selected_over_bound, ""+(count-1000) );
				return;
			}
			if (count < 1) {
				showToast(R.string.message_no_file_selected);
				return;
			}
			// The selection panel closes and single choice returns before the operation starts,
			// whatever the operation is.
			operationlayout.setVisibility(View.GONE);
			fileListAdapter.setChoiceMode(FileListAdapter.CHOICE_MODE_SINGLE);
			if (v == btnMove) {// 移动文件
				fileOperationType = TYPE_MOVE;
				openPastePanel();
			} else if (v == btnCopy) {// 复制文件
				fileOperationType = TYPE_COPY;
				openPastePanel();
			} else if (v == btnDelete) {// 删除文件
				fileOperationType = TYPE_DELETE;
				toNodeId = null;// 标记路径
				showDialog(DIALOG_FILE_OPERATION);
			} else if (v == btnDownload) {// 下载文件
				// A single folder in the selection cancels the whole download, because only files
				// can be downloaded from here.
				FileInfo[] array = new FileInfo[selectedItems.size()];
				int index = 0;
				for (FileInfo fileInfo : selectedItems) {
					if (fileInfo.getFileType() == FileInfo.DIR) {
						showToast(R.string.message_error_download_folder);
						return;
					}
					array[index++] = fileInfo;
				}
				download(array, null, false);
			}
		} else if (v == btnSelectAll) {// 全选
			// Select all acts as a toggle. When everything is already selected it clears the
			// selection. The flag tells the adapter whether the view is at the root.
			if (fileListAdapter.getSelectedCount() != fileListAdapter.getCount()) {
				fileListAdapter.selectAllItems(parentNodeID.equals(DIR_ROOT_NID));
			} else {
				fileListAdapter.clearSelectedItems();
				selectedItems.clear();
			}
		} else if (v == btnAntiSelect) {// 反选
			if (fileListAdapter.getSelectedCount() > 0) {
				fileListAdapter.antiSelectedItems(parentNodeID.equals(DIR_ROOT_NID));
			} else {
				fileListAdapter.selectAllItems(parentNodeID.equals(DIR_ROOT_NID));
			}
		} else if (v == btnCancelSelect) {// 取消选择
			fileListAdapter.clearSelectedItems();
			selectedItems.clear();
		} else if (v == btnCloseSelect) {// 关闭选择
			closeOperationPanel();
		} else if (v == btnPaste) {// 粘贴操作
			// Paste first drops null entries, stepping the index back after each removal so no
			// entry is skipped. It stops if nothing is left.
			if ((selectedItems == null) || (selectedItems.size() == 0)) {
				String str = getString(R.string.message_operation_failed);
				str = String.format(str, operation_name[fileOperationType]);
				Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
				return;
			}
			
			for(int i=0;i<selectedItems.size();i++){
				if(selectedItems.get(i) == null){
					selectedItems.remove(i--);
				}
			}
			
			if(selectedItems.size() == 0){
				String str = getString(R.string.message_node_not_exist);
				str = String.format(str, operation_name[fileOperationType]);
				Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 获取当前文件的所属文件夹ID
			String selectNodeParentId = selectedItems.get(0).getParentNodeID();
			// The target is the folder on screen. Moving into the folder the items already sit in
			// is refused by comparing with the first item's parent id.
			toNodeId = getParentFolderId();

			if ((fileOperationType == TYPE_MOVE)
					&& (toNodeId != null && toNodeId.equals(selectNodeParentId))) {
				showToast(R.string.message_to_same_dir);
				return;
			}
			FileInfo fInfo;
			if (fileOperationType == TYPE_MOVE
					|| fileOperationType == TYPE_COPY) {// 判断当前路径有没有被包含在即将移动或复制的文件夹条目里边
				// Walks from the paste target up to the root through parent ids. If any ancestor
				// is one of the selected items, the paste would put a folder inside itself, so it
				// stops. An ancestor the provider does not hold ends the walk.
				String nid = toNodeId;
				while (!nid.equals(DIR_ROOT_NID)) {
					fInfo = NornevikContent.File.loadNode(this,nid);
					if (fInfo == null) break;
					if (selectedItems.contains(fInfo)) {
						if(fInfo.getFileType() == FileInfo.DIR){
							showToast(R.string.message_to_sub_dir);
						}
						return;
					}
					nid = fInfo.getParentNodeID();
				}
			}
			// The confirm dialog's positive button runs fileOperation. The paste bar closes only
			// when the checks above pass.
			showDialog(DIALOG_FILE_OPERATION);
			pastelayout.setVisibility(View.GONE);
		} else if (v == btnClosePaste) {// 关闭粘贴
			pastelayout.setVisibility(View.GONE);
		} else if(v == folderisNull){
			// Only the empty-folder text offers the upload choice. The not-loaded text does
			// nothing when tapped.
			if(dir_null_type == 0){
				showDialog(DIALOG_UPLOAD_SELECT);	
			}
		}
	}

	private void openOperationPanel() {
		// Entering multi-select clears any earlier selection and pending paste and resets the
		// operation to delete.
		fileListAdapter.setChoiceMode(FileListAdapter.CHOICE_MODE_MULTIPLE);
		if (pastelayout.getVisibility() == View.VISIBLE) {
			pastelayout.setVisibility(View.GONE);
		}
		operationlayout.setVisibility(View.VISIBLE);
		selectedItems.clear();
		fileListAdapter.clearSelectedItems();
		fileOperationType = TYPE_DELETE;
		toNodeId = null;
	}

	private void closeOperationPanel() {
		fileListAdapter.setChoiceMode(FileListAdapter.CHOICE_MODE_SINGLE);
		operationlayout.setVisibility(View.GONE);
	}

	private void openPastePanel() {
		pastelayout.setVisibility(View.VISIBLE);
		showToast(R.string.message_have_copyed);
	}

	/**
	 * 弹出框点击
	 * */
	public void onClick(DialogInterface dialog, int which) {
		// Each branch compares dialog with the field that onCreateDialog stored. Dialogs that were
		// not stored never match.
		if (dialog == dialog_make_dir) {// 创建文件夹
			EditText etDirName = (EditText) makeDirView
					.findViewById(R.id.edit_dirname);
			String dirName;
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dirName = etDirName.getText().toString().trim();
				// Names longer than 32 characters are refused. The input is cleared either way so
				// the reused dialog opens empty.
				if (dirName.length() > 32) {
					showToast(R.string.file_name_length_overflow);
				} else {
					makeDir(dirName);
				}
				etDirName.setText("");
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				etDirName.setText("");
				break;
			}
		} else if (dialog == dialog_rename) {// 重命名
			EditText etFileName = (EditText) renameView
					.findViewById(R.id.edit_rename);
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				renameFileNewName = etFileName.getText().toString().trim();
				// Renames selectedItems.get(0), which the context menu set. An unchanged name
				// sends nothing.
				if (!renameFileNewName.equals(renameFileName)) {
					rename(selectedItems.get(0), renameFileNewName);
				}
				etFileName.setText("");
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				etFileName.setText("");
				break;
			}
		} else if (dialog == dialog_file_operation) {// 文件操作
			// The progress dialog goes up before fileOperation. Every path through fileOperation
			// or its callbacks then dismisses it.
			if (which == DialogInterface.BUTTON_POSITIVE
					&& selectedItems.size() > 0) {
				String info = getFormatMessage(
						R.string.progressdialog_file_operate, selectedItems);
				showProgress(PROGRESS_FILE_OPERATION, info);
				fileOperation(fileOperationType);
			}
		} else if (dialog == dialog_delete_local_file) {// 删除本地文件
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Deletes only the card copy under the user's folder. The server file and the
				// provider rows are kept, and the adapter redraws to show the local state.
				String path = Const.PATH_DIR_ROOT
				+ "/" + mUserInfoPre.getUserInfo().getUsername()
				+ selectedItems.get(0).getFullPath();
				if (path != null){
					if(Common.isSDCardAvailable()){
						File file = new File(path);
						if (file.exists()) {
							if (file.delete()) {
								showToast(R.string.message_local_file_operate_del_ok);
								fileListAdapter.notifyDataSetChanged();
							} else {
								showToast(R.string.message_local_file_operate_del_fail);
							}
						}
					}else{
						showToast(R.string.sdcard_err);
					}
				}
			}
		} else if (dialog == dialog_have_new_upgrade) {// 有新版本
			// The Upgrade screen gets the package name and size found by GetUpgradeInfo. Without a
			// card or without that info, the card error toast is shown.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (!Common.isSDCardAvailable() || mUpgradeInfo == null) {
					showToast(R.string.sdcard_err);
				} else {
					Intent intent = new Intent(this, Upgrade.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", mUpgradeInfo.getPackageName());
					bundle.putLong("size", mUpgradeInfo.getPackageLen());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		} else if (dialog == dialog_gprs_prompt) {// Gprs提示框
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Confirming runs the tasks kept from taskHandler: downloads go to the service,
				// and uploads pass through the exists check in upload().
				if (mState == NornevikContent.Task.TYPE_DOWNLOAD) {
					if (mTasks.size() > 0) {
						NornevikService.addDownloadTask(FileList.this, mTasks);
					}
				} else if (mState == NornevikContent.Task.TYPE_UPLOAD) {
					if (mTasks.size() > 0) {
						upload();
					}
				}
			}
		} else if (dialog == dialog_sort_type_select) {// 排序方式
			// List rows 0, 1 and 2 only choose the column: name, size or date. The ascending and
			// descending buttons set the direction and start the sort, so a column picked with no
			// button press is used at the next sort.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:// 升序
				sortIsAsc = true;
				mHandler.sendEmptyMessage(HANDLER_SORT_LIST);
				break;
			case DialogInterface.BUTTON_NEGATIVE:// 降序
				sortIsAsc = false;
				mHandler.sendEmptyMessage(HANDLER_SORT_LIST);
				break;
			case 0:
				sortColumnName = "fname";
				break;
			case 1:
				sortColumnName = "fsize";
				break;
			case 2:
				sortColumnName = "fdate";
				break;
			}
		} else if (dialog == dialog_server_file_exists) {// 服务器文件已存在
			// When checked, the choice also applies to the rest of the batch through
			// currUploadOperation. Either button resumes the loop through mHandler.
			boolean isChecked = ((CheckBox) dialog_server_file_exists
					.findViewById(R.id.cb_promopt_checked)).isChecked();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:// 覆盖
				if (isChecked) {
					currUploadOperation = UPLOAD_COVER;
				}
				needAddTasks.add(currUploadTask);
				mHandler.sendEmptyMessage(HANDLER_UPLOAD_NEXT);
				break;
			case DialogInterface.BUTTON_NEGATIVE:// 忽略
				if (isChecked) {
					currUploadOperation = UPLOAD_KEEP;
				}
				mHandler.sendEmptyMessage(HANDLER_UPLOAD_NEXT);
				break;
			}
		} else if (dialog == dialog_confirm_exit_app) {// 确认退出
			// The checkbox value is saved for next time. When checked, the transfer tasks, the
			// controller, the service and the notifications are all shut down. The stored path
			// goes back to the root before every activity is finished.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				boolean isChecked = ((CheckBox) dialog_confirm_exit_app
						.findViewById(R.id.cb_promopt_checked)).isChecked();
				mUserInfoPre.getUserSettingInfo().setCloseTask(isChecked);
				mUserInfoPre.save();
				Nornevik.CurrentPath = Const.PHONE_ROOT_DIR;
				NornevikService.unautoLogin(getApplicationContext());
				if (isChecked) {
					UploadTask.getInstance().onDestroy();
					DownloadTask.getInstance().onDestroy();
					NornevikController.getInstance().onDestroy();
					NornevikService.stopNornevikService(mContext);
					NornevikNotificationManager.gerInstance().exitApp();
				}
				ActivityMonitor.getInstance().finishActivity();
			}
		} else if (dialog == dialog_exist_new_media) {// 是否上传新多媒体文件
			// Upload sends the paths found by the media scan to the album folder. Never turns off
			// media monitoring. Ignore does nothing.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				upload(photoPaths, true,false,false);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				mUserInfoPre.getUserSettingInfo().setMediaMonitor(false);
			}
		} else if (dialog == dialog_first_download) {
			// Declining the first download also clears the file waiting to be opened.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				download(downloadArray, null,false);
			} else {
				needOpenFile = null;
			}
		} else if (dialog == dailog_local_is_new) {
			// Cover downloads again with modifyFile true and replaces the local copy. Upload sends
			// the local copy, covering on the server, and opens it. Open opens the local copy as
			// it is.
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				download(downloadArray, null,true);
			} else if(which == DialogInterface.BUTTON_POSITIVE){
				// The path is built from the folder on screen. For "/docs" and "a.txt" it is
				// localStorePath + "/docs/a.txt", and at the root localStorePath + "/a.txt".
				String path = localStorePath + serverPath + (serverPath.equals("/") ? "" : "/") + downloadArray[0].getFileName();
				currUploadOperation = UPLOAD_COVER;
				upload(new String[]{path},false,false,true);
				Util.openFile(path, this);
			}else{
				String path = localStorePath + serverPath + (serverPath.equals("/") ? "" : "/") + downloadArray[0].getFileName();
				Util.openFile(path, this);
			}
		} else if (dialog == dialog_update_content) {
			if(showedExitNewMedia){
				showDialog(DIALOG_EXIST_NEW_MEDIA);
			}
		} else if(dialog == dialog_upload_select){
			// which is the row index of the upload list, matching the TYPE_UPLOAD constants.
			uploadFile(which);
		}
	}
	
	/**
	 * 上传文件
	 * @param type 文件类型
	 * */
	private void uploadFile(int type) {
		// Opens the picker for the chosen kind and hands it the folder on screen as "serverPath".
		Intent iIntent = new Intent();
		switch (type) {
		case TYPE_UPLOAD_IMAGE:// 图片
			iIntent.setClass(this, SelectImageGroup.class);
			break;
		case TYPE_UPLOAD_VIDEO:// 视频
			iIntent.setClass(this, SelectVideo.class);
			break;
		case TYPE_UPLOAD_OTHER:// 其他
			iIntent.setClass(this, SelectFile.class);
			break;
		}
		iIntent.putExtra("serverPath", serverPath);
		startActivity(iIntent);
	}

	private void takePhoto() {
		// Needs a card with at least 4 * 1024 * 1024 = 4194304 bytes free. Except on the
		// ECLAIR_MR1 SDK, the camera writes to a time-stamped file in the album folder, whose Uri
		// onActivityResult reads back.
		if(!Common.isSDCardAvailable()){
			showToast(R.string.sdcard_err);
		}else if(Common.getSDCardAvailableSpace() < (4 * 1024 * 1024)){
			showDialog(DIALOG_LOCAL_NO_MORE_SPACE);
		}else{
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			// On the ECLAIR_MR1 SDK no output file is set, and onActivityResult copies the newest
			// gallery image instead.
			if (Build.VERSION.SDK_INT != Const.SDK_VERSION_ECLAIR_MR1) {
				String path = Const.PATH_DIR_ROOT + "/"
				+ mUserInfoPre.getUserInfo().getUsername()
				+ "/手机相册";
				Common.createFolder(path);
				String fileName = "aPic_" + Common.getFormatDateFileName("yyyyMMdd_HHmmss_SSS", ".jpg");
				File file = new File(path, fileName);
				uploadNewMediaUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uploadNewMediaUri);
			}
			startActivityForResult(intent, ACTIVITY_TAKE_PICTURE);
			Nornevik.cancelProcAppBackToFront = true;
		}
	}

	/**
	 * The same flow as takePhoto but with a 10 MiB minimum. An output file is set only on SDK 4
	 * and below, and other versions return the video's content Uri.
	 */
	private void takeVideo() {
		if(!Common.isSDCardAvailable()){
			showToast(R.string.sdcard_err);
		}else if(Common.getSDCardAvailableSpace() < (10 * 1024 * 1024)){
			showDialog(DIALOG_LOCAL_NO_MORE_SPACE);
		}else{
			Intent vIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if(Integer.parseInt(Build.VERSION.SDK) <= 4){
				Common.createFolder(localStorePath);
				String fileName = Common.getFormatDateFileName("yyyy-MM-dd HH.mm.ss",".3gp");
				File vFile = new File(localStorePath,fileName);
				uploadNewMediaUri = Uri.fromFile(vFile);
				vIntent.putExtra(MediaStore.EXTRA_OUTPUT, uploadNewMediaUri);
			}
			startActivityForResult(vIntent,ACTIVITY_TAKE_VIDEO);
			Nornevik.cancelProcAppBackToFront = true;
		}
	}
	
	/**
	 * Three items starting with "a.jpg" for a move give the move name plus " a.jpg 等，共3个文件", put
	 * into the format string. The local-delete message leaves out the operation name. A null first
	 * item clears the list and returns the not-found message.
	 */
	private String getFormatMessage(int strid, ArrayList<FileInfo> list) {
		String info;
		if (list.size() == 0) {
			info = getString(R.string.message_no_file_selected);
		} else {
			FileInfo fInfo = list.get(0);
			if (fInfo == null) {
				list.clear();
				info = String.format(
						getString(R.string.message_node_not_exist),
						operation_name[fileOperationType]);
			} else {
				info = fInfo.getFileName();
				// The count suffix is added only for more than one item.
				if (list.size() > 1) {
					info += " 等，共" + list.size() + "个文件";
				}
				if (strid != R.string.message_delete_local) {
					info = operation_name[fileOperationType] + " " + info;
				}
				String formatString = getString(strid);
				info = String.format(formatString, info);
			}
		}
		return info;
	}

	/**
	 * onCreateDialog runs once per id, so anything that changes between showings is refreshed here
	 * every time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_MAKE_DIR:
			break;
		case DIALOG_RENAME:
			EditText etDirName = (EditText) renameView.findViewById(R.id.edit_rename);
			// The length limit is 32, or the current name's length if that is longer, so a long
			// existing name can still be edited. The text before the last dot is selected:
			// "report.pdf" selects 0 to 6, and a name with no dot is selected whole.
			etDirName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(renameFileName.length() > 32 ? renameFileName.length() : 32)});
			etDirName.setText(renameFileName);
			int dotPos = renameFileName.lastIndexOf('.');
			if (dotPos == -1){
				dotPos = renameFileName.length();
			}
			etDirName.setSelection(0, dotPos);
			dialog_rename.setView(renameView);
			break;
		case DIALOG_FILE_OPERATION:
			dialog_file_operation.setMessage(getFormatMessage(R.string.message_file_operate, selectedItems));
			break;
		case DIALOG_DELETE_LOCAL_FILE:
			dialog_delete_local_file.setMessage(getFormatMessage(R.string.message_delete_local, selectedItems));
			break;
		case DIALOG_GPRS_PROMPT:
			break;
		case DIALOG_SERVER_FILE_EXISTS:
			String str = currUploadTask.fileName;
			((TextView) promptViewFileExists.findViewById(R.id.tv_promopt_text)).setText(str);
			CheckBox cb_promopt_checked = (CheckBox) promptViewFileExists.findViewById(R.id.cb_promopt_checked);
			int count = uploadFilePath.length;
			// The apply-to-all checkbox is hidden for a single file, and also when the file in
			// question is the last of the batch, since currUploadIndex then equals the path count.
			if ((count == 1) || (count > 1 && currUploadIndex == count)) {
				cb_promopt_checked.setVisibility(View.GONE);
			} else {
				cb_promopt_checked.setVisibility(View.VISIBLE);
				cb_promopt_checked.setText(R.string.uploadfile_do_same_operation);
			}
			dialog_server_file_exists.setView(promptViewFileExists);
			break;
		case DIALOG_CONFIRM_EXIT_APP:
			boolean isCheck = mUserInfoPre.getUserSettingInfo().isCloseTask();
			((TextView) promptViewExitApp.findViewById(R.id.tv_promopt_text)).setText(R.string.message_confirm_exit_app);
			CheckBox cb_exit_all = (CheckBox) promptViewExitApp.findViewById(R.id.cb_promopt_checked);
			cb_exit_all.setChecked(isCheck);
			cb_exit_all.setText(R.string.exit_msg);
			dialog_confirm_exit_app.setView(promptViewExitApp);
			break;
		case DIALOG_FIRST_DOWNLOAD:
			break;
		case DIALOG_HAVE_NEW_VERSION:
			break;
		case DIALOG_SORT_TYPE_SELECT:
			break;
		case DIALOG_EXIST_NEW_MEDIA:
			dialog_exist_new_media.setMessage(strMediaMessage);
			break;
		case DIALOG_LOCAL_IS_NEW:
			break;
		case DIALOG_ABOUT:
			break;
		case DIALOG_UPDATE_CONTENT:
			break;
		case DIALOG_SYNC_CONTACTS_FAIL:
			break;
		case DIALOG_SYNC_CONTACTS_OK:
			break;
		}
	}
	
	/**
	 * Returns null for ids with no case, so showDialog then shows nothing. The no-space, about and
	 * contacts dialogs are not kept in fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_MAKE_DIR:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.makedir).setView(makeDirView)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_make_dir = dialog;
			break;
		case DIALOG_RENAME:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.rename).setView(renameView)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_rename = dialog;
			break;
		case DIALOG_FILE_OPERATION:
			String message = getFormatMessage(R.string.message_file_operate,
					selectedItems);
			// onPrepareDialog replaces this message before every showing, the first one included.
			message = operation_name[fileOperationType] + " " + message;
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_file_operation = dialog;
			break;
		case DIALOG_DELETE_LOCAL_FILE:
			String local_message = getFormatMessage(
					R.string.message_delete_local, selectedItems);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(local_message)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_delete_local_file = dialog;
			break;
		case DIALOG_GPRS_PROMPT:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.net_prompt)
					.setPositiveButton(R.string.dialog_btn_continue, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_gprs_prompt = dialog;
			break;
		case DIALOG_SERVER_NO_MORE_SPACE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.message_server_no_more_space)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_LOCAL_NO_MORE_SPACE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.message_sdcard_no_more_space)
					.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_SERVER_FILE_EXISTS:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setView(promptViewFileExists)
					.setPositiveButton(R.string.dialog_btn_cover, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_server_file_exists = dialog;
			break;
		case DIALOG_CONFIRM_EXIT_APP:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setView(promptViewExitApp)
					.setPositiveButton(R.string.exit_app, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();
			dialog_confirm_exit_app = dialog;
			break;
		case DIALOG_FIRST_DOWNLOAD:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.dialog_message_first_download)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.setOnCancelListener(this).create();
			dialog_first_download = dialog;
			break;
		case DIALOG_HAVE_NEW_VERSION:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.have_update)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setNegativeButton(R.string.dialog_btn_cancel, this)
					.create();

			dialog_have_new_upgrade = dialog;
			break;
		case DIALOG_SORT_TYPE_SELECT:
			// Row 0 is checked when the dialog is created. Row clicks and both buttons arrive at
			// onClick(DialogInterface, int).
			dialog = new AlertDialog.Builder(this).setTitle(R.string.sort)
					.setSingleChoiceItems(R.array.select_sort_items, 0, this)
					.setPositiveButton(R.string.sort_asc, this)
					.setNegativeButton(R.string.sort_desc, this).create();
			dialog_sort_type_select = dialog;
			break;
		case DIALOG_ABOUT:
			View aboutView = getLayoutInflater()
					.inflate(R.layout.about, null);
			LinearLayout slayout = new LinearLayout(this);
			slayout.addView(aboutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			String versionName = Common.getSoftwareVersionName(this);
			versionName = getString(R.string.about_nornevik_version) + versionName;
			((TextView) aboutView.findViewById(R.id.tv_about_version)).setText(versionName);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.setting_about_title).setView(slayout)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.create();
			break;
		case DIALOG_LOCAL_IS_NEW:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.dialog_message_local_is_new)
					.setPositiveButton(R.string.dialog_btn_upload, this)
					.setNeutralButton(R.string.dialog_btn_cover, this)
					.setNegativeButton(R.string.dialog_btn_open, this).create();
			dailog_local_is_new = dialog;
			break;
		case DIALOG_EXIST_NEW_MEDIA:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(strMediaMessage)
					.setPositiveButton(R.string.dialog_btn_upload, this)
					.setNeutralButton(R.string.dailog_btn_ignore, this)
					.setNegativeButton(R.string.dailog_btn_never, this).create();
			dialog_exist_new_media = dialog;
			break;
		case DIALOG_UPDATE_CONTENT:
			View view = getLayoutInflater().inflate(R.layout.versioninfo, null);
			LinearLayout supdatelayout = new LinearLayout(this);
			supdatelayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.update_dialog_title).setView(supdatelayout)
					.setPositiveButton(R.string.dialog_btn_ok, this)
					.setOnCancelListener(this).create();
			dialog_update_content = dialog;
			break;
		case DIALOG_SYNC_CONTACTS_FAIL:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.contacts_sync_fail_title)
			.setMessage(R.string.contacts_sync_fail_message)
			.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_SYNC_CONTACTS_OK:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.contacts_sync_ok_title)
			.setMessage(R.string.contacts_sync_ok_message)
			.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_NO_RECOVERY_FILE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.contacts_recovery_title)
			.setMessage(R.string.contacts_recovery_no_file)
			.setPositiveButton(R.string.dialog_btn_ok, this).create();
			break;
		case DIALOG_UPLOAD_SELECT:
			String[] contents = new String[]{
					getString(R.string.menu_image),
					getString(R.string.menu_video),
					getString(R.string.menu_others)};
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.menu_upload).setItems(contents, this)
					.create();
			dialog_upload_select = dialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Home is disabled at the root. The other changes enable or disable every server item
		// together with the connection state.
		if(miMainPage != null){
			if(parentNodeID.equals(DIR_ROOT_NID)){//根目录
				miMainPage.setEnabled(false);
			}else{
				miMainPage.setEnabled(true);
			}
		}	
		
		if(mIsConnection){
			menu.findItem(R.id.menu_new).setEnabled(true);
			menu.findItem(R.id.menu_upload).setEnabled(true);
			menu.findItem(R.id.menu_reload).setEnabled(true);
			menu.findItem(R.id.menu_search).setEnabled(true);
			menu.findItem(R.id.menu_multiple).setEnabled(true);
		}else{
			menu.findItem(R.id.menu_new).setEnabled(false);
			menu.findItem(R.id.menu_upload).setEnabled(false);
			menu.findItem(R.id.menu_reload).setEnabled(false);
			menu.findItem(R.id.menu_search).setEnabled(false);
			menu.findItem(R.id.menu_multiple).setEnabled(false);
		}	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		miMainPage = menu.findItem(R.id.menu_home);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that open submenus or dialogs return true. Photo, video and new-folder fall
		// through to return false.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_new:
			return true;
		case R.id.menu_new_image:
			takePhoto();
			break;
		case R.id.menu_new_video:
			takeVideo();
			break;
		case R.id.menu_new_folder:
			if (mIsConnection) {
				showDialog(DIALOG_MAKE_DIR);
			} else {
				showToast(R.string.net_error);
			}
			break;
		case R.id.menu_upload:
			showDialog(DIALOG_UPLOAD_SELECT);
			return true;
		case R.id.menu_reload:
			startGetData(false);
			return true;
		case R.id.menu_search:
			search();
			return true;
		case R.id.menu_manager:
			Intent intentManager = new Intent(this, TaskCategories.class);
			startActivity(intentManager);
			return true;
		case R.id.menu_home:
			if(!parentNodeID.equals(DIR_ROOT_NID)){
				changeServerPath(true,true,null,null);
			}
			return true;
		case R.id.menu_multiple:
			if(!parentNodeID.equals(DIR_ROOT_NID)){
				if (fileListAdapter.getCount() > 1) {
					openOperationPanel();
				}
			}else{
				if (fileListAdapter.getCount() > 0) {
					openOperationPanel();
				}
			}
			return true;
		case R.id.menu_setting:
			Intent intentSetting = new Intent(this, Preferences.class);
			startActivity(intentSetting);
			return true;
		case R.id.menu_about: // 关于软件
			showDialog(DIALOG_ABOUT);
			return true;
		case R.id.menu_exit:
			showDialog(DIALOG_CONFIRM_EXIT_APP);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int kCode, KeyEvent kEvent) {
		switch (kCode) {
		// Back closes multi-select first, asks to exit at the root, and otherwise goes up one
		// folder. Only going up consumes the key.
		case KeyEvent.KEYCODE_BACK:
			if (operationlayout.getVisibility() == View.VISIBLE) {
				closeOperationPanel();
			} else if(parentNodeID.equals(DIR_ROOT_NID)){
				showDialog(DIALOG_CONFIRM_EXIT_APP);
			} else{
				changeServerPath(true,false,null,null);
				return true;
			}
			return false;
		case KeyEvent.KEYCODE_MENU:
			// The menu key is swallowed during multi-select and paste, so the options menu cannot
			// open over them.
			if (operationlayout.getVisibility() == View.VISIBLE
					|| pastelayout.getVisibility() == View.VISIBLE) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			search();
			return true;
		}
		return super.onKeyDown(kCode, kEvent);
	}

	/**
	 * Stops the list, thumbnail and bind work before leaving. The search screen gets the current
	 * path and can return "refresh" to reload it.
	 */
	private void search() {
		dismissProgress(PROGRESS_REFRESH_DATA);
		mFileListListener.cancelloadfilelist = true;
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
		cancelbindData();
		Bundle bundle = new Bundle();
		bundle.putString("serverPath", serverPath);
		Intent intentSearch = new Intent(this, SearchFileList.class);
		intentSearch.putExtras(bundle);
		startActivityForResult(intentSearch, ACTIVITY_SEARCH_FILE);
	}

	/**
	 * Checks run in order: empty, invalid characters, reserved name, then online. The new path is
	 * serverPath + name, so "/" gives "/New" and "/a" gives "/a/New".
	 */
	private void makeDir(String dirName) {
		if (dirName == null || dirName.length() == 0) {
			showToast(R.string.message_make_dir_empty);
		} else if (!Common.isValidFileName(dirName)) {
			showToast(R.string.message_invalid_folder_name);
		} else if (Common.isSpecialFolderName(dirName)) {
			showToast(R.string.message_keep_name_error);
		} else {
			if (mIsConnection) {
				// Duplicates are found case-insensitively, only among the items loaded in the
				// adapter.
				String lowerCaseName = dirName.toLowerCase();
				FileInfo finfo;
				for(Iterator<FileInfo> iterator = fileListAdapter.getAllItem().iterator(); iterator.hasNext();){
					finfo = iterator.next();
					if(finfo.getFileName().toLowerCase().equals(lowerCaseName)){
						showToast(R.string.makedir_exists, finfo.getFileName());
						return;
					}
				}
				String info = String.format(
						getString(R.string.progressdialog_make_dir), dirName);
				showProgress(PROGRESS_MAKE_DIR, info);
				NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
				NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
				fileOperationInfo = dirName;
				// fileOperationInfo holds the name for the toasts in makeDirCallBack. A successful
				// create reloads the folder from the server.
				NornevikController.getInstance().makeDirFile(
						serverPath + (serverPath.length() == 1 ? "" : "/")
								+ dirName);
			} else {
				showToast(R.string.net_error);
			}
		}
	}

	private void rename(FileInfo fileInfo, String newName) {
		String sName;
		if (newName == null || newName.length() == 0) {
			showToast(R.string.message_make_dir_empty);
		} else if (!Common.isValidFileName(newName)) {
			showToast(R.string.message_invalid_folder_name);
		} else {
			// The reserved-name check looks at the text before the last dot: "x.tar.gz" is checked
			// as "x.tar". The duplicate check uses the full new name.
			int dotPos = newName.lastIndexOf('.');
			if (dotPos != -1)
				sName = newName.substring(0, dotPos);
			else
				sName = newName;
			if (Common.isSpecialFolderName(sName)) {
				showToast(R.string.message_keep_name_error);
				return;
			}
			if (mIsConnection) {
				// Offline, nothing is sent and no message is shown.
				String lowerCaseName = newName.toLowerCase();
				FileInfo finfo;
				for(Iterator<FileInfo> iterator = fileListAdapter.getAllItem().iterator(); iterator.hasNext();){
					finfo = iterator.next();
					if(finfo.getFileName().toLowerCase().equals(lowerCaseName)){
						showToast(R.string.rename_exists, finfo.getFileName());
						return;
					}
				}
				String info = String.format(
						getString(R.string.progressdialog_rename), newName);
				showProgress(PROGRESS_RENAME, info);
				NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
				NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
				fileOperationInfo = fileInfo.getFileName();
				NornevikController.getInstance().renameFile(fileInfo.getFullPath(), newName, fileInfo.getFileType());
				renameFileName = "";
			}
		}
	}

	/**
	 * Builds the operation name, first file name and count for the callback toasts, then sends a
	 * single request for all selected items. A refused move or copy dismisses the progress at
	 * once.
	 */
	private void fileOperation(int type) {
		if (!mIsConnection) {
			dismissProgress(PROGRESS_FILE_OPERATION);
		} else {
			if (selectedItems.size() == 0) {
				dismissProgress(PROGRESS_FILE_OPERATION);
				return;
			}
			// The first item's name is used, plus the append string with the count when there are
			// more.
			fileOperationInfo = selectedItems.get(0).getFileName();
			if (selectedItems.size() > 1) {
				fileOperationInfo += String.format(
						getString(R.string.file_operation_append),
						selectedItems.size());
			}
			fileOperationInfo = operation_name[type] + " "
					+ fileOperationInfo;
			NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
			NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
			switch (type) {
			case TYPE_DELETE:
				NornevikController.getInstance().deleteFile(selectedItems);
				break;
			case TYPE_MOVE:
				if (canMoveFiles(selectedItems)) {
					NornevikController.getInstance().moveFile(selectedItems,
							serverPath);
				} else {
					dismissProgress(PROGRESS_FILE_OPERATION);
				}
				break;
			case TYPE_COPY:
				if (canCopyFiles(selectedItems)) {
					NornevikController.getInstance().copyFile(selectedItems,
							serverPath);
				} else {
					dismissProgress(PROGRESS_FILE_OPERATION);
				}
			default:
				break;
			}
		}
	}

	private boolean canMoveFiles(ArrayList<FileInfo> fileInfos) {

		// Only the first selected item is checked for moving into its own folder, into itself or
		// into one of its subfolders. The subfolder test is a prefix match on the path and a slash.
		if (fileInfos.get(0).getFilePath().equals(serverPath)) {
			showToast(R.string.message_to_same_dir);
			return false;
		} else if (serverPath.equals(fileInfos.get(0).getFullPath())) {
			showToast(R.string.message_to_current_dir);
				return false;
		} else if (serverPath.startsWith(fileInfos.get(0).getFullPath() + "/")) {
			showToast(R.string.message_to_sub_dir);
			return false;
		}else{
			// When the first adapter entry has a nonzero share id, folders may not be moved here.
			// Any folder in the selection refuses the whole move.
			FileInfo currInfo = fileListAdapter.getItem(0);
			if(currInfo.getShareId()!= 0){
				FileInfo fileInfo;
				for(Iterator<FileInfo> iterator = fileInfos.iterator(); iterator.hasNext();){
					fileInfo = iterator.next();
					if(fileInfo.getFileType() == FileInfo.DIR){
						showToast(R.string.message_move_file_error);
						return false;
					}
				}				
			}
		}
		return true;
	}
	
	/**
	 * Like canMoveFiles, but only the first item is checked, for being the target itself or an
	 * ancestor of it. Copying into the item's own folder is allowed.
	 */
	private boolean canCopyFiles(ArrayList<FileInfo> fileInfos){
		if (serverPath.equals(fileInfos.get(0).getFullPath())) {
			showToast(R.string.message_to_current_dir);
			return false;
		} else if (serverPath.startsWith(fileInfos.get(0).getFullPath() + "/")) {
			showToast(R.string.message_to_sub_dir);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before the result check, so these flags change even for a cancelled capture.
		Nornevik.cancelProcAppBackToFront = true;
		Nornevik.AppRun = true;
		// A cancelled or failed capture does nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case ACTIVITY_TAKE_PICTURE:
			String imagePath = null;
			// On ECLAIR_MR1 the newest gallery image is copied into the album folder under a
			// time-stamped name, and the copy is what gets uploaded.
			if(Build.VERSION.SDK_INT == Const.SDK_VERSION_ECLAIR_MR1){
				imagePath = getLastDateMediaFilePath(TYPE_IMAGE);
				File srcFile = new File(imagePath);
				String path =  Const.PATH_DIR_ROOT+ "/" 
				+ mUserInfoPre.getUserInfo().getUsername() + "/手机相册";
				Common.createFolder(path);
				String fileName = "aPic_" + Common.getFormatDateFileName("yyyyMMdd_HHmmss_SSS", ".jpg");
				File destFile = new File(path, fileName);
				Common.copy(srcFile,destFile);
				imagePath = destFile.getPath();
			}else{
				if(uploadNewMediaUri != null){
					imagePath = uploadNewMediaUri.getPath();
				}
			}
			compressImage(imagePath);
			// Unless the display id contains "MIUI", the camera opens again so photos can be taken
			// one after another.
			if(mDISPLAY != null){
				if(!mDISPLAY.contains("MIUI")){
					takePhoto();
				}
			}
			break;
		case ACTIVITY_TAKE_VIDEO:
			// SDK 4 and below: the preset .3gp file is uploaded, and recording starts again unless
			// the file is too large for a mobile network.
			if(Integer.parseInt(Build.VERSION.SDK) <= 4){
				if(data != null && Integer.parseInt(Build.VERSION.SDK) <= 4 &&
						uploadNewMediaUri.toString().endsWith(".3gp")){
							upload(new String[] { uploadNewMediaUri.getPath() }, false,false,false);
							
							if(canTakeNewMedia(uploadNewMediaUri.getPath())){
								takeVideo();
							}
							return;
				}
			}
			
			if (data != null && data.getData() != null) { // 得到拍摄的视频的路径
				String uriString = data.getData().toString();
				// The media id is the text after the last slash of the returned Uri:
				// ".../video/media/42" gives "42".
				String fid = uriString.substring(uriString.lastIndexOf("/") + 1).trim();
				String videoPath = getMediaFilePathById(TYPE_VIDEO, fid);
				upload(new String[] { videoPath }, false,false,false);
				// Stops continuous recording when the clip is over the mobile-network limit. The
				// upload has already been requested.
				if(!canTakeNewMedia(videoPath)){return;}
			} else {
				showToast(R.string.message_fail_get_video);
			}
			if(mDISPLAY != null){ // MIUI下不自动继续拍摄
				if(!mDISPLAY.contains("MIUI")){
					takeVideo();
				}
			}
			break;
		case ACTIVITY_START_GUIDE:
			uploadStatistics(0);
			break;
		case ACTIVITY_SEARCH_FILE:
			// The search screen's result may ask for the folder to be loaded again.
			boolean isRefresh = data.getBooleanExtra("refresh", false);
			if (isRefresh)
				startGetData(false);
			break;
		}
	}
	/**
	 * 获取最后拍摄的多媒体文件路径
	 * @return String
	 */
	private String getLastDateMediaFilePath(int type){
		// Returns the DATA column of the last row the query gives back, with no sort order given,
		// or "" when there are no rows.
		String filePath = "";
		String uriString;
		if(type == TYPE_IMAGE){
			uriString = "content://media/external/images/media";
		}else{
			uriString = "content://media/external/video/media";
		}
		Uri uri = Uri.parse(uriString);
		Cursor cur = getContentResolver().query(uri, null, null, null, null);
		int imageCount = cur.getCount();
		if(imageCount > 0){
			if(cur.moveToLast()){
				filePath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}
		if(cur != null){
			cur.close();
		}
		return filePath;
	}
	/**
	 * 通过ID获取多媒体文件路径
	 */
	private String getMediaFilePathById(int type,String fid){
		// Finds the row whose _id matches fid and returns its DATA path, or "" when no row
		// matches.
		String filePath = "";
		String uriString;
		if(type==TYPE_IMAGE){
			uriString = "content://media/external/images/media";
		}else{
			uriString = "content://media/external/video/media";
		}
		Uri uri = Uri.parse(uriString);
		String selection = "_id = ?";
		String[] selectionArgs = new String[]{fid};
		Cursor cur = getContentResolver().query(uri, null, selection, selectionArgs, null);
		if (cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				filePath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}
		if(cur != null){
			cur.close();
		}
		return filePath;
	}

	/**
	 * Starts the download and upload tasks in the service, so queued transfers run while this
	 * screen is open.
	 */
	private void restartService() {
		NornevikService.startDownloadTask(this);
		NornevikService.startUploadTask(this);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only when scrolling stops: any pending start message is removed before a new one is
		// sent, so several idle events load thumbnails once.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mHandler.removeMessages(HANDLER_START_LOAD_ThUMBNAIL);
			mHandler.sendEmptyMessage(HANDLER_START_LOAD_ThUMBNAIL);
		}
	}

	private void startLoadThumbnail() {
		int firstVisibleItem, lastVisibleItem;
		// list_type chooses the view on screen, whose first and last visible positions set the
		// range.
		AbsListView shown = (list_type == 1) ? fileListView : fileGridView;
		firstVisibleItem = shown.getFirstVisiblePosition();
		lastVisibleItem = shown.getLastVisiblePosition();
		getThumbnail(firstVisibleItem, lastVisibleItem);
	}

	public void getThumbnail(int firstVisibleItem, int lastVisibleItem) {
		// Nothing loads when icon preview is off or the device is offline. Any earlier thumbnail
		// command is removed so only the new range is loaded.
		if (!mUserInfoPre.getUserSettingInfo().isIconPreview() || !mIsConnection) {
			return;
		}

		NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
		HashMap<Integer, FileInfo> thumbnailMap = new HashMap<Integer, FileInfo>();
		if (mUserInfoPre.getUserSettingInfo().isIconPreview()) {
			FileInfo fInfo;
			// Collects image files in the visible range whose icon is still empty, keyed by
			// adapter position. A null item ends the scan early. Type 0 results make
			// loadThumbnailCallBack refresh the icons.
			for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
				fInfo = fileListAdapter.getItem(i);
				if(fInfo ==null){return;}
				if ((fInfo.getFileType() == FileInfo.FILE)
						&& FileType.getFileType(fInfo.getFileName()).equals("image")
						&& fileListAdapter.iconIsNull(i)) {
					thumbnailMap.put(i, fInfo);
				}
			}
			if (thumbnailMap.size() > 0) {
				NornevikController.getInstance().loadThumbnail(
						mUserInfoPre.getUserInfo().getUid(), 
						mUserInfoPre.getUserInfo().getSid(), 
						thumbnailMap, 
						0,
						thumbnailPath);
			}

		}
	}

	/**
	 * Maps server error numbers to actions: 10301 to 10304 inclusive log in again, 10203 and 10204
	 * go to Register, 14501 shows a toast and 10801 opens the no-space dialog. Other numbers are
	 * ignored.
	 */
	private void procErrorCode(int errorNo) {
		if ((errorNo >= 10301)
				&& (errorNo <= 10304)) {// 自动重新登录
			mHandler.sendEmptyMessage(HANDLER_AUTO_LOGIN);
		} else if (errorNo == 10203
				|| errorNo == 10204) {//密码不正确或用户不存在
			mHandler.sendEmptyMessage(HANDLER_RE_REGISTER);
		} else if (errorNo == 14501) {
			showToast(R.string.message_move_share_dir_err);
		} else if (errorNo == 10801) {
			mHandler.sendEmptyMessage(HANDLER_SERVER_NO_MORE_SPACE);
		}
	}
	
	/**
	 * Filled by StatisticsThread and uploaded if the user accepts the new-media prompt.
	 */
	private String[] photoPaths;
	private int uploadPhotoCount = 0;
	private int uploadVideoCount = 0;
	/*
	 * 检测有没有新的多媒体文件
	 * */
	private String[] getNewMediaPaths(int type){
		// Only TYPE_IMAGE sets the Uri and column names. New gallery rows are recorded first, then
		// the records still waiting are checked against the gallery.
		Uri uri = null;
		String mediaId = null;
		String mediaData = null;
		String mediaDate = null;
		if(type == TYPE_IMAGE){
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			mediaId = "_id";
			mediaData = "_data";
			mediaDate = "date_added";
		}
		addMediaInfo(uri,mediaId,mediaDate,type);
		//获取需要上传的多媒体信息
		return getNeedUploadMediaInfo(uri,mediaId,mediaData,type);
	}
	
	/**
	 * 获取需要上传的文件信息
	 */
	private String[] getNeedUploadMediaInfo(Uri uri,String column_id,String column_data,int type){
		// Gallery rows whose path contains DCIM, Pictures or Camera are mapped by id to path.
		HashMap<Long, String> sysMediasDbInfo = new HashMap<Long, String>();
		
		String[] uploadPath = null;
		
		//获取系统数据信息
		String selection = "_data LIKE '%DCIM%' or _data LIKE '%Pictures%' or _data LIKE '%Camera%' ";
		// Only the id and data columns are read.
		String[] projection = new String[]{column_id,column_data};
		try{
			Cursor cursor = getContentResolver().query(uri, projection, selection,null, null);
			if (cursor == null) {
				return uploadPath;
			}else{
				int cursorLength =  cursor.getCount();
				if(cursorLength > 0){
					for(int i=0;i<cursorLength;i++){
						cursor.moveToNext();
			            //获取多媒体ID
			            long mid = cursor.getLong(cursor.getColumnIndex(column_id));
			            //获取多媒体存放位置
			            String path = cursor.getString(cursor.getColumnIndex(column_data));
			            sysMediasDbInfo.put(mid, path);
					}
				}
				if(cursor != null){
					cursor.close();
				}
				if(sysMediasDbInfo == null){
					return uploadPath;
				}
				else if(sysMediasDbInfo.size() == 0){
					return uploadPath;
				}
				
				//获取数据库记录
				NornevikContent.Media[] mMedias = getNotUploadMedia(type);
				// Each record not yet uploaded gives one slot. Records 5 and 7 with only 5 still
				// in the gallery give [path of 5, ""]. The count rises by one, and the record for
				// 7 is marked for deletion.
				if(mMedias == null){return uploadPath;}
				if(mMedias.length == 0){return uploadPath;}
				int mediaCount = mMedias.length;
				long[] deleteMediaInfo = new long[mediaCount];
				int count = 0;
				int deleteCount = 0;
				long mid = 0;
				String path = "";
				boolean isExist;
				uploadPath = new String[mediaCount];
				// The result keeps "" in slots whose media has left the gallery, so it is as long
				// as the number of records.
				for(NornevikContent.Media mMedia : mMedias){
					mid = mMedia.mmId;
					isExist = false;
					if(sysMediasDbInfo.containsKey(mid)){
						path = sysMediasDbInfo.get(mid);
						isExist = true;
					}
					if(isExist){
						uploadPath[count] = path;
						deleteMediaInfo[count] = 0;
						if(type == TYPE_IMAGE){
							uploadPhotoCount ++;
						}else{
							uploadVideoCount ++;
						}
					}else{
						uploadPath[count] = "";
						deleteMediaInfo[count] = mMedia.mId;
						deleteCount ++;
					}
					count ++;
				}
				// Records whose gallery media is gone are deleted in one batch.
				if(deleteCount > 0){
					deleteMediaRecords(deleteMediaInfo);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return uploadPath;
	}
	
	/**
	 * 添加多媒体数据到数据库中
	 * @param uri Uri
	 * @param mediaId 数据ID字段
	 * @param mediaDate 数据时间字段
	 * @param type int
	 */
	private void addMediaInfo(Uri uri,String mediaId,String mediaDate,int type){
		// Records gallery media under DCIM, Pictures or Camera whose id is above the highest id
		// already recorded for the type. getLastIndex gives -1 when there are none, so the first
		// scan records every match as not yet uploaded.
		String selection = "(_data LIKE '%DCIM%' or _data LIKE '%Pictures%' or _data LIKE '%Camera%') AND " + mediaId + " > ?";
		String[] selectionArgs = new String[]{String.valueOf(getLastIndex(type))};
		//得到新的图片路径
		Cursor cursor = getContentResolver().query(uri,null, selection,selectionArgs, null);
		NornevikContent.Media media;
		
		ArrayList<ContentProviderOperation> data = new ArrayList<ContentProviderOperation>();
		
		while (cursor != null && cursor.moveToNext()) {
			media = new NornevikContent.Media();
			media.mmId = cursor.getLong(cursor.getColumnIndex(mediaId));
			media.date = cursor.getLong(cursor.getColumnIndex(mediaDate));
			media.state = NornevikContent.Media.STATE_UNUPLOAD;
			media.type = type;
			data.add(ContentProviderOperation.newInsert(NornevikContent.Media.CONTENT_URI)
					.withValues(media.toContentValues())
					.build());
		}
		if(cursor != null){
			cursor.close();
		}
		try {
			this.getContentResolver().applyBatch("com.nornevik.wp.provider", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取数据库中的最大的多媒体ID
	 * @param type int
	 */
	private int getLastIndex(int type){
		
		// Returns mmId from the last row of an unsorted query for the type, or -1 when the table
		// has no rows for it.
		String selection = "mtype = ?";
		String[] selectionArgs = new String[]{String.valueOf(type)};
		Cursor cursor = getContentResolver().query(NornevikContent.Media.CONTENT_URI, null, 
				selection,selectionArgs, null);
		try {
			// The cursor is closed in finally, also when the early return happens.
			if(cursor.moveToLast()){
				return cursor.getInt(cursor.getColumnIndex("mmId"));
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return -1;
	}
	/**
	 * 从数据库中获取未上传的多媒体数据
	 * @param type 类型
	 */
	private NornevikContent.Media[] getNotUploadMedia(int type){
		// Returns null both when the query fails and when no record is waiting, so callers check
		// for null only.
		String selection = "mstate = ? AND mtype = ?";
		String[] selectionArgs = new String[]{String.valueOf(NornevikContent.Media.STATE_UNUPLOAD),String.valueOf(type)};
		Cursor c = getContentResolver().query(
				NornevikContent.Media.CONTENT_URI,
				NornevikContent.Media.CONTENT_PROJECTION,
				selection, selectionArgs, null);
		if (c == null){
			return null;
		}else{
			try{
				int count = c.getCount();
				if(count > 0){
					NornevikContent.Media[] infos = new NornevikContent.Media[count];
					for (int i = 0; i < infos.length; i++) {
						c.moveToNext();
						infos[i] = new NornevikContent.Media().restore(c);
					}
					return infos;
				}
			}finally{
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * 删除多媒体记录
	 * @param ids 记录ID组合
	 */
	private void deleteMediaRecords(long[] ids){
		// One delete for each row id in a single batch. Failures are printed and ignored.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for(int i=0;i<ids.length;i++){
			ops.add(ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(NornevikContent.Media.CONTENT_URI, ids[i])).build());
		}
		try{
			getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void connectionStateChanged(int state) {
		super.connectionStateChanged(state);
		switch (state) {
		case 3:
			setNetworkState(3);
			showToast(R.string.net_connect_3g);
			break;
		case 2:
			setNetworkState(2);
			showToast(R.string.net_connect_gprs);
			break;
		case 1:
			setNetworkState(1);
			showToast(R.string.net_connect_wifi);
			break;
		case -1:
			setNetworkState(-1);
			showToast(R.string.net_connect_unlink);
			break;
		case 0:
			setNetworkState(0);
			showToast(R.string.net_connect_unknown);
			break;
		}
	}
	
	/**
	 * Cancelling the update dialog can show the deferred new-media prompt. Cancelling the list
	 * progress stops its loads, and the field is cleared here because dismissProgressDialog only
	 * clears dialogs still showing.
	 */
	public void onCancel(DialogInterface dialog) {
		if(dialog == dialog_update_content){
			if(showedExitNewMedia){
				showDialog(DIALOG_EXIST_NEW_MEDIA);
			}
		}else if(dialog == progress_get_file_list){
			dismissProgress(PROGRESS_REFRESH_DATA);
			NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADTHUMBNAIL);
			NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);
			progress_get_file_list = null;
		}else if(dialog == dialog_first_download){
			needOpenFile = null;
		}	
	}
	/**
	 * A network thread. Every exception is printed, and only a non-empty short URL is sent to
	 * mHandler to be saved.
	 */
	private class GetShortUrlThread extends Thread {
		@Override
		public void run() {
			String shortUrl = null;
			if (mUserInfoPre.getUserInfo().getUsername() != null) {
				try {
					shortUrl = mClientHttpApi.getShortUrl(mUserInfoPre.getUserInfo().getUid());
				} catch (NornevikCredentialsException e) {
					e.printStackTrace();
				} catch (NornevikParseException e) {
					e.printStackTrace();
				} catch (NornevikException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (shortUrl != null && shortUrl.length() > 0) {
					Message msg = new Message();
					msg.getData().putString("surl", shortUrl);
					msg.what = HANDLER_GET_SHORT_URL;
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * A background thread started by uploadStatistics. It queries the providers directly and sends
	 * all UI work to mHandler.
	 */
	private class StatisticsThread extends Thread{
		private int type = 0;

		public StatisticsThread(int type) {
			this.type = type;
		}

		public void run() {
		  // The update-content dialog shows once, until the preference flag is set and saved.
		  if(!mNornevikPre.getUpgradeInfo()){
			   Message msg = new Message();
			   msg.what = HANDLER_SHOW_DIALOG;
			   msg.getData().putInt("messageId",DIALOG_UPDATE_CONTENT);
			   mHandler.sendMessage(msg);
			   mNornevikPre.setUpgradeInfo();
			   mNornevikPre.save();
		   }
		  // The media scan runs only on the first call for this activity, and only with media
		  // monitoring on. The prompt is sent only when paths were found.
		  if(!isShowDialog){
			   if(mUserInfoPre.getUserSettingInfo().isMediaMonitor()){
					photoPaths = getNewMediaPaths(TYPE_IMAGE);
					if (photoPaths != null && photoPaths.length > 0) {
						mHandler.sendEmptyMessage(HANDLER_EXIST_NEW_MEDIA);
					}
				}
			   isShowDialog = true;
		   }
		}
	}
	
	/**
	 * Lists one server folder in the background and downloads its direct files into a local folder
	 * of the same path. Subfolders are dropped with a warning.
	 */
	class DownloadDir extends AsyncTask<String, String, String> {
		private boolean isCancel = false;
		private FileInfo info;
		private ArrayList<FileInfo> fileInfos;
		private String dirPath;
		private boolean isIncludeDir = false;
		
		@Override
		protected String doInBackground(String... params) {
			// Toasts from this background method go through mHandler, and an "err" result makes
			// onPostExecute skip the download.
			if(!Common.isSDCardAvailable()){
				showToast(R.string.sdcard_err);
				return "err";
			}else if(!mIsConnection){
				showToast(R.string.net_error);
				return "err";
			}
			dirPath = params[0];
			if(dirPath == null || dirPath.equals("")){
				return "err";
			}
			UserSpaceInfo mUserSpaceInfo = null;
			try{
				// Any exception while listing ends the task as "err". A server error number goes
				// to procErrorCode.
				mUserSpaceInfo = mClientHttpApi.getFileList(mUserInfoPre.getUserInfo().getUid(), 
						mUserInfoPre.getUserInfo().getSid(), dirPath, 0, 0);
			}catch (Exception e) {
				return "err";
			}
			if(isCancel || mUserSpaceInfo == null){return "err";}
			if (mUserSpaceInfo.getErrno() > 0) {// 失败
				procErrorCode(mUserSpaceInfo.getErrno());
				return "err";
			} 
			fileInfos = mUserSpaceInfo.getFileInfo();
			if(fileInfos == null){
				showToast(R.string.message_down_dir_no_file);
				return "err";
			}
			// Folders are removed in place, and i is stepped back so the entry moved into slot i
			// is still checked.
			for(int i=0 ;i< fileInfos.size();i++){
				info = fileInfos.get(i);
				if(info.getFileType() == FileInfo.DIR){
					fileInfos.remove(i);
					isIncludeDir = true;
					i--;
				}else{// 列表不带节点 ID，按服务器路径算出（同 NornevikController），否则下载时被跳过
					info.setNodeID(Common.computeFingerprint(dirPath + "/" + info.getFileName()));
				}
			}
			if(fileInfos == null || fileInfos.size() == 0){
				showToast(R.string.message_down_dir_no_file);
				return "err";
			}
			// Warns only when folders were dropped and files remain, because the empty case has
			// already returned.
			if(isIncludeDir){
				showToast(R.string.message_down_dir_warn);
			}
			downloadArray = new FileInfo[fileInfos.size()];
			fileInfos.toArray(downloadArray);
			
			return "ok";
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			isCancel = true;
		}
		
		/**
		 * Runs on the UI thread and starts the download with dirPath, so the files keep the
		 * folder's path.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result != null && result.equals("ok")){
				download(downloadArray,dirPath,false);
			}
		}
	}
	
	/**
	 * Only endConnecting does anything. The other callbacks are required by the interface.
	 */
	class DownLoadFileListener implements DownloadTasklistener {

		@Override
		public void startConnecting(NornevikContent.Task task, int totalTask, int progressTask) {
			
		}

		@Override
		public void downloadStarted(NornevikContent.Task task, int totalTask, int progressTask, long totalSize) {
			
		}

		@Override
		public void downloadProgress(NornevikContent.Task task, int totalTask, int progressTask, long size) {
			
		}

		@Override
		public void downloadEnded(NornevikContent.Task task, int totalTask, int progressTask) {
			
		}

		/**
		 * Any download in the folder on screen refreshes the list, with a pending refresh
		 * replaced, so the local-state marks update.
		 */
		@Override
		public void endConnecting(NornevikContent.Task task, int totalTask, int progressTask, DownloadException result) {
			if(task != null){
				String currTaskPath = Common.getParentPathFromPath(task.serverPath);
				  // On a successful download of the pending file, that file is opened and the
				  // pending marker is cleared. Other downloads ending leave it waiting.
				  if(needOpenFile != null && result == null && needOpenFile.getNodeID().equals(task.nodeID)){
					    openFile(task.filePath + "/" + task.fileName);
				    	needOpenFile = null;
				    }
				  
				  // Compares the parent of the task's server path with the folder on screen.
				  if(currTaskPath != null && currTaskPath.equals(serverPath)){
					  mHandler.removeMessages(HANDLER_REFRESH_LIST);
					  mHandler.sendEmptyMessage(HANDLER_REFRESH_LIST);
				  }
			 }
		}

		@Override
		public void downloadTaskDone(int totalTask, int progressTask, boolean success) {
			
		}

		@Override
		public void refreshUI() {
			
		}
		
	}
	
	
	/**
	 * Follows uploads so the folder on screen reloads when they touch it.
	 */
	class UploadFileListener implements UploadTasklistener {

		/**
		 * Parent folder of the last task to end, kept for uploadTaskDone.
		 */
		String currTaskPath;

		@Override
		public void startConnecting(NornevikContent.Task task, int totalTask, int progressTask) { }

		@Override
		public void uploadStarted(NornevikContent.Task task, int totalTask, int progressTask, long totalSize) { }

		@Override
		public void uploadProgress(NornevikContent.Task task, int totalTask, int progressTask, long size) { }

		@Override
		public void uploadEnded(NornevikContent.Task task, int totalTask, int progressTask) { }

		@Override
		public void uploadCommit(NornevikContent.Task task, int totalTask, int progressTask) { }

		/**
		 * A successful upload of a modified local file in this folder rebinds from the provider
		 * without a server fetch.
		 */
		@Override
		public void endConnecting(NornevikContent.Task task, int totalTask, int progressTask, UploadException result) {
			if (task != null) {
				currTaskPath = Common.getParentPathFromPath(task.serverPath);
				if (result == null && task.modifyFile && currTaskPath.equals(serverPath)){
					mHandler.sendEmptyMessage(HANDLER_REFRESH_LOCAL_DATA);
				}
			}
		}

		/**
		 * When a batch ends and its last file belonged to this folder, the listing is fetched
		 * again from the server.
		 */
		@Override
		public void uploadTaskDone(int totalTask, int progressTask, boolean success) {
			if ((currTaskPath != null) && (currTaskPath.equals(serverPath))) {
				mHandler.sendEmptyMessage(HANDLER_UPDATE_LIST);
			}
		}

		@Override
		public void refreshUI() { }

	}
	/**
	 * Compares the server's upgrade version with the installed versionCode. Any failure counts as
	 * no upgrade.
	 */
	class GetUpgradeInfo extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... param) {
			try {
				mUpgradeInfo = mClientHttpApi.getUpgradeInfo();
				String upgradePackageName = mUpgradeInfo.getPackageName();
				if (upgradePackageName != null
						&& upgradePackageName.length() > 0) {
					// The installed version comes from the package manager for the app's package.
					PackageInfo pInfo = FileList.this.getPackageManager()
							.getPackageInfo("com.nornevik.wp",
									PackageManager.GET_META_DATA);
					if (mUpgradeInfo.getVersion() > pInfo.versionCode) {
						return "yes";
					} else {
						// When no newer version exists, a package left in the update folder is
						// deleted, and then the folder itself.
						File file;
						if(Common.isSDCardAvailable()){
							file = new File(Const.UPDATE_DIR, upgradePackageName);
						}else{
							file = null;
						}
						if (file != null && file.exists()) {
							file.delete();
							File updateDir = new File(Const.UPDATE_DIR);
							updateDir.delete();
						}
						return "no";
					}

				} else {
					return "no";
				}
			} catch (Exception err) {
				err.printStackTrace();
				return "no";
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		/**
		 * Only "yes" opens the new-version dialog, through mHandler.
		 */
		protected void onPostExecute(String result) {
			if (result.equals("yes")) {
				mHandler.sendEmptyMessage(HANDLER_GET_UPDATE_INFO_OK);
			}
		}
	}
	
	/**
	 * Interrupts a thread still running before starting a new one, so that only the latest request
	 * is tracked.
	 */
	private void uploadStatistics(int type){
		if(mStatisticsThread != null){
			if(mStatisticsThread.isAlive()){
				mStatisticsThread.interrupt();
			}
			mStatisticsThread = null;
		}
		mStatisticsThread = new StatisticsThread(type);
		mStatisticsThread.start();
	}
	
	/**
	 * Adds one item to the adapter for each provider row and stops as soon as the bind is
	 * cancelled.
	 */
	private void parseFileInfos(Cursor cursor){
		FileInfo info;
		NornevikContent.File sFile;
		while(cursor.moveToNext()){
			if (mcancelbindData) {break;}
			info = new FileInfo();
			sFile = NornevikContent.File.getContent(cursor,NornevikContent.File.class);
			if(sFile != null){
				fileListAdapter.addItem(info.ConversionsToFileInfo(sFile));
			}
		}
		
	}
	
	/**
	 * Holds streamed server entries until addItem passes them to the adapter.
	 */
	ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	private void addItem(int index,int selectCount,FileInfo fileInfo){

		fileInfos.add(fileInfo);
		// selectCount is 0 when called from newFileInfoCallback and the index starts at 1. Items 1
		// to 49 are held, and at 50 all fifty go to the adapter. Later flushes come at 100, 150
		// and so on. Each flush also closes the modal list progress.
		if(index % STEP_COUNT!=0 && index !=selectCount)return;
		
			fileListAdapter.addItem(fileInfos);
			dismissProgress(PROGRESS_GET_FILE_LIST);
			fileInfos.clear();
	

	}
	
	/**
	 * Always records the folder's modify time. Below the root it also inserts the folder node at
	 * index 0 as the back entry and returns true.
	 */
	private boolean addParentNode(ArrayList<FileInfo> fileInfo){
		if(parentNode != null){
	        parentNodeModifyTime = parentNode.getLastModifyDate();
			if(parentNode != null && !parentNodeID.equals(DIR_ROOT_NID)){
				parentNode.setIsBack(true);
				fileInfo.add(0, parentNode);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fills the adapter with the back entry and the given items, sorted by the current column and
	 * direction. The list is emptied afterwards.
	 */
	private void setAdapterSource(ArrayList<FileInfo> infos){
		addParentNode(infos);
		fileListAdapter.addAllItems(infos,sortIsAsc,sortColumnName);
		infos.clear();
	}
	
	/**
	 * After a rename, the old rows (and a folder's descendants) are deleted and one row with the
	 * new name is inserted, with its modify date set to 0.
	 */
	private void updateLocalData(){
		if(selectedItems == null || selectedItems.size() <= 0){
			return;
		}
		FileInfo info = selectedItems.get(0);
		deleteLocalData(selectedItems);
		info.setFileName(renameFileNewName);
		info.setLastModifyDate(0);
		getContentResolver().insert(NornevikContent.File.CONTENT_URI, 
				info.ConversionsToFile().toContentValues());
	}
	
	/**
	 * Each item's own row is matched by fnid.
	 */
	private void deleteLocalData(ArrayList<FileInfo> infos){
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (FileInfo info : infos) {
			ops.add(ContentProviderOperation
					.newDelete(NornevikContent.File.CONTENT_URI)
					.withSelection("fnid = '" + info.getNodeID() + "'",null)
					.build());
			// For a folder, rows whose fpath is its full path or lies under it are removed as well.
			if (info.getFileType() == FileInfo.DIR) {
				ops.add(ContentProviderOperation
						.newDelete(NornevikContent.File.CONTENT_URI)
						.withSelection("fpath = ? OR fpath LIKE ?", new String[] { info.getFullPath(), info.getFullPath() + "/%" })
						.build());
			}
		}
		try {
			getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ops.clear();
	}
	
	/**
	 * Reads the folder's rows from the provider in the background and binds them on the UI thread.
	 * The Boolean chooses between a later server fetch and only loading thumbnails.
	 */
	class BindDataTask extends AsyncTask<Boolean, String, Cursor> {
		
		boolean update;
		@Override
		protected Cursor doInBackground(Boolean... params) {
			// The cancel flag is cleared at the start of the query, so a cancel made before this
			// point does not stop the new bind.
			update = params[0];
			mcancelbindData = false;
			String selection = "fpid = ?";
			String[] selectionArgs = new String[] {parentNodeID};
			// Rows are ordered by ftype descending and then by the chosen column, so folders and
			// files form separate groups.
			String sortOrder = "ftype desc, " + sortColumnName
					+ (sortIsAsc ? " asc" : " desc");
			return getContentResolver().query(
					NornevikContent.File.CONTENT_URI,
					NornevikContent.File.CONTENT_PROJECTION, selection,
					selectionArgs, sortOrder);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// A cancelled bind leaves the adapter as it is and closes its cursor; the newer task
			// fills it.
			if(mcancelbindData){
				if(result != null){result.close();}
				return;
			}
			if(!dirIsNull){
				folderisNull.setVisibility(View.GONE);
				viewFolderNull.setVisibility(View.GONE);
			}
			// The title shows only the last part of the path: "/a/b" shows "/b", and the root
			// shows "/".
			currPath.setText(serverPath.substring(serverPath.lastIndexOf("/")));
			fileListAdapter.clear();
			ArrayList<FileInfo> sFileInfoList = new ArrayList<FileInfo>(); 
		    // The adapter is cleared and the back entry goes in first, so the provider rows come
		    // after it.
		    if(addParentNode(sFileInfoList)){
               fileListAdapter.addItem(sFileInfoList.get(0));
		    }
			if (result != null) {
				int count = result.getCount();
				if (count > 0) {
					parseFileInfos(result);
				}
				if (result != null) {
					result.close();
				}
				// An empty or failed query marks the folder empty, so the server listing will be
				// streamed in and the empty-folder text can show.
				if (count > 0) {
					dirIsNull = false;
				} else {
					dirIsNull = true;
					dir_null_type = 0;
				}
			}
			
			// After a path change the server listing is fetched, with the modal progress only when
			// no local rows were found. A plain rebind stops here and loads thumbnails.
			if(update){
				startGetData(dirIsNull);
			}else{
				dismissProgress(PROGRESS_REFRESH_DATA);
				startLoadThumbnail();
			}
		}
	}
	
	/**
	 * Receives NornevikController callbacks. Progress 0 with no error means started, 100 means
	 * finished, and any other call carrying an exception means failed.
	 */
	class FileListListener extends NornevikListener {

		boolean cancelloadfilelist;
		boolean containDir = false;
		int fileIndex;// 文件索引
		
		private String oldName;
	    
		Handler handler = new Handler();
		
		@Override
		public void loadFileListCallback(MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {
			// The index is reset on every callback, so streamed entries count from 1 again.
			fileIndex = 0;
			// A new load clears the cancel flag, and clears the streaming buffer when the folder
			// is empty.
			if( result ==null && progress==0){
				cancelloadfilelist = false;
				if(dirIsNull){
					fileInfos.clear();
				}
			}
			else if(progress == 100){
				// The finished result is ignored when the load was cancelled by a path change or
				// another action.
				if(!cancelloadfilelist){
					dismissProgress(PROGRESS_GET_FILE_LIST);
					dismissProgress(PROGRESS_REFRESH_DATA);
					if(userSpaceInfo.getErrno() ==0){
						// Status 0 keeps the entries already shown. An empty listing leaves only
						// the back entry and marks the folder empty. Anything else rebinds from
						// the provider.
						if (userSpaceInfo.getStatus() == 0) {
							mHandler.sendEmptyMessage(HANDLER_SHOW_NULL_DIR);
							startLoadThumbnail();		
						}else if(userSpaceInfo.getFileInfo() ==null||userSpaceInfo.getFileInfo().size()==0){
							// Status not 0 with no files: the adapter keeps only the back entry
							// and the empty-folder text is shown.
							setAdapterSource(new ArrayList<FileInfo>());
							dirIsNull = true;
							dir_null_type = 0;
							mHandler.sendEmptyMessage(HANDLER_SHOW_NULL_DIR);
						}else{
							// The listing has files, so the adapter is rebound from the provider
							// without another fetch.
							mHandler.sendEmptyMessage(HANDLER_REFRESH_LOCAL_DATA);
							startLoadThumbnail();
						}
					}else{
						// A server error number shows the not-loaded text and is passed to
						// procErrorCode.
						dir_null_type = 1;
						mHandler.sendEmptyMessage(HANDLER_SHOW_NULL_DIR);
						procErrorCode(userSpaceInfo.getErrno());
					}
				}
			} else if (result != null) {
				// A failed load after a cancel is ignored. Otherwise both progress indicators
				// close and the error is reported or a generic toast shown.
				if (cancelloadfilelist) return;
				
				dismissProgress(PROGRESS_REFRESH_DATA);
				dismissProgress(PROGRESS_GET_FILE_LIST);
				if (result.getNornevikType()!=null) {
					procErrorCode(result.getNornevikType().getErrno());
				} else {
					showToast(R.string.get_file_list_error_others);
				}
				dir_null_type = 1;
				mHandler.sendEmptyMessage(HANDLER_SHOW_NULL_DIR);
				startLoadThumbnail();
			}
			
		}
		
		/**
		 * Entries are streamed into the adapter only while the folder had no local rows and the
		 * load is still current.
		 */
		@Override
		public void newFileInfoCallback(FileInfo newFile) {
			super.newFileInfoCallback(newFile);
			if(dirIsNull && !cancelloadfilelist && newFile != null){
				// The path and ids are set with the same fingerprints as the provider rows, so
				// these entries match later binds of this folder.
				newFile.setFilePath(serverPath);
				newFile.setParentNodeID(Common.computeFingerprint(serverPath));
				newFile.setNodeID(Common.computeFingerprint(newFile.getFullPath()));
				fileIndex++;
				addItem(fileIndex,0,newFile);
			}
		}

		@Override
		public void loginCallback(MessagingException result, int progress) {

			// At the start of a login the current user name is stored in oldName.
			if (result == null && progress == 0) {
				
				UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();

			    if (localUserInfo !=null)
			    {
			    	oldName = localUserInfo.getUsername();
			    }

				return;
			} else if (progress != 100) {// 未登陆成功
				// A login failure with a type follows UserInfo's error number: 10221 opens the
				// upgrade URL and closes the screen, 10203 and 10204 go to Register, 10211 and
				// 10212 go to Login, and anything else tries again. A failure with no type also
				// tries again.
				if (result != null ) {
					if(result.getNornevikType() != null){
						UserInfo sUserInfo = UserInfo.getInstances();
						// UserInfo.getInstances() holds the error number from this login attempt.
						if(sUserInfo.getErrno() == 10221){
							Util.openUrl(FileList.this,sUserInfo.getUpgradeUrl());
							finish();
						}else if(sUserInfo.getErrno()==10203||
								sUserInfo.getErrno()==10204){//密码不正确或用户不存在
							mHandler.sendEmptyMessage(HANDLER_RE_REGISTER);
						}else if(sUserInfo.getErrno()==10211||
								sUserInfo.getErrno() ==10212){
							mHandler.sendEmptyMessage(HANDLER_RE_LOGIN);
						}else{
							mHandler.sendEmptyMessage(HANDLER_AUTO_LOGIN);
						}
					}else{
						mHandler.sendEmptyMessage(HANDLER_AUTO_LOGIN);
					}
				}
				return;
			}

		}

		/**
		 * Type 0 thumbnails only redraw the icons, and a pending redraw is replaced. Type 2 is a
		 * share request from the context menu and uses shareFile.
		 */
		@Override
		public void loadThumbnailCallBack(MessagingException result, File file, int type ,int progress) {
			if (result == null && progress == 0) {
				// Only a start call with no error acts. Type 2 also reaches the progress check at
				// the end.
				if(type == 0){
					mHandler.removeMessages(HANDLER_REFRESH_ICON);
					mHandler.sendEmptyMessage(HANDLER_REFRESH_ICON);
				}else if(type == 2){
					try{
						// The share icon is 128 pixels wide, or 192 when the display is at least
						// 800 wide. It is scaled from the downloaded picture and saved as JPEG at
						// quality 80.
						int width = 128;
						if (getWindowManager().getDefaultDisplay().getWidth() >= 800) {
							width = 192;
						}
						String localPath,iconPath;
						localPath =  thumbnailPath + "/" +
						"KT2"
								+ shareFile.getGcid() + ".jpg";
						Bitmap bitmap = Common.compressImage(localPath,width,true);
						iconPath = thumbnailPath + "/" +
						"KT2I"
								+ shareFile.getGcid() + ".jpg";
						if (bitmap == null) {
							showToast(R.string.message_share_err);
							return;
						}
						// A failed decode or write shows the share error toast. Only a saved icon
						// is sent for sharing.
						OutputStream stream = new FileOutputStream(iconPath);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
						stream.flush();
						stream.close();
						bitmap.recycle();
						Message msg = Message.obtain();
						msg.getData().putString("icon", iconPath);
						msg.getData().putString("path", localPath);
						msg.what = HANDLER_SHARE_TO_WEIBO;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						showToast(R.string.message_share_err);
					}								
				}
			} 
			// The share progress closes when a type 2 load ends, whatever the result.
			if(progress == 100 && type == 2){
				dismissProgress(PROGRESS_GET_SHARE_IMAGE);
			}
		}

		/**
		 * Success reloads the listing from the server so the new folder appears. Failure shows the
		 * name and passes the error number to procErrorCode.
		 */
		@Override
		public void makeDirCallBack(MessagingException result, int progress) {
			if (result == null && progress == 0) { // 开始
				return;
			} else if (progress == 100) { // 成功结束
				dismissProgress(PROGRESS_MAKE_DIR);
				showToast(String.format(getString(R.string.makedir_ok), fileOperationInfo));
				mHandler.sendEmptyMessage(HANDLER_UPDATE_LIST);
			} else if (result != null) {
				dismissProgress(PROGRESS_MAKE_DIR);
				int errNo = result.getExceptionType();
				showToast(String.format(getString(R.string.makedir_err), fileOperationInfo));
				procErrorCode(errNo);
			}
		}

		/**
		 * A successful rename changes only the local rows and rebinds, with no server fetch.
		 */
		@Override
		public void renameFileCallBack(MessagingException result, int progress) {
			if (result == null && progress == 0) { // 开始
				return;
			} else if (progress == 100) { // 成功结束
				dismissProgress(PROGRESS_RENAME);
				showToast(String.format(getString(R.string.rename_ok), fileOperationInfo));
				// updateLocalData uses renameFileNewName and selectedItems, which the rename
				// dialog set.
				updateLocalData();
				mHandler.sendEmptyMessage(HANDLER_REFRESH_LOCAL_DATA);
			} else if (result != null) {
				dismissProgress(PROGRESS_RENAME);
				int errNo = result.getExceptionType();
				showToast(String.format(getString(R.string.rename_err), fileOperationInfo));
				procErrorCode(errNo);
			}
		}

		/**
		 * A move changes both the source and the target, so success reloads the listing from the
		 * server.
		 */
		@Override
		public void moveFileCallBack(MessagingException result, int progress) {
			if (result == null && progress == 0) { // 开始
				return;
			} else if (progress == 100) { // 成功结束
				dismissProgress(PROGRESS_FILE_OPERATION);
				showToast(String.format(getString(R.string.message_file_operate_ok), fileOperationInfo));
				mHandler.sendEmptyMessage(HANDLER_UPDATE_LIST);
			} else if (result != null) {
				dismissProgress(PROGRESS_FILE_OPERATION);
				int errNo = result.getExceptionType();
				showToast(String.format(getString(R.string.message_file_operate_err), fileOperationInfo));
				procErrorCode(errNo);
			}
		}

		/**
		 * Same as moveFileCallBack: success reloads the listing from the server.
		 */
		@Override
		public void copyFileCallBack(MessagingException result, int progress) {
			if (result == null && progress == 0) { // 开始
				return;
			} else if (progress == 100) { // 成功结束
				dismissProgress(PROGRESS_FILE_OPERATION);
				showToast(String.format(getString(R.string.message_file_operate_ok), fileOperationInfo));
				mHandler.sendEmptyMessage(HANDLER_UPDATE_LIST);
			} else if (result != null) {
				dismissProgress(PROGRESS_FILE_OPERATION);
				int errNo = result.getExceptionType();
				showToast(String.format(getString(R.string.message_file_operate_err), fileOperationInfo));
				procErrorCode(errNo);
			}
		}

		/**
		 * A successful delete removes the local rows of the deleted items and their descendants,
		 * then rebinds.
		 */
		@Override
		public void deleteFileCallBack(MessagingException result, int progress) {
			if (result == null && progress == 0) { // 开始
				return;
			} else if (progress == 100) { // 成功结束
				dismissProgress(PROGRESS_FILE_OPERATION);
				showToast(String.format(getString(R.string.message_file_operate_ok), fileOperationInfo));
				// selectedItems still holds the items that fileOperation sent.
				deleteLocalData(selectedItems);
				mHandler.sendEmptyMessage(HANDLER_REFRESH_LOCAL_DATA);
			} else if (result != null) {
				dismissProgress(PROGRESS_FILE_OPERATION);
				int errNo = result.getExceptionType();
				showToast(String.format(getString(R.string.message_file_operate_err), fileOperationInfo));
				procErrorCode(errNo);
			}
		}

	}

	/**
	 * 压缩图片
	 */
	private void compressImage(String sImagePath) {
		// 是否压缩图片
		if(sImagePath == null){return;}
		// With compression off, the original photo goes to the album folder as a new photo.
		if (!mUserInfoPre.getUserSettingInfo().isImageCompress()) {
			upload(new String[] { sImagePath }, true,true,false);
			return;
		}

		if (sImagePath != null) {
			try {
				Bitmap sBitmap = BitmapFactory.decodeFile(sImagePath);
				if (sBitmap != null) {
					int sImageSize = mUserInfoPre.getUserSettingInfo().getImageSize();
					int sQuality = mUserInfoPre.getUserSettingInfo().getImageQuality();

					// Both sides scale by the size setting as a percentage: at 50, 2000x1500
					// becomes 1000x750. At 100 the size stays the same and the last transImage
					// argument is false.
					int sWidth = (sBitmap.getWidth() * sImageSize) / 100;
					int sHeight = (sBitmap.getHeight() * sImageSize) / 100;
					String toFile;
					// A photo whose path contains "My Nornevik" is overwritten in place. Any other
					// goes to the local mirror of the folder on screen, under its own file name.
					if(sImagePath.contains("My Nornevik")){
						toFile = sImagePath;
					}else{
						toFile = Common
						.getFileFullPath(localStorePath + serverPath,
								Common.getFileName(sImagePath));
					}
					// The decoded bitmap was needed only for its size, so it is recycled before
					// transImage reads the file again.
					if (!sBitmap.isRecycled())
						sBitmap.recycle();
					// The file is converted to the scaled size and quality, and the result is
					// uploaded to the album folder.
					Common.transImage(sImagePath, toFile, sWidth, sHeight,
							sQuality, (sImageSize != 100));
					upload(new String[] { toFile }, true,true,false);
				}
			} catch (Exception e) {
				Log.error(TAG, "compressImage", e);
			}
		}
	}

}
