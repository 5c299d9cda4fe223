/*
 * Lets the user pick a contact or group to receive a chat that MeChatApp holds for forwarding,
 * then opens ChatActivity for that recipient. Contacts and groups are merged into one list, sorted
 * by FriendComparator and shown through FriendAdapter. A letter side bar jumps through the list,
 * and a search box filters it as the text changes.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendComparator;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ForwardActivity extends BaseActivity
{
    private EditText            etFriend;
    private TextView            tvTitle;
    private ListView            lvFriend;
    private Drawable            mIconSearchDefault; // 搜索
    private Drawable            mIconSearchClear;   // 清除
    
    private FriendAdapter       adpFriend;
    private ArrayList<FriendInfo> lsFriend = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_forward);
        
        ChatInfo fwdChat = MeChatApp.mInstance.getForwardChat();
        // With no pending forward there is nothing to send, so the activity closes before building
        // any view.
        if(fwdChat == null)
        {
            finish();
            return;
        }
        lsFriend = new ArrayList<FriendInfo>();
        // Either source list may be null; the entries go into a new list, so sorting here leaves
        // the app's own lists in their order.
        if (MeChatApp.mInstance.getZippiList() != null)
        {
            for (FriendInfo stFriend : MeChatApp.mInstance.getZippiList())
            {
                lsFriend.add(stFriend);
            }
        }
        if (MeChatApp.mInstance.getGroupList() != null)
        {
            for (FriendInfo stFriend : MeChatApp.mInstance.getGroupList())
            {
                lsFriend.add(stFriend);
            }
        }
        
        FriendComparator fc = new FriendComparator();
        Collections.sort(lsFriend, fc);
        
        if(lsFriend == null)
        {
            finish();
            return;
        }
        
        mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
        mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
        
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_SOCIAL_TALK);
        ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setVisibility(View.GONE);
        
        setFriendPage(); // 显示好友列表
    }
    
    // 选择好友
    private void setFriendPage()
    {
        etFriend = (EditText) findViewById(R.id.etFriend);
        etFriend.addTextChangedListener(tbxSearch_TextChanged);
        etFriend.setOnTouchListener(txtSearch_OnTouch);
        // Starts with only the search icon; the clear icon is added once text is typed.
        etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
        etFriend.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Only the search action hides the keyboard and filters; other actions are left
                // unhandled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    MeChatApp.mInstance.HideKeyboard(etFriend);
                    getFilterData(v.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });
        // 好友列表
        lvFriend = (ListView) findViewById(R.id.lvFriend);
        // 设置item点击事件
        lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                FriendInfo stFriendInfo = adpFriend.getItem(position);
                List<FriendInfo> lsBlocked = MeChatApp.mInstance.getBlockedList();
                // A recipient whose phone number appears on the blocked list gets a toast, and no
                // chat is opened.
                if (lsBlocked != null)
                {
                    // 如果被拉黑，不能聊天
                    for (FriendInfo friend : lsBlocked)
                    {
                        if (stFriendInfo.getPhoneNumber().equals(friend.getPhoneNumber()))
                        {
                            MeChatApp.mInstance.showToast(R.string.STR_BLOCKED_TIPS);
                            return;
                        }
                    }
                }
                // The chosen recipient reaches ChatActivity through MeChatApp, and this screen
                // finishes so that back does not return to it.
                MeChatApp.mInstance.setCurrFriend(stFriendInfo);
                Intent intent = new Intent(ForwardActivity.this, ChatActivity.class);
                intent.setAction("com.maxitech.entry.send");
                ForwardActivity.this.startActivity(intent);
                ForwardActivity.this.finish();
            }
        });
        // 设置字母分类
        TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);
        ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
        sbFriend.setTextView(tvDlgFriend);
        sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener()
        {
            @Override
            public void onTouchingLetterChanged(final String s)
            {
                // The adapter returns -1 when no entry starts with that letter, and then the list
                // does not move.
                int position = adpFriend.getFirstPosition(s.charAt(0));
                if (position != -1)
                {
                    lvFriend.setSelection(position);
                }
            }
        });
        adpFriend = new FriendAdapter(this, lsFriend);
        lvFriend.setAdapter(adpFriend);
    }
    
    // 按名称、字母或号码过滤好友
    private void getFilterData(String sFilter)
    {
        if (lsFriend != null)
        {
            ArrayList<FriendInfo> filterDateList = new ArrayList<FriendInfo>();
            // An empty filter shows the full list again.
            if (TextUtils.isEmpty(sFilter))
            {
                filterDateList = lsFriend;
            }
            else
            {
                // Name and sort letters are lowercased for a case-insensitive match, while the
                // phone number is matched as stored; e.g. "an" matches the name "Anna".
                sFilter = sFilter.toLowerCase(Locale.US);
                filterDateList.clear();
                for (FriendInfo stInfo : lsFriend)
                {
                    String sName = stInfo.getName().toLowerCase(Locale.US);

                    String sLetters = stInfo.getSortLetters().toLowerCase(Locale.US);

                    if (sName.contains(sFilter) || sLetters.contains(sFilter)
                            || stInfo.getPhoneNumber().contains(sFilter))
                    {
                        filterDateList.add(stInfo);
                    }
                }
            }
            adpFriend.updateListView(filterDateList);
        }
    }

    private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            boolean bClear = false;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP:
                    int curX = (int) event.getX();
                    // The clear zone is the right-hand 48 dp of the field, e.g. at density 3 on a
                    // 1080 px wide field any lift with x above 936 clears the text.
                    float wClear = 48.0F * getResources().getDisplayMetrics().density;
                    if ((curX > (v.getWidth() - wClear)) && !TextUtils.isEmpty(etFriend.getText()))
                    {
                        etFriend.setText("");
                        // The touch is passed on with input turned off, so the field handles it
                        // without opening the soft keyboard.
                        int cacheInputType = etFriend.getInputType(); // backup the input type
                        etFriend.setInputType(InputType.TYPE_NULL); // disable soft input
                        etFriend.onTouchEvent(event); // call native handler
                        etFriend.setInputType(cacheInputType); // restore input type
                        // Returning true consumes the clearing tap; other touches get the field's
                        // default handling.
                        bClear = true;
                    }
                    break;
            }
            return bClear;
        }
    };
    private TextWatcher tbxSearch_TextChanged = new TextWatcher()
    {
        // Records whether the field was empty at the last change, so the icons are swapped only
        // when that flips.
        private boolean isnull = true;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (TextUtils.isEmpty(s))
            {
                if (!isnull)
                {
                    // Emptying the field, including through the clear icon, restores the full list
                    // and removes the clear icon.
                    adpFriend.updateListView(lsFriend);
                    etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, null, null);
                    isnull = true;
                }
            }
            else
            {
                // The first typed character adds the clear icon; after that, every edit filters
                // the list, not only the search action.
                if (isnull)
                {
                    etFriend.setCompoundDrawablesWithIntrinsicBounds(mIconSearchDefault, null, mIconSearchClear, null);
                    isnull = false;
                }

                // 过滤文本
                getFilterData(etFriend.getText().toString().trim());
            }
        }
    };

}
