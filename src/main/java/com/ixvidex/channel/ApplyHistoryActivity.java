/*
 * Shows the current user's channel applications, with a local text filter on title and letter.
 * History is requested when the service connection is reported, when the sync button is tapped,
 * and after a detail screen returns OK. In that last case the handler retries every 100 ms until
 * the service exists. Replies arrive through showMessageTip. Type 10107 passes the list to
 * UpdateList, which keeps the full list and builds the adapter on the first non-empty result;
 * later results are shown through the current filter. Type 10106 opens the member list when the
 * returned friend matches the selected channel's group id.
 */
package com.ixvidex.channel;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.friend.FriendInfo;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.GovermentNextActivity;
import com.ixvidex.mechat.GovernmentAdapter;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.User;

import java.util.ArrayList;
import java.util.Locale;

public class ApplyHistoryActivity
  extends BaseActivity
  implements View.OnClickListener
{
  private static final int REQUEST_CODE_ACTION = 1;
  private ChannelListAdapter channelListAdapter;
  private ImageView imgvSingleRight;
  private Drawable mIconSearchDefault;
  private Drawable mIconSearchClear;
  private EditText etChannel;
  private ArrayList<ChannelInfo> lsChannel;
  private ListView lvChannel;
  private TextView tvChannelStatus;
  private boolean bFirst = false;
  private TextWatcher tbxSearch_TextChanged = new TextWatcher()
  {
    // True while the search text was empty on the last edit, so icons change and the full list is
    // restored only when text goes from empty to non-empty or back.
    private boolean isnull = true;
    
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    public void afterTextChanged(Editable s)
    {
      if (TextUtils.isEmpty(s))
      {
        if (!isnull)
        {
          if (channelListAdapter != null) {
            // Clearing the text shows the whole stored list again rather than running the filter.
            channelListAdapter.updateListView(lsChannel);
          }
          etChannel.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
          isnull = true;
        }
      }
      else
      {
        if (isnull)
        {
          etChannel.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
          isnull = false;
        }
        // Every edit that leaves text re-filters the stored list, trimmed of surrounding spaces.
        getFilterData(etChannel.getText().toString().trim());
      }
    }
  };
  private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener()
  {
    public boolean onTouch(View v, MotionEvent event)
    {
      boolean z = false;
      switch (event.getAction())
      {
      // Value 1 is MotionEvent.ACTION_UP, so the check runs when the finger lifts.
      case 1: 
        // A tap on the clear icon at the right edge empties the search text
        int curX = (int)event.getX();
        // The clear zone is the rightmost 48 dp: at density 3 on a 1080 px wide box, x must exceed
        // 1080 - 144 = 936.
        if ((curX > v.getWidth() - 48.0F * getResources().getDisplayMetrics().density) && (!TextUtils.isEmpty(etChannel.getText())))
        {
          etChannel.setText("");
          int cacheInputType = etChannel.getInputType();
          // The input type is set to 0 (no text input) while the event is passed on to the
          // EditText, then restored.
          etChannel.setInputType(0);
          etChannel.onTouchEvent(event);
          etChannel.setInputType(cacheInputType);
          // Returning true consumes the touch only when the text was cleared; other touches reach
          // the EditText normally.
          z = true;
        }
        break;
      }
      return z;
    }
  };

  
  private Handler handler = new Handler(new Handler.Callback()
  {
    public boolean handleMessage(Message msg)
    {
      boolean z = true;
      // Message 1 keeps reposting itself every 100 ms until mService exists, then requests the
      // history.
      if (msg.what == 1)
      {
        if (mService != null)
        {
          requestHistory(0);
        }
        else {
          handler.sendEmptyMessageDelayed(1, 100L);
        }
      }
      else {
        z = false;
      }
      return z;
    }
  });
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mechat_my_channel);
    setPage(1006);
    ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
    imgvBack.setOnClickListener(this);
    // 0 is View.VISIBLE and 8 is View.GONE; this screen reuses the channel layout and hides the
    // create and history parts.
    imgvBack.setVisibility(0);
    imgvSingleRight = ((ImageView)findViewById(R.id.imgvSingleRight));
    imgvSingleRight.setOnClickListener(this);
    imgvSingleRight.setVisibility(0);
    imgvSingleRight.setImageResource(R.drawable.btn_sync);
    Button btnChannelHistory = (Button)findViewById(R.id.btnChannelHistory);
    btnChannelHistory.setVisibility(8);
    RelativeLayout lyMyChannelList = (RelativeLayout)findViewById(R.id.lyMyChannelList);
    lyMyChannelList.setVisibility(0);
    LinearLayout lyCreateChannel = (LinearLayout)findViewById(R.id.lyCreateChannel);
    lyCreateChannel.setVisibility(8);
    tvChannelStatus = ((TextView)findViewById(R.id.tvChannelStatus));
    tvChannelStatus.setText(R.string.STR_CHANNEL_APPLICATION);
    TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
    tvTitle.setText(R.string.STR_CHANNEL_STATUS);
    initChannel();
    bFirst = false;
    
    // A history request is sent as soon as the service connection is reported.
    setOnConnectionListion(new BaseActivity.ConnectionListion()
    {
      public void ConnectionNotify()
      {
        requestHistory(0);
      }
    });
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * Silently does nothing without a service or a logged-in user. The progress dialog shown here is
   * hidden when the reply reaches showMessageTip.
   */
  private void requestHistory(int iCount)
  {
    if (mService != null)
    {
      User stUer = MeChatApp.mInstance.getUser_2();
      if (stUer != null)
      {
        MeChatApp.mInstance.ShowProgressDialog(this);
        mService.requestApplyChannelHistory(stUer.iId, iCount);
      }
    }
  }
  
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.imgvBack: 
      finish();
      break;
    case R.id.imgvSingleRight: 
      requestHistory(0);
      break;
    }
  }
  
  public boolean showMessageTip(int iType, int iState, Object msg)
  {
    boolean z = true;
    // State 2 is answered with a no-network toast and a false return; every other state returns
    // true.
    if (iState == 2)
    {
      MeChatApp.mInstance.HideProgressDialog();
      MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
      z = false;
    }
    else
    {
      switch (iType)
      {
      case 10107: 
        MeChatApp.mInstance.HideProgressDialog();
        if (iState == 0) {
          // Unchecked cast: the payload is taken as a list of ChannelInfo. A null payload reaches
          // UpdateList, which clears the rows.
          UpdateList((ArrayList)msg);
        }
        break;
      case 10106: 
        MeChatApp.mInstance.HideProgressDialog();
        if (iState == 0)
        {
          if (msg != null)
          {
            ChannelInfo channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
            FriendInfo friendInfo = (FriendInfo)msg;
            // Proceeds only when the returned friend's phone number equals the selected channel's
            // group id, that is, when the reply belongs to the channel chosen in the avatar click.
            if ((channelInfo != null) && (!TextUtils.isEmpty(channelInfo.sGroupId)) && (friendInfo.getPhoneNumber().equals(channelInfo.sGroupId)))
            {
              MeChatApp.mInstance.setCurrFriend((FriendInfo)msg);
              
              Intent intent = new Intent(this, GroupMemberListActivity.class);
              startActivity(intent);
            }
          }
        }
        else {
          MeChatApp.mInstance.showToast(R.string.STR_GET_CHANNEL_INFO_FAIL);
        }
        break;
      }
    }
    return z;
  }
  
  private void initChannel()
  {
    mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
    mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
    
    etChannel = ((EditText)findViewById(R.id.etChannel));
    etChannel.addTextChangedListener(tbxSearch_TextChanged);
    etChannel.setOnTouchListener(txtSearch_OnTouch);
    etChannel.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
    etChannel.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean z;
        // 3 is EditorInfo.IME_ACTION_SEARCH: the keyboard's search key hides the keyboard and
        // applies the filter at once.
        if (actionId == 3)
        {
          MeChatApp.mInstance.HideKeyboard(etChannel);
          getFilterData(v.getText().toString().trim());
          z = true;
        }
        else
        {
          z = false;
        }
        return z;
      }
    });
    lvChannel = (ListView)findViewById(R.id.lvChannel);
    // Replaced by the listener set in UpdateList when the adapter is first created.
    lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        channelListAdapter.getItem(position);
      }
    });
    TextView tvDlgChannel = (TextView)findViewById(R.id.tvDlgChannel);
    tvDlgChannel.setVisibility(8);
    
    ChatSideBar sbChannel = (ChatSideBar)findViewById(R.id.sbChannel);
    sbChannel.setVisibility(8);
  }
  
  public void UpdateList(ArrayList<ChannelInfo> lsChannel)
  {
    // Stored even when null or empty. An existing adapter is then emptied, so no previous rows
    // remain visible.
    this.lsChannel = lsChannel;
    if ((lsChannel == null) || (lsChannel.size() < 1)) {
      if (channelListAdapter != null) {
        channelListAdapter.updateListView(new ArrayList<ChannelInfo>());
      }
      return;
    }
    // The adapter and its listeners are created only on the first non-empty list; later lists
    // reuse it.
    if (channelListAdapter == null)
    {
      channelListAdapter = new ChannelListAdapter(this, lsChannel, 2, new ChannelListAdapter.OnChannelItemClickListen()
      {
        public void onAvaterClick(ChannelInfo channelInfo)
        {
          // Null rows and rows whose status is not 1 open the detail screen. Status 1 rows request
          // the channel profile, and the reply comes back as type 10106.
          if ((channelInfo == null) || (channelInfo.iStatus != 1))
          {
            // Passed through a static field, which must be set before the activity starts.
            HistoryDetailActivity.channelInfo = channelInfo;
            Intent intent = new Intent(ApplyHistoryActivity.this, HistoryDetailActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ACTION);
          }
          else if (mService != null)
          {
            MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
            if (mService.requestChannelProfile(channelInfo)) {
              // The dialog appears only when the service accepted the request, so a rejected
              // request leaves no dialog open.
              MeChatApp.mInstance.ShowProgressDialog(ApplyHistoryActivity.this);
            }
          }
        }
      });
      lvChannel.setAdapter(channelListAdapter);
      lvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          ChannelInfo channelInfo = channelListAdapter.getItem(position);
          // Status 1 rows open the channel page with default icon and banner attached; any other
          // status opens the detail screen for a result.
          if (channelInfo.iStatus != 1)
          {
            HistoryDetailActivity.channelInfo = channelListAdapter.getItem(position);
            Intent intent = new Intent(ApplyHistoryActivity.this, HistoryDetailActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ACTION);
          }
          else
          {
            channelInfo.default_profile = GovernmentAdapter.getDefaultIcon(R.drawable.icon_default_egov);
            channelInfo.default_banner = GovernmentAdapter.getDefaultBanner(R.drawable.icon_default_egov);
            MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
            Intent intent = new Intent(ApplyHistoryActivity.this, GovermentNextActivity.class);
            startActivity(intent);
          }
        }
      });
      lvChannel.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          MeChatApp.mInstance.HideKeyboard(etChannel);
          // Returns false so the list still scrolls and handles clicks after the keyboard is
          // hidden.
          return false;
        }
      });
    }
    else
    {
      // A refreshed list is shown through the current search text, so an active filter stays
      // applied.
      getFilterData(etChannel.getText().toString().trim());
    }
  }
  
  /**
   * Case-insensitive substring match against title or letter using US locale rules: "ab" matches a
   * title "Labs". An empty filter passes the stored list itself, and a null stored list changes
   * nothing.
   */
  private void getFilterData(String sFilter)
  {
    if (lsChannel != null)
    {
      ArrayList<ChannelInfo> filterDateList = new ArrayList<>();
      if (TextUtils.isEmpty(sFilter))
      {
        filterDateList = lsChannel;
      }
      else
      {
        String s = sFilter.toLowerCase(Locale.US);
        filterDateList.clear();
        for (ChannelInfo stInfo : lsChannel)
        {
          String name = stInfo.sTitle.toLowerCase(Locale.US);
          String letter = stInfo.sLetter.toLowerCase(Locale.US);
          if ((name.contains(s)) || (letter.contains(s))) {
            filterDateList.add(stInfo);
          }
        }
      }
      if (channelListAdapter != null) {
        channelListAdapter.updateListView(filterDateList);
      }
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Refreshes the history 100 ms later through the handler, which waits if the service is not
    // yet bound.
    if ((requestCode == REQUEST_CODE_ACTION) && (resultCode == RESULT_OK)) {
      handler.sendEmptyMessageDelayed(1, 100L);
    }
  }
}
