/*
 * Splash and entry screen. On each resume it waits 500 ms, tries to add a launcher shortcut and
 * reports an open to NornevikController when online. It then either asks to uninstall the
 * com.daishu.wp package or runs login(). login() starts a login with the stored credentials, holds
 * its thread until 3 s after it began, and then posts to mHandler either the login/register choice
 * or the jump to FileList. Every screen change passes through mHandler messages, and
 * backFromUninstall stops the resume that follows the uninstall screen from running the check and
 * the login a second time.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NetworkStatus;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.sharepreference.UserInfoPreference;

public class Welcome extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Message codes for mHandler; each one selects one branch of handleMessage.
     */
    private final int HANDLER_ERROR            = -1;
    private final int HANDLER_STEP1            = 1;
    private final int HANDLER_STEP2           = 2;
    private final int HANDLER_LOGIN_OK      = 3;
    private final int HANDLER_UNISTALL_OLD_VERSION = 5;
    private final int HANDLER_RE_REGISTER = 6;
    private final int HANDLER_RE_LOGIN = 7;

    /**
     * Request code for the uninstall screen; onActivityResult runs login() when that screen
     * returns.
     */
    private final int REQUEST_BACK = 0;

    /**
     * Set by login() and read by gotoNext(), which holds the splash until 3000 ms after this time.
     */
    private long startTime;
    /**
     * Set when the return from the uninstall screen has run login(); the onResume that follows
     * then leaves the check and the login to it.
     */
    private boolean backFromUninstall;
    private NetworkStatus mNetworkStatus;

    protected LinearLayout splash1;
    protected LinearLayout splash2;
    protected Button btn_user_login;
    protected Button btn_user_reg;
    
	/**
	 * Created in onCreate, added to NornevikController in onResume and removed in onStop.
	 */
	private loginNornevikListener mloginNornevikListener;
    
    

    /**
     * 启动入口Activity
     * @param context 父Activity
     */
    public static void actionMain(Context context) {
        Intent intent = new Intent(context, Welcome.class);
        context.startActivity(intent);
    }

    private void login() {
        // Taken before the login call, so the 3 s splash count includes the time login() itself
        // spends.
        startTime = System.currentTimeMillis();

        UserInfoPreference userInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        UserInfo userInfo = userInfoPreference.getUserInfo();

        // Only a user marked as logged in from an earlier session triggers a network login;
        // otherwise gotoNext shows the login/register choice.
        if (userInfo.isLogin()) {
            if (mNetworkStatus.isConnected()) {
                // The result reaches mloginNornevikListener, whose callback is empty. Nothing here
                // waits for this call.
                NornevikController.getInstance().login(userInfo.getUsername(), userInfo.getUserPassword());

            } else {
                // The toast is posted through mHandler. gotoNext still runs afterwards and, with
                // the stored user still marked logged in, posts LOGIN_OK.
                showErrorInfo(getString(R.string.net_connect_unlink));
            }
        }
        gotoNext();
    }

    private void gotoNext() {
        // Sleeps in 50 ms steps on the calling thread until at least 3000 ms have passed since
        // startTime; an interrupted sleep is ignored and the loop checks the time again.
        while((System.currentTimeMillis() - startTime) < 3000) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
        // After the loop the elapsed time is at least 3000, so this value is never negative. For
        // example, 3040 ms elapsed gives 40, which becomes 0, and exactly 3000 gives 0, whose
        // absolute value is 0, so the delay below is 0 in both cases.
        long sleepTime =  System.currentTimeMillis() - startTime - 3000;
        if (sleepTime > 0) {
            sleepTime = 0;
        } else {
            sleepTime = Math.abs(sleepTime);
        }


        // Re-reads the stored login state. Removing any pending copy first keeps at most one of
        // that message queued.
        if (!AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
            mHandler.removeMessages(HANDLER_STEP2);
            mHandler.sendEmptyMessageDelayed(HANDLER_STEP2, sleepTime);

        } else {
            mHandler.removeMessages(HANDLER_LOGIN_OK);
            mHandler.sendEmptyMessageDelayed(HANDLER_LOGIN_OK, sleepTime);

        }

    }

    /**
     * Routes the text through mHandler, so handleMessage shows the toast on the handler's thread.
     */
    private void showErrorInfo(String info) {
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLER_ERROR;
        msg.getData().putString("info", info);
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_BACK:
            // Set before login() because, on return from a started activity, Android calls
            // onActivityResult before onResume; onResume then sees the flag and skips its own
            // check.
            backFromUninstall = true;
            login();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mNetworkStatus = AppInitializer.getInstance().getNetworkStatus();

        controlInit();
        // Shows splash1 and hides splash2 once the queued message is handled, after onCreate
        // returns.
        mHandler.sendEmptyMessage(HANDLER_STEP1);

        changeLayout();
        
        // Built here so the listener exists before onResume registers it.
        mloginNornevikListener = new loginNornevikListener();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Registered on every resume and paired with the removal in onStop.
    	NornevikController.getInstance().addListener(mloginNornevikListener);
        if (backFromUninstall) {
            backFromUninstall = false;
            return;
        }

        // Runs 500 ms after each resume but the one after the uninstall screen, so the check for
        // the other package and the login flow repeat on those resumes.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                addShortcut();   // 添加快捷方式
                // Reports the open only when online; offline resumes skip it.
                if (mNetworkStatus.isConnected()) {
                    NornevikController.getInstance().statisticsOpen();
                }

                try {
                    // getPackageInfo throws when the package is not installed, and the catch below
                    // then runs login().
                    PackageInfo pInfo = getPackageManager().getPackageInfo("com.daishu.wp", PackageManager.GET_META_DATA);
                    if (pInfo != null && pInfo.packageName != null) {
                        // The login is left to the dialog: the positive button opens the uninstall
                        // screen and the other button runs login().
                        showDialog(DIALOG_UNINSTALL_CONFIRM);
                    } else {
                        login();
                    }
                } catch (Exception e) {
                    login();
                }

            }
        }, 500);

    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	NornevikController.getInstance().removeListener(mloginNornevikListener);
    }

    /**
     * Registered with NornevikController while the activity is between onResume and onStop. The
     * callback does nothing.
     */
    class loginNornevikListener extends NornevikListener
    {
    	@Override
    	public void loginCallback(MessagingException result, int progress) {
    	}
    }
    /**
     * 控件实例化
     */
    private void controlInit(){
        splash1 = (LinearLayout)findViewById(R.id.splash1);
        splash2 = (LinearLayout)findViewById(R.id.splash2);
        btn_user_login = (Button)findViewById(R.id.btn_user_login);
        btn_user_reg = (Button)findViewById(R.id.btn_user_reg);

        // Both buttons share onClick(View), which tells them apart by reference.
        btn_user_login.setOnClickListener(this);
        btn_user_reg.setOnClickListener(this);

    }
    /**
     * 创建快捷方式
     */
    private void addShortcut() {
        // The flag limits the shortcut attempt to one per stored preference; it is saved after the
        // broadcast whether or not the launcher adds the shortcut.
        boolean isAddedShortCut = AppInitializer.getInstance().getNornevikPreference().IsAddedShortCut();
        if(!isAddedShortCut){
            String sDeviceMode = AppInitializer.getInstance().getConfiguration().getDeviceInfo().getDeviceModel();
            // On this model no shortcut is made and the flag stays unset, so the check repeats on
            // each resume.
            if(sDeviceMode != null && sDeviceMode.equals("GT-I5700")) {
                // 不支持
            } else {
                // When the launcher already has an entry with the app's title, only the flag is
                // recorded and no second shortcut is requested.
                if (shortCutIsExist()) {
                    AppInitializer.getInstance().getNornevikPreference().setIsAddedShortCut(true);
                    AppInitializer.getInstance().getNornevikPreference().save();

                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The shortcut launches the package's .Main activity as a launcher entry.
                    intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".Main"));

                    Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                    shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
                    // Asks the launcher not to add a second shortcut with the same name.
                    shortCutIntent.putExtra("duplicate", false);
                    shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                    Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
                    shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                    sendBroadcast(shortCutIntent);

                    AppInitializer.getInstance().getNornevikPreference().setIsAddedShortCut(true);
                    AppInitializer.getInstance().getNornevikPreference().save();
                }
            }
        }
    }
    /**
     * 快捷方式是否已经在桌面上存在
     */
    private boolean shortCutIsExist() {
        boolean isExist = false;
        String AUTHORITY = "com.android.launcher.settings";
        String AUTHORITY2 = "com.android.launcher2.settings";
        String TABLE_FAVORITES = "favorites";
        // Both URIs point at a launcher favorites table; the launcher2 provider is queried only
        // when the first query returns no cursor.
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_FAVORITES + "?notify=true");
        Uri CONTENT_URI2 = Uri.parse("content://" + AUTHORITY2 + "/" + TABLE_FAVORITES + "?notify=true");
        // Rows are matched by title, so any favorite titled with the app name counts as the
        // shortcut.
        Cursor mCursor = getContentResolver().query(CONTENT_URI, null, "title=?", new String[] { getString(R.string.app_name)}, null);
        if (mCursor == null) {
            mCursor = getContentResolver().query(CONTENT_URI2, null, "title=?", new String[] { getString(R.string.app_name)}, null);
        }
        // The cursor is closed on both branches; a null cursor from both providers gives false.
        if (mCursor != null && mCursor.getCount() > 0) {
            isExist = true;
            mCursor.close();
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return isExist;
    }
    /**
     * 切换横、竖屏界面
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	changeLayout();
    }
    
    /**
     * 根据屏幕方向调整布局
     */
    private void changeLayout() {
    	ImageView imgView = (ImageView) findViewById(R.id.img_main);
    	// Landscape lays splash2 out side by side and pads the image on the right.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		splash2.setOrientation(LinearLayout.HORIZONTAL);
    		imgView.setPadding(0, 0, 30, 0);
    	} else {
    		splash2.setOrientation(LinearLayout.VERTICAL);
    		imgView.setPadding(0, 0, 0, 0);
    	}
    	
    }
    
    /**
     * 按钮事件处理
     */
	public void onClick(View v) {
		// Each button opens its screen and finishes Welcome, so Back from Login or Register does
		// not return here.
		if (v == btn_user_login) {
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			startActivity(intent);
			finish();
		} else if (v == btn_user_reg) {
			Intent intent = new Intent();
			intent.setClass(this, Register.class);
			startActivity(intent);
			finish();
		}
	}

    /**
     * Created along with the activity, so messages are handled on the thread that constructs the
     * activity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_ERROR:
                {
                    String info = msg.getData().getString("info");
                    // Null or empty text shows no toast.
                    if (info != null && info.length() != 0) {
                        Toast.makeText(Welcome.this, info, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case HANDLER_STEP1:
                {
                    splash1.setVisibility(View.VISIBLE);
                    splash2.setVisibility(View.GONE);
                }
                break;
            case HANDLER_STEP2:
                {
                    splash1.setVisibility(View.GONE);
                    splash2.setVisibility(View.VISIBLE);
                    // Focus moves to the login button, so key navigation starts there.
                    btn_user_login.requestFocus();
                }
                break;
            case HANDLER_LOGIN_OK:
                // Finishes Welcome after starting FileList, so Welcome leaves the back stack.
                startActivity(FileList.actionFileList(Welcome.this));
                finish();
                break;

            case HANDLER_UNISTALL_OLD_VERSION:
                // ACTION_DELETE opens the system uninstall screen for the package.
                // onActivityResult runs login() for REQUEST_BACK whatever the result code, so
                // login follows both an uninstall and a cancel.
                Uri packageURI = Uri.parse("package:com.daishu.wp");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivityForResult(uninstallIntent, REQUEST_BACK);
                break;
            case HANDLER_RE_REGISTER:
                // Shows the user-not-exists message, opens Register and closes Welcome.
                Toast.makeText(Welcome.this, R.string.user_not_exists, Toast.LENGTH_SHORT).show();
                Intent regIntent = new Intent(Welcome.this, Register.class);
                startActivity(regIntent);
                finish();
                break;
            case HANDLER_RE_LOGIN:

                // Shows the session-invalid message, and Login then replaces Welcome.
                Toast.makeText(Welcome.this, R.string.session_invalid, Toast.LENGTH_SHORT).show();
                Intent loginIntent = new Intent(Welcome.this, Login.class);
                startActivity(loginIntent);
                finish();
                break;
            default:
                break;
            }
        }
    };
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Id passed to showDialog; onCreateDialog builds the dialog for it.
     */
    private static final int DIALOG_UNINSTALL_CONFIRM = 1;

    /**
     * Kept so that onClick(DialogInterface) can tell this dialog's clicks apart from others.
     */
    private AlertDialog dialog_uninstall;

    /**
     * Managed dialog: showDialog calls this only the first time for an id and reuses the result,
     * so dialog_uninstall is set once.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_UNINSTALL_CONFIRM :
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.uninstall_old_version)
                .setPositiveButton(R.string.btn_uninstall_now, this)
                .setNegativeButton(R.string.btn_uninstall_after, this)
                .create();
            dialog_uninstall = (AlertDialog)dialog;
            break;
        }

        // Unknown ids return null.
        return dialog;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dialog_uninstall) {
            // BUTTON1 is the positive button, which starts the uninstall; the negative button, or
            // any other, continues with login().
            if (which == DialogInterface.BUTTON1) {
                mHandler.sendEmptyMessage(HANDLER_UNISTALL_OLD_VERSION);
            } else {
                login();
            }
        }
    }
}
