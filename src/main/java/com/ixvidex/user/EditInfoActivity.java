/*
 * Lets the signed-in user edit their profile: nickname, status, about text, birthday,
 * relationship, gender and whether the birth year is hidden. refresh fills the fields from
 * MeChatApp.mInstance.getUser_2() and disables the Update button. bIgnore keeps the text and check
 * listeners quiet during that fill, so only user edits re-enable the button. Birthday and
 * relationship come from picker dialogs that are created once and then reused. Update packs the
 * fields into a UserInfoUpdate and posts it through mService, retrying every 200 ms until the
 * service is available. The outcome arrives in showMessageTip as type 10045.
 */
package com.ixvidex.user;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvidex.costom.BodPickerDialog;
import com.ixvidex.costom.PickerDialog;
import com.ixvidex.friend.FriendExtensionInfo;
import org.apache.http.entity.mime.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EditInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Mirrors the hide-birth-year checkbox, so a tap on its label can flip the box to the opposite
     * state.
     */
    private boolean flag;
    Button btnUpdate;
    TextView etDob;
    TextView etRelationship;
    EditText edtNickName;
    EditText edtStatus;
    EditText edtAbout;
    RadioButton rbFemale;
    RadioButton rbMale;
    CheckBox ckHideBirthYear;
    /**
     * 0 means no relationship is chosen; the picker stores its index plus one, so a choice gives a
     * value from 1 to 6.
     */
    private int iCurrentRelationship;
    /**
     * Birthday value from FriendExtensionInfo; 0 means none is known.
     */
    private long lBod;
    private TextView tvHideBirthYear;
    PickerDialog pickerDialog;
    BodPickerDialog bodPickerDialog;
    /**
     * True only while refresh writes the fields from code, so the listeners do not treat those
     * writes as user edits.
     */
    private volatile boolean bIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_edit_info);
        setPage(71);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_EDIT_PERSONAL_INFO);
        ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(this);

        tvHideBirthYear = (TextView) findViewById(R.id.tvHideBirthYear);
        tvHideBirthYear.setOnClickListener(this);
        etDob = (TextView) findViewById(R.id.etDob);
        etDob.setOnClickListener(this);
        etRelationship = (TextView) findViewById(R.id.etRelationship);
        etRelationship.setOnClickListener(this);



        edtNickName = (EditText) findViewById(R.id.etNickname);
        edtNickName.addTextChangedListener(textWatcher);
        edtStatus = (EditText) findViewById(R.id.etStatus);
        edtStatus.addTextChangedListener(textWatcher);
        edtAbout = (EditText) findViewById(R.id.etAboutMe);
        edtAbout.addTextChangedListener(textWatcher);

        ckHideBirthYear = (CheckBox) findViewById(R.id.ckHideBirthYear);
        rbMale = (RadioButton) findViewById(R.id.rbMale);
        rbFemale = (RadioButton) findViewById(R.id.rbFemale);
        ckHideBirthYear.setOnCheckedChangeListener(onCheckedChangeListener);
        rbMale.setOnCheckedChangeListener(onCheckedChangeListener);
        rbFemale.setOnCheckedChangeListener(onCheckedChangeListener);


        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);
        // Runs after every listener is attached; bIgnore stops those listeners from enabling
        // Update during the initial fill.
        refresh();

    }



    /**
     * Resets every field to its default before applying the saved extension info. Calling it after
     * a failed update therefore discards unsent edits. With no signed-in user, the screen closes
     * instead.
     */
    private void refresh() {
        User user = MeChatApp.mInstance.getUser_2();
        if (user == null) {
            finish();
            return;
        }

        setUpdateButton(false);
        bIgnore = true;


        edtNickName.setText(user.sNickname);
        edtStatus.setText(user.sSign);
        edtAbout.setText(null);
        // Placeholder text shown when there is no extension info or the stored birthday is 0; it
        // is also what Update sends in that case.
        etDob.setText("1980-01-01");
        etRelationship.setText(null);
        iCurrentRelationship = 0;
        lBod = 0;
        ckHideBirthYear.setChecked(false);
        rbMale.setChecked(false);
        rbFemale.setChecked(false);

        if (user.friendExtensionInfo != null) {
            edtAbout.setText(user.friendExtensionInfo.getAbout());
            this.lBod = user.friendExtensionInfo.getBirthday();
            if (lBod != 0) {
                etDob.setText(FriendExtensionInfo.getBirthdayString(lBod));
            }
            iCurrentRelationship = user.friendExtensionInfo.getRelationShip();
            ckHideBirthYear.setChecked(user.friendExtensionInfo.isHide());
            // Sex 1 maps to female and 2 to male; any other value leaves both buttons unchecked.
            // The Update handler uses the same 1/2/0 mapping.
            if (user.friendExtensionInfo.getSex() == 1) {
                rbFemale.setChecked(true);
            } else if (user.friendExtensionInfo.getSex() == 2) {
                rbMale.setChecked(true);
            }

            etRelationship.setText(FriendExtensionInfo.getRelationShipString(iCurrentRelationship, this));
        }
        // The checkbox listener was suppressed by bIgnore during the fill, so flag has to be
        // synced here by hand.
        if (ckHideBirthYear.isChecked()) {
            flag = true;
        } else {
            flag = false;
        }

        bIgnore = false;
    }

    /**
     * The dialog is built once and receives the stored birthday only at that moment, and only when
     * lBod is nonzero.
     */
    private void popBodPickerDialog() {
        if (bodPickerDialog == null) {
            bodPickerDialog = new BodPickerDialog(this);
            bodPickerDialog.setOnBirthdayComfirm(new BodPickerDialog.OnBirthdayComfirm() {
                @Override
                public void newBirthday(long iBod) {
                    setUpdateButton(true);
                    lBod = iBod;
                    etDob.setText(FriendExtensionInfo.getBirthdayString(lBod));
                }

                // This variant changes only the displayed text, not lBod; Update reads the
                // birthday from etDob's text, so that text is what gets sent.
                @Override
                public void newBirthday(String sNewDod) {
                    setUpdateButton(true);
                    etDob.setText(sNewDod);
                }
            });
            if (lBod != 0) {
                bodPickerDialog.setBirthDay(lBod);
            }
        }
        bodPickerDialog.show();
    }
    /**
     * The list order fixes the mapping: index 0 to 5 becomes relationship 1 to 6, for example
     * STR_MARRIED at index 2 gives 3.
     */
    private void popRelationshipPickerDialog() {
        if (pickerDialog == null) {
            pickerDialog = new PickerDialog(this);
            List<String> lsRelationship = new ArrayList<String>();

            lsRelationship.add(getString(R.string.STR_SINGLE));
            lsRelationship.add(getString(R.string.STR_IN_RELATIONSHIP));
            lsRelationship.add(getString(R.string.STR_MARRIED));
            lsRelationship.add(getString(R.string.STR_WIDOW));
            lsRelationship.add(getString(R.string.STR_COMPLICATED));
            lsRelationship.add(getString(R.string.STR_OTHERS));

            pickerDialog.setData(lsRelationship);
            pickerDialog.setPickerTextColor(getResources().getColor(R.color.COLOR_BOD_TEXT_MAX)
                    , getResources().getColor(R.color.COLOR_BOD_TEXT_MID)
                    , getResources().getColor(R.color.COLOR_BOD_TEXT_MIN));

            pickerDialog.setTitle(R.string.STR_RELATIONSHIP);
            pickerDialog.setOnComfirm(new PickerDialog.OnComfirm() {
                @Override
                public void newIndex(int iIndex) {
                    setUpdateButton(true);
                    iCurrentRelationship = iIndex + 1;
                    etRelationship.setText(FriendExtensionInfo.getRelationShipString(iCurrentRelationship, EditInfoActivity.this));
                }
            });
        }

        // Converts the stored value back to a picker index; an unset 0 preselects the first entry,
        // and 3 preselects index 2.
        if (iCurrentRelationship == 0) {
            pickerDialog.setSelected(iCurrentRelationship);
        } else {
            pickerDialog.setSelected(iCurrentRelationship - 1);
        }

        pickerDialog.show();
    }
    private void setUpdateButton(boolean bEnable) {
        btnUpdate.setEnabled(bEnable);
    }

    /**
     * Shared by the nickname, status and about fields; any typed change enables Update unless
     * refresh is filling the fields.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Common.LogEx("onTextChanged : " + bIgnore);
            if (!bIgnore){
                setUpdateButton(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Programmatic changes made inside refresh are skipped entirely, including the flag
            // update and the gender exclusivity below.
            if (!bIgnore){
                setUpdateButton(true);
                if (buttonView == ckHideBirthYear) {
                    if (isChecked) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                }
                else {
                    // The gender buttons are kept mutually exclusive by hand: checking one
                    // unchecks the other. That uncheck fires this listener again with isChecked
                    // false, which only re-enables the button.
                    if (isChecked) {
                        if (buttonView == rbFemale) {
                            rbMale.setChecked(false);
                        } else if (buttonView == rbMale) {
                            rbFemale.setChecked(false);
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgvBack:
                MeChatApp.mInstance.HideKeyboard(view);
                this.finish();
                break;

            case R.id.tvHideBirthYear:
                // Sets the checkbox to the opposite of flag; the checkbox listener then updates
                // flag itself.
                if (flag) {
                    ckHideBirthYear.setChecked(false);
                } else {
                    ckHideBirthYear.setChecked(true);
                }
                break;
            case R.id.etDob:
                popBodPickerDialog();
                break;

            case R.id.etRelationship:
                popRelationshipPickerDialog();
                break;
            case R.id.btnUpdate:
                User user = MeChatApp.mInstance.getUser_2();
                if (user != null) {
                    UserInfoUpdate userInfoUpdate = new UserInfoUpdate();
                    String sNewName = edtNickName.getText().toString().trim();
                    // A blank or whitespace-only nickname falls back to the current one, so an
                    // empty name is never sent.
                    if (sNewName == null || sNewName.length() == 0){
                        userInfoUpdate.sNickname = user.sNickname;
                    }
                    else {
                        userInfoUpdate.sNickname = sNewName;
                    }
                    userInfoUpdate.sStatus = edtStatus.getText().toString();
                    userInfoUpdate.sAboutMe = edtAbout.getText().toString();
                    // Sent exactly as displayed, for example the "1980-01-01" placeholder when no
                    // birthday was ever set.
                    userInfoUpdate.sDob = etDob.getText().toString();
                    userInfoUpdate.userId = user.iId;
                    userInfoUpdate.iRelationship = iCurrentRelationship;

                    if (rbFemale.isChecked()) {
                        userInfoUpdate.iGender = 1;
                    } else if (rbMale.isChecked()) {
                        userInfoUpdate.iGender = 2;
                    } else {
                        userInfoUpdate.iGender = 0;
                    }
                    userInfoUpdate.iHide = ckHideBirthYear.isChecked() ? 1 : 0;

                    requestUpdate(userInfoUpdate);
                }
                break;
        }
    }


    /**
     * While mService is null, the request is posted back to handler 200 ms later, and this repeats
     * until the service appears. The progress dialog is shown only at the moment of the real post
     * and is hidden when result 10045 arrives.
     */
    private void requestUpdate(UserInfoUpdate userInfoUpdate) {
        if (mService != null) {
            MeChatApp.mInstance.ShowProgressDialog(this);
            mService.postUpdateUserinfo(userInfoUpdate);
        } else {
            Message message = new Message();
            message.what = HANDLE_MSG_REQUEST_UPDATE;
            message.obj = userInfoUpdate;
            if (handler != null) {
                handler.sendMessageDelayed(message, 200);
            }
        }
    }
    @Override
    public boolean showMessageTip(int iType, int iState, Object msg) {
        switch (iType) {
            // Type 10040 with state 0 reloads the fields from the user data. Type 10045 is the
            // update result: 0 shows the success toast, and anything else restores the saved
            // values and shows the failure toast.
            case 10040:
                if (iState == 0) {
                    refresh();
                }
                break;
            case 10045:
                MeChatApp.mInstance.HideProgressDialog();
                if (iState == 0) {
                    MeChatApp.mInstance.showToast(R.string.STR_EDIT_PERSON_SUCC);
                }
                else {
                    refresh();
                    MeChatApp.mInstance.showToast(R.string.STR_EDIT_PERSON_FAIL);
                }
                break;

        }
        return false;
    }





    final int HANDLE_MSG_REQUEST_UPDATE = 0;
    /**
     * Carries the delayed retry from requestUpdate; msg.obj holds the same UserInfoUpdate that is
     * being resent.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_MSG_REQUEST_UPDATE:
                    requestUpdate((UserInfoUpdate)msg.obj);
                    break;
            }
        }
    };
    /**
     * Inner class holding one update request. Gender uses 0/1/2, iHide uses 0/1, and iRelationship
     * is the 0 to 6 value described above.
     */
    public class UserInfoUpdate {
        public int userId;

        public int iGender;

        public int iRelationship;

        public int iHide;

        public String sNickname;
        public String sStatus;

        public String sDob;

        public String sAboutMe;

        /**
         * Replaces null text fields with empty strings, so none of them is formatted into the
         * query as the word null.
         */
        private void fixedParam() {
            if (sNickname == null) sNickname = "";
            if (sStatus == null) sStatus = "";
            if (sDob == null) sDob = "";
            if (sAboutMe == null) sAboutMe = "";
        }

        /**
         * Builds the query string with each text value percent-encoded by Uri.encode. For example,
         * userId 7 with nickname "a b" starts "?userid=7&nickname=a%20b". Country and city are
         * always sent empty.
         */
        public String getUrlParam() {
            fixedParam();

            String sParam = String.format("?userid=%d&nickname=%s&status=%s&birthday=%s&gender=%d&hidebirthyear=%d&relation=%d&aboutme=%s&country=%s&city=%s",
                    userId, Uri.encode(sNickname), Uri.encode(sStatus), Uri.encode(sDob),
                    iGender, iHide, iRelationship, Uri.encode(sAboutMe), "", "");
            return sParam;
        }

        /**
         * Returns ten parts in a fixed order, with the text values Uri-encoded as in getUrlParam.
         * fixedParam is not called here. If a StringBody constructor throws, the slots from that
         * point on stay null.
         */
        public FormBodyPart[] getFormBodyParts() {
            FormBodyPart[] formBodyPart = new FormBodyPart[10];

            try {
                formBodyPart[0] = new FormBodyPart("userid", new StringBody(String.valueOf(userId)));
                formBodyPart[1] = new FormBodyPart("nickname", new StringBody(Uri.encode(sNickname)));
                formBodyPart[2] = new FormBodyPart("status", new StringBody(Uri.encode(sStatus)));
                formBodyPart[3] = new FormBodyPart("birthday", new StringBody(Uri.encode(sDob)));
                formBodyPart[4] = new FormBodyPart("gender", new StringBody(String.valueOf(iGender)));
                formBodyPart[5] = new FormBodyPart("hidebirthyear", new StringBody(String.valueOf(iHide)));
                formBodyPart[6] = new FormBodyPart("relation", new StringBody(String.valueOf(iRelationship)));
                formBodyPart[7] = new FormBodyPart("aboutme", new StringBody(Uri.encode(sAboutMe)));
                formBodyPart[8] = new FormBodyPart("country", new StringBody(""));
                formBodyPart[9] = new FormBodyPart("city", new StringBody(""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return formBodyPart;
        }
    }
}
