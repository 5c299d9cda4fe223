/*
 * Shows the status of one channel application and lets the user edit it, cancel it while it is
 * pending, or delete it once it is rejected or cancelled. The launching screen must set the static
 * channelInfo before starting this activity. onCreate keeps that object in currChannel and fills
 * the views from its iStatus. onClick sends cancel or delete requests through mService, and
 * showMessageTip receives the matching replies, finishing with RESULT_OK on success. A successful
 * edit returned by CreateChannelActivity is passed back to this screen's caller the same way.
 */
package com.ixvidex.channel;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.GovernmentAdapter;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

public class HistoryDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the edit screen; onActivityResult checks it before passing a successful
     * edit on to the caller.
     */
    private static final int REQUEST_EDIT_APPLICATION = 1;
    
    /**
     * Handoff slot the launching screen fills before starting this activity; only onCreate reads
     * it, and this class never clears it.
     */
    public static ChannelInfo channelInfo = null;
    
    /**
     * The application shown here; cancel and delete replies are matched against its iId, and it is
     * handed to CreateChannelActivity for editing.
     */
    private ChannelInfo currChannel = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_channel_status_edit);
        setPage(1007);
        
        // Without an application there is nothing to show, so the screen closes before any view is
        // bound.
        if (channelInfo == null) {
            finish();
            return;
        }
        
        currChannel = channelInfo;
        
        ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setOnClickListener(this);  
        imgvBack.setVisibility(View.VISIBLE);
        
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_CHANNEL_STATUS);
        ImageView imgvSingleRight = (ImageView) findViewById(R.id.imgvSingleRight);
        imgvSingleRight.setVisibility(View.GONE);
        
        TextView tvEditStatusTitle = (TextView)findViewById(R.id.tvEditStatusTitle);
        TextView tvEditTips = (TextView)findViewById(R.id.tvEditTips);
        recycleCbImageView imgvChannel = (recycleCbImageView) findViewById(R.id.imgvChannel);
        imgvChannel.setOnClickListener(this);
        // With no icon URL the app's default bitmap is used. Otherwise Picasso loads the URL
        // center-cropped to 300x300, shows the category's default icon while loading and on error,
        // and draws the result as a circle.
        if (currChannel.sIcon == null) {
            imgvChannel.setImageBitmap(MeChatApp.mInstance.getFriendDefaultBg());
        }
        else {
            Picasso.with(this).load(currChannel.sIcon).centerCrop().resize(300,300).placeholder(GovernmentAdapter.getDefaultIcon(currChannel.iCategroy)).
            error(GovernmentAdapter.getDefaultIcon(currChannel.iCategroy)).
                transform(new CircleTransform()).into(imgvChannel);
        }
        TextView tvChannelName = (TextView) findViewById(R.id.tvChannelName);
        tvChannelName.setText(currChannel.sTitle);
        TextView tvChannelDescript = (TextView) findViewById(R.id.tvChannelDescript);
        tvChannelDescript.setText(currChannel.sDescript);
        TextView tvChannelDate = (TextView) findViewById(R.id.tvChannelDate);
        TextView tvChannelStatus = (TextView) findViewById(R.id.tvChannelStatus);
        LinearLayout lyStatus = (LinearLayout)findViewById(R.id.llStatus);
        Button btnEditApply = (Button) findViewById(R.id.btnEditApply);
        btnEditApply.setOnClickListener(this);
     
        Button btnCancelApply = (Button) findViewById(R.id.btnCancelApply);
        btnCancelApply.setOnClickListener(this);
        
        // Sets the tip text and the label of btnCancelApply by status. 0 is a pending application
        // that can be cancelled, and 3 a cancelled one that can be deleted. default covers every
        // other value, 1 and 2 included, and shows the rejection tip. The default label sits
        // before case 3 but only catches values no case matches, so 3 still reaches its own
        // branch.
        switch (currChannel.iStatus) {
        case 0: //waiting for processing
            tvEditStatusTitle.setText(R.string.STR_CHANNEL_APPLICATION);
            tvEditTips.setText(R.string.STR_PROCESSING_TIPS);
            btnCancelApply.setText(R.string.STR_CANCEL_APPLICATION);
            break;
        default: //approved, approve failure and others
            tvEditStatusTitle.setText(R.string.STR_CHANNEL_APPLICATION);
            String sTips ;
            // The rejection tip is a format string; when sReason is null or empty, the
            // unknown-reason text fills the placeholder instead.
            if (!TextUtils.isEmpty(currChannel.sReason)) {
                 sTips = String.format(getText(R.string.STR_REJECTED_TIPS).toString(), currChannel.sReason);
            }
            else {
                sTips = String.format(getText(R.string.STR_REJECTED_TIPS).toString(), getText(R.string.STR_UNKNOW));
            }
            tvEditTips.setText(sTips);
            btnCancelApply.setText(R.string.STR_DELETE_APPLICATION);
            break;
        case 3: //cancel application
            tvEditStatusTitle.setText(R.string.STR_CHANNEL_APPLICATION);
            tvEditTips.setText(R.string.STR_CANCEL_TIPS);
            btnCancelApply.setText(R.string.STR_DELETE_APPLICATION);
            break;
        }
        // The submitted label is followed directly by sCreateDate, with no separator added here.
        tvChannelDate.setText(getText(R.string.STR_APPLICATION_SUBMITTED).toString() + currChannel.sCreateDate);
        
        // Status badge text and colour: 1 approved, 2 rejected, 3 cancelled, and every other
        // value, 0 included, shown as processing.
        switch (currChannel.iStatus) {
        default://processing
            tvChannelStatus.setText(R.string.STR_PROCESSING); 
            tvChannelStatus.setTextColor(getResources().getColor(R.color.COLOR_STATUS_PROCESSING));
            break;
        case 1://pass
            tvChannelStatus.setText(R.string.STR_APPROVED);
            tvChannelStatus.setTextColor(getResources().getColor(R.color.COLOR_STATUS_APPROVED));
            break;
        case 2://reject
            tvChannelStatus.setText(R.string.STR_REJECTED);
            tvChannelStatus.setTextColor(getResources().getColor(R.color.COLOR_STATUS_REJECTED));
            break;
        case 3://cancel 
            tvChannelStatus.setText(R.string.STR_CANCEL);
            tvChannelStatus.setTextColor(getResources().getColor(R.color.COLOR_STATUS_CANCEL));
            break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnEditApply: //Edit
            // The edit screen reads the application from its own static slot, so that slot is set
            // before the intent starts.
            CreateChannelActivity.channelInfo = currChannel;
            Intent intent = new Intent(this, CreateChannelActivity.class);
            startActivityForResult(intent, REQUEST_EDIT_APPLICATION);
            break;
        case R.id.btnCancelApply:
            // Without a service the tap does nothing. Status 0 sends a cancel request, 2 and 3
            // send a delete request, and 1 sends nothing. The progress dialog opens only when the
            // request call returns true, and showMessageTip closes it.
            if (mService != null) {
                switch (currChannel.iStatus) {
                case 0://processing
                    if (mService.requestCancelChannel(currChannel)) {
                        MeChatApp.mInstance.ShowProgressDialog(this);
                    }
                    break;
                case 1://approved
                    break;
                case 2://approved failure
                    if (mService.requestDeleteChannel(currChannel)) {
                        MeChatApp.mInstance.ShowProgressDialog(this);
                    }
                    break;
                case 3: //cancel
                    if (mService.requestDeleteChannel(currChannel)) {
                        MeChatApp.mInstance.ShowProgressDialog(this);
                    }
                    break;
                }
            }
            break;
        case R.id.imgvBack:
            finish();
            break;
        }
    }

    @Override
    public boolean showMessageTip(int iType, int iState, Object obj) {
        // State 2 is treated as a network failure for any reply type: the dialog closes, a toast
        // shows and false is returned.
        if (iState == 2) { //network failure
            MeChatApp.mInstance.HideProgressDialog();
            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
            return false;
        }
        switch (iType) {
        // A reply with no payload, or one for a different iId, returns false and leaves the dialog
        // open. For a matching reply, state 0 gives the caller RESULT_OK and closes the screen;
        // any other state only shows the failure toast.
        case 10108: //cancel channel
            if (obj == null) {
                return false;
            }
            ChannelInfo channelInfo = (ChannelInfo) obj;
            if (channelInfo.iId != currChannel.iId) {
                return false;
            }
            MeChatApp.mInstance.HideProgressDialog();
            if (iState == 0) {
                MeChatApp.mInstance.showToast(R.string.STR_CANCEL_CHANNEL_SUCC);
                setResult(RESULT_OK);
                finish();
            }
            else {
                MeChatApp.mInstance.showToast(R.string.STR_CANCEL_CHANNEL_FAIL);
            }
            break;
        // Delete reply, handled like the cancel reply: it is matched by iId, and state 0 leads to
        // RESULT_OK and finish, while any other state shows the failure toast.
        case 10109: //delete channel
            if (obj == null) {
                return false;
            }
            ChannelInfo delInfo = (ChannelInfo) obj;
            if (delInfo.iId != currChannel.iId) {
                return false;
            }
            
            MeChatApp.mInstance.HideProgressDialog();
            if (iState == 0) {
                MeChatApp.mInstance.showToast(R.string.STR_DELETE_CHANNEL_SUCC);
                setResult(RESULT_OK);
                finish();
            }
            else {
                MeChatApp.mInstance.showToast(R.string.STR_DELETE_CHANNEL_FAIL);
            }
            break;
        }
        
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved edit is reported to this screen's caller as RESULT_OK and the screen closes; a
        // cancelled edit leaves it open.
        if (requestCode == REQUEST_EDIT_APPLICATION && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
