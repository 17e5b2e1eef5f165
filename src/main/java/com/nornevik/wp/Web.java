/*
 * Shows the page whose URL comes from the launching intent in an in-app WebView with JavaScript
 * enabled. Around it are a load progress bar, a back button and an options menu for refresh, back,
 * forward, cache clearing and exit. Pages of type "message" load without a network check; any
 * other page needs the check to pass, or the activity closes at once. Links open inside the same
 * view, and SSL errors cancel the load. On exit, the WebView's cache databases and cache folder
 * are deleted.
 */
package com.nornevik.wp;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.util.Util;

import java.io.File;

public class Web extends BaseActivity implements View.OnClickListener {
	protected WebView web;
	protected Button back;
	protected ProgressBar mProgressBar;
    private Bundle bundle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bundle = this.getIntent().getExtras();
		// && binds tighter than ||, so the type "message" skips the network check entirely. Any
		// other type relies on checkNetWorkStateWithToast, and the activity finishes if it fails.
		if(bundle.getString("type") != null && bundle.getString("type").equals("message") || Util.checkNetWorkStateWithToast(this)){
			setContentView(R.layout.web);
			controlInit();
			web.getSettings().setJavaScriptEnabled(true);
			// The "url" extra must be present; its toString is the address loaded.
			web.loadUrl(bundle.get("url").toString());
			web.setWebViewClient(new EmbeddedWebViewClient());
			web.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					mProgressBar.setProgress(progress);
				}
			});
		}else{
			finish();
		}
	}
	
	private class EmbeddedWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		private void onProgressFinished() {
			mProgressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onPageFinished(WebView wv, String url) {
			onProgressFinished();			
		}
		
		@Override
		public void onPageStarted(WebView wv, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		/**
		 * A load error also hides the bar, so it does not stay visible after a failed page.
		 */
		@Override
		public void onReceivedError(WebView wv, int errorCode, String description,
		        String failingUrl) {
			onProgressFinished();
		}
		
		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
		    handler.cancel();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearCache();
    }
	
	/**
	 * 初始化控件
	 * 
	 */
	private void controlInit() {
		web = (WebView) findViewById(R.id.web);
		mProgressBar = (ProgressBar) findViewById(R.id.web_process);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		// Platform notifications are on only while the activity is in the foreground; onPause
		// turns them off again.
		WebView.enablePlatformNotifications();
		super.onResume();

	}

	@Override
	public void onPause() {
		WebView.disablePlatformNotifications();
		super.onPause();

	}

	@Override
	public void onClick(View v) {
		if (v == back) {
            clearCache();
			finish();
		}
	}

    /**
     * Deletes the WebView cache databases, then the files inside the webviewCache folder under the
     * app cache directory, and finally the folder. The files go first because File.delete fails on
     * a non-empty directory. Runs from both the back button and onDestroy.
     */
    private void clearCache() {
        this.deleteDatabase("webviewCache.db");
        this.deleteDatabase("webview.db");
        File dirFile = new File(this.getCacheDir()+"/"+"webviewCache");
        if(dirFile.exists()){
            File []files = dirFile.listFiles();
            for(int i=0;i<files.length;i++){
                files[i].delete();
            }
        }
        dirFile.delete();
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and closes the activity only when there is nothing
		// to go back to; returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (web.canGoBack()) {
				web.goBack();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Each handled item returns true; an unknown id returns false so other handlers may act on
		// it.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case R.id.menu_web_refresh:
			web.reload();
			return true;
		case R.id.menu_web_back:
			if(web.canGoBack()){
				web.goBack();
			}else{
				Toast.makeText(getBaseContext(), R.string.web_goback_err, Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.menu_web_pre:
			if(web.canGoForward()){
				web.goForward();
			}else{
				Toast.makeText(getBaseContext(), R.string.web_goforward_err, Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.menu_web_clear_cache:
			// Passing true makes the WebView also drop its disk cache files, apart from the file
			// cleanup done on exit.
			web.clearCache(true);
			Toast.makeText(getBaseContext(), R.string.web_clear_cache_ok, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.menu_web_exit:
			this.finish();
			return true;
		}
		return false;
	}

}
