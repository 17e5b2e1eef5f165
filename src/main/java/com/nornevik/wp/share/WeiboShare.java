/*
 * Shares an image and a typed text to one or both of two weibo services, authorizing a service
 * first when it has no kept access token. onClick counts the chosen services in posting and, per
 * service, starts either a request-token thread or a Share thread directly. A request-token thread
 * sends code 36 to the handler, which starts a Share thread carrying the token bundle. Share
 * authorizes if needed, posts, and reports codes 38 and 39 to the main-thread handler. The handler
 * saves accounts, shows toasts, and finishes once every post has reported and none failed.
 */
package com.nornevik.wp.share;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornevik.lib.entity.WeiboShareInfo;
import com.nornevik.wp.R;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.weibo.AuthorizationPage;
import com.nornevik.wp.weibo.qq.QGetRequestToken;
import com.nornevik.wp.weibo.qq.QWeiboSyncApi;
import com.nornevik.wp.weibo.sina.AccessToken;
import com.nornevik.wp.weibo.sina.HttpClient;
import com.nornevik.wp.weibo.sina.OAuthToken;
import com.nornevik.wp.weibo.sina.RequestToken;

import org.json.JSONObject;

import java.io.File;

/**
 * Shares an image ("icon" preview if given, else "path"; the file "path" is posted) with a text to Sina and/or QQ
 * weibo. A service with no kept access token is authorized first: request token, the service's authorization page,
 * verifier, access token; the token, its secret and the account are kept in WeiboShareInfo and saved.
 */
public class WeiboShare extends BaseActivity implements View.OnClickListener {
    /**
     * Key and secret pairs passed to every HttpClient and QWeiboSyncApi call below; the Sina pair
     * is used both to fetch the request token and to post.
     */
    private static final String SINA_KEY = "YOUR_APP_KEY";
    private static final String SINA_SECRET = "YOUR_APP_SECRET";
    private static final String QQ_KEY = "YOUR_QQ_CONSUMER_KEY";
    private static final String QQ_SECRET = "YOUR_QQ_CONSUMER_SECRET";

    private CheckBox checkSina;
    private CheckBox checkQq;
    private TextView textSina;
    private TextView textQq;
    private EditText shareContent;
    private ProgressDialog progress;
    /**
     * Path from the "path" extra; it is the file both services post, even when "icon" gave the
     * preview.
     */
    private String imagePath;
    private String content;
    /**
     * Set by SinaRequestToken and read by Share.authorize for op 0; a 36 message with op 0 is sent
     * only after this is assigned, so it is set by the time authorize reads it.
     */
    private RequestToken sinaRequestToken;
    /**
     * Posts still to report a result (39). It is set in onClick before any thread starts, so the
     * count is complete before the first result can lower it.
     */
    private int posting;
    /**
     * True once any post of the current round failed; it keeps the screen open after the last
     * result.
     */
    private boolean failed;

    /**
     * The codes QGetRequestToken sends: 33 show progress, 34 close it, 36 request token ready (op 1 = QQ,
     * 0 = Sina), 37 failure; and 38 an account bound (arg1 op), 39 a post's result (arg1 op, arg2 1 on success).
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 33:
                // Both services can send 33 at once; only one dialog is made, and the first 34 to
                // arrive dismisses it.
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
                // The bundle carries the request token into Share: "url" for the authorization
                // page and, for QQ, also "token" and "secret".
                new Share(msg.getData().getInt("op"), msg.getData()).start();
                break;
            case 37:
                Toast.makeText(WeiboShare.this, R.string.share_oauth_fail, Toast.LENGTH_SHORT).show();
                break;
            case 38:
                // Saves the preferences after authorize has written the new token, secret and
                // account into WeiboShareInfo, then refreshes the account labels.
                mUserInfoPreference.save();
                showAccounts();
                Toast.makeText(WeiboShare.this, R.string.share_oauth_success, Toast.LENGTH_SHORT).show();
                break;
            case 39:
                boolean ok = msg.arg2 == 1;
                Toast.makeText(WeiboShare.this, msg.arg1 == 1
                        ? (ok ? R.string.share_qq_upload_success : R.string.share_qq_upload_fail)
                        : (ok ? R.string.share_sina_upload_success : R.string.share_sina_upload_fail),
                        Toast.LENGTH_SHORT).show();
                // Example: with both services chosen, posting is 2. Sina succeeds (1 left), then
                // QQ fails (failed true, 0 left), so the screen stays open. It finishes only when
                // every result is in and none failed.
                failed |= !ok;
                if (--posting == 0 && !failed) {
                    finish();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_share);
        // A missing "icon" falls back to "path". If neither decodes to a bitmap, the screen ends
        // at once, before any view is looked up.
        imagePath = getIntent().getStringExtra("path");
        String path = getIntent().getStringExtra("icon");
        if (path == null) {
            path = imagePath;
        }
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, R.string.share_image_not_exist, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.share_img)).setImageBitmap(bitmap);
        shareContent = (EditText) findViewById(R.id.share_content);
        checkSina = (CheckBox) findViewById(R.id.checkBox_sina);
        checkQq = (CheckBox) findViewById(R.id.checkBox_qq);
        textSina = (TextView) findViewById(R.id.text_sina);
        textQq = (TextView) findViewById(R.id.text_qq);
        findViewById(R.id.share_btn_share).setOnClickListener(this);
        findViewById(R.id.share_btn_cancel).setOnClickListener(this);
        showAccounts();
    }

    /**
     * Replaces a label only when an account is kept; otherwise the layout's text stays.
     */
    private void showAccounts() {
        WeiboShareInfo info = WeiboShareInfo.getInstances();
        if (info.getSinaAccount() != null) {
            textSina.setText(getString(R.string.share_username, info.getSinaAccount()));
        }
        if (info.getQqAccount() != null) {
            textQq.setText(getString(R.string.share_username, info.getQqAccount()));
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.share_btn_cancel) {
            finish();
        } else if (!checkSina.isChecked() && !checkQq.isChecked()) {
            Toast.makeText(this, R.string.share_text_shareto, Toast.LENGTH_SHORT).show();
        } else if (shareContent.getText().toString().trim().length() == 0) {
            Toast.makeText(this, R.string.share_content_null, Toast.LENGTH_SHORT).show();
        } else {
            content = shareContent.getText().toString().trim();
            WeiboShareInfo info = WeiboShareInfo.getInstances();
            // Reset on every click, so a second press after a failure starts a fresh count.
            posting = 0;
            failed = false;
            if (checkSina.isChecked()) {
                posting++;
                // With no kept access token, the request-token thread leads to Share through
                // message 36; otherwise Share posts at once with a null bundle.
                if (info.getSinaAccessToken() == null) {
                    new SinaRequestToken().start();
                } else {
                    new Share(0, null).start();
                }
            }
            if (checkQq.isChecked()) {
                posting++;
                if (info.getQqAccessToken() == null) {
                    new QGetRequestToken(handler).start();
                } else {
                    new Share(1, null).start();
                }
            }
        }
    }

