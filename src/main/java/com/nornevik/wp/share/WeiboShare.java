package com.nornevik.wp.share;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.wp.R;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.weibo.qq.QGetRequestToken;
import com.nornevik.wp.weibo.sina.HttpClient;
import com.nornevik.wp.weibo.sina.RequestToken;

/**
 * Shares an image ("icon" preview if given, else "path") to Sina and/or QQ weibo. Sharing first
 * takes an OAuth request token from each chosen service and shows the authorization link.
 */
public class WeiboShare extends BaseActivity implements View.OnClickListener {
    private CheckBox checkSina;
    private CheckBox checkQq;
    private TextView textSina;
    private TextView textQq;
    private ProgressDialog progress;

    /**
     * The codes QGetRequestToken sends: 33 show progress, 34 close it, 36 token ready (op 1 = QQ,
     * 0 = Sina), 37 failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 33:
                if (progress == null) {
                    progress = ProgressDialog.show(WeiboShare.this, null,
                            getString(R.string.share_progress_content), true);
                }
                break;
            case 34:
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                break;
            case 36:
                Bundle data = msg.getData();
                (data.getInt("op") == 1 ? textQq : textSina).setText(data.getString("url"));
                Toast.makeText(WeiboShare.this, R.string.share_oauth_success, Toast.LENGTH_SHORT).show();
                break;
            case 37:
                Toast.makeText(WeiboShare.this, R.string.share_oauth_fail, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_share);
        String path = getIntent().getStringExtra("icon");
        if (path == null) {
            path = getIntent().getStringExtra("path");
        }
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.share_image_not_exist, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.share_img)).setImageBitmap(bitmap);
        checkSina = (CheckBox) findViewById(R.id.checkBox_sina);
        checkQq = (CheckBox) findViewById(R.id.checkBox_qq);
        textSina = (TextView) findViewById(R.id.text_sina);
        textQq = (TextView) findViewById(R.id.text_qq);
        findViewById(R.id.share_btn_share).setOnClickListener(this);
        findViewById(R.id.share_btn_cancel).setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.share_btn_cancel) {
            finish();
        } else if (!checkSina.isChecked() && !checkQq.isChecked()) {
            Toast.makeText(this, R.string.share_text_shareto, Toast.LENGTH_SHORT).show();
        } else {
            if (checkSina.isChecked()) {
                new SinaRequestToken().start();
            }
            if (checkQq.isChecked()) {
                new QGetRequestToken(handler).start();
            }
        }
    }

    /**
     * The Sina counterpart of QGetRequestToken, reporting through the same codes.
     */
    private class SinaRequestToken extends Thread {
        public void run() {
            try {
                handler.sendEmptyMessage(33);
                RequestToken token = new HttpClient("YOUR_APP_KEY", "YOUR_APP_SECRET").getOAuthRequestToken();
                Message msg = handler.obtainMessage(36);
                msg.getData().putInt("op", 0);
                msg.getData().putString("url", token.getAuthorizationURL());
                handler.sendMessage(msg);
            } catch (Exception e) {
                handler.sendEmptyMessage(37);
            } finally {
                handler.sendEmptyMessage(34);
            }
        }
    }
}
