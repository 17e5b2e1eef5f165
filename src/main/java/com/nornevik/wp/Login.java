/*
 * Lets a user sign in with an email address and password, checking both fields locally before
 * handing them to the shared NornevikController. controlInit wires the focus checks, the
 * saved-address suggestions and the click handling, and onClick starts a login behind a progress
 * dialog. The controller reports back through loginNornevikListener, which is registered only
 * between onResume and onStop. On success the listener completes any account switch and opens the
 * next screen. On failure it sends an error code through mHandler, which shows a toast or moves to
 * registration. Nornevik.mIntent is shared state: when it is set, it is the screen opened after a
 * successful login.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.provider.NornevikProvider;
import com.nornevik.lib.sharepreference.NornevikConfiguration;
import com.nornevik.lib.sharepreference.NornevikPreference;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ConstErrorCode;
import com.nornevik.wp.adapter.AutoCompleteAdapter;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.util.Util;

import java.util.ArrayList;

public class Login extends Activity implements View.OnClickListener {
    
	/**
	 * Message codes read by mHandler; each maps to one toast, and HANDLER_RE_REGISTER also
	 * switches to Register.
	 */
	private final int HANDLER_LOGIN_PASSWORD_ERROR = 2;
	private final int HANDLER_LOGIN_OTHER_ERROR = 3;
	private final int HANDLER_NET_ERROR = 4;
	private final int HANDLER_RE_REGISTER = 5;
	
	protected Button btn_login;
	protected TextView login_forget_password;
	protected TextView login_reg;
	protected AutoCompleteTextView login_mail;
	protected EditText login_pwd;
	/**
	 * Read once from the saved user info when the activity object is created, so the last account
	 * name can prefill the email field.
	 */
	private String userName = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUsername();
	private ProgressDialog dialog;
	private Context mContext;
	private loginNornevikListener mloginNornevikListener;	
	 /**
	  * Suggestion source for the email field: controlInit seeds it with the saved addresses, and
	  * typing adds generated user@domain entries; entries are only ever added, never removed.
	  */
	 private ArrayList<String> mloginList = new ArrayList<String>();
	
	 
	 /**
	  * Starts this screen with a plain intent that carries no extras.
	  */
	 public static void actionLogin(Context context){
		 Intent intentLogin = new Intent(context, Login.class);
		 context.startActivity(intentLogin);
	 }
	
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mContext = this;
        mloginNornevikListener = new loginNornevikListener();
        controlInit();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Paired with removeListener in onStop, so this screen reacts to controller callbacks only
    	// while it is visible.
    	NornevikController.getInstance().addListener(mloginNornevikListener);
       
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	NornevikController.getInstance().removeListener(mloginNornevikListener);
    	
    	 // Hides the keyboard as the screen goes away; the null checks cover the case where no
    	 // view holds focus.
    	 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	      
	      if(imm!= null && getCurrentFocus()!=null  && getCurrentFocus().getWindowToken() != null){
	    	  imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	      }
    }
    
    @Override
    public void onDestroy(){
   	 super.onDestroy();
   	 // Clears any pending post-login target so it does not carry over into a later login. A dialog
   	 // still showing is dismissed so its window is not left attached to a destroyed activity.
   	 Nornevik.mIntent = null;
   	 if (dialog != null && dialog.isShowing()) {
         dialog.dismiss();
     }
   	 
    }
    
    private void controlInit(){
        btn_login = (Button) findViewById(R.id.btn_login);
        login_mail = (AutoCompleteTextView) findViewById(R.id.login_mail);
        login_pwd = (EditText) findViewById(R.id.login_pwd);
        login_reg = (TextView) findViewById(R.id.login_reg);
        login_forget_password = (TextView) findViewById(R.id.login_forget_password);
        btn_login.setOnClickListener(this);
        login_reg.setOnClickListener(this);
        login_forget_password.setOnClickListener(this);
        // Selecting the whole prefilled name lets the first keystroke replace it.
        if(userName!= null && userName.length() > 0 ){
            login_mail.setText(userName);
        	login_mail.setSelection(0, userName.length());      	
        }
        // Initial plain adapter over the saved addresses; the text watcher below swaps in an
        // AutoCompleteAdapter over mloginList once the user types.
        login_mail.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,AppInitializer.getInstance().getNornevikPreference().getEmailAddressList())); 
        ArrayList<String> sList = AppInitializer.getInstance().getNornevikPreference().getEmailAddressList();
		for(int i =0 ; i < sList.size() ; i++){
			mloginList.add(sList.get(i));
		}
        login_mail.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					 
					 String mail = login_mail.getText().toString().trim();
					 // The address is validated only when focus leaves the field, so the error
					 // icon appears after editing rather than on every keystroke.
					 if(Common.isEmail(mail)){
						 login_mail.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
						 login_mail.setError(null);
						
					 }else{
						 login_mail.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
						 login_mail.setError(getString(R.string.email_err));
					 }
					 
				}
			 
		
			}
        	
        });
        login_mail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// only suggest addresses while the user is typing at the end of the text
				if(login_mail.getSelectionStart() == start + 1){
					// Example: with a domain d in email_address, typing "bob" adds "bob@d". Typing
					// "bob@x" keeps only the part before the first @ and also adds "bob@d". An
					// entry already in the list is not added again.
					String str = s + "";
					int length = str.length();
			        if(length > 0){
					     String[] strs = getResources().getStringArray(R.array.email_address);
					     if(str.contains("@")){
					    	int index = str.indexOf("@");
					    	String subStr =  str.substring(0, index);
					    	for (int i = 0; i< strs.length ; i++){
					    	    String tempStr = subStr + "@" + strs[i];
					    		if(!mloginList.contains(tempStr))
					    		    mloginList.add(subStr + "@"+strs[i]);
					    	}
					     }else{
					    	for (int i = 0; i< strs.length ; i++){
					    	    String tempStr = s + "@" + strs[i];
					    		if(!mloginList.contains(tempStr))
					    		    mloginList.add(s + "@"+strs[i]);
					    	}
					     }
					    
					     // A new adapter is built on every keystroke that qualifies, so the
					     // dropdown reflects the grown list.
					     login_mail.setAdapter(new AutoCompleteAdapter<String>(Login.this, mloginList, true));
				   }
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
        login_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){			 
					 String pwd = login_pwd.getText().toString().trim();
					 // Accepts trimmed lengths from 6 to 34: "abcde" (5 characters) is flagged and
					 // "abcdef" (6) passes. checkLoginUserInfo checks the same bounds again.
					 if(pwd.length() > 5 && pwd.length() < 35){
						 login_pwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						 login_pwd.setError(null);
						
					 }else{
						 login_pwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
						 login_pwd.setError(getString(R.string.pwd_err));				 } 
				}
			 
		
			}
        	
        });
    }
    
  

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    


  
	@Override
    public void onClick(View v) {
    	
        // Going to registration finishes this screen, so pressing back in Register does not return
        // here.
        if (v == login_reg) {
            Intent intent = new Intent(Login.this, Register.class);
            startActivity(intent);
            finish();
            return;
        }
        if (v == btn_login) {
            // The network state is checked first, then the fields; if either check fails, nothing
            // is sent and no dialog appears.
            if(Util.checkNetWorkStateWithToast(this) && checkLoginUserInfo()){
            	// The dialog is indeterminate and cancelable. Only the listener, on completion or
            	// error, or onDestroy dismisses it.
            	dialog = ProgressDialog.show(Login.this, getResources().getString(R.string.app_name), getResources().getString(R.string.progressdialog_login), true, true);
                String mail = login_mail.getText().toString().trim();
                String pwd = login_pwd.getText().toString().trim();
                // The password goes out as the result of Common.encryption with "MD5" over its
                // trimmed bytes, not as typed text; the outcome arrives later through
                // loginCallback.
                NornevikController.getInstance().login(mail, Common.encryption("MD5", pwd.getBytes()));
            }
        }
        
    	if(v == login_forget_password){
    		// Opens the fixed password-recovery address through Util.openUrl.
    		Util.openUrl(Login.this, "http://www.filebox.example/register/reg/findpwd");
    	}
    }
    
    /**
     * Created with the activity on the main thread, so the toasts and the switch to Register run
     * on the UI thread whichever thread the listener callback runs on.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(Thread.currentThread().isAlive()){
                switch (msg.what) {
                    
			    case HANDLER_LOGIN_PASSWORD_ERROR:
	        		showToast(R.string.login_password_err);
	        		break;
                case HANDLER_LOGIN_OTHER_ERROR:
                    showToast(R.string.login_other_err);
                    break;
                case HANDLER_NET_ERROR:
                	showToast(R.string.net_error);
                	break;
                // Unknown user: after the toast, Register replaces this screen.
                case HANDLER_RE_REGISTER:
                	showToast(R.string.user_not_exists);
                	Intent intentRegister = new Intent(Login.this,Register.class);
		            startActivity(intentRegister);
                	finish();
                	break;
                default:
                    break;
                }
            }
        }
    };

	/**
	 * 检查账号和密码
	 * @return 密码和账号符合规范
	 */
	public boolean checkLoginUserInfo(){
		// The email is checked first, and the password only if the email passes, so at most one
		// field shows an error per attempt.
		boolean isok = true;
		String mail = login_mail.getText().toString().trim();
		String pwd = login_pwd.getText().toString().trim();
		if(!Common.isEmail(mail)){
			isok = false;
			login_mail.setError(getString(R.string.email_err));
		}
        else if(pwd.length() < 6 || pwd.length() > 34 ){
			isok = false;
			login_pwd.setError(getString(R.string.pwd_err));
		}
		return isok;
	}
	
	private void showToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}
	
    class loginNornevikListener extends NornevikListener{
    	
    	/**
    	 * Account name saved before the login began. The progress-0 callback captures it, and it
    	 * is compared at completion to detect an account switch.
    	 */
    	private String oldName;
    	
    	
    	@Override
    	public void loginCallback(MessagingException result,int progress) {
    		
    		// The callback comes in stages: progress 0 with no error marks the start, and progress
    		// 100 is treated as success whatever result holds. Any other call with a non-null
    		// result is a failure.
    		if (result == null && progress == 0) {
    			UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
    			if (localUserInfo != null) {
    				oldName = localUserInfo.getUsername();
				}
    		}else if(progress == 100){
    			
    			if(dialog != null && dialog.isShowing()){
                	dialog.dismiss();
				}
    			UserInfo localUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
    			
    			// a different account logged in: reset local data but keep the new session
    			if (oldName != null && !oldName.equals(localUserInfo.getUsername())) {
					NornevikProvider.clearDBTable(getApplicationContext());
					NornevikProvider.coverDB(getApplicationContext(), localUserInfo.getUsername());
					
					// Order matters here. The new session fields are copied into locals before
					// clearPreference wipes them, then written back onto the emptied preference
					// and saved again.
					String sName = localUserInfo.getUsername();
					String sPwd = localUserInfo.getUserPassword();
					String sUid = localUserInfo.getUid();
					String sSid = localUserInfo.getSid();
					String sUpUrl = localUserInfo.getUpUrl();
					String sUpgradeUrl = localUserInfo.getUpgradeUrl();
					String[] sDownloadUrl = localUserInfo.getDownLoadUrl();
					
					AppInitializer.getInstance().getUserInfoPreference().clearPreference();
					AppInitializer.getInstance().getUserInfoPreference().save();
					
					// coverPref runs with the new account name between the clear and the restore.
					NornevikConfiguration.getInstance(getApplicationContext()).coverPref(sName);
					
					UserInfoPreference sUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
					sUserInfoPreference.getUserInfo().setUsername(sName);
					sUserInfoPreference.getUserInfo().setUserPassword(sPwd);
					sUserInfoPreference.getUserInfo().setUid(sUid);
					sUserInfoPreference.getUserInfo().setSid(sSid);
					sUserInfoPreference.getUserInfo().setUpUrl(sUpUrl);
					sUserInfoPreference.getUserInfo().setUpgradeUrl(sUpgradeUrl);
					sUserInfoPreference.getUserInfo().setDownLoadUrl(sDownloadUrl);
					
					sUserInfoPreference.save();
				}
    			
    			// Remembers the signed-in name for later suggestions, saving only when the name is
    			// not already listed.
    			String suserName = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUsername();
    			NornevikPreference sNornevikPreference = AppInitializer.getInstance().getNornevikPreference();
    			if(!sNornevikPreference.getEmailAddressList().contains(suserName)){    				
    				sNornevikPreference.addEmailAddress(suserName);
    				sNornevikPreference.save();
    			}
    			
    			AppInitializer.getInstance().getNornevikPreference().addEmailAddress(UserInfo.getInstances().getUsername());   			
    			
    			// With no pending target, success opens the file list and starts the service's
    			// auto login. Otherwise the pending intent is opened once and cleared.
    			if(Nornevik.mIntent == null){
    				startActivity(FileList.actionFileList(mContext));
    				NornevikService.autoLogin(getApplicationContext());
    			}else{
    				startActivity(Nornevik.mIntent);
    				Nornevik.mIntent = null;
    			}
    			// Closing Login after success keeps it off the back stack.
    			finish();
    			
    		}else if(result != null ){
    			
    			if(dialog != null && dialog.isShowing()){
                	dialog.dismiss();
				}
    			// Errors that carry a type are classified by the errno stored on the UserInfo
    			// singleton; untyped errors get the generic message.
    			if(result.getNornevikType() != null){
    				
    				UserInfo sUserInfo = UserInfo.getInstances();
    				
    				// 10221: a newer version is required
    				if(sUserInfo.getErrno() == ConstErrorCode.ERROR_LOGIN_REFUSED){
    					
    					// Login refused: opens the upgrade address from UserInfo and closes this
    					// screen without a toast.
    					Util.openUrl(Login.this, sUserInfo.getUpgradeUrl());
    					Login.this.finish();
    					    					
    				}else if(sUserInfo.getErrno() == ConstErrorCode.ERROR_USER_NOT_EXIST ||
    						sUserInfo.getErrno() == ConstErrorCode.ERROR_USER_ID_INVALID)
    					mHandler.sendEmptyMessage(HANDLER_RE_REGISTER);
        			else if (sUserInfo.getErrno() == ConstErrorCode.ERROR_WRONG_PASSWD || 
        					sUserInfo.getErrno() == ConstErrorCode.ERROR_PASSWD_LEN)
        				mHandler.sendEmptyMessage(HANDLER_LOGIN_PASSWORD_ERROR);
        			else
        				mHandler.sendEmptyMessage(HANDLER_LOGIN_OTHER_ERROR);
    			}else {
    				mHandler.sendEmptyMessage(HANDLER_LOGIN_OTHER_ERROR);
				}
    		}
    	}
	
    } 

}
