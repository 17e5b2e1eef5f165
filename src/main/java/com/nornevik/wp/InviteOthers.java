/*
 * Lets the user enter their own name, reads phone numbers from the device contacts, lets them pick
 * contacts in a multi-choice dialog, and posts the picked entries to the server as an encrypted
 * invite. Pressing OK checks the name and starts GetContactsList, which fills nameList and
 * numberList on a background thread. Its result goes through mHandler to show either the selector
 * or an empty-data dialog. Checkbox clicks keep selectedNameList, which holds contact indexes, in
 * step with the list view; row 0 of that view is a select-all entry, so row r maps to index r-1.
 * Sending starts one UploadContactsPackage thread that builds and encrypts the payload from the
 * selection and the user name.
 */
package com.nornevik.wp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import android.util.Base64;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.util.Util;

import java.util.ArrayList;

/**
 * send a invite message to the others to join Nornevik
 *
 * 1.show a dialog for input the receiver name.
 * 2.show a contacts list for select.
 * 3.package the message,post to the server.
 *
 */
public class InviteOthers extends BaseActivity implements
        DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener,
        View.OnClickListener {

    private static final String TAG = "InviteOthers";

    /**
     * Message codes posted from GetContactsList.onPostExecute; mHandler maps each one to a single
     * dialog id.
     */
    private static final int MSG_SHOW_INVITIED_SELECTOR = 0;
    private static final int MSG_SHOW_NO_CORRECT_DATA = 1;
    private static final int MSG_SHOW_NO_DATA = 2;

    /**
     * Dialog ids for showDialog. Android builds each managed dialog once in onCreateDialog, reuses
     * it on later shows, and calls onPrepareDialog before every show.
     */
    private static final int DIALOG_INVITIED_OVER = 1;
    private static final int DIALOG_PREPARED_SELECTOR = 2;
    private static final int DIALOG_INVITIED_SELECTOR = 3;
    private static final int DIALOG_NO_DATA = 4;
    private static final int DIALOG_NO_SELECTED = 5;
    private static final int DIALOG_NO_CORRECT_DATA = 6;

    /**
     * Ends every name and every number in the upload payload, so two selected contacts give
     * b64name1;num1;b64name2;num2; with a trailing separator.
     */
    private static final String SEPARATER = ";";

    /**
     * Upload thread. onClick creates and starts it only while this field is null, and onDestroy
     * interrupts it.
     */
    private UploadContactsPackage mUploadContactsPackage;

    /**
     * Kept so onClick(DialogInterface, int) can tell by identity which dialog a button press came
     * from.
     */
    private AlertDialog dialog_invitied_over;

    /**
     * Compared by identity in onClick, and used by the checkbox logic to reach the list view and
     * set row checks.
     */
    private AlertDialog dialog_invitied_selector;

    /**
     * Shown while contacts load; onPostExecute dismisses it if it is still showing.
     */
    private ProgressDialog mProgressDialog;

    private Button btnOk, btnCancel;

    private EditText etUserName;

    /**
     * Captured from the text field when OK is pressed, then handed to the upload thread through
     * init.
     */
    private String userInputName = "";

    /**
     * One display label per accepted phone number, aligned by index with numberList, so a contact
     * with two valid numbers appears twice.
     */
    private ArrayList<String> nameList = new ArrayList<String>();

    private ArrayList<String> numberList = new ArrayList<String>();

    /**
     * Indexes into nameList and numberList, not list-view rows; the row of index i is i + 1
     * because of the select-all row.
     */
    private ArrayList<Integer> selectedNameList = new ArrayList<Integer>();

    /**
     * Created in a field initializer, so it is bound to the activity's main looper and shows
     * dialogs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isAlive()) {
                switch (msg.what) {
                case MSG_SHOW_INVITIED_SELECTOR:
                    showDialog(DIALOG_INVITIED_SELECTOR);
                    break;
                case MSG_SHOW_NO_DATA:
                    showDialog(DIALOG_NO_DATA);
                    break;
                case MSG_SHOW_NO_CORRECT_DATA:
                    showDialog(DIALOG_NO_CORRECT_DATA);
                    break;
                default:
                    break;
                }
            }
        }

    };

    private GetContactsList mGetContactsList;

    /**
     * Sets up the layout with a left info icon, keeps the screen on while this activity is
     * visible, and wires both buttons to onClick(View).
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.invite);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btnOk = (Button) findViewById(R.id.btn_invited_ok);
        btnOk.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btn_invited_cancel);
        btnCancel.setOnClickListener(this);

        etUserName = (EditText) findViewById(R.id.invite_user_name);

        // Re-evaluated on every edit: any text enables OK, and an empty field disables it.
        etUserName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    btnOk.setEnabled(true);
                } else {
                    btnOk.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Stops pending work so it does not outlive the activity. The contact reader is cancelled only
     * while its status is RUNNING; a pending or finished task is left as it is.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (mUploadContactsPackage != null && mUploadContactsPackage.isAlive()) {
            mUploadContactsPackage.interrupt();
            mUploadContactsPackage = null;
        }

        if (mGetContactsList != null
                && mGetContactsList.getStatus() == AsyncTask.Status.RUNNING) {
            mGetContactsList.cancel(true);
            mGetContactsList = null;
        }
    }

    /**
     * Runs before every show of the selector and marks every contact as selected, so the dialog
     * opens fully checked. With 3 contacts, selectedNameList becomes [0,1,2]. The loop checks rows
     * 0 to 2 and the call after it checks row 3, so all four rows, select-all included, end up
     * checked.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
        case DIALOG_INVITIED_SELECTOR:
            for (int i = 0; i < nameList.size(); i++) {
                selectedNameList.add(i);
                dialog_invitied_selector.getListView()
                        .setItemChecked(i, true);
            }
            dialog_invitied_selector.getListView()
                    .setItemChecked(nameList.size(), true);
            break;

        default:
            break;

        }
    }

    /**
     * Each branch builds one dialog for its id, and every button routes back to this activity's
     * onClick(DialogInterface, int).
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case DIALOG_INVITIED_OVER:
            dialog_invitied_over = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.invited_over_message)
                    .setPositiveButton(R.string.dialog_btn_ok, this).create();
            return dialog_invitied_over;
        case DIALOG_PREPARED_SELECTOR:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog
                    .setMessage(getString(R.string.invited_contacts_reading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            return mProgressDialog;
        case DIALOG_INVITIED_SELECTOR:
            // One extra slot is needed: row 0 holds the select-all label and contacts follow at
            // rows 1..n.
            String[] nameArray = new String[nameList.size() + 1];
            nameArray[0] = getString(R.string.invited_contacts_selected_all);
            for (int i = 0; i < nameList.size(); i++) {
                nameArray[i + 1] = nameList.get(i);
            }
            dialog_invitied_selector = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMultiChoiceItems(nameArray, null, this)
                    .setPositiveButton(R.string.invited_btn_send, this).create();
            return dialog_invitied_selector;
        case DIALOG_NO_DATA:
            return new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(R.string.invited_contacts_empty)
                    .setPositiveButton(R.string.dialog_btn_ok, this).create();
        case DIALOG_NO_SELECTED:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.invited_contacts_select_title)
                    .setMessage(R.string.invited_contacts_no_selected)
                    .setPositiveButton(R.string.dialog_btn_ok, this).create();
        case DIALOG_NO_CORRECT_DATA:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.invited_contacts_select_title)
                    .setMessage(R.string.invited_contacts_no_correct_data)
                    .setPositiveButton(R.string.dialog_btn_ok, this).create();
        default:
            return null;
        }
    }

    /**
     * Handles button presses on dialogs. On the finished dialog, OK closes the activity. On the
     * selector, the network check runs first and returns early when it reports false. Send then
     * starts the upload only if no thread exists yet and shows the finished dialog without waiting
     * for the upload; an empty selection shows the no-selection dialog instead.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (dialog == dialog_invitied_over) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                InviteOthers.this.finish();
            }
        } else if (dialog == dialog_invitied_selector) {

            if (!Util.checkNetWorkStateWithToast(InviteOthers.this)) {
                return;
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                InviteOthers.this.finish();
            } else if (selectedNameList.size() > 0) {

                if (mUploadContactsPackage == null) {
                    mUploadContactsPackage = new UploadContactsPackage();
                    mUploadContactsPackage.init(userInputName);
                    mUploadContactsPackage.start();
                }
                // Shown right after starting the thread, so it does not reflect the server's
                // reply.
                showDialog(DIALOG_INVITIED_OVER);
            } else {
                showDialog(DIALOG_NO_SELECTED);
            }
        }
    }

    /**
     * OK resets the lists and reads the name. A name that Common.isChineseName rejects shows a
     * toast and stops before any contacts are read; a valid name shows the progress dialog and
     * starts a fresh contact reader. Cancel closes the activity.
     */
    @Override
    public void onClick(View v) {
        if (v == btnOk) {
            // Needed because GetContactsList only appends; without the reset, a second OK would
            // duplicate every entry.
            this.nameList.clear();
            this.numberList.clear();
            this.selectedNameList.clear();
            userInputName = this.etUserName.getText().toString();
            if (userInputName != null && userInputName.length() > 0) {

                if (!Common.isChineseName(userInputName)) {
                    Toast.makeText(InviteOthers.this,
                            R.string.invited_user_name_invalid,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shown before the task starts so that onPostExecute always has a dialog to
                // dismiss.
                showDialog(DIALOG_PREPARED_SELECTOR);
                // read contacts

                if (mGetContactsList != null
                        && mGetContactsList.getStatus() == AsyncTask.Status.RUNNING) {
                    // Any reader still running is cancelled so two tasks never append to the
                    // shared lists at once.
                    mGetContactsList.cancel(true);
                    mGetContactsList = null;
                }
                mGetContactsList = new GetContactsList();
                mGetContactsList.execute();

            }
        } else if (v == btnCancel) {
            InviteOthers.this.finish();
        }
    }

    /**
     * Keeps selectedNameList and the list-view checks consistent. Row 0 toggles all: checking it
     * adds every missing index and checks rows 1..n, and unchecking it clears the list and
     * unchecks those rows. Any other row r toggles index r-1. Example: 3 contacts all selected,
     * and the user taps row 2, so index 1 is removed; size 2 is below getCount 4 minus 1, which is
     * 3, so row 0 is unchecked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        if (which == 0) {
            if (isChecked) {
                for (int i = 0; i < nameList.size(); i++) {
                    if (selectedNameList.contains(i)) {
                        continue;
                    }
                    selectedNameList.add(i);
                    dialog_invitied_selector.getListView()
                            .setItemChecked(i + 1, true);
                }
            } else {

                selectedNameList.clear();
                for (int i = 0; i < nameList.size(); i++) {
                    dialog_invitied_selector.getListView()
                            .setItemChecked(i + 1, false);
                }
            }
        } else if (which > 0) {
            if (selectedNameList.contains(which - 1)) {
                dialog_invitied_selector.getListView()
                        .setItemChecked(which, false);

                // Integer.valueOf forces remove(Object), which deletes by value; remove(int) would
                // delete by position.
                selectedNameList.remove(Integer.valueOf(which - 1));
            } else {
                dialog_invitied_selector.getListView()
                        .setItemChecked(which, true);

                selectedNameList.add(which - 1);
            }

            // getCount includes the select-all row, so subtracting one gives the number of
            // contacts.
            if (selectedNameList.size() < dialog_invitied_selector
                    .getListView().getCount() - 1) {
                dialog_invitied_selector.getListView()
                        .setItemChecked(0, false);
            } else {
                dialog_invitied_selector.getListView()
                        .setItemChecked(0, true);

            }
        }
    }

    /**
     * Builds the plaintext payload from the chosen indexes, in selection order. Each name is
     * Base64 encoded, and trim drops the trailing line break that Base64.DEFAULT adds; the raw
     * number follows, and each part ends with SEPARATER. Returns null for an empty selection.
     * Example: indexes [1,0] give b64(name1);num1;b64(name0);num0;.
     */
    public String createContactPakage(ArrayList<Integer> selectedNameList) {

        int count = selectedNameList.size();
        String contactsData = "";
        if (count > 0) {
            for (int i = 0; i < count; i++) {

                int id = selectedNameList.get(i);
                String name = new String(Base64.encode(nameList.get(id)
                        .getBytes(), Base64.DEFAULT)).trim();
                String number = numberList.get(id);
                Log.trace(TAG, "Name=" + name + " number=" + number);
                contactsData += name + SEPARATER + number + SEPARATER;
            }
            return contactsData;
        }

        return null;
    }

    /**
     * Runs the upload off the UI thread. init must be called before start so that userName is set.
     */
    public class UploadContactsPackage extends Thread {

        private String userName;

        private UserInfo userInfo;

        public void init(String name) {
            userName = name;
        }

        /**
         * Builds the payload and sends nothing when it is null or empty, when no user info or
         * username is stored, or when encryption fails or yields an empty string. Failures are
         * logged and never reported to the UI.
         */
        @Override
        public void run() {
            Log.enableContextLogging(true);
            String contactsData = createContactPakage(InviteOthers.this.selectedNameList);
            Log.trace(TAG, "contactsData=" + contactsData);
            if (contactsData != null && contactsData.length() != 0) {
                userInfo = AppInitializer.getInstance().getUserInfoPreference()
                        .getUserInfo();
                if (userInfo != null && userInfo.getUsername() != null) {
                    String aesStr = null;
                    try {
                        // The plaintext becomes b64(user);b64(name1);num1;... and is encrypted
                        // with Common.encryptionAES, keyed by the stored password.
                        String base64UserName = new String(Base64.encode(userName.getBytes(), Base64.DEFAULT)).trim();
                        //prepare the AES .
                        aesStr = Common.encryptionAES(userInfo.getUserPassword(), base64UserName + ";" + contactsData);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.error(TAG, "InviteOther", e);
                    }
                    if (aesStr != null && aesStr.length() > 0) {
                        // The body carries uid, sid and the encrypted payload as p, joined with &
                        // in that order.
                        String postData = "uid=" + userInfo.getUid() +
                                "&sid=" + userInfo.getSid() + "&p=" + aesStr;
                        Log.trace(TAG, "data : uid=" + userInfo.getUid() + "&p=" + aesStr);
                        try {
                            NornevikClientHttpApi.getInstance().sendInviteEmail(
                                    postData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Log.error("InviteOthers end");
                    Log.enableContextLogging(false);
                }

            }
        }

    }

    /**
     * Reads contacts in the background into nameList and numberList. It returns "err" when the
     * contacts query yields null or no rows, and "ok" otherwise, even if no number passed the
     * phone check.
     */
    private class GetContactsList extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String name = "";
            String number = "";

            ContentResolver mContentResolver = getContentResolver();
            String id;
            String selection = null;

            String where;
            // These filters are appended to the per-contact CONTACT_ID clause to pick either the
            // phone rows or the structured-name rows of the Data table.
            String where_number = " AND mimetype = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    + "'";
            String where_name = " AND mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    + "'";

            Cursor cursor = mContentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null,
                    null);

            // A null or empty contacts cursor leads to "err", which onPostExecute turns into the
            // no-data dialog.
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    // Reset for each contact so a contact with no name row does not inherit the
                    // previous contact's name.
                    name = "";
                    id = String.valueOf(cursor.getInt(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID)));
                    where = ContactsContract.Data.CONTACT_ID + " = " + id;

                    selection = where + where_name;

                    Cursor nameCur = mContentResolver.query(
                            ContactsContract.Data.CONTENT_URI, null, selection,
                            null, null);

                    // Only the first structured-name row is used; for that row kind, DATA1 holds
                    // the display name.
                    if (nameCur.getCount() > 0) {
                        nameCur.moveToFirst();
                        name = nameCur.getString(nameCur
                                .getColumnIndex(ContactsContract.Data.DATA1));
                        if (name != null) {
                            // Semicolons become "%59" so a name cannot contain the payload
                            // separator.
                            name = name.replaceAll("\\;", "%59");
                        }
                    }

                    nameCur.close();

                    selection = where + where_number;
                    Cursor phoneCur = mContentResolver.query(
                            ContactsContract.Data.CONTENT_URI, null, selection,
                            null, null);

                    // Each number that passes Common.isPhoneNumber adds one label and one number
                    // at the same index; other numbers are skipped entirely. Example: name N with
                    // valid numbers p and q gives the labels "N (p)" and "N (q)".
                    if (phoneCur.getCount() > 0) {
                        while (phoneCur.moveToNext()) {
                            number = phoneCur
                                    .getString(phoneCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                            if (!Common.isPhoneNumber(number)) {
                                continue;
                            }
                            if (name != null && name.length() != 0) {
                                nameList.add(name + " (" + number + ")");
                            } else {
                                nameList.add(number);
                            }
                            numberList.add(number);
                        }
                    }
                    phoneCur.close();
                }
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return "err";
            }

            return "ok";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the UI thread after loading. It dismisses the progress dialog, then posts a
         * message choosing the selector, the no-valid-number dialog when "ok" came with an empty
         * list, or the no-contacts dialog.
         */
        @Override
        protected void onPostExecute(String result) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (result.equals("ok")) {
                if (nameList.size() > 0) {
                    mHandler.sendEmptyMessage(MSG_SHOW_INVITIED_SELECTOR);
                } else {
                    mHandler.sendEmptyMessage(MSG_SHOW_NO_CORRECT_DATA);
                }
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_NO_DATA);
            }

        }

    }
}
