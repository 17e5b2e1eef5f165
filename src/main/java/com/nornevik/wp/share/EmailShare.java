/*
 * Collects up to five recipient email addresses for sharing one file and sends them to a server in
 * the background. onCreate reads the file and user details from the launching intent. controlInit
 * wires five rows that are already in the layout and shows the first one. addItem and delItem
 * shift text between rows so that the first currEmailCount rows are always the visible ones. One
 * TextWatcher offers completions to whichever field onFocusChange last recorded as focused.
 * Pressing OK validates each visible row, joins the rows with semicolons and hands the list to
 * SendEmailAddress, whose result closes the screen.
 */
package com.nornevik.wp.share;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.R;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.adapter.AutoCompleteAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;

public class EmailShare extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    private RelativeLayout[] layoutEmails;
    private ImageView ivAddOneEmail;
    private ImageView[] ivSubOneEmail;
    private AutoCompleteTextView[] etOneEmail;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Field that most recently gained focus; the TextWatcher installs its completion adapter here.
     * It stays null until some field first gains focus.
     */
    private AutoCompleteTextView currentEditText;
    private String shareFileName;
    private String shareFileGcid;
    private long shareFileSize;
    private String userName;
    private String userUid;
    private String userSid;
    /**
     * Sizes the three row arrays and must match the five row layout ids looked up in controlInit.
     */
    private final int EMAIL_MAX_COUNT = 5;
    /**
     * Number of visible rows: rows 0 to currEmailCount-1 are shown and later rows are GONE. It
     * starts at 0, controlInit raises it to 1, and delItem never takes it below 1.
     */
    private int currEmailCount;

    private ProgressDialog mProgressDialog;
    /**
     * Kept so the progress dialog's cancel listener can stop the running task; it is cleared after
     * cancelling.
     */
    private SendEmailAddress mSendEmailAddress;
    /**
     * Selects which download URL SendEmailAddress reads from the stored user info.
     */
    private int hostId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.email_share);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without extras the screen shows an error toast and closes before any control is wired.
        // The inner bundle check repeats the outer one.
        if (getIntent() != null && getIntent().getExtras() != null) {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                hostId = bundle.getInt("hostId");
                shareFileName = bundle.getString("fileName");
                shareFileGcid = bundle.getString("gcid");
                shareFileSize = bundle.getLong("fileSize");
                userName = bundle.getString("userName");
                userUid = bundle.getString("uid");
                userSid = bundle.getString("sid");
            }
            // Reset before controlInit because addItem uses the counter as the index of the next
            // row to reveal.
            currEmailCount = 0;
            controlInit();
        } else {
            showToast(R.string.message_get_node_id_err);
            finish();
        }
    }

    private void controlInit() {
        btnOk = (Button) findViewById(R.id.btn_send_email_ok);
        btnOk.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btn_send_email_cancel);
        btnCancel.setOnClickListener(this);
        ivAddOneEmail = (ImageView) findViewById(R.id.iv_add_one_email);
        ivAddOneEmail.setOnClickListener(this);

        ivSubOneEmail = new ImageView[EMAIL_MAX_COUNT];
        etOneEmail = new AutoCompleteTextView[EMAIL_MAX_COUNT];
        layoutEmails = new RelativeLayout[EMAIL_MAX_COUNT];

        layoutEmails[0] = (RelativeLayout) findViewById(R.id.linear_email0);
        layoutEmails[1] = (RelativeLayout) findViewById(R.id.linear_email1);
        layoutEmails[2] = (RelativeLayout) findViewById(R.id.linear_email2);
        layoutEmails[3] = (RelativeLayout) findViewById(R.id.linear_email3);
        layoutEmails[4] = (RelativeLayout) findViewById(R.id.linear_email4);

        // Every row layout holds children with the same ids, so each lookup is scoped to its row
        // layout rather than the activity.
        for (int i = 0; i < EMAIL_MAX_COUNT; i++) {
            ivSubOneEmail[i] = (ImageView) layoutEmails[i]
                    .findViewById(R.id.iv_sub_one_email);
            ivSubOneEmail[i].setOnClickListener(this);
            etOneEmail[i] = (AutoCompleteTextView) layoutEmails[i]
                    .findViewById(R.id.et_share_email_address);
            etOneEmail[i].setOnFocusChangeListener(this);
            etOneEmail[i].addTextChangedListener(mTextWatcher);
        }
        // Reveals row 0 so the screen opens with one empty field and OK enabled.
        addItem();
    }

    /**
     * Shared by all five fields. It keeps the text before the first '@' and appends each domain
     * from the email_address array. For example, "ann@x" with entries a and b gives "ann@a" and
     * "ann@b"; text without '@' is suffixed whole. Empty text leaves the previous adapter in
     * place.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            ArrayList<String> mList = new ArrayList<String>();
            String on_change = String.valueOf(s);
            int on_change_len = on_change.length();
            if (on_change_len > 0) {
                final String[] array = getResources().getStringArray(
                        R.array.email_address);
                if ((on_change.contains("@"))) {
                    int index = on_change.indexOf("@");
                    String single = on_change.substring(0, index);
                    for (int i = 0; i < array.length; i++) {
                        String str = single + "@" + array[i];
                        if (!mList.contains(str)) {
                            mList.add(single + "@" + array[i]);
                        }
                    }
                } else {
                    for (int i = 0; i < array.length; i++) {
                        String str = on_change + "@" + array[i];
                        if (!mList.contains(str)) {
                            mList.add(s + "@" + array[i]);
                        }
                    }
                }
                // The adapter goes to the focused field rather than the one whose text changed,
                // which relies on onFocusChange having already run for that field.
                currentEditText.setAdapter(new AutoCompleteAdapter<String>(
                        EmailShare.this, mList, false));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public void onClick(View v) {
        if (v == btnOk) {
            // Only the visible rows are read; hidden rows may still hold old text.
            final String[] emailBuff = new String[currEmailCount];
            int emailCount = 0;
            int i;
            for (i = 0; i < currEmailCount; i++) {
                emailBuff[i] = etOneEmail[i].getText().toString();
                if (null != emailBuff[i])
                    ++emailCount;
            }
            if (0 == emailCount) {
                return;
            }
            // Every visible row must pass Common.isEmail, so a single bad row stops the whole send
            // with one toast.
            for (i = 0; i < currEmailCount; i++) {
                if (!Common.isEmail(emailBuff[i])) {
                    showToast(R.string.email_err);
                    return;
                }
            }
            // Pairwise comparison, at most ten checks for five rows. It matches exact strings, so
            // addresses that differ only in letter case are not treated as repeats.
            if (currEmailCount > 1) {
                for (i = 0; i < currEmailCount - 1; i++) {
                    String firstEmail = emailBuff[i];
                    for (int j = i + 1; j < currEmailCount; j++) {
                        if (firstEmail.equals(emailBuff[j])) {
                            showToast(R.string.message_mail_repeat);
                            return;
                        }
                    }
                }
            }

            String allEmail = "";
            for (i = 0; i < currEmailCount; i++) {
                if (null != emailBuff[i] && emailBuff[i].length() > 0) {
                    allEmail += emailBuff[i] + ";";
                }
            }
            // The last argument makes the dialog cancelable, so pressing back fires the cancel
            // listener below.
            mProgressDialog = ProgressDialog.show(EmailShare.this, null,
                    getString(R.string.message_sending_mail_list), true, true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != mSendEmailAddress
                            && mSendEmailAddress.getStatus() == AsyncTask.Status.RUNNING) {
                        mSendEmailAddress.cancel(true);
                        mSendEmailAddress = null;
                    }
                }
            });
            
            // Strips the trailing ';' left by the joining loop before the list is sent.
            allEmail = allEmail.substring(0, allEmail.length() - 1);
            mSendEmailAddress = new SendEmailAddress();
            mSendEmailAddress.execute(new String[]{allEmail});
        } else if (v == btnCancel) {
            finish();
        } else if (v == ivAddOneEmail) {
            // Once all five rows are visible, the add icon only shows a toast.
            if (currEmailCount < EMAIL_MAX_COUNT) {
                addItem();
            } else {
                showToast(R.string.message_max_mail_count);
            }
        } else {
            // Any other clicked view is matched against the remove icons to find the row to
            // delete.
            for (int i = 0; i < EMAIL_MAX_COUNT; i++) {
                if (v == ivSubOneEmail[i]) {
                    delItem(i);
                    return;
                }
            }
        }
    }

    /**
     * The new row appears at the bottom, but texts move down one place so the blank field is
     * always row 0. For example, rows "a","b" become "","a","b". The copy runs from the end so
     * that no value is overwritten before it is copied.
     */
    private void addItem() {
        layoutEmails[currEmailCount].setVisibility(View.VISIBLE);
        if (currEmailCount > 0) {
            for (int i = currEmailCount - 1; i >= 0; i--)
                etOneEmail[i + 1].setText(etOneEmail[i].getText().toString());
        }
        etOneEmail[0].setText("");
        ++currEmailCount;
        if (currEmailCount > 0)
            btnOk.setEnabled(true);
    }

    /**
     * Removes row index by moving each later row's text up one place and hiding the last visible
     * row. For example, "a","b","c" with index 0 become "b","c". The hidden row keeps its text
     * until a later addItem shift overwrites it.
     */
    private void delItem(int index) {
        // The last remaining row cannot be removed.
        if (1 == currEmailCount)
            return;
        --currEmailCount;
        if (index < currEmailCount) {
            for (int i = index; i < currEmailCount; i++) {
                etOneEmail[i].setText(etOneEmail[i + 1].getText().toString());
            }
        }
        layoutEmails[currEmailCount].setVisibility(View.GONE);
        if (currEmailCount <= 0) {
            btnOk.setEnabled(false);
        }
    }

    /**
     * When a field loses focus, its trimmed text is checked: a valid address clears the icon and
     * error, and an invalid one shows the delete icon and an error message. When a field gains
     * focus, it is recorded for the TextWatcher.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof AutoCompleteTextView) {
            if (!hasFocus) {
                String emailStr = ((AutoCompleteTextView) v).getText()
                        .toString().trim();
                if (Common.isEmail(emailStr)) {
                    // valid address
                    ((AutoCompleteTextView) v)
                            .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    ((AutoCompleteTextView) v).setError(null);
                } else {
                    // invalid address
                    ((AutoCompleteTextView) v)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    0,
                                    0,
                                    android.R.drawable.ic_delete,
                                    0);
                    ((AutoCompleteTextView) v)
                            .setError(getString(R.string.email_err));
                }
            } else {
                currentEditText = (AutoCompleteTextView) v;
            }
        }
    }

    private void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the share request off the main thread and reports "ok" or "err" to onPostExecute.
     */
    private class SendEmailAddress extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String rtnResult = "err";
            String allEmail = params[0];
            // With no download URL for hostId, the task returns "err" without any network call.
            String dlUrl = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getOneDownLoadUrl(hostId);
            if (null == dlUrl || dlUrl.length() == 0)
                return rtnResult;
            StringBuilder paramSB = new StringBuilder();
            paramSB.append("uid=").append(userUid).append("&sid=")
                    .append(userSid).append("&gcid=").append(shareFileGcid)
                    .append("&filename=")
                    .append(URLEncoder.encode(shareFileName))
                    .append("&filesize=").append(shareFileSize)
                    .append("&username=").append(URLEncoder.encode(userName)).append("&sharetype=")
                    .append(1).append("&dlhost=")
                    .append(dlUrl.substring(0, dlUrl.indexOf("/gcid2?")))
                    .append("&maillist=").append(URLEncoder.encode(allEmail));

            try {
                int state = NornevikClientHttpApi.getInstance().sendShareEmail(paramSB.toString());
                // Only status 10000 counts as success; any exception is printed and leaves "err".
                if(state == 10000) {
                    rtnResult = "ok";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rtnResult;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * The task closes the dialog, shows the outcome and finishes the activity whether the send
         * succeeded or failed.
         */
        protected void onPostExecute(String result) {
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (result.equals("ok")) {
                showToast(R.string.message_send_mail_list_ok);
            } else {
                showToast(R.string.message_send_mail_list_fail);
            }
            finish();
        }
    }

}
