/*
 * Runs a three-step password reset: enter a phone number, confirm a code sent by SMS, then enter a
 * new password twice and submit it to the service. The three step layouts sit in arrayView in
 * display order, and iCurrIndex selects the visible one. GoNext and GoBack hide the current
 * layout, show its neighbour and refresh the title. Going past the last step submits instead, and
 * going back from the first step closes the activity. The code is generated and texted from this
 * device, a matching incoming SMS is filled in automatically, and the service's reply arrives
 * through sendCallback.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.sortlistview.RegionActivity;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.ArrayList;

public class ForgetPassword extends BaseActivity implements View.OnClickListener
{
    private TextView                     tvTitle;
    private ImageView                    imgvBack;
    private Button                       btnConfirm;
    private LinearLayout                 lyForget2,lyForget3;
    private RelativeLayout               lyForget1;
    private EditText                     etForgetPhone,etVeri,etForgetNew1,etForgetNew2;
    private TextView                     tvPhone,tvForgetPhone3, tvForgetMcc;
    /**
     * Code from the most recent send; while it is null, showMessageTip never auto-fills.
     */
    private String                       sSmsCode;
    /**
     * Index into arrayView of the visible step, from 0 to 2.
     */
    private int                          iCurrIndex;
    private  ArrayList<View>             arrayView;
    private PopuDialog                   popuSend;     // 验证码发送提示框
    private PopuDialog                   popuInvalid;  // 验证码无效提示框

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_forget_password);
        setPage(5);
        
        arrayView = new ArrayList<View>();
        iCurrIndex = 0;
        lyForget1 = (RelativeLayout) findViewById(R.id.lyForget1);
        lyForget2 = (LinearLayout) findViewById(R.id.lyForget2);
        lyForget3 = (LinearLayout) findViewById(R.id.lyForget3);
        // Insertion order defines step order: index 0 is phone entry, 1 is code entry, 2 is the
        // new password.
        arrayView.add(lyForget1);
        arrayView.add(lyForget2);
        arrayView.add(lyForget3);
        
        imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(this);
        imgvBack.setVisibility(View.VISIBLE);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        setUpdateTitle(iCurrIndex);
        
        // Prefills the country code from the SIM's subscriber id; the region picker can replace it
        // later.
        String sImsi = Common.GetSubscriberId(getApplicationContext());
        String sCode = MeChatApp.mInstance.GetCountryCode(sImsi);
        
        tvForgetMcc = (TextView) findViewById(R.id.tvForgetMcc);
        tvForgetMcc.setText(sCode);
        tvForgetMcc.setOnClickListener(this);
        etForgetPhone = (EditText) findViewById(R.id.etForgetPhone);
        Button btnForgetSend = (Button) findViewById(R.id.btnForgetSend);
        btnForgetSend.setOnClickListener(this);
        
        tvPhone = (TextView) findViewById(R.id.tvPhone);
        etVeri = (EditText) findViewById(R.id.etVeri);
        etVeri.addTextChangedListener(etVeri_TextChanged);
        TextView tvResend = (TextView) findViewById(R.id.tvResend);
        tvResend.setOnClickListener(this);
        tvResend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
        tvResend.setTextColor(Color.BLUE);
        
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        
        tvForgetPhone3 = (TextView) findViewById(R.id.tvForgetPhone3);
        etForgetNew1 = (EditText) findViewById(R.id.etForgetNew1);
        etForgetNew2 = (EditText) findViewById(R.id.etForgetNew2);
        Button btnForgetSend2 = (Button) findViewById(R.id.btnForgetSend2);
        btnForgetSend2.setOnClickListener(this);
        
        // Only the first step is visible at start, matching iCurrIndex 0.
        lyForget1.setVisibility(View.VISIBLE);
        lyForget2.setVisibility(View.GONE);
        lyForget3.setVisibility(View.GONE);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Dismisses any progress dialog and soft keyboard left open when the activity goes to the
        // background.
        MeChatApp.mInstance.HideProgressDialog();
        MeChatApp.mInstance.HideKeyboard(etForgetPhone);
        MeChatApp.mInstance.HideKeyboard(etForgetNew1);
        MeChatApp.mInstance.HideKeyboard(etForgetNew2);
        MeChatApp.mInstance.HideKeyboard(etVeri);
    }

     // 修改标题
    private void setUpdateTitle(int index)
    {
        // Steps 0 and 1 show the forgot-password title, and step 2 shows the change-password
        // title.
        if (index == 0 || index == 1)
        {
            tvTitle.setText(R.string.STR_FORGET_PASSWORD);
        }
        else
        {
            tvTitle.setText(R.string.STR_CHANGE_PASSWORD);
        }
    }

    // 向服务器提交新密码
    private void GotoServer()
    {
        // The service receives the number without a leading plus, e.g. code "+44" and phone
        // "12345678" become "4412345678".
        String sMcc = tvForgetMcc.getText().toString();
        if(sMcc.startsWith("+"))
        {
            sMcc = sMcc.substring(1);
        }
        String sNum = sMcc + etForgetPhone.getText().toString();
        // Only the MD5 digest of the trimmed new password is sent.
        String sPassword = Common.EncryptMd5(etForgetNew1.getText().toString().trim());
        
        User stUser = new User();
        stUser.sNumber = sNum;
        stUser.sPassword = sPassword;
        // Without a bound service or network only a toast appears, and the user stays on the last
        // step and can retry.
        if (mService != null && MechatService.bNetWorkOK)
        {
            MeChatApp.mInstance.ShowProgressDialog(this);
            mService.sendForgetPassword(stUser);
        }
        else
        {
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
        }
    }

    // 分步操作下一步
    private void GoNext()
    {
        int iNext = iCurrIndex + 1;
        // With three steps, moving on from index 2 gives 3, which is past the end, so the form is
        // submitted instead of changing page.
        if (iNext > arrayView.size()-1)
        {
            GotoServer();
        }
        else
        {
            arrayView.get(iCurrIndex).setVisibility(View.GONE);
            iCurrIndex++;
            arrayView.get(iCurrIndex).setVisibility(View.VISIBLE);
            setUpdateTitle(iCurrIndex);
        }
    }

    // 分步操作返回
    private void GoBack()
    {
        // On the first step this leaves the activity; otherwise it returns one step and keeps what
        // was typed.
        if (iCurrIndex == 0)
        {
            finish();
        }
        else
        {
            arrayView.get(iCurrIndex).setVisibility(View.GONE);
            iCurrIndex--;
            arrayView.get(iCurrIndex).setVisibility(View.VISIBLE);
            setUpdateTitle(iCurrIndex);
        }
    }

    // 检查密码
    private boolean CheckPassword(String sPassword)
    {
        boolean bSucc = false;
        int iTmp = sPassword.length();
        // Checks run in order and only the first failure is shown: "" asks for a password, "abc12"
        // is too short, "abc 123" fails because only ASCII letters and digits are accepted, and
        // "abc123" passes.
        if (iTmp < 1)
        {
            MeChatApp.mInstance.showToast(R.string.STR_INPUT_PASSWORD);
        }
        else if (iTmp < 6)
        {
            MeChatApp.mInstance.showToast(R.string.STR_PASSWORD_LIMIT);
        }
        else if (sPassword.matches("\\n[\\s| ]*\\r") || !sPassword.matches("^[A-Za-z0-9]+$"))
        {
            MeChatApp.mInstance.showToast(R.string.STR_PASSWORD_CONSISTS);
        }
        else
        {
            bSucc = true;
        }
        return bSucc;
    }

    // 检查手机号码是否合法
    private boolean CheckFirst()
    {
        boolean bSucc = false;
        String sNumber = etForgetPhone.getText().toString().trim();
        int iLen = sNumber.length();
        // The trimmed number needs at least 8 characters; the keyboard is hidden only on success.
        if (iLen < 1)
        {
            MeChatApp.mInstance.showToast(R.string.STR_INPUT_PHONENUMBER);
        }
        else if (iLen < 8)
        {
            MeChatApp.mInstance.showToast(R.string.STR_PHONE_NUMER_LIMIT);
        }
        else
        {
            MeChatApp.mInstance.HideKeyboard(etForgetPhone);
            bSucc = true;
        }
        return bSucc;
    }

    // 发送验证码短信
    private void SendCheckCode()
    {
        // A fresh code is generated on every send, so only the latest code can be auto-filled.
        sSmsCode = MeChatApp.mInstance.GenCheckCode();
        String sSms = (getText(R.string.STR_SMS_TIPS)).toString().trim();
        sSms = String.format(sSms, sSmsCode);
        // Also replaces a literal placeholder if formatting left one in the template.
        sSms = sSms.replace("%s",sSmsCode);
        String sNum = tvForgetMcc.getText().toString() + etForgetPhone.getText().toString();
        // Adds a plus unless the number already starts with "+" or "00", e.g. "44" plus "12345678"
        // is texted to "+4412345678".
        if (!sNum.startsWith("+") && !sNum.startsWith("00"))
        {
            sNum = "+" + sNum;
        }
        SmsManager sm = SmsManager.getDefault();
        // Sent without sent or delivery intents, so no send result comes back here.
        sm.sendTextMessage(sNum, null, sSms, null, null);
    }

    // 检查验证码是否合法
    private boolean IsValidCode()
    {
        boolean bSucc = false;
        String sCode = etVeri.getText().toString().trim();
        if (sCode.length() < 1)
        {
            MeChatApp.mInstance.showToast(R.string.STR_INPUT_CODE_RECEIVED);
        }
        else if (!MeChatApp.mInstance.checkCode(sCode))
        {
            // Validity is decided by MeChatApp.checkCode; a wrong code shows the invalid-code
            // dialog rather than a toast.
            PopuError();
        }
        else
        {
            bSucc = true;
        }
        return bSucc;
    }

    // 显示验证码错误警告框
    private void PopuError()
    {
        // Built on the first failure and reused afterwards.
        if (popuInvalid == null)
        {
            popuInvalid = new PopuDialog(this);
            popuInvalid.setPopuTitle(R.string.STR_INVALID_CODE_TITLE);
            popuInvalid.setPopuText(R.string.STR_INVALID_CODE_TEXT);
            popuInvalid.setPopuIconType(1);
            popuInvalid.setPopuButton(R.string.STR_OK, -1);
        }
        popuInvalid.show();
    }

    // 显示发送验证码提示框
    private void popuSendTips(Integer iNext)
    {
        // The dialog and its listener are built once; the tag is set on every show so that the
        // shared listener sees the current caller's value.
        if (popuSend == null)
        {
            popuSend = new PopuDialog(this);
            popuSend.setPopuTitle(R.string.STR_SEND_VERI_TITLE);
            popuSend.setPopuIconType(3);
            popuSend.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
            popuSend.setOnPopuClickListen(new PopuDialog.OnPopuClick()
            {
                @Override
                public void onClick(boolean bLeft)
                {
                    // Only the left button sends. Tag 1 (first send from step 0) also moves on to
                    // the code step, while tag 0 (resend) stays on the current step.
                    if (bLeft)
                    {
                        SendCheckCode();
                        if (((Integer)popuSend.getTag()) == 1)
                        {
                            GoNext();
                        }
                        // The number is shown with the country code as typed and a space before
                        // the phone.
                        String sPhone = tvForgetMcc.getText().toString() + " " + etForgetPhone.getText().toString();
                        tvPhone.setText(sPhone);
                    }
                }
            });
        }
        String sText = (getText(R.string.STR_SEND_VERI_TEXT)).toString()
                + tvForgetMcc.getText().toString() + " " + etForgetPhone.getText().toString();
        popuSend.setTag(iNext);
        popuSend.setPopuText(sText);
        popuSend.show();
    }

    // 检查修改密码
    private boolean CheckChangePassword()
    {
        boolean bSucc = false;
        String sPass = etForgetNew1.getText().toString().trim();
        // The second entry is compared only after the first one passes the format rules.
        if (CheckPassword(sPass))
        {
            String sPassAgain = etForgetNew2.getText().toString().trim();
            if (!sPassAgain.equals(sPass))
            {
                MeChatApp.mInstance.showToast(R.string.STR_DIFFERENT_PASSWORD);
            }
            else
            {
                MeChatApp.mInstance.HideKeyboard(etForgetNew1);
                MeChatApp.mInstance.HideKeyboard(etForgetNew2);
                bSucc = true;
            }
        }
        return bSucc;
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.imgvBack:
                GoBack();
                break;
            case R.id.tvResend:
                // Resend passes 0 so that confirming does not advance a step.
                popuSendTips(0);
                break;
            case R.id.btnForgetSend:
                if(CheckFirst())
                {
                    // The first send passes 1 so that confirming moves to the code step.
                    popuSendTips(1);
                }
                break;
            case R.id.btnConfirm:
                if (IsValidCode())
                {
                    // Copies the number shown on the code step to the password step before moving
                    // on.
                    tvForgetPhone3.setText(tvPhone.getText());
                    GoNext();
                }
                break;
            case R.id.btnForgetSend2:
                if(CheckChangePassword())
                {
                    // From the last step, GoNext submits to the server.
                    GoNext();
                }
                break;
            case R.id.tvForgetMcc:
                Intent intent = new Intent(this, RegionActivity.class);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Ignored unless the picker returned OK with an "id" extra, which becomes the new country
        // code.
        if(requestCode == 1 && resultCode == RESULT_OK && data != null && data.hasExtra("id"))
        {
            tvForgetMcc.setText(data.getStringExtra("id"));
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean bParent = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The back key steps back through the pages instead of closing at once; any other key
            // returns false.
            GoBack();
            bParent = true;
        }
        return bParent;
    }

    @Override
    public void sendCallback(int iState, Object msg)
    {
        MeChatApp.mInstance.HideProgressDialog();
        // The progress dialog is hidden in every case. State 0 is success and closes the activity,
        // 4 is a network error, and any other state is reported as failure.
        if (iState == 0)
        { // 修改密码成功
            MeChatApp.mInstance.showToast(R.string.STR_CHANGE_PASSWORD_SUCC);
            finish();
        }
        else if (iState == 4)
        { // 网络异常
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
        }
        else
        { // 修改失败
            MeChatApp.mInstance.showToast(R.string.STR_CHANGE_PASSWORD_FAILURE);
        }
    }

    // 监听短信变化
    @Override
    public boolean showMessageTip(int iType, Object msg)
    {
        boolean bShow = false;
        if(msg != null && msg instanceof Bundle)
        {
            Bundle sms = (Bundle) msg;
            String sAddress = sms.getString("number"); // 发件人号码
            String sContent = sms.getString("content"); // 短信内容
            // Auto-fill needs the sender address to contain the entered number and the content to
            // equal the template with the current code, ignoring case.
            if (sAddress != null && sAddress.contains(etForgetPhone.getText().toString().trim()))
            { // 验证码短信自动填入
                String sSms = (getText(R.string.STR_SMS_TIPS)).toString().trim();
                if (sSmsCode != null && sSms.replace("%s", sSmsCode).equalsIgnoreCase(sContent))
                {    
                    etVeri.setText(sSmsCode);
                    bShow = true;
                }
            }
        }
        return bShow;
    }
    
    private TextWatcher etVeri_TextChanged = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        { // 监听验证码输入框
            // Confirm is enabled only while the code field has text.
            if(etVeri.getText().length() < 1)
            {
                btnConfirm.setEnabled(false);
            }
            else
            {
                btnConfirm.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

}
