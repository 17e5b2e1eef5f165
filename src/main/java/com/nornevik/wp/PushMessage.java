/*
 * Shows a pushed message as a dialog-style screen, with its title and content taken from the "id",
 * "url", "title" and "content" intent extras. Cancel or back deletes the cached page stored under
 * the message id; the view button opens Web, using the remote URL when the network is connected
 * and the cached file otherwise. Both file paths pass through inMessageDir before the file is
 * used.
 */
package com.nornevik.wp;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.BaseActivity;

import java.io.File;
import java.io.IOException;

public class PushMessage extends BaseActivity implements View.OnClickListener {

	private Button btnCancel;
	private Button btnOk;
	private TextView textTitle;
	private TextView textContent;
	private String msgId;
	private String webUrl;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.message);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);

		init();
	}

	private void init() {
		textTitle = (TextView) findViewById(R.id.text_title);
		textContent = (TextView) findViewById(R.id.text_content);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnOk = (Button) findViewById(R.id.btn_check);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		msgId = bundle.getString("id");
		webUrl = bundle.getString("url");
		String title = bundle.getString("title");
		String content = bundle.getString("content");
		textTitle.setText(title);
		textContent.setText(content);
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		// With no URL there is nothing to view, so only the cancel button stays.
		if (webUrl == null) {
			btnOk.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		if (v == btnCancel) {
			delMsgHtml(msgId);
			finish();
		} else if (v == btnOk) {
			showMsg();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The cached page is deleted and the screen closed, and the key still goes on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			delMsgHtml(msgId);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showMsg() {
		Intent intent = new Intent(this, Web.class);
		Bundle bundle = new Bundle();
		if (AppInitializer.getInstance().getNetworkStatus().isConnected()) {
			bundle.putString("url", webUrl);

		} else {
			// As in delMsgHtml, only a page inside the message directory is shown.
			if (!inMessageDir(new File(Const.DIR_MESSAGE + "/" + msgId))) {
				return;
			}
			// The offline fallback points Web at the cached file, with type "message".
			bundle.putString("url", "file://" + Const.DIR_MESSAGE + "/" + msgId);
			bundle.putString("type", "message");
		}
		intent.putExtras(bundle);
		startActivity(intent);
		// The screen closes after Web starts, and on this path the cached page is kept.
		finish();
	}

	private void delMsgHtml(String msgId) {
		File file = new File(Const.DIR_MESSAGE + "/" + msgId);
		if (!inMessageDir(file)) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}

	private static boolean inMessageDir(File file) {
		try {
			// Appending the separator means only paths inside the message directory pass, and a
			// sibling directory sharing the prefix does not. An id like "../x" resolves outside
			// and is skipped. If the path cannot be resolved, it does not pass.
			String basePath = new File(Const.DIR_MESSAGE).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
