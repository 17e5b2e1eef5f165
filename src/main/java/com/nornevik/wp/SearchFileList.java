/*
 * Shows server-side search results for one folder. The activity opens with a keyword dialog, asks
 * NornevikController for pages of up to 500 matches under the serverPath passed in the intent, and
 * fills SearchFileListAdapter as results arrive. SearchNetWorkListener receives the search, rename
 * and delete results and forwards most UI work to mHandler as message codes, while new files reach
 * the adapter in batches of ten through a posted Runnable. A long press puts one file into
 * selectedFiles, which the rename, delete, detail and download paths and their callbacks read at
 * index 0. Leaving returns RESULT_OK with a refresh extra that is true once a rename or delete was
 * confirmed.
 */
package com.nornevik.wp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.receiver.ConnectionMonitor;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.adapter.SearchFileListAdapter;
import com.nornevik.wp.service.NornevikService;

import java.util.ArrayList;

/**
 * 搜索文件列表
 * 
 */
public class SearchFileList extends BaseActivity implements OnItemClickListener, OnClickListener,
                       TextWatcher, OnCancelListener {
       
       /**
        * Chooses how refreshData pages. TYPE_REFRESH always asks for offset 0 and clears the
        * adapter, while TYPE_MORE asks for the page at startNum. fileOperation has a parameter of
        * the same name that shadows this field, so the operation codes never change it.
        */
       private int type = TYPE_REFRESH;
       /**
        * Operation codes for fileOperation. They are compared only against its own parameter, so a
        * value shared with the paging codes below has no effect on paging.
        */
       public static final int         TYPE_DELETE                       = 0;
       public static final int         TYPE_RENAME                       = 1;
       public static final int         TYPE_DOWNLOAD                     = 2;
       /**
        * Holds exactly the one file chosen in onContextItemSelected. The detail dialog,
        * fileOperation, the rename and delete callbacks and HANDLER_DELETE_DATA all read index 0,
        * so they all act on the last file that was long-pressed.
        */
       private ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();

       // ListView
       private SearchFileListAdapter   adapter;
       /**
        * Each row is a search hit. A position at or past adapter.getListSize() is treated as the
        * extra row that loads the next page.
        */
       private ListView                listView;

       /**
        * Ids passed to showDialog. onCreateDialog builds each dialog, and onPrepareDialog
        * refreshes the rename, detail and search dialogs before each showing.
        */
       private static final int        DIALOG_RENAME                     = 1;
       private static final int        DIALOG_SERVER_NO_MORE_SPACE       = 2;
       private static final int        DIALOG_DELETE                     = 3;
       private static final int        DIALOG_DETAIL                     = 4;
       private static final int        DIALOG_SEARCH                     = 5;
       private static final int        DIALOG_GPRS_PROMPT                = 6;

       /**
        * References kept so that onClick and onCancel can tell which dialog fired by comparing
        * identity, and so that onPrepareDialog can set a view again on the same dialog.
        */
       private AlertDialog             dialog_rename;
       private AlertDialog             dialog_delete;
       private AlertDialog             dialog_detail;
       private AlertDialog             dialog_search;
       private AlertDialog             dialog_gprs_prompt;

       /**
        * Inflated once in init and reused for every showing, so onPrepareDialog must overwrite
        * their fields each time or the old values would stay visible.
        */
       private View                    renameView;
       private View                    fileDetailView;

       /**
        * Looked up in searchView when the search dialog is prepared. onClick reads it when Search
        * is pressed, and onTextChanged changes its typeface.
        */
       private EditText                textSearchKey;
       private View                    searchView;

       // Handler Message
       private static final int        HANDLER_RE_LOGIN                  = -4;
       /**
        * Codes dispatched in mHandler.handleMessage. Callbacks and helpers send these codes, and
        * the matching case then shows dialogs or toasts, opens other screens, or updates the title
        * and adapter on the handler's thread.
        */
       private static final int        HANDLER_RE_REGISTER               = -5;
       private static final int        HANDLER_SERVER_NO_MORE_SPACE      = -2;
       private static final int        HANDLER_SHOW_TOAST                = 1;
       private static final int        HANDLER_AUTO_LOGIN                = 5;
       private static final int        HANDLER_DELETE_DATA               = 3;
       private static final int        HANDLER_REFRESH_LIST              = 4;
       private static final int        HANDLER_SHOW_TOAST_STR            = 2;
       private static final int        HANDLER_REFRESH_TITLE             = 6;
       private static final int        HANDLER_REFRESH_SEARCH_TOTAL      = 7;  
       private static final int HANDLER_DISMISS_PROGRESS         = 8;
       private static final int HANDLER_FOLDER_ID_NULL           = 9;


       /**
        * Batch size for newFileInfoCallback. Every tenth received file flushes the pending files
        * to the adapter in one call.
        */
       public static final int STEP_COUNT = 10;


       /**
        * Each field is set when its dialog is shown and set back to null by dismissProgressDialog
        * once the dialog is dismissed.
        */
       private ProgressDialog          progress_refresh;
       private ProgressDialog          progress_rename;
       private ProgressDialog          progress_delete;

       /**
        * Ids carried in the "progressId" extra of HANDLER_DISMISS_PROGRESS. They select which
        * progress field dismissProgressDialog closes.
        */
       private static final int        PROGRESS_RENAME                   = 1;
       private static final int        PROGRESS_DELETE                   = 2;
       private static final int        PROGRESS_REFRESH                  = 3;;

       /**
        * Values for the type field, read only in refreshData.
        */
       private static final int             TYPE_REFRESH                      = 1;
       private static final int             TYPE_MORE                         = 2;

       /**
        * Page size sent with each search request, and the step by which onItemClick moves
        * startNum.
        */
       public static final int PAGE_LIST_COUNT = 500;

       /**
        * Starts from the network status in onCreate and is updated by connectionStateChanged. When
        * it is false, fileOperation and preRename do nothing.
        */
       private boolean                 isConnecting                      = false;

       /**
        * Name prefilled in the rename dialog. It is set from the chosen file's path before
        * showDialog and cleared after a rename is sent.
        */
       private String                  renameFileName                    = "";
       /**
        * Trimmed text from the rename dialog. fileOperation sends it as the new name, and
        * renameFileCallBack uses it to rebuild the item's path.
        */
       private String                  newName                    = "";

       /**
        * Server folder the search is confined to. It is read from the "serverPath" intent extra
        * and used for requests, the dialog hint and the title.
        */
       private String                  serverPath;

       /**
        * Keyword taken from the search dialog. Every page request reuses it.
        */
       private String                  searchKey;
       /**
        * Message view shown when a search returns zero results and hidden again once any file
        * arrives.
        */
       private TextView                folderNull;
       /**
        * Total match count reported by the server. It goes to the adapter and the title, and a
        * successful delete lowers it by one.
        */
       private int                     searchTotal;

       /**
        * Sent back as the "refresh" extra by setResult. It turns true when OK is pressed in the
        * rename or delete dialog.
        */
       private boolean                 refresh                           = false;
       private UserInfoPreference      mUserInfoPre;
       private SearchNetWorkListener   mSearchNetWorkListener;
       /**
        * Tasks and task type from TaskController's prompt message, kept until the user answers the
        * network prompt dialog.
        */
       private ArrayList<Task> mTasks;
       private int         mState;
       /**
        * Offset of the last page requested. For example, the first "more" click moves it from 0 to
        * 500.
        */
       private int                     startNum;
       /** Called when the activity is first created. */
       @Override
       protected void onCreate( Bundle savedInstanceState )
       {
              super.onCreate( savedInstanceState );
              setContentView( R.layout.search_file_list );
              // Read before any dialog appears, so fileOperation already has a connection state
              // before the first connectionStateChanged call.
              isConnecting = AppInitializer.getInstance().getNetworkStatus()
                                     .isConnected();
              mSearchNetWorkListener = new SearchNetWorkListener();
              mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
              init();
              // The screen opens straight into the keyword dialog. Cancel, back-cancel or an empty
              // key all finish the activity, so no search runs without a keyword.
              showDialog( DIALOG_SEARCH );
       }

       /**
        * 初始化变量
        */
       private void init()
       {
              adapter = new SearchFileListAdapter( this );
              // The adapter receives the username as its local store path, which matches the
              // folder that downloads are saved under.
              adapter.setLocalStorePath( mUserInfoPre.getUserInfo().getUsername() );
              listView = (ListView) findViewById( R.id.search_file_listview );

              listView.setAdapter( adapter );
              listView.setOnItemClickListener( this );
              // Long presses on rows reach onCreateContextMenu and onContextItemSelected in this
              // activity.
              listView.setOnCreateContextMenuListener( this );

              folderNull=(TextView)findViewById(R.id.search_folder_is_null);

              // Inflated without a parent because they become dialog content and are not part of
              // the activity layout.
              renameView = LayoutInflater.from( this ).inflate( R.layout.rename , null );
              fileDetailView = LayoutInflater.from( this )
                                     .inflate( R.layout.file_detail , null );

              searchView = LayoutInflater.from( this )
                                     .inflate( R.layout.search_file , null );

              // The launching intent must carry extras with "serverPath". A missing extras bundle
              // makes getExtras() return null, and the chained call then throws.
              serverPath = getIntent().getExtras().getString( "serverPath" );
       }

       @Override
       protected void onResume()
       {
              super.onResume();
              // Listeners are registered here and removed in onStop, so search, rename and delete
              // results and connection changes are received while the screen is in use.
              ConnectionMonitor.registerConnectionMonitor(this);
              NornevikController.getInstance().addListener( mSearchNetWorkListener );
       }
       @Override
       protected void onStop()
       {
              super.onStop();
              // Undoes the two registrations made in onResume, so results arriving while the
              // activity is stopped are not delivered to it.
              ConnectionMonitor.unregisterConnectionMonitor(this);
              NornevikController.getInstance().removeListener( mSearchNetWorkListener );
       }
       
       @Override
       protected void onPrepareDialog(int id, Dialog dialog)
       {
              // Android calls this before every showing of a managed dialog, unlike
              // onCreateDialog, so values that change between showings are set here.
              switch ( id )
              {
                     case DIALOG_RENAME:
                           EditText etDirName = (EditText) renameView
                                         .findViewById( R.id.edit_rename );
                           etDirName.setText( renameFileName );
                           // Preselects the part the user most likely edits. A name over 32
                           // characters selects the first 32, "report.txt" selects "report" (dot
                           // at index 6), and "README" has no dot, so all 6 characters are
                           // selected.
                           if ( renameFileName.length() > 32 )
                                  etDirName.setSelection( 0 , 32 );
                           else
                           {
                                  int dotPos = renameFileName.lastIndexOf( '.' );
                                  if ( dotPos == -1 )
                                         dotPos = renameFileName.length();
                                  etDirName.setSelection( 0 , dotPos );
                           }
                           dialog_rename.setView( renameView );
                           break;
                     case DIALOG_DETAIL:
                           // Details always come from the single long-pressed file in
                           // selectedFiles.
                           FileInfo info = selectedFiles.get( 0 );
                           TextView textFileName = (TextView) fileDetailView
                                         .findViewById( R.id.file_detail_name );
                           TextView textFileSize = (TextView) fileDetailView
                                         .findViewById( R.id.file_detail_size );
                           TextView textFilePath = (TextView) fileDetailView
                                         .findViewById( R.id.file_detail_path );
                           TextView textFileModifyTime = (TextView) fileDetailView
                                         .findViewById( R.id.file_detail_modifytime );

                           textFileName
                                         .setText( getString( R.string.search_file_detail_name )
                                                        + info.getFileName() );
                           textFileSize
                                         .setText( getString( R.string.search_file_detail_size )
                                                        + Common.parseFileSize( info
                                                                      .getFileLength() ) );
                           textFilePath.setText( getString( R.string.search_file_detail_path )
                                         + Common.getParentPathFromPath( info.getFilePath() ) );
                           // getLastModifyDate is in seconds and formatDate takes milliseconds, so
                           // the value is multiplied by 1000. For example, 60 becomes 60000.
                           textFileModifyTime
                                         .setText( getString( R.string.search_file_detail_modifytime )
                                                        + Common.formatDate( info
                                                                      .getLastModifyDate() * 1000l ,
                                                                      "yyyy-MM-dd HH:mm:ss" ) );

                           dialog_detail.setView( fileDetailView );
                           break;
                     case DIALOG_SEARCH:
                           // A serverPath at the root gives "/", which is replaced by the
                           // localized root name in the hint. refreshTitle builds its title the
                           // same way.
                           String parentName = Common.getFileNameFromPath( serverPath );
                           if ( parentName.equals( "/" ) )
                                  parentName = getString( R.string.server_root );

                           textSearchKey = (EditText) searchView
                                         .findViewById( R.id.search_text );
                           // Each showing starts empty with an italic hint. The first typed
                           // character switches to normal style through onTextChanged.
                           textSearchKey.setText( "" );
                           textSearchKey.setHint( getString( R.string.search_append )
                                         + parentName );
                           textSearchKey.setTypeface( Typeface.DEFAULT , Typeface.ITALIC );
                           textSearchKey.addTextChangedListener( this );
                           dialog_search.setView( searchView );
                           break;
              }
              super.onPrepareDialog( id , dialog );
       }

       @Override
       protected Dialog onCreateDialog( int id )
       {
              Dialog dialog = null;
              switch ( id )
              {
                     case DIALOG_RENAME:
                           EditText sEditText = (EditText) renameView.findViewById( R.id.edit_rename );
                           // The input limit is the longer of 32 characters and the current name,
                           // so an existing name is never cut off. A 40-character name allows 40,
                           // and a 10-character name allows 32.
                           sEditText.setFilters( new InputFilter[] { new InputFilter.LengthFilter(
                                         renameFileName.length() > 32 ? renameFileName.length()
                                                       : 32 ) } );
                           // OK and Cancel both call onClick, which tells this dialog apart from
                           // the others by its dialog_rename reference.
                           dialog_rename = new AlertDialog.Builder( this )
                                         .setTitle( R.string.rename )
                                         .setView( renameView )
                                         .setPositiveButton( R.string.dialog_btn_ok , this )
                                         .setNegativeButton( R.string.dialog_btn_cancel , this )
                                         .create();
                           dialog = dialog_rename;
                           break;
                     case DIALOG_SERVER_NO_MORE_SPACE:
                           // Not stored in a field, so onClick finds no match for its OK button
                           // and the dialog simply closes.
                           dialog = new AlertDialog.Builder( this )
                                         .setTitle( R.string.app_name )
                                         .setMessage( R.string.message_server_no_more_space )
                                         .setPositiveButton( R.string.dialog_btn_ok , this )
                                         .create();
                           break;
                     case DIALOG_DELETE:
                           dialog_delete = new AlertDialog.Builder( this )
                                         .setTitle( R.string.app_name )
                                         .setMessage( R.string.message_delete_file )
                                         .setPositiveButton( R.string.dialog_btn_ok , this )
                                         .setNegativeButton( R.string.dialog_btn_cancel , this )
                                         .create();
                           dialog = dialog_delete;
                           break;
                     case DIALOG_GPRS_PROMPT:
                           dialog_gprs_prompt = new AlertDialog.Builder( this )
                                         .setTitle( R.string.app_name )
                                         .setMessage( R.string.net_prompt )
                                         .setPositiveButton( R.string.dialog_btn_continue , this )
                                         .setNegativeButton( R.string.dialog_btn_cancel , this )
                                         .create();
                           dialog = dialog_gprs_prompt;
                           break;   
                     case DIALOG_DETAIL:
                           // The OK button has a null listener, so it only closes the dialog.
                           dialog_detail = new AlertDialog.Builder( this )
                                         .setTitle( R.string.app_name )
                                         .setView( fileDetailView )
                                         .setPositiveButton( R.string.dialog_btn_ok , null )
                                         .create();
                           dialog = dialog_detail;
                           break;
                     case DIALOG_SEARCH:
                           // The cancel listener lets onCancel finish the activity when the dialog
                           // is dismissed with back, just as the Cancel button does.
                           dialog_search = new AlertDialog.Builder( this )
                                         .setTitle( R.string.search_dialog_title )
                                         .setView( searchView )
                                         .setPositiveButton( R.string.btn_search , this )
                                         .setNegativeButton( R.string.btn_cancel , this )
                                         .setOnCancelListener( this )
                                         .create();
                           dialog = dialog_search;
                           break;
                     default:
                           // Unknown ids go to the base class, which may return null.
                           dialog = super.onCreateDialog( id );
              }
              return dialog;
       }

       @Override
       public boolean onCreateOptionsMenu( Menu menu )
       {
              MenuInflater inflater = getMenuInflater();
              inflater.inflate( R.menu.search_file_menu , menu );
              return super.onCreateOptionsMenu( menu );
       }

       @Override
       public boolean onOptionsItemSelected( MenuItem item )
       {
              switch ( item.getItemId() )
              {
                     case R.id.menu_search_refresh:
                           // A manual refresh restarts paging from offset 0, and refreshData
                           // clears the adapter for it.
                           startNum=0;
                           type = TYPE_REFRESH;
                           refreshData(startNum);
                           break;
                     case R.id.menu_search_back:
                           // Same exit path as the back key: it returns the refresh flag and
                           // finishes.
                           setResult();
                           break;
                     default:
                           break;
              }
              return super.onOptionsItemSelected( item );
       }

       @Override
       public void onCreateContextMenu( ContextMenu menu , View v ,
                     ContextMenuInfo menuInfo )
       {
              AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
              // The extra "more" row past the list size gets no context menu, so
              // onContextItemSelected is only reached for real files.
              if ( info.position < adapter.getListSize() )
              {
                     FileInfo finfo = adapter.getItem( info.position );
                     menu.setHeaderTitle( finfo.getFileName() );
                     MenuInflater inflater = getMenuInflater();
                     inflater.inflate( R.menu.search_file_list_menu , menu );
              }
       }

       @Override
       public boolean onContextItemSelected( MenuItem item )
       {
              AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                            .getMenuInfo();
              FileInfo fileInfo = adapter.getItem( info.position );

              // Replaced each time, so exactly one file is selected before any operation or
              // dialog.
              selectedFiles.clear();
              selectedFiles.add( fileInfo );
              switch ( item.getItemId() )
              {
                     case R.id.search_menu_download_file:
                           fileOperation( TYPE_DOWNLOAD );
                           break;
                     case R.id.search_menu_rename_file:
                           // Set before showDialog so that onPrepareDialog can prefill and
                           // preselect this name.
                           renameFileName = Common.getFileName( fileInfo.getFilePath() );
                           showDialog( DIALOG_RENAME );
                           break;
                     case R.id.search_menu_delete_file:
                           showDialog( DIALOG_DELETE );
                           break;
                     case R.id.search_menu_detail:
                           showDialog( DIALOG_DETAIL );
                           break;
                     default:
                           break;
              }
              return super.onContextItemSelected( item );
       }

       @Override
       public void onItemClick( AdapterView<?> parent , View view , int position ,
                     long id )
       {
              // Only a click on the row past the loaded items does anything. It requests the next
              // page, for example offset 500 with 500 items after the first page.
              if ( position >= adapter.getListSize() )
              {
                     type = TYPE_MORE;
                     startNum+=PAGE_LIST_COUNT;
                     refreshData(startNum);
              }
       }

       /**
        * 从服务器刷新当前文件列表
        */

       public void refreshData( int startNum )
       {
              // The progress dialog is cancelable, and cancelling it reaches onCancel, which
              // removes the pending file-list command.
              progress_refresh = ProgressDialog.show( this , null ,
                            getString( R.string.search_progress_refresh ) , true , true );
              progress_refresh.setOnCancelListener( this );
              // Tells the adapter the offset of the page being loaded.
              adapter.setCurrIndex( startNum );
              // A fresh search always asks for offset 0, whatever startNum was passed, and empties
              // the adapter so the new results replace the old list.
              if(type==TYPE_REFRESH){
                     NornevikController.getInstance().searchNetworkFile(searchKey, 0,PAGE_LIST_COUNT, serverPath);
                     adapter.clear();
              }else{
                     NornevikController.getInstance().searchNetworkFile(searchKey, startNum,PAGE_LIST_COUNT, serverPath);
              }
       }

       /**
        * 文件操作
        *
        * @param type
        *                   {@link #TYPE_DOWNLOAD} <br>
        *                   {@link #TYPE_RENAME} <br>
        *                   {@link #TYPE_DELETE} <br>
        */
       private void fileOperation( int type )
       {
              // With no connection, the requested operation is skipped and no message is shown.
              if ( isConnecting )
              {
                     FileInfo fileInfo = selectedFiles.get( 0 );
                     switch ( type )
                     {
                            case TYPE_DELETE:
                                   // Delete sends the parent-path form built by formatFilePath,
                                   // not the original FileInfo.
                                   FileInfo info = formatFilePath( fileInfo );
                                   ArrayList<FileInfo> list = new ArrayList<FileInfo>();
                                   list.add( info );
                                   NornevikController.getInstance().deleteFile(list);
                                   break;
                            case TYPE_RENAME:
                                   // An invalid name shows a toast and stops. A name equal to the
                                   // file's current name sends no request.
                                   if ( !Common.isValidFileName( newName ) )
                                   {
                                          showToast( R.string.message_invalid_folder_name );
                                          return;
                                   }
                                   if ( newName == null
                                                 || !( newName.equals( Common
                                                               .getFileName( fileInfo.getFilePath() ) ) ) )
                                          NornevikController.getInstance().renameFile(
                                                        (  fileInfo.getFilePath() ) ,
                                                        newName ,0);
                                   break;
                            case TYPE_DOWNLOAD:
                                   // Downloads go under Const.PATH_DIR_ROOT plus "/" plus the
                                   // username, the same per-user folder given to the adapter.
                                   download( fileInfo ,Const.PATH_DIR_ROOT+"/"+mUserInfoPre.getUserInfo().getUsername(), false );
                                   break;
                     }
              }
       }

       /**
        * Builds a new FileInfo whose path is the parent folder and whose node ids are
        * fingerprints, leaving the list item unchanged. Delete and download both send this form.
        */
       private FileInfo formatFilePath( FileInfo info )
       {
              String sPath = info.getFilePath();
              FileInfo sFileInfo = new FileInfo();
              sFileInfo.setFileLength( info.getFileLength() );
              sFileInfo.setFileName( info.getFileName() );
              // Keeps everything before the last slash. "/docs/a.txt" becomes "/docs", and
              // "/a.txt" becomes "" because the slash is at index 0. A path with no slash makes
              // substring throw.
              sFileInfo.setFilePath( sPath.substring( 0 , sPath.lastIndexOf( "/" ) ) );
              sFileInfo.setFormatDate( info.getFormatDate() );
              sFileInfo.setFormatFileSize( info.getFormatFileSize() );
              sFileInfo.setGcid( info.getGcid() );
              sFileInfo.setHostId( info.getHostId() );
              sFileInfo.setLanShareId( info.getLanShareId() );
              sFileInfo.setLastModifyDate( info.getLastModifyDate() );
              // The node id is the fingerprint of the bare file name, and the parent node id is
              // the fingerprint of the parent path.
              sFileInfo.setNodeID( Common.computeFingerprint( info.getFileName() ) );
              sFileInfo.setParentNodeID( Common.computeFingerprint( Common.getParentPathFromPath( info
                            .getFilePath() ) ) );
              sFileInfo.setShareId( info.getShareId() );
              return sFileInfo;
       }

       /**
        * Copies total and used space into the UserSpaceInfo instance and saves preferences, but
        * only when total is above zero. Any exception is printed and ignored, so a failure here
        * never reaches the callbacks.
        */
       private void saveSpaceInfo( UserSpaceInfo mUserSpaceInfo )
       {
              try
              {
                     long total = mUserSpaceInfo.getTotal();
                     if ( total > 0 )
                     {
                            UserSpaceInfo usi = UserSpaceInfo.getInstances();
                            usi.setTotal( total );
                            usi.setUsed( mUserSpaceInfo.getUsed() );
                            mUserInfoPre.save();
                     }
              }
              catch ( Exception ex )
              {
                     ex.printStackTrace();
              }
       }

       /**
        * Maps server error numbers to actions. 10301 to 10304 start an auto login, 10203 and 10204
        * open registration, and 14501 shows a toast. Any other number, including 0, does nothing.
        */
       private void procErrorCode( int errorNo )
       {
              if ( errorNo >= 10301 && errorNo <= 10304 )
              {
                     mHandler.sendEmptyMessage( HANDLER_AUTO_LOGIN );
              }
              else if ( errorNo == 10203 || errorNo == 10204 )
              {
                     mHandler.sendEmptyMessage( HANDLER_RE_REGISTER );
              }
              else if ( errorNo == 14501 )
              {
                     showToast( R.string.message_move_share_dir_err );
              }
       }

       /**
        * Builds the title as the search prefix, the quoted folder name and the formatted total,
        * with "/" shown as the localized root name.
        */
       private void refreshTitle()
       {
              String parentName = Common.getFileNameFromPath( serverPath );
              if ( parentName.equals( "/" ) )
                     parentName = getString( R.string.server_root );
              setTitle( getString( R.string.search_append ) + "\"" + parentName
                            + "\"" + String.format( getString( R.string.search_append_back ) , searchTotal ) );
       }

       /**
        * Goes through mHandler, so the toast is made on the handler's thread even when the caller
        * is a network callback.
        */
       private void showToast( int stringId )
       {
              Message msg = new Message();
              msg.what = HANDLER_SHOW_TOAST;
              msg.getData().putInt( "stringId" , stringId );
              mHandler.sendMessage( msg );
       }

       private void showToast( String message )
       {
              Message msg = new Message();
              msg.what = HANDLER_SHOW_TOAST_STR;
              msg.getData().putString( "message" , message );
              mHandler.sendMessage( msg );
       }

       /**
        * Queues the dismissal instead of dismissing directly, so callbacks can close dialogs
        * through the handler's thread.
        */
       private void dismissProgress( int progressId )
       {
              Message msg = new Message();
              msg.what = HANDLER_DISMISS_PROGRESS;
              msg.getData().putInt( "progressId" , progressId );
              mHandler.sendMessage( msg );
       }

       /**
        * Dismisses only a dialog that exists and is showing, then clears the field so a repeated
        * message is harmless.
        */
       private void dismissProgressDialog( int progressId )
       {
              switch ( progressId )
              {
                     case PROGRESS_RENAME:
                           if ( progress_rename != null && progress_rename.isShowing() )
                           {
                                  progress_rename.dismiss();
                                  progress_rename = null;
                           }
                           break;
                     case PROGRESS_REFRESH:
                           if ( progress_refresh != null && progress_refresh.isShowing() )
                           {
                                  progress_refresh.dismiss();
                                  progress_refresh = null;
                           }
                           break;
                     case PROGRESS_DELETE:
                           if ( progress_delete != null && progress_delete.isShowing() )
                           {
                                  progress_delete.dismiss();
                                  progress_delete = null;
                           }
                           break;
              }
       }

       /**
        * Finds the download task whose tnid is the fingerprint of the file's full path and removes
        * it through NornevikService. Only the first matching row is used, and the cursor is closed
        * in both cases.
        */
       private void deleteDownloadTask(FileInfo fInfo){
              String selection = "tnid = ?";
              String[] selectionArgs = new String[]{Common.computeFingerprint(fInfo.getFilePath())};
              Cursor cursor = this.getContentResolver().query(NornevikContent.Task.CONTENT_URI, NornevikContent.Task.CONTENT_PROJECTION, selection, selectionArgs, null);
              if(cursor!=null&&cursor.moveToFirst()){
                     ArrayList<Task> tasks = new ArrayList<Task>();
                     tasks.add(new Task().restore(cursor));
                     NornevikService.removeDwnloadTask(this, tasks);
              }
              if(cursor!=null)
                     cursor.close();
       }


       /**
        * Created as a field of the activity, so its messages run on the thread that built the
        * activity. Each case below does work the callbacks route here.
        */
       Handler mHandler = new Handler()
       {
              @Override
              public void handleMessage( Message msg )
              {
                     // Skips handling when the current thread reports itself interrupted.
                     if ( !( Thread.currentThread().isAlive() )
                                  || Thread.currentThread().isInterrupted() )
                            return;
                     switch ( msg.what )
                     {
                            case HANDLER_AUTO_LOGIN:
                                   Common.autoLogin();
                                   break;
                            case HANDLER_RE_LOGIN:
                                   showToast( R.string.session_invalid );
                                   Intent intentLogin = new Intent( SearchFileList.this , Login.class );
                                   SearchFileList.this.startActivity( intentLogin );
                                   finish();
                                   break;
                            case HANDLER_RE_REGISTER:
                                   showToast( R.string.user_not_exists );
                                   Intent intentRegister = new Intent(SearchFileList.this , Register.class );
                                   SearchFileList.this.startActivity( intentRegister );
                                   finish();
                                   break;
                            // After a successful delete, the selected file leaves the adapter and
                            // any matching local download task is removed.
                            case HANDLER_DELETE_DATA:
                                   FileInfo fInfo = selectedFiles.get( 0 );
                                   adapter.delItem(fInfo);
                                   deleteDownloadTask(fInfo);
                                   break;
                            case HANDLER_REFRESH_LIST:
                                   adapter.refresh();
                                   break;
                            case HANDLER_SERVER_NO_MORE_SPACE:
                                   showDialog( DIALOG_SERVER_NO_MORE_SPACE );
                                   break;
                            case HANDLER_SHOW_TOAST:
                                   Toast.makeText( SearchFileList.this ,
                                                 msg.getData().getInt( "stringId" ) ,
                                                 Toast.LENGTH_SHORT ).show();
                                   break;
                            case HANDLER_SHOW_TOAST_STR:
                                   Toast.makeText( SearchFileList.this ,
                                                 msg.getData().getString( "message" ) ,
                                                 Toast.LENGTH_SHORT ).show();
                                   break;
                            case HANDLER_REFRESH_TITLE:
                                   refreshTitle();
                                   break;
                            case HANDLER_REFRESH_SEARCH_TOTAL:
                                   adapter.setSearchTotal( searchTotal );
                                   break;
                            case HANDLER_DISMISS_PROGRESS:
                                   int progressId = msg.getData().getInt( "progressId" );
                                   dismissProgressDialog( progressId );
                                   break;
                            // The "data" flag shows the empty-result view when true and hides it
                            // when false.
                            case HANDLER_FOLDER_ID_NULL:
                                   boolean isNull = msg.getData().getBoolean("data");
                                   folderNull.setVisibility(isNull?View.VISIBLE:View.GONE);
                                   break;
                     }
              }
       };

       /**
        * Checks run in order: empty name, invalid characters, then a reserved name tested on the
        * part before the last dot. Only when all pass and a connection exists is the rename sent.
        */
       private void preRename( String fileName )
       {
              if ( fileName == null || fileName.length() == 0 )
              {
                     showToast( R.string.message_make_dir_empty );
              }
              else if ( !Common.isValidFileName( fileName ) )
              {
                     showToast( R.string.message_invalid_folder_name );
              }
              else
              {
                     // For example, "a.b.txt" is checked as "a.b", and "notes" is checked whole.
                     int dotPos = fileName.lastIndexOf( '.' );
                     String name = dotPos != -1 ? fileName.substring( 0 , dotPos ) : fileName;
                     if ( Common.isSpecialFolderName( name ) )
                     {
                            showToast( R.string.message_keep_name_error );
                            return;
                     }
                     else if ( isConnecting )
                     {
                            fileOperation( TYPE_RENAME );
                            // Cleared after the request is sent so the next rename starts from the
                            // newly chosen file's name.
                            renameFileName = "";
                     }
              }
       }

       @Override
       public void onClick( DialogInterface dialog , int which )
       {
              // One listener serves four dialogs, matched by reference to the stored dialog
              // fields. A click from any other dialog is ignored.
              if ( dialog == dialog_rename )
              {
                     EditText etFileName = (EditText) renameView
                                  .findViewById( R.id.edit_rename );
                     switch ( which )
                     {
                            case DialogInterface.BUTTON_NEGATIVE:
                                   etFileName.setText( "" );
                                   break;
                            case DialogInterface.BUTTON_POSITIVE:
                                   // Recorded for setResult's refresh extra as soon as OK is
                                   // pressed.
                                   refresh = true;
                                   newName = etFileName.getText().toString()
                                                 .trim();
                                   preRename( newName );
                                   // Cleared after either button so the shared renameView does not
                                   // keep the typed text for the next showing.
                                   etFileName.setText( "" );
                                   break;
                     }
              }
              else if ( dialog == dialog_delete )
              {
                     switch ( which )
                     {
                            case DialogInterface.BUTTON_POSITIVE:
                                   refresh = true;
                                   fileOperation( TYPE_DELETE );
                                   break;
                     }
              }
              else if ( dialog == dialog_search )
              {
                     switch ( which )
                     {
                            case DialogInterface.BUTTON_POSITIVE:
                                   // A key that is empty after trimming shows a hint toast and
                                   // closes the screen. Otherwise the first page is requested from
                                   // offset 0.
                                   searchKey = textSearchKey.getText().toString()
                                                 .trim();
                                   if ( "".equals( searchKey ) )
                                   {
                                          Toast.makeText( SearchFileList.this ,
                                                 R.string.search_key_hint ,
                                                 Toast.LENGTH_SHORT ).show();
                                          finish();
                                          return;
                                   }
                                   refreshData(0);
                                   break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                   finish();
                                   break;
                     }
              }else if(dialog==dialog_gprs_prompt){
                     // Continue queues the tasks kept from taskHandler as downloads or uploads
                     // according to mState and then drops them. Cancel leaves them unqueued.
                     switch(which){
                     case DialogInterface.BUTTON_POSITIVE:
                            if(mState==Task.TYPE_DOWNLOAD){
                                   if(mTasks.size()>0){
                                          NornevikService.addDownloadTask(SearchFileList.this, mTasks);
                                          mTasks.clear(); mTasks=null;
                                   }
                            }else if(mState==Task.TYPE_UPLOAD){
                                   if(mTasks.size()>0){
                                          NornevikService.addUploadTask(SearchFileList.this, mTasks);
                                          mTasks.clear(); mTasks=null;
                                   }
                            }
                            break;
                     case DialogInterface.BUTTON_NEGATIVE:
                            break;
                     }
              }
       }

       /**
        * The file is converted by formatFilePath and passed to TaskController with taskHandler,
        * which receives the reply that may require the network prompt. isOpen is not passed on.
        */
       private void download( FileInfo info, String localPath, boolean isOpen)
       {
              FileInfo fileInfo = formatFilePath(info);
              TaskController.getInstance().downloadFile(fileInfo, localPath, null, false, taskHandler);
       }
       /**
        * States 0 to 3 count as connected and -1 as disconnected. Any other value leaves
        * isConnecting unchanged.
        */
       @Override
       public void connectionStateChanged(int state) {
              switch (state) {
              case 0:
              case 1:
              case 2:
              case 3:
                     isConnecting = true;
                     break;
              // -1: disconnected
              case -1:
                     isConnecting = false;
                     break;
              }
       }
       @Override
       public boolean onKeyDown( int keyCode , KeyEvent event )
       {
              // Back goes through setResult so the refresh flag reaches the caller, then the
              // default handling runs.
              if ( keyCode == KeyEvent.KEYCODE_BACK )
              {
                     setResult();
              }
              return super.onKeyDown( keyCode , event );
       }
       /**
        * Returns RESULT_OK with the "refresh" extra and finishes, so both the menu and the back
        * key end here.
        */
       private void setResult(){
              Intent intent = new Intent(this,FileList.class);
              intent.putExtra("refresh", refresh);
              setResult(RESULT_OK,intent);
              finish();
       }

       @Override
       public void beforeTextChanged( CharSequence s , int start , int count ,
                     int after )
       {
       }

       /**
        * Any edit switches the field from the italic hint style to normal text.
        */
       @Override
       public void onTextChanged( CharSequence s , int start , int before , int count )
       {
              textSearchKey.setTypeface( Typeface.DEFAULT , Typeface.NORMAL );
       }

       @Override
       public void afterTextChanged( Editable s )
       {
       }

       /**
        * Cancelling the search dialog closes the screen. Cancelling the refresh progress keeps the
        * screen but drops the pending request.
        */
       @Override
       public void onCancel( DialogInterface dialog )
       {
              if ( dialog == dialog_search )
              {
                     finish();
              }
              else if ( dialog == progress_refresh )
              {
                     // Drops a pending file-list command when the user cancels the refresh
                     // progress.
                     NornevikController.getInstance().removeCommand(NornevikController.COMMAND_LOADFILELIST);   
              }
       }
       /**
        * Handles TaskController's reply to download on the thread that created the activity.
        */
       Handler taskHandler = new Handler(){
              @Override
              public void handleMessage(Message msg) {
                     switch(msg.what){
                     // Only HANDLER_GPRS_PROMPT is handled. Its "gprs" flag decides between asking the
                     // user first and queuing the downloads at once. "type" and "data" are kept in
                     // mState and mTasks for the prompt.
                     case TaskController.HANDLER_GPRS_PROMPT:
                            boolean gprs=msg.getData().getBoolean("gprs");
                            mState = msg.getData().getInt("type");
                            mTasks = msg.getData().getParcelableArrayList("data");
                            // With the flag set, the tasks wait in mTasks for the user's choice in
                            // DIALOG_GPRS_PROMPT. Otherwise they are queued at once when present.
                            if(gprs){
                                   showDialog(DIALOG_GPRS_PROMPT);
                            }else{
                                   if(mTasks!=null&&mTasks.size()>0){
                                          NornevikService.addDownloadTask(SearchFileList.this, mTasks);
                                   }
                            }
                            break;
                     }
              }
       };
       /**
        * Receives search, rename and delete results from NornevikController. It is registered in
        * onResume and removed in onStop.
        */
       class SearchNetWorkListener extends NornevikListener{
              /**
               * Files received since the last flush. They wait here until fileIndex reaches the
               * next multiple of STEP_COUNT.
               */
              ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
              /**
               * Count of every file received by this listener. It is never reset, so batch
               * boundaries continue across searches.
               */
              int fileIndex;
              /**
               * Built while the activity creates the listener in onCreate, so posted Runnables run
               * on that thread.
               */
              Handler handler = new Handler();
              @Override
              public void searchNetworkCallback(MessagingException result,
                            SearchFile searchFile, int progress) {
                     // A call with no error and progress 0 only marks the start and is ignored.
                     if(result==null&&progress==0)return;
                     if(progress ==100){
                            dismissProgress(PROGRESS_REFRESH);
                            // A positive errno means the search failed. The progress dialog is
                            // already closed, a toast appears, and the number goes through
                            // procErrorCode.
                            if(searchFile.getErrno()>0){
                                   showToast(R.string.search_fail);
                                   procErrorCode(searchFile.getErrno());
                                   return;
                            }
                            // The total and title updates are sent to mHandler, while the result
                            // list is handed to the adapter directly from this callback.
                            searchTotal=searchFile.getTotalNumber();
                            mHandler.sendEmptyMessage(HANDLER_REFRESH_SEARCH_TOTAL);
                            mHandler.sendEmptyMessage(HANDLER_REFRESH_TITLE);
                            adapter.setList(searchFile.getSearchFile());
                            // Zero matches shows a toast and makes the empty-result view visible.
                            if(searchTotal==0){
                                   showToast(R.string.search_no_file);
                                   Message msg = mHandler.obtainMessage();
                                   msg.what = HANDLER_FOLDER_ID_NULL;
                                   msg.getData().putBoolean("data", true);
                                   mHandler.sendMessage(msg);
                            }
                     }else{
                            // A failure without progress 100 closes the progress dialog. The toast
                            // appears only when the exception has a type or a Nornevik type.
                            if(result!=null){
                                   dismissProgress(PROGRESS_REFRESH);
                                   if(result.getExceptionType()!=0||result.getNornevikType()!=null)
                                          showToast(R.string.search_fail);
                                   return;
                            }     
                     }
              }
                     
              @Override
              public void newFileInfoCallback(FileInfo newFile) {
                     super.newFileInfoCallback(newFile);
                     // The first arriving file closes the refresh progress. Later calls find the
                     // field null and do nothing.
                     dismissProgress(PROGRESS_REFRESH);
                     if(null != newFile) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = HANDLER_FOLDER_ID_NULL;
                            msg.getData().putBoolean("data", false);
                            // Pending visibility messages are dropped first, so the latest one,
                            // which hides the empty view, is the one that takes effect.
                            mHandler.removeMessages(HANDLER_FOLDER_ID_NULL);
                            mHandler.sendMessage(msg);
                            
                            infos.add(newFile);
                            fileIndex++;
                            // Adds in steps of ten. Files 1 to 9 wait, and the 10th flushes all
                            // ten. Any files past the last multiple of ten stay in infos until
                            // more arrive.
                            if(fileIndex%STEP_COUNT==0){
                                   // The batch is handed over as a copy, so later files go to the
                                   // emptied list while it is added.
                                   final ArrayList<FileInfo> batch = new ArrayList<FileInfo>(infos);
                                   infos.clear();
                                   handler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                                 adapter.addItems(batch);
                                          }
                                   });
                            }
                     }
              }  
              
              @Override
              public void renameFileCallBack(MessagingException result,int progress){
                     // On success the list item is updated in place instead of reloaded, and space
                     // info is saved. On failure a toast appears and the error goes to
                     // procErrorCode.
                     if(result==null&&progress==0)return;
                     if(progress ==100){
                            dismissProgress(PROGRESS_RENAME);
                            showToast(String.format(getString(R.string.rename_ok), selectedFiles.get(0).getFileName()));
                            FileInfo fileInfo = selectedFiles.get(0);
                            // Finds the renamed file in the adapter by the same object stored in
                            // selectedFiles, so the item must still be in the list.
                            int position = adapter.getAllItems().indexOf(fileInfo);
                            String filePath = Common.getParentPathFromPath(fileInfo.getFilePath());
                            // Joins the parent path and the new name without doubling the root
                            // slash. Parent "/" gives "/new.txt", and "/docs" gives
                            // "/docs/new.txt".
                            filePath += (filePath.length()==1?"":"/")+newName;
                            adapter.getAllItems().get(position).setFilePath(filePath);
                            adapter.getAllItems().get(position).setFileName(newName);
                            mHandler.sendEmptyMessage( HANDLER_REFRESH_LIST );
                            saveSpaceInfo(mUserInfoPre.getUserspaceInfo());
                     }else{
                            if(result!=null){
                                   dismissProgress(PROGRESS_RENAME);
                                   int errNo = result.getExceptionType();
                                   showToast(String.format(getString(R.string.rename_err), selectedFiles.get(0).getFileName()));
                                   procErrorCode( errNo );
                                   return;
                            }
                     }
              }
              
              @Override
              public void deleteFileCallBack(MessagingException result,int progress){
                     // Names the file in toasts when one is selected. Otherwise the count is
                     // formatted, though selectedFiles holds one file in the shown paths.
                     String info = selectedFiles.size() == 1?selectedFiles.get( 0 ).getFileName():
                            String.format( getString( R.string.file_operation_append ), selectedFiles.size());
                     if(result==null&&progress==0)return;
                     if(progress ==100){
                            dismissProgress(PROGRESS_DELETE);
                            showToast(String.format(getString(R.string.delete_ok),info));
                            // Lowers the total right away, while the list item is removed later by
                            // HANDLER_DELETE_DATA.
                            --searchTotal;
                            mHandler.sendEmptyMessage(HANDLER_DELETE_DATA);  
                            saveSpaceInfo(mUserInfoPre.getUserspaceInfo());
                     }else{
                            if(result!=null){
                                   dismissProgress(PROGRESS_DELETE);
                                   int errNo = result.getExceptionType();
                                   showToast(String.format(getString( R.string.delete_err),info));
                                   procErrorCode( errNo );     
                                   return;
                            }
                     }                 
              }
              
       }
       
}