    /**
     * The Sina counterpart of QGetRequestToken, reporting through the same codes.
     */
    private class SinaRequestToken extends Thread {
        /**
         * Sends 33 first and 34 in finally, so the dialog closes on both success and failure.
         */
        public void run() {
            try {
                handler.sendEmptyMessage(33);
                sinaRequestToken = new HttpClient(SINA_KEY, SINA_SECRET).getOAuthRequestToken();
                Message msg = handler.obtainMessage(36);
                msg.getData().putInt("op", 0);
                msg.getData().putString("url", sinaRequestToken.getAuthorizationURL());
                handler.sendMessage(msg);
            } catch (Exception e) {
                handler.sendEmptyMessage(37);
            } finally {
                handler.sendEmptyMessage(34);
            }
        }
    }

    /**
     * Authorizes the service (op 1 = QQ, 0 = Sina) when given its request token, then posts the text and the image
     * with the kept access token.
     */
    private class Share extends Thread {
        private final int op;
        /**
         * Null when the kept access token is used; otherwise the bundle from message 36.
         */
        private final Bundle requestToken;

        Share(int op, Bundle requestToken) {
            this.op = op;
            this.requestToken = requestToken;
        }

        public void run() {
            handler.sendEmptyMessage(33);
            WeiboShareInfo info = WeiboShareInfo.getInstances();
            try {
                // If authorization throws, this sends 37, closes the progress dialog and returns.
                // Nothing is posted and no 39 is sent, so posting is not lowered for this service.
                if (requestToken != null) {
                    // The value returned by the authorization page is used as the OAuth verifier.
                    authorize(info, AuthorizationPage.open(requestToken.getString("url")));
                    handler.sendMessage(handler.obtainMessage(38, op, 0));
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(37);
                handler.sendEmptyMessage(34);
                return;
            }
            boolean ok;
            try {
                // QQ counts as success only when the JSON reply's "ret" is 0. Sina counts as
                // success whenever uploadStatus returns without throwing. Any exception, including
                // an unreadable reply, counts as failure.
                if (op == 1) {
                    ok = new JSONObject(new QWeiboSyncApi().publishMsg(QQ_KEY, QQ_SECRET, info.getQqAccessToken(),
                            info.getQqAccessTokenSecret(), content, imagePath)).getInt("ret") == 0;
                } else {
                    new HttpClient(SINA_KEY, SINA_SECRET).uploadStatus(new OAuthToken(info.getSinaAccessToken(),
                            info.getSinaAccessTokenSecret()), content, new File(imagePath));
                    ok = true;
                }
            } catch (Exception e) {
                ok = false;
            }
            // 34 is sent before 39, so the dialog closes before the result toast and the count
            // update.
            handler.sendEmptyMessage(34);
            handler.sendMessage(handler.obtainMessage(39, op, ok ? 1 : 0));
        }

        private void authorize(WeiboShareInfo info, String verifier) throws Exception {
            if (op == 1) {
                String reply = new QWeiboSyncApi().getAccessToken(QQ_KEY, QQ_SECRET, requestToken.getString("token"),
                        requestToken.getString("secret"), verifier);
                // The reply is read by position as key=value pairs joined by "&": token, then
                // secret, then account name. For example, "a=T&b=S&c=N" gives T, S and N. Fewer
                // pairs throw, which run turns into code 37.
                String[] parts = reply.split("&");
                info.setQqAccessToken(parts[0].split("=")[1]);
                info.setQqAccessTokenSecret(parts[1].split("=")[1]);
                info.setQqAccount(parts[2].split("=")[1]);
                info.setQqShare(true);
            } else {
                // Exchanges the verifier through the request token that SinaRequestToken fetched
                // earlier.
                AccessToken token = sinaRequestToken.getAccessToken(verifier);
                info.setSinaAccessToken(token.getToken());
                info.setSinaAccessTokenSecret(token.getTokenSecret());
                info.setSinaAccount(token.getScreenName());
                info.setSinaShare(true);
            }
        }
    }
}
