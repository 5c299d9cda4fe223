/*
 * Dialog that asks for a nickname and keeps its continue button enabled only while the trimmed
 * text has at least one character. The close button hides the keyboard and dismisses the dialog;
 * any other click, such as continue, goes to the OnPopuClick listener together with the view id,
 * and the dialog stays open. The action id and tag are stored for the caller to read back when it
 * handles that click.
 */
package com.ixvidex.costom;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class NicknameDialog extends Dialog implements View.OnClickListener {
    private OnPopuClick onPopuClick;
    private Button btnClose;
    private int iActionId;
    private Object oTag;
    private EditText edtNickname;
    private Button btnContinue;
    /**
     * Minimum trimmed nickname length; with 1, text made only of spaces trims to length 0 and
     * disables the button.
     */
    private final int MINI_NICKNAME_LENGHT = 1;
    
    public interface OnPopuClick {
        void onClick(View v, int resId);
    }
    
    public NicknameDialog(Context context, int theme, String strMessage) {
        super(context, theme);
        DisplayMetrics ds = context.getResources().getDisplayMetrics();
        float density = ds.density;
        View view = LayoutInflater.from(context).inflate(R.layout.mechat_popu_nickname, null);
        setContentView(view);

        // Taps outside the dialog do not close it, so it ends through the close button or the
        // caller.
        setCanceledOnTouchOutside(false);

        edtNickname = (EditText) findViewById(R.id.etNickName);
        
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);

        btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);
        // The button state changes only on edits; before the first edit it keeps whatever enabled
        // state the layout gives it.
        edtNickname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sNickname = s.toString().trim();
               if(sNickname.length()<MINI_NICKNAME_LENGHT)
               {
                   btnContinue.setEnabled(false);
               }else
               {
                   btnContinue.setEnabled(true);
               }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
                        
        });
    }

    public NicknameDialog(Context context) {
        this(context, R.style.SpecalPopuDialog, "");
    }
    
    public NicknameDialog(Context context, String strMessage) {
        this(context, R.style.SpecalPopuDialog, strMessage);
    }

    /**
     * Trimmed, matching the check that enables the continue button.
     */
    public String getNickname() {
        return edtNickname.getText().toString().trim();
    }
    
    public void setActionId(int iActionId) {
        this.iActionId = iActionId;
    }

    public int getActionId() {
        return iActionId;
    }
    
    public void setTag(Object oTag) {
        this.oTag = oTag;
    }

    public Object getTag() {
        return oTag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnClose:
            MeChatApp.mInstance.HideKeyboard(edtNickname);
            this.dismiss();
            break;
        // Forwards to the listener only when one is set; the dialog does not dismiss itself here.
        default:
            if (onPopuClick != null)
                onPopuClick.onClick(v, v.getId());
            break;
        }
    }

    public void setOnPopuClickListen(OnPopuClick onPopuClick) {
        this.onPopuClick = onPopuClick;
    }

}
