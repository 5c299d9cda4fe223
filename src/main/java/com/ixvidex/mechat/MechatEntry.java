/*
 * Runs the app's home screen, which hosts several pages behind one bottom tab grid: recent
 * conversations under a collapsing profile header, a searchable friend list with a letter side
 * bar, a discovery page with a banner pager and a promo list, and a lifestyle web view. A
 * right-hand sliding menu holds settings, logout and a version label. The tab click handler shows
 * one page container and hides the others, and it stores the selected position in bottomBarAdpter.
 * The two showMessageTip overloads and receivedCallback read that position so they refresh only
 * the adapter of the visible page. One Handler retries work every 100 ms until mService is
 * connected or a menu icon has a width. friendInfoBlock and the two contact snapshots carry state
 * between a request and its later result.
 */
package com.ixvidex.mechat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ixvidex.BrocastList.BroadcastListActivity;
import com.ixvidex.BrocastList.BroadcastListAdpter.BroadcastInfo;
import com.ixvidex.BrocastList.BroadcastProfileActivity;
import com.ixvidex.channel.ChannelChaList;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.ChannelSettingActivity;
import com.ixvidex.costom.CircleImageView;
import com.ixvidex.costom.DiscoveryImageView;
import com.ixvidex.costom.GifMovieView;
import com.ixvidex.costom.HorizontalListView;
import com.ixvidex.costom.MyLinearLayout;
import com.ixvidex.costom.NicknameDialog;
import com.ixvidex.costom.VideoAndPicBar;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.entity.MatchFriendInfo;
import com.ixvidex.entity.PicUnreadItem;
import com.ixvidex.friend.FriendAdapter;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.friend.FriendView;
import com.ixvidex.gift.CataBgMain;
import com.ixvidex.gift.RingtonsAcitivity;
import com.ixvidex.gift.StickerDetailsActivity;
import com.ixvidex.gift.StickerMainActivity;
import com.ixvidex.group.GroupMemberListActivity;
import com.ixvidex.group.GroupNameActivity;
import com.ixvidex.more.interfaceAvatarClick;
import com.ixvidex.more.phoneSystem;
import com.ixvidex.music.EventAcitivity;
import com.ixvidex.music.TipsAcitivity;
import com.ixvidex.network.CheckApk;
import com.ixvidex.popuwin.ActionItem;
import com.ixvidex.popuwin.QuickAction3D;
import com.ixvidex.popuwin.QuickActionBase;
import com.ixvidex.sortlistview.ChatSideBar;
import com.ixvidex.talk1.R;
import com.ixvidex.translator.TranslateSetting;
import com.ixvidex.user.ChatRecord;
import com.ixvidex.user.PersonInfoActivity;
import com.ixvidex.user.RecentAdpter;
import com.ixvidex.user.RecentInfo;
import com.ixvidex.user.SendMsgInfo;
import com.ixvidex.user.User;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人
 * <p>
 * 消息列表
 */
public class MechatEntry extends BaseActivity implements OnClickListener {
    /**
     * Intent action checked by startDiscovery from both onCreate and onNewIntent. When it matches,
     * the screen opens the tab at bottom-bar position 2 as if the user had tapped it.
     */
    public static final String ENTRY_ACTION_GOVERNMENT = "com.ixvidex.browser.channel";
    /**
     * Handler message codes. The handler compares msg.what against these, against ADD_CONTACT (4)
     * and against 1, which has its own branch, so all of these values must stay distinct. The
     * three width codes rebuild the unread badge on a menu icon once that icon has been laid out.
     */
    private static final int MSG_RECENT_MIN_MENU_WIDTH = 10;
    private static final int MSG_RECENT_MAX_MENU_WIDTH = 11;
    private static final int MSG_TITLE_MENU_WIDTH = 12;
    private static final int MSG_NEW_CONTACT = 13;
    /**
     * HANDLER_DISCOVERY and HANDLER_GET_DISCOVERY are sent again until mService exists.
     * HANDLER_DOWNLOAD_DISCOVERY_IMG carries a DiscoveryPagerInfo in msg.obj, and the handler
     * resends it until the service can download the image.
     */
    private static final int HANDLER_DISCOVERY = 15;
    private static final int HANDLER_GET_DISCOVERY = 17;
    private static final int HANDLER_DOWNLOAD_DISCOVERY_IMG = 16;
    /**
     * Carries a FriendInfo parsed from a web-page avatar link. The handler resends it every 100 ms
     * until mService can download that person's info.
     */
    private static final int MSG_GET_PERSONINFO = 14;
    /**
     * Action ids that RecentAdpter passes to onMenuClick. The handler there treats 0 as a
     * block/unblock toggle, 1 as opening translation settings and 2 as a delete confirmation.
     */
    public static final int MENU_ACTION_FORBID = 0;
    public static final int MENU_ACTION_TRAN_SETTING = 1;
    public static final int MENU_ACTION_DELETE = 2;
    public static final int MENU_ACTION_ADD = 3;
    private ImageView imgvBack, refresh;
    private ImageView menu_btn;
    private ImageView recent_img;
    private GridView gvBottom;
    private MyLinearLayout discovery_view;
    private TextView tvTitle;
    private ImageView[] tips;
    private ViewGroup group;
    private ViewPager viewPager;
    private LinearLayout lifeStyle;
    private WebView lifeStyleWebView;
    private ListView ls_discovery;
    private FrameLayout lyRecentBanner;
    private CircleImageView imgvUser;
    private TextView tvUserName;
    private TextView tvUserSign;
    private RelativeLayout little_title;
    private TextView recent_username_header;
    private TextView signature_header;
    private ImageView recent_menu_header;
    private LinearLayout recent_header;
    private LinearLayout recent_title;
    private ImageView recent_menu;
    private ImageView imgvRecentMenu;
    private LinearLayout recent_ll;
    private TextView recent_username;
    private TextView signature;
    private LinearLayout lyRecent;
    private ListView lvHome;
    private ListView lvFriend;
    private EditText etFriend;
    private TextView tvMenuHead;
    private CircleImageView imgvMenuIcon;
    private RecentAdpter recentAdpter;
    private BottomBarAdpter bottomBarAdpter;
    private RightMenuAdpter rightMenuAdpter;
    private DiscoveryPagerAdapter discoveryPagerAdapter;
    private DiscoveryListAdapter discoveryListAdapter;
    private PopupWindow popupChat, popupPrompt;
    private QuickAction3D quickAction3D;
    private QuickAction3D quickFriend;
    private PopuDialog popuTips;
    private PopuDialog popuInviteTips;
    private PopuDialog popuApk;
    private NicknameDialog popupNickname;
    private RelativeLayout lyFriend;
    /**
     * Ids for quick-action items, reused as the iActionId argument of popuBlock. In popuBlock, 0
     * and 3 ask to confirm a block (of a recent entry or of a friend), 1 shows the "already
     * blocked" notice and 2 asks to confirm deleting a recent entry. showTextMenu also uses
     * ACTION_ID_BLOCKED as the id of its translation-settings item.
     */
    public final int ACTION_ID_BLOCK = 0;
    public final int ACTION_ID_BLOCKED = 1;
    public final int ACTION_ID_DELETE = 2;
    public final int ACTION_ID_BLOCK_FRIED = 3;
    /**
     * Request codes for startActivityForResult. On RESULT_OK, REQUEST_CHAT and REQUEST_PREVIEW
     * refresh the visible list. CREATE_CONTACT schedules the contact comparison in runNewRunnable.
     */
    public final int REQUEST_CHAT = 0;
    public final int REQUEST_PREVIEW = 1;
    public final int CREATE_CONTACT = 2;
    /**
     * Values stored as the tag of imgvBack. onClick parses the tag to decide whether the button
     * steps back in the web view or opens the system "new contact" screen.
     */
    public final int BTN_BACK_WEBVIEW = 0;
    public final int BTN_ADD_CONTACT = 1;
    /**
     * Height of the bottom tab grid, taken from a forced measure in onCreate before layout.
     */
    public int bottomHeigth;
    /**
     * Scroll distance over which the recent-list header fades. It is the banner height minus the
     * small title height. onCreate sets it from measured sizes, and onScroll recomputes it from
     * laid-out sizes.
     */
    public int headerContentHeight;
    public int headerHeight;
    private FriendAdapter adpFriend;
    /**
     * Full friend list taken from the application. getFilterData filters it for the search box,
     * and an empty search shows it whole again.
     */
    private ArrayList<FriendInfo> lsFriend = null;
    private Drawable mIconSearchDefault, mIconSearchClear;
    private LinearLayout lyMainTitle;
    private Button bt_startChat;
    private LinearLayout lyGif;
    float oldY = 0;
    float distance = 0;
    private View header;
    private SlidingMenu menu;
    /**
     * Friend whose block or unblock request is waiting for the service. Result types 72 and 73
     * update its blocked flag only when the result's phone number matches.
     */
    private FriendInfo friendInfoBlock = null;
    HorizontalListView hlsVideoAndPics;
    VideoAndPicBar videoAndPicBar;
    /**
     * Number of banner pages. Used as the modulus that maps an endless pager position onto a dot
     * index.
     */
    private int pageNum = 0;
    //discovery pages update
    private ArrayList<DiscoveryPagerInfo> list_banner;
    private ArrayList<DiscoveryPagerInfo> list_middle;
    /**
     * True when the discovery data comes from the built-in defaults. In that case the image
     * callbacks load bundled drawables chosen by id instead of files from imgPath.
     * parseDiscoveryJson resets it to false.
     */
    private Boolean init_flag = false;
    /**
     * Last first-visible index and visible count reported by the discovery list's onScroll. They
     * are read when scrolling stops to decide which items get a false flag.
     */
    private int firstItem = -1, visibleitem = 0;
    private final int ADD_CONTACT = 4;
    /**
     * Cached two-layer menu icons with an unread dot. They are built once, the first time the icon
     * has a non-zero width, because the layer insets are scaled from that width.
     */
    private LayerDrawable layerNewMinDrawable = null;
    private LayerDrawable layerNewBigDrawable = null;
    /**
     * Lock for the contact snapshots. lsContactOld is filled just after the insert-contact screen
     * is launched, and lsContactNew is filled by runNewRunnable after that screen returns; both
     * run on this handler.
     */
    private final Object oLockNewContact = new Object();
    private ArrayList<FriendInfo> lsContactNew;
    private ArrayList<FriendInfo> lsContactOld;
    //flag preventing to the little title split
    public boolean flag = true;
    /**
     * Set when the discover tab is shown. The web view's onPageFinished checks it so the back
     * button does not appear on top of the discover page.
     */
    private boolean isdiscoverPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_main);
        // Sets up the sliding menu, the recent list header and its scroll fade, the shortcut bar
        // and the tab grid, then shows the recent page. The order of steps matters: headerView
        // must be measured before headerContentHeight is read, and OpenRightMenu and UpdateUser
        // run after all the views they touch are found.
        setPage(4);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // The menu slides in from the right. Only a drag at the screen edge opens it, so
        // horizontal lists in the content still get their swipes.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);

        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.mechat_right_menu);
        // Refreshes the menu items each time the menu opens, so their unread marks reflect counts
        // that changed while the menu was closed.
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            public void onOpened() {
                if (rightMenuAdpter != null) {
                    rightMenuAdpter.notifyDataSetChanged();
                }
            }
        });
        // Start to initialize UI widget
        LinearLayout llRightMenuTitle = (LinearLayout) findViewById(R.id.llRightMenuTitle);
        llRightMenuTitle.setOnClickListener(this);
        // Search field icons: the default icon always sits on the left, and the clear icon is
        // added on the right only while the field has text. See tbxSearch_TextChanged.
        mIconSearchDefault = getResources().getDrawable(
                R.drawable.mechat_region_search);
        mIconSearchClear = getResources().getDrawable(
                R.drawable.mechat_region_clear);
        lyMainTitle = (LinearLayout) findViewById(R.id.lyMainTitle);
        // The recent page has its own title inside the list header, so the shared title bar starts
        // hidden. The other tabs make it visible.
        lyMainTitle.setVisibility(View.GONE);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.STR_SOCIAL_TALK);
        imgvBack = (ImageView) findViewById(R.id.imgvBack);
        imgvBack.setVisibility(View.GONE);

        refresh = (ImageView) findViewById(R.id.refresh);

        imgvBack.setOnClickListener(this);
        refresh.setOnClickListener(this);

        menu_btn = (ImageView) findViewById(R.id.menu_btn);
        menu_btn.setOnClickListener(this);

        recent_menu = (ImageView) findViewById(R.id.recent_menu);

        recent_menu.setOnClickListener(this);

        recent_img = (ImageView) findViewById(R.id.recent_img);

        recent_img.setOnClickListener(this);

        lifeStyle = (LinearLayout) findViewById(R.id.lifeStyle);

        recent_ll = (LinearLayout) findViewById(R.id.recent_ll);

        recent_username = (TextView) findViewById(R.id.recent_username);
        recent_username.setOnClickListener(this);

        signature = (TextView) findViewById(R.id.signature);
        signature.setOnClickListener(this);

        lyRecent = (LinearLayout) findViewById(R.id.lyRecent);
        lvHome = (ListView) findViewById(R.id.lvHome);
        final LayoutInflater layoutInflater = getLayoutInflater();
        View headerView = layoutInflater.inflate(
                R.layout.layout_recent_header, null);
        ImageView recent = (ImageView) headerView.findViewById(R.id.recent_img);
        recent.setOnClickListener(this);
        ImageView recent_iv = (ImageView) headerView.findViewById(R.id.imgvRecentlog);
        recent_iv.setOnClickListener(this);
        imgvUser = (CircleImageView) headerView.findViewById(R.id.imgvUser);
        tvUserName = (TextView) headerView.findViewById(R.id.tvUserName);
        lyRecentBanner = (FrameLayout) headerView
                .findViewById(R.id.lyRecentBanner);
        // The banner is half the screen width tall and the avatar is a square 3/14 of the width.
        // For a 1080 px wide screen: banner 540 px, avatar 3 * 1080 / 14 = 231 px after integer
        // division.
        ViewGroup.LayoutParams params = lyRecentBanner.getLayoutParams();
        params.height = dm.widthPixels / 2;
        lyRecentBanner.setLayoutParams(params);
        params = imgvUser.getLayoutParams();
        params.height = 3 * dm.widthPixels / 14;
        params.width = params.height;
        imgvUser.setLayoutParams(params);
        tvUserSign = (TextView) headerView.findViewById(R.id.tvUserSign);
        little_title = (RelativeLayout) headerView
                .findViewById(R.id.little_title);
        recent_username_header = (TextView) headerView
                .findViewById(R.id.recent_username);
        recent_username_header.setOnClickListener(this);

        signature_header = (TextView) headerView.findViewById(R.id.signature);
        signature_header.setOnClickListener(this);

        recent_menu_header = (ImageView) headerView.findViewById(R.id.recent_menu);
        recent_menu_header.setOnClickListener(this);

        recent_title = (LinearLayout) findViewById(R.id.recent_title);
        recent_title.setClickable(true);
        lifeStyleWebView = (WebView) findViewById(R.id.webview_lifestyle);
        bt_startChat = (Button) findViewById(R.id.bt_startChat);
        bt_startChat.setOnClickListener(this);
        // The compact title inside the header starts fully transparent. onScroll fades it in once
        // the header has scrolled past half of headerContentHeight.
        ViewHelper.setAlpha(little_title, 0);
        imgvRecentMenu = (ImageView) headerView.findViewById(R.id.imgvRecentMenu);
        // imgvRecentMenu has no width before layout, so the badge is built from the handler. The
        // handler re-posts this message every 100 ms until the width is positive.
        handler.sendEmptyMessageDelayed(MSG_RECENT_MAX_MENU_WIDTH, 100);
        // The header is added as not selectable, so adapter rows start at list position 1. That is
        // why the click handler subtracts 1.
        lvHome.addHeaderView(headerView, null, false);
        // Forces a measure before the first layout so the heights below are available right away.
        // headerContentHeight is banner height minus title height, the distance used by the fade
        // in onScroll.
        measureView(headerView);
        measureView(lyRecentBanner);
        measureView(little_title);
        headerContentHeight = lyRecentBanner.getMeasuredHeight()
                - little_title.getMeasuredHeight();
        headerHeight = headerView.getMeasuredHeight();

        hlsVideoAndPics = (HorizontalListView) findViewById(R.id.hlSlide);
        // Four shortcut tiles. Each PicUnreadItem holds the drawable id that
        // mHandleImageView.onClick later switches on to pick the screen to open.
        ArrayList<Object> list = new ArrayList<>();
        PicUnreadItem picUnreadItem = new PicUnreadItem(R.drawable.sbtn_ringtones, null, null);
        list.add(picUnreadItem);
        PicUnreadItem picUnreadItem1 = new PicUnreadItem(R.drawable.sbtn_sticker, null, null);
        list.add(picUnreadItem1);
        PicUnreadItem picUnreadItem2 = new PicUnreadItem(R.drawable.sbtn_wallpaper, null, null);
        list.add(picUnreadItem2);
        PicUnreadItem picUnreadItem3 = new PicUnreadItem(R.drawable.sbtn_chatbg, null, null);
        list.add(picUnreadItem3);
        videoAndPicBar = new VideoAndPicBar(this, list, mHandleImageView);
        hlsVideoAndPics.setAdapter(videoAndPicBar.videoAndPicAdapter);
        hlsVideoAndPics
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Passes the tile's image view rather than the row, because
                        // mHandleImageView reads the PicUnreadItem from that view's tag.
                        recycleCbImageView pic = (recycleCbImageView) view.findViewById(R.id.pic_item);
                        mHandleImageView.onClick(pic, position);
                    }
                });

        lvHome.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is the profile header, so only positions from 1 upward map to
                // recentAdpter rows.
                if (position >= 1) {
                    RecentInfo recentInfo = recentAdpter.getItem(position - 1);
                    // Special numbers are checked in order (event, tips, lifestyle, channel)
                    // before the normal chat path. The first match decides the screen, and a
                    // number that matches none opens a chat.
                    if (MeChatApp.mInstance.isEventNumber(recentInfo.sNumber)) {
                        // Unread messages tell the target screen, through a static flag, to fetch
                        // new items. The RecentInfo is handed over through a static field as well.
                        if (recentInfo.iUnread > 0) {
                            EventAcitivity.isNeedGetNew = true;
                        }
                        EventAcitivity.recentInfo = recentInfo;
                        startActivity(new Intent(MechatEntry.this,
                                EventAcitivity.class));
                    } else if (MeChatApp.mInstance.isTipsNumber(recentInfo.sNumber)) {
                        if (recentInfo.iUnread > 0) {
                            TipsAcitivity.isNeedGetNew = true;
                        }
                        TipsAcitivity.recentInfo = recentInfo;
                        startActivity(new Intent(MechatEntry.this,
                                TipsAcitivity.class));
                    } else if (MeChatApp.mInstance.isLifeStyleNum(recentInfo.sNumber)) {
                        Intent intent = new Intent(MechatEntry.this,
                                LifeStyleActivity.class);
                        MeChatApp.mInstance.setCurrFriend(recentInfo.friendInfo);
                        startActivity(intent);
                    } else if (MeChatApp.mInstance.isChannelNumber(recentInfo.sNumber)) {
                        Intent intent = new Intent(MechatEntry.this,
                                ChannelChaList.class);
                        intent.putExtra("title", recentInfo.friendInfo.getName());
                        // The channel list screen reads its data from the application's current
                        // chat record, so the record is set before the activity starts.
                        ChatRecord chatRecord = new ChatRecord(
                                recentInfo.friendInfo.getPhoneNumber(), null);
                        MeChatApp.mInstance.setChatRecord(chatRecord);
                        startActivity(intent);
                    } else {
                        // addFriend fills recentInfo.friendInfo when it is null, either with the
                        // friend whose number matches or with a new placeholder. The null checks
                        // below therefore mostly select between the blocked and unblocked paths.
                        MechatEntry.addFriend(recentInfo);

                        if (recentInfo.friendInfo != null
                                && recentInfo.friendInfo.isBlocked()) {
                            // A blocked contact shows the "blocked" notice instead of opening a
                            // chat; popuBlock with 1 needs no object.
                            popuBlock(1, null);
                        } else if (recentInfo.friendInfo != null) {
                            MeChatApp.mInstance
                                    .setCurrFriend(recentInfo.friendInfo);
                            Intent intent = new Intent(MechatEntry.this,
                                    ChatActivity.class);
                            // Started for a result so onActivityResult can refresh the recent list
                            // when the chat ends with RESULT_OK.
                            startActivityForResult(intent, REQUEST_CHAT);
                        }
                    }
                }
            }
        });
        lyFriend = (RelativeLayout) findViewById(R.id.lyFriend);
        lvFriend = (ListView) findViewById(R.id.lvFriend);

        gvBottom = (GridView) findViewById(R.id.gvBottom);
        lyGif = (LinearLayout) findViewById(R.id.lyGif);
        // Always returns true, so touches that land on lyGif are consumed there and do not reach
        // views underneath it.
        lyGif.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        lvHome.setVerticalScrollBarEnabled(false);
        lvHome.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lvHome.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fading is driven by the first child's top offset, so it only applies while the
                // header row (item 0) is the first visible item. Once the header has scrolled out,
                // the last state stays in place.
                View c = lvHome.getChildAt(0);
                if (c != null) {
                    int scrolly = -c.getTop();
                    if (firstVisibleItem == 0) {
                        // Recomputed from laid-out sizes because the earlier measured sizes came
                        // from a forced measure with unspecified width.
                        headerContentHeight = lyRecentBanner.getHeight()
                                - little_title.getHeight();
                        // First band, scrolly from 0 to half of headerContentHeight: name and
                        // signature fade from 1 to 0. For headerContentHeight 400 and scrolly 100,
                        // alpha = (200 - 100) * 2 / 400 = 0.5.
                        if (scrolly < headerContentHeight / 2
                                || scrolly == headerContentHeight / 2) {
                            ViewHelper.setAlpha(little_title, 0);
                            flag = true;
                            recent_title.setVisibility(View.INVISIBLE);
                            ViewHelper.setAlpha(tvUserName, (float) (((
                                    headerContentHeight / 2 - scrolly) * 2.0) / headerContentHeight));
                            ViewHelper.setAlpha(tvUserSign, (float) (((
                                    headerContentHeight / 2 - scrolly) * 2.0) / headerContentHeight));
                        } else if (scrolly > headerContentHeight / 2
                                && (scrolly < headerContentHeight || scrolly == headerContentHeight)) {
                            flag = true;
                            recent_title.setVisibility(View.INVISIBLE);
                            ViewHelper.setAlpha(little_title, (float) (((scrolly
                                    - headerContentHeight / 2) * 2.0) / headerContentHeight));
                            ViewHelper.setAlpha(tvUserName, 0);
                            ViewHelper.setAlpha(tvUserSign, 0);
                        } else {
                            // Beyond headerContentHeight the header is collapsed. The fixed
                            // recent_title bar is shown, and its menu badge is refreshed after 100
                            // ms.
                            ViewHelper.setAlpha(little_title, 1);
                            flag = false;
                            recent_title.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessageDelayed(MSG_RECENT_MIN_MENU_WIDTH, 100);
                            ViewHelper.setAlpha(tvUserName, 0);
                            ViewHelper.setAlpha(tvUserSign, 0);
                        }
                    }

                }

            }
        });
        lvHome.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the two horizontal shortcut bars at the same offset. While the header is
                // expanded, hlsVideoAndPics follows videoAndPicBar; once collapsed, the bar held
                // by videoAndPicBar follows hlsVideoAndPics.
                if (flag) {
                    if (hlsVideoAndPics.getCurrX() != videoAndPicBar.getX()) {
                        hlsVideoAndPics.move(videoAndPicBar.getX());
                    }
                } else {
                    if (hlsVideoAndPics.getCurrX() != videoAndPicBar.getX())
                        videoAndPicBar.hlsVideoAndPics.move(hlsVideoAndPics
                                .getCurrX());
                }
                // Returns false so the list still scrolls and handles clicks normally.
                return false;
            }
        });
        bottomBarAdpter = new BottomBarAdpter(this);
        gvBottom.setAdapter(bottomBarAdpter);
        // Measured before layout so bottomHeigth is known right away.
        measureView(gvBottom);
        bottomHeigth = gvBottom.getMeasuredHeight();
        // category the choose the tab
        gvBottom.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The outer switch has only a default branch, so every click reaches the inner
                // switch. iPre, the previous selection, does not change the outcome.
                int iPre = bottomBarAdpter.getItemRes(bottomBarAdpter
                        .getSelect());
                switch (iPre) {
                    default:
                        // The page is chosen by the tile's drawable id, not by position, so
                        // reordering tiles in BottomBarAdpter does not break this mapping.
                        final int iRes = bottomBarAdpter.getItemRes(position);
                        switch (iRes) {
                            case R.drawable.btn_contact:
                                //ui change and put date
                                showContactPage();
                                break;
                            case R.drawable.btn_chat:
                                lyGif.setVisibility(View.GONE);
                                lyMainTitle.setVisibility(View.GONE);
                                lyRecent.setVisibility(View.VISIBLE);
                                lyFriend.setVisibility(View.GONE);
                                tvTitle.setText(R.string.STR_SOCIAL_TALK);
                                lifeStyle.setVisibility(View.GONE);
                                //ui change and put date
                                showRecentPage();
                                break;
                            case R.drawable.btn_discover:
                                // Marks the discover page so the web view's onPageFinished leaves
                                // the back button hidden. The HANDLER_DISCOVERY message only
                                // re-posts itself while mService is null.
                                isdiscoverPage = true;
                                handler.sendEmptyMessage(HANDLER_DISCOVERY);
                                lyGif.setVisibility(View.VISIBLE);
                                lyMainTitle.setVisibility(View.VISIBLE);
                                imgvBack.setVisibility(View.INVISIBLE);
                                menu_btn.setVisibility(View.VISIBLE);
                                handler.sendEmptyMessageDelayed(MSG_TITLE_MENU_WIDTH, 100);
                                refresh.setVisibility(View.INVISIBLE);
                                lyRecent.setVisibility(View.GONE);
                                lyFriend.setVisibility(View.GONE);
                                tvTitle.setText(R.string.STR_GIF);
                                lifeStyle.setVisibility(View.GONE);
                                //Advertising pages update
                                init_imes_discovery();
                                handler.sendEmptyMessageDelayed(HANDLER_GET_DISCOVERY, 200);
                                break;
                            case R.drawable.btn_lifestyle:
                                isdiscoverPage = false;
                                imgvBack.setVisibility(View.VISIBLE);
                                imgvBack.setImageResource(R.drawable.hbtn_back);
                                // The tag makes the shared back button step back through web view
                                // history while this tab is shown.
                                imgvBack.setTag(BTN_BACK_WEBVIEW);
                                menu_btn.setVisibility(View.VISIBLE);
                                lyMainTitle.setVisibility(View.VISIBLE);
                                tvTitle.setText(R.string.STR_LIFESTYLE_TIPS);
                                refresh.setVisibility(View.INVISIBLE);
                                lyRecent.setVisibility(View.GONE);
                                lyFriend.setVisibility(View.GONE);
                                lyGif.setVisibility(View.GONE);
                                lifeStyle.setVisibility(View.VISIBLE);
                                init_lifeStyle();
                                break;
                        }
                        // Saved after the page switch, so showMessageTip and onResume see the new
                        // tab as the current one.
                        bottomBarAdpter.setSelect(position);
                        break;
                }
            }
        });
        showRecentPage();

        // Wires the friend list listeners once. The friend data itself is loaded later by
        // getFriendSource when the contact tab is opened.
        setFriendPage();
        OpenRightMenu();
        imgvRecentMenu.setOnClickListener(this);
        // Fills the header with the user's avatar, banner, name and signature. It runs after
        // OpenRightMenu and after all header views are found.
        UpdateUser();
        header = layoutInflater.inflate(
                R.layout.layout_discovery_viewpager, ls_discovery, false);
        ls_discovery = (ListView) findViewById(R.id.ls_discovery);
        // Added with isSelectable false, so header taps do not reach the list's item click
        // listener.
        ls_discovery.addHeaderView(header, null, false);
        discovery_view = (MyLinearLayout) findViewById(R.id.discovery_view);
        // Handles the action of the launching intent the same way onNewIntent handles later
        // intents.
        startDiscovery(getIntent());
        // ShareActivity.isShare is a static flag; when it is set, the share screen opens on top of
        // this one.
        if (ShareActivity.isShare) {
            Intent intent = new Intent(this, ShareActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startDiscovery(intent);
    }

    /**
     * Opens the tab at position 2 when the intent carries ENTRY_ACTION_GOVERNMENT. The tab
     * listener reads only the position, so null parent and view are fine, and the id argument is
     * ignored. Intents with no action or another action leave the current page unchanged.
     */
    private void startDiscovery(Intent intent) {
        if(intent != null){
            String sAction = intent.getAction();
            if(sAction != null && sAction.equals(ENTRY_ACTION_GOVERNMENT)){
                AdapterView.OnItemClickListener onItemClickListener = gvBottom.getOnItemClickListener();
                if(onItemClickListener != null){
                    bottomBarAdpter.setSelect(2);
                    onItemClickListener.onItemClick(null,null,2,2);//simulate the click
                }
            }
        }
    }

    /**
     * Builds list_banner and list_middle from the cached discovery JSON or, when the file is
     * absent, from built-in entries. It then sets up the banner pager with one dot per page and
     * attaches the middle list. DiscoveryOnclick maps each entry's action to a screen: 1 stickers,
     * 2 ringtones, 4 wallpapers, 5 chat background, 11 sticker details.
     */
    private void init_discovery() {
        list_banner = new ArrayList<DiscoveryPagerInfo>();
        list_middle = new ArrayList<DiscoveryPagerInfo>();
        File file = new File(DiscoveryPagerInfo.fileDirString, DiscoveryPagerInfo.jsonFileName);
        if (file.exists()) {
            Scanner scanner = null;
            // Lines are joined without separators, which is harmless for JSON. If reading fails
            // the buffer stays empty, parseDiscoveryJson hits a JSONException, and both lists stay
            // empty.
            StringBuilder buffer = new StringBuilder();
            try {
                scanner = new Scanner(file, "utf-8");
                while (scanner.hasNextLine()) {
                    buffer.append(scanner.nextLine());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
            String json = buffer.toString();
            parseDiscoveryJson(json);
        } else {
            // Built-in mode: the image callbacks pick bundled drawables by id, so the ids here
            // must match the cases in discoveryListHandle and handleImage.
            init_flag = true;
            //no data in jsondata,init data memory
            DiscoveryPagerInfo discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 1;
            discoveryPagerInfo.title = getResources().getString(R.string.STR_CHAT_STICKERS);
            discoveryPagerInfo.action = 1;
            list_middle.add(discoveryPagerInfo);

            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 2;
            discoveryPagerInfo.title = getResources().getString(R.string.STR_MUSIC_RINGTONES);
            discoveryPagerInfo.action = 2;
            list_middle.add(discoveryPagerInfo);
            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 4;
            discoveryPagerInfo.title = getResources().getString(R.string.STR_PHONE_WALLPAPERS);
            discoveryPagerInfo.action = 4;
            list_middle.add(discoveryPagerInfo);

            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 5;
            discoveryPagerInfo.title = getResources().getString(R.string.STR_CHAT_BACKGROUND);
            discoveryPagerInfo.action = 5;
            list_middle.add(discoveryPagerInfo);

            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 1;
            discoveryPagerInfo.imgName = "content_update_banner_sept2";
            discoveryPagerInfo.action = 4;
            list_banner.add(discoveryPagerInfo);

            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 2;
            discoveryPagerInfo.imgName = "content_update_banner_sept22";
            discoveryPagerInfo.action = 5;
            list_banner.add(discoveryPagerInfo);
            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 3;
            discoveryPagerInfo.imgName = "cool_caterpillar_sticker_event_banner";
            discoveryPagerInfo.action = 11;
            list_banner.add(discoveryPagerInfo);
            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 4;
            discoveryPagerInfo.imgName = "dinolove_sticker_event_banner";
            discoveryPagerInfo.action = 11;
            list_banner.add(discoveryPagerInfo);
            discoveryPagerInfo = new DiscoveryPagerInfo();
            discoveryPagerInfo.id = 5;
            discoveryPagerInfo.imgName = "newringtonebanner_aug";
            discoveryPagerInfo.action = 2;
            list_banner.add(discoveryPagerInfo);
        }


        viewPager = (ViewPager) header.findViewById(R.id.discovery_viewpager);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.width = dm.widthPixels;
        // The pager is full width with a 2:1 aspect. It matches the 960 x 480 decode size used for
        // banner files.
        params.height = dm.widthPixels / 2;
        viewPager.setLayoutParams(params);
        pageNum = list_banner.size();
        // One indicator dot per banner. Dot 0 starts highlighted, matching the start page chosen
        // below.
        tips = new ImageView[pageNum];
        //viewpage indite bar
        group = (ViewGroup) header.findViewById(R.id.viewGroup);
        // Cleared first so calling this again does not stack a second row of dots.
        group.removeAllViews();

        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            tips[i] = imageView;
            if (i == 0) {

                tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
            } else {

                tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = (int) (getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN));
            layoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN));
            group.addView(imageView, layoutParams);
        }

        //init_streams action list
        discoveryPagerAdapter = new DiscoveryPagerAdapter(
                this, list_banner, handleImage);
        viewPager.setAdapter(discoveryPagerAdapter);
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
        // With several banners the pager starts at 100 times the page count. That position modulo
        // pageNum is 0, so dot 0 stays correct; for 5 banners the start item is 500 and 500 % 5 =
        // 0.
        if (pageNum == 1) viewPager.setCurrentItem(0);
        else viewPager.setCurrentItem(100 * tips.length);
        discoveryListAdapter = new DiscoveryListAdapter(this, list_middle, discoveryListHandle);
        ls_discovery.setAdapter(discoveryListAdapter);
        ls_discovery.setOnScrollListener(new OnScrollListener() {
            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                switch (scrollState) {
                    // When scrolling stops, each middle item gets flag true, except items whose
                    // index falls inside a window around the visible rows. The updated list then
                    // goes back to the adapter.
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        for (int i = 0; i < list_middle.size(); i++) {
                            list_middle.get(i).flag = true;
                            // Example: firstItem 3 and visibleitem 2 give the bounds (3 + 2 + 1) *
                            // 2 = 12 and (3 - 2) * 2 = 2, so items 3 to 11 get false and all
                            // others true.
                            if (i < (firstItem + visibleitem + 1) * 2 && i > (firstItem - 2) * 2) {
                                list_middle.get(i).flag = false;
                            }
                        }
                        discoveryListAdapter.update(list_middle);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Only records the position; the flags are recomputed once the scroll state
                // becomes idle.
                firstItem = firstVisibleItem;
                visibleitem = visibleItemCount;

            }
        });
    }

    /**
     * Callbacks used by the discovery list adapter for each animated tile. The tile's tag holds
     * its DiscoveryPagerInfo.
     */
    DiscoveryListAdapter.DiscoveryListHandle discoveryListHandle =
            new DiscoveryListAdapter.DiscoveryListHandle() {

                @Override
                public void addImage(View view) {
                    GifMovieView giView = (GifMovieView) view;
                    DiscoveryPagerInfo discoveryPagerInfo = (DiscoveryPagerInfo) giView.getTag();
                    // Built-in data has no files, so the animation comes from a bundled resource
                    // chosen by id; ids outside 1 to 7 leave the view empty.
                    if (init_flag) {
                        switch (discoveryPagerInfo.id) {

                            case 1:
                                giView.setMovieResource(R.drawable.sticker);
                                break;
                            case 2:
                                giView.setMovieResource(R.drawable.ringtones);
                                break;
                            case 3:
                                giView.setMovieResource(R.drawable.matchie);
                                break;
                            case 4:
                                giView.setMovieResource(R.drawable.wallpaper);
                                break;
                            case 5:
                                giView.setMovieResource(R.drawable.chatbackground);
                                break;
                            case 6:
                                giView.setMovieResource(R.drawable.comingsoon);
                                break;
                            case 7:
                                giView.setMovieResource(R.drawable.magazine);
                                break;
                            default:
                                break;
                        }
                    } else {

                        // A server entry plays its file when it exists on disk. Otherwise a
                        // message asks the handler to download it, and the handler retries until
                        // mService is present.
                        File file = new File(discoveryPagerInfo.imgPath);
                        if (file.exists()) {
                            giView.setMovieStream(discoveryPagerInfo.imgPath);
                        } else {
                            Message message = new Message();
                            message.what = HANDLER_DOWNLOAD_DISCOVERY_IMG;
                            message.obj = discoveryPagerInfo;
                            handler.sendMessage(message);
                        }
                    }
                }

                @Override
                public void addClick(View view) {
                    GifMovieView gif = (GifMovieView) view;
                    DiscoveryPagerInfo discoveryPagerInfo = (DiscoveryPagerInfo) gif.getTag();
                    // Tile clicks go through the same DiscoveryOnclick mapping as banner clicks.
                    DiscoveryOnclick(discoveryPagerInfo);
                }
            };
    /**
     * Callbacks used by the banner pager adapter. Bitmaps are kept in a memory cache keyed by
     * imgName and evicted when the pager removes the view.
     */
    DiscoveryPagerAdapter.HandleImage handleImage = new DiscoveryPagerAdapter.HandleImage() {

        @Override
        public void addImage(View view) {
            DiscoveryImageView imgView = (DiscoveryImageView) view;
            DiscoveryPagerInfo discoveryPagerInfo = (DiscoveryPagerInfo) imgView.getTag();
            if (init_flag) {
                // In built-in mode the banner is decoded from resources by id on a cache miss and
                // then stored under its imgName.
                Bitmap bitmap = getBitmapFromMemCache(discoveryPagerInfo.imgName);
                if (bitmap == null) {
                    switch (discoveryPagerInfo.id) {
                        case 1:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.content_update_banner_sept2);
                            break;
                        case 2:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.content_update_banner_sept22);
                            break;
                        case 3:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cool_caterpillar_sticker_event_banner);
                            break;
                        case 4:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dinolove_sticker_event_banner);
                            break;
                        case 5:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newringtonebanner_aug);
                            break;
                        case 6:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.magazine);
                        default:
                            break;
                    }
                    addBitmapToMemoryCache(discoveryPagerInfo.imgName, bitmap);
                }
                if (bitmap != null)
                    imgView.setImageBitmap(bitmap);
            } else {
                // Server mode goes cache first, then the file decoded at up to 960 x 480, then a
                // download request to the service. The view is filled only when a bitmap was
                // found, so a pending download leaves it blank until the adapter is refreshed
                // (showMessageTip type 81).
                Bitmap bitmap = getBitmapFromMemCache(discoveryPagerInfo.imgName);
                if (bitmap == null) {
                    File file = new File(discoveryPagerInfo.imgPath);
                    if (file.exists()) {
                        try {
                            bitmap = Common.LoadBitmapSample(file, 960, 480);
                            if (bitmap != null) {
                                addBitmapToMemoryCache(discoveryPagerInfo.imgName, bitmap);
                            }
                        } catch (IOException e) {
                            // A file that fails to decode is deleted, so a later call asks for a
                            // fresh download instead of failing again.
                            file.delete();
                            e.printStackTrace();
                        }
                    } else {
                        if (mService != null) {
                            mService.downloadDiscoveryMiddle(discoveryPagerInfo);
                        }
                    }
                }
                if (bitmap != null)
                    imgView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void addClick(View view) {
            DiscoveryImageView discoveryImageView = (DiscoveryImageView) view;
            DiscoveryPagerInfo discoveryPagerInfo = (DiscoveryPagerInfo) discoveryImageView.getTag();
            DiscoveryOnclick(discoveryPagerInfo);
        }

        @Override
        public void removeImageView(View v) {
            DiscoveryPagerInfo diInfo = (DiscoveryPagerInfo) v.getTag();
            // Evicts the bitmap when the pager drops the view, so memory use stays close to the
            // number of pages on screen.
            removeBitmap(diInfo.imgName);
        }

    };

    /**
     * Callbacks for the horizontal shortcut bar. Each item view's tag is a PicUnreadItem whose
     * drawable id is both its image and its click target.
     */
    private VideoAndPicBar.HandleImageView mHandleImageView = new VideoAndPicBar.HandleImageView() {

        @Override
        public void addImageView(ImageView view) {
            if (view.getTag() != null) {
                PicUnreadItem item = (PicUnreadItem) view.getTag();
                // An id of 0 means no image, so the background is left unchanged.
                if (item.getPicNum() != 0) {
                    view.setBackgroundResource(item.getPicNum());
                }
            }
        }

        @Override
        public void removeImageView(ImageView view) {
        }

        @Override
        public void onClick(View view, int position) {
            if (view.getTag() != null) {
                PicUnreadItem item = (PicUnreadItem) view.getTag();
                Intent intent;
                // The wallpaper and chat-background tiles open the same catalogue screen; the
                // extra "action" 1 is what selects wallpapers.
                switch (item.getPicNum()) {
                    case R.drawable.sbtn_chatbg:
                        intent = new Intent(MechatEntry.this, CataBgMain.class);
                        startActivity(intent);
                        break;
                    case R.drawable.sbtn_matchie:
                        intent = new Intent(MechatEntry.this, MatchMainActivity.class);
                        startActivity(intent);
                        break;
                    case R.drawable.sbtn_ringtones:
                        startActivity(new Intent(MechatEntry.this, RingtonsAcitivity.class));
                        break;
                    case R.drawable.sbtn_sticker:
                        intent = new Intent(MechatEntry.this, StickerMainActivity.class);
                        startActivity(intent);
                        break;
                    case R.drawable.sbtn_wallpaper:
                        intent = new Intent(MechatEntry.this, CataBgMain.class);
                        intent.putExtra("action", 1);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * 设置底部的小圆点
     *
     * @param selectItems
     */
    private void setImageBackground(int selectItems) {
        // Exactly one dot, the one at selectItems, is highlighted. An index outside the array
        // leaves every dot plain.
        for (int i = 0; i < tips.length; i++) {
            if (i == selectItems) {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
            } else {
                tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
            }
        }
    }

    // page change listener
    class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Maps the endless pager position onto a dot. With 5 banners, position 503 highlights
            // dot 3. The check on len avoids division by zero when there are no banners.
            int len = pageNum;
            if (len > 0) {
                setImageBackground(position % len);
            }
        }
    }

    /**
     * Opens the screen for a discovery entry's action code. Codes 7, 8 and 11 also need a
     * non-empty param: a web address for 7, a package name for 8, a sticker id for 11. Without it
     * they do nothing, and codes not listed are ignored.
     */
    public void DiscoveryOnclick(DiscoveryPagerInfo discoveryPagerInfo) {
        final Intent intent;
        switch (discoveryPagerInfo.action) {
            case 1:
                intent = new Intent(MechatEntry.this, StickerMainActivity.class);
                startActivity(intent);
                break;
            case 2:
                startActivity(new Intent(this, RingtonsAcitivity.class));
                break;
            case 3:
                startActivity(new Intent(this, MatchMainActivity.class));
                break;
            case 4:
                intent = new Intent(MechatEntry.this, CataBgMain.class);
                // Extra "action" 1 opens the catalogue in wallpaper mode; code 5 opens it without
                // the extra.
                intent.putExtra("action", 1);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(MechatEntry.this, CataBgMain.class);
                startActivity(intent);
                break;

            case 7:
                if (discoveryPagerInfo != null && !TextUtils.isEmpty(discoveryPagerInfo.param)) {
                    openBrowser(discoveryPagerInfo.param);
                }
                break;
            case 8:
                if (discoveryPagerInfo != null && !TextUtils.isEmpty(discoveryPagerInfo.param)) {
                    OpenApplication(discoveryPagerInfo.param);
                }
                break;
            case 11:
                if (discoveryPagerInfo != null && !TextUtils.isEmpty(discoveryPagerInfo.param)) {
                    intent = new Intent(this, StickerDetailsActivity.class);
                    intent.putExtra("id", discoveryPagerInfo.param);
                    intent.putExtra("action", 1);
                    startActivity(intent);
                }
            default:
                break;
        }

    }

    /**
     * Hands the address to any activity that handles VIEW. A new task is requested, and failures
     * such as having no matching activity are printed, not thrown.
     */
    private void openBrowser(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches another installed app by package name. Any failure to start it, for example when
     * the package is not installed, is caught and printed.
     */
    private void OpenApplication(String pkgName) {
        if (pkgName == null || pkgName.length() == 0) {
            return;
        }
        try {
            Intent i = getPackageManager().getLaunchIntentForPackage(pkgName);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a chat or preview returns RESULT_OK, only the adapter of the selected tab is
        // refreshed, and only while a current friend is set.
        if (requestCode == REQUEST_CHAT || requestCode == REQUEST_PREVIEW) {
            if(resultCode == RESULT_OK) {

                FriendInfo friendInfo = MeChatApp.mInstance.getCurrFriend();
                if (friendInfo != null) {
                    if (recentAdpter != null) {

                    }
                    if (adpFriend != null) {

                    }
                    if (bottomBarAdpter != null) {
                        int iPos = bottomBarAdpter.getSelect();
                        switch (bottomBarAdpter.getItemRes(iPos)) {
                            case R.drawable.btn_chat:
                                if (recentAdpter != null) {
                                    recentAdpter.notifyDataSetChanged();
                                    isButtonShow();
                                }
                                break;
                            case R.drawable.btn_friend:
                                if (adpFriend != null) {
                                    adpFriend.notifyDataSetChanged();
                                }
                                break;
                        }
                    }
                }
            }
        } else if (requestCode == CREATE_CONTACT) {
            // Removing pending callbacks first keeps one comparison queued even after repeated
            // results. The 200 ms delay runs it shortly after the contacts screen closes.
            handler.removeCallbacks(runNewRunnable);
            handler.postDelayed(runNewRunnable, 200);
        }
    }

    // the recent fragment
    private void showRecentPage() {
        MeChatApp.mInstance.doZippiEventInfo();
        if (recentAdpter == null) {
            recentAdpter = new RecentAdpter(MechatEntry.this, new interfaceAvatarClick() {

                @Override
                public void onAvatarClick(int iIndex) {
                    RecentInfo recentInfo = null;

                    recentInfo = recentAdpter.getItem(iIndex);
                    addFriend(recentInfo);
                    // Avatar taps act only for ordinary numbers with a friend record; special and
                    // lifestyle numbers are ignored. The branches below pick broadcast, friend or
                    // group handling in that order.
                    if (recentInfo.friendInfo != null
                            && !MeChatApp.mInstance.isSpecailNumber(recentInfo.sNumber)
                            && !MeChatApp.mInstance.isLifeStyleNum(recentInfo.sNumber)) {
                        if (BroadcastInfo.isBroadcast(recentInfo.friendInfo.getPhoneNumber())) {
                            // An id of 0 or less means the broadcast has not been resolved yet, so
                            // it is looked up by its string id. If no broadcast is found, the user
                            // sees a toast and nothing opens.
                            if (recentInfo.friendInfo.getID() <= 0) {
                                BroadcastInfo broadcastInfo = MeChatApp.mInstance.getBroadcastBySId(recentInfo.friendInfo.getPhoneNumber());
                                if (broadcastInfo == null) {
                                    MeChatApp.mInstance.showToast(R.string.STR_NO_BROADCAST);
                                    return;
                                } else {
                                    recentInfo.friendInfo.setID(((broadcastInfo.iId)));
                                }
                            }
                            // Members are loaded once and kept on the FriendInfo. An empty member
                            // list shows the same "no broadcast" toast instead of the profile.
                            if (recentInfo.friendInfo.lsBrMember == null) {
                                recentInfo.friendInfo.lsBrMember = MeChatApp.mInstance.getBroadcastMemberById((int) recentInfo.friendInfo.getID());
                            }
                            if (recentInfo.friendInfo.lsBrMember == null || recentInfo.friendInfo.lsBrMember.size() < 1) {
                                MeChatApp.mInstance.showToast(R.string.STR_NO_BROADCAST);
                            } else {
                                BroadcastInfo broadcastInfo = new BroadcastInfo();
                                broadcastInfo.sTitle = recentInfo.friendInfo.getNickName();
                                broadcastInfo.sLetter = recentInfo.friendInfo.getSortLetters();
                                broadcastInfo.iId = (int) (recentInfo.friendInfo.getID());
                                broadcastInfo.sId = recentInfo.friendInfo.getPhoneNumber();
                                broadcastInfo.lsFriend = recentInfo.friendInfo.lsBrMember;
                                // The profile screen reads the broadcast from a static field,
                                // which must be set before it starts.
                                BroadcastInfo.broadcastInfo = broadcastInfo;
                                startActivity(new Intent(MechatEntry.this, BroadcastProfileActivity.class));
                            }
                        } else if (recentInfo.friendInfo.isFriend()) {
                            boolean isChannel = MeChatApp.mInstance.isChannelNumber(recentInfo.friendInfo.getPhoneNumber());
                            boolean isEpub = MeChatApp.mInstance.isEpuNumber(recentInfo.friendInfo.getPhoneNumber());
                            // Channels and e-pub entries are resolved through the service. The
                            // reply arrives later as showMessageTip type 10106, which opens the
                            // matching screen.
                            if (isChannel || isEpub) {
                                if (mService != null) {
                                    ChannelInfo channelInfo = new ChannelInfo();
                                    if (isChannel) {
                                        channelInfo.iId = ChatRecord.getChannelId(recentInfo.friendInfo.getPhoneNumber());
                                    } else {
                                        channelInfo.iId = ChatRecord.getEquId(recentInfo.friendInfo.getPhoneNumber());
                                    }
                                    // Ids below 1 mean the number could not be parsed into a
                                    // channel id, so no request is sent.
                                    if(channelInfo.iId >= 1) {
                                        //store channelicon and channelbanner
                                        channelInfo.sIcon = recentInfo.friendInfo.getIcon();
                                        channelInfo.sBanner = recentInfo.friendInfo.getBanner();
                                        channelInfo.sTitle = recentInfo.friendInfo.getName();
                                        channelInfo.sDescript = recentInfo.friendInfo.getSignature();
                                        MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
                                        // A progress dialog is shown only when the request was
                                        // queued. The 10106 handler hides it.
                                        if (mService.requestChannelProfile(channelInfo, recentInfo.friendInfo)) {
                                            MeChatApp.mInstance.ShowProgressDialog(MechatEntry.this);
                                        }
                                    }
                                }
                            } else {
                                // The user's own record opens their own profile (action 1);
                                // another person opens a read-only profile (action 0).
                                if (MeChatApp.mInstance.isUser(recentInfo.friendInfo)) {
                                    Intent intent = new Intent(MechatEntry.this,
                                            PersonInfoActivity.class);
                                    intent.putExtra("action", 1);
                                    startActivity(intent);
                                } else if (recentInfo.friendInfo.isGroup()) {
                                    MeChatApp.mInstance.setCurrPreview(recentInfo.friendInfo);
                                    Intent intent = new Intent(MechatEntry.this,
                                            FriendView.class);
                                    startActivity(intent);
                                } else {
                                    MeChatApp.mInstance
                                            .setRequestFriend(recentInfo.friendInfo);
                                    Intent intent = new Intent(MechatEntry.this,
                                            PersonInfoActivity.class);
                                    intent.putExtra("action", 0);
                                    startActivity(intent);
                                }
                            }
                        } else if (recentInfo.friendInfo.isGroup()) {
                            // A group the user has not joined as a friend opens its member list
                            // for result, so onActivityResult can refresh the list afterwards.
                            MeChatApp.mInstance.setCurrFriend(recentInfo.friendInfo);
                            Intent intent = new Intent(MechatEntry.this,
                                    GroupMemberListActivity.class);
                            startActivityForResult(intent, REQUEST_PREVIEW);
                        }
                    }
                }

                @Override
                public void onMenuClick(int iAction, RecentInfo recentInfo) {
                    switch (iAction) {
                        case MENU_ACTION_FORBID:
                            if (recentInfo.friendInfo != null) {
                                // Toggle: a blocked friend gets an unblock request to the service,
                                // whose result is type 73. An unblocked friend gets the block
                                // confirmation popup, whose confirm button sends the block
                                // request.
                                boolean flag = recentInfo.friendInfo.isBlocked();
                                if (flag) {
                                    friendInfoBlock = recentInfo.friendInfo;
                                    if (mService != null) {
                                        MeChatApp.mInstance.ShowProgressDialog(MechatEntry.this);
                                        mService.requestUnblock(recentInfo.friendInfo);
                                    }
                                } else {
                                    popuBlock(0, recentInfo);
                                }
                            }
                            break;
                        case MENU_ACTION_TRAN_SETTING:
                            TranslateSetting.friendInfoTrans = recentInfo.friendInfo;
                            Intent intentTrans = new Intent(MechatEntry.this,
                                    TranslateSetting.class);
                            startActivity(intentTrans);
                            break;
                        case MENU_ACTION_DELETE:
                            popuBlock(2, recentInfo);
                            break;
                        default:
                            break;
                    }
                }

            }, this);
            lvHome.setAdapter(recentAdpter);
        } else {
            recentAdpter.UpdateView();
            isButtonShow();
        }
    }

    /**
     * Measures a view before it has been laid out, so its getMeasuredHeight can be read at once. A
     * view without layout params is treated as match-parent width and wrap-content height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The parent spec passed is 0 (unspecified), so match-parent and wrap-content widths are
        // not limited by a parent size; an explicit pixel width becomes exact.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // An explicit positive height is used exactly. For example, lyRecentBanner's height was
        // set to half the screen width in onCreate, so that is its measured height. Otherwise the
        // height is unlimited and the view reports what its content needs.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight,
                    View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /*
     *the friend fragment init
	 */
    private void setFriendPage() {

        etFriend = (EditText) findViewById(R.id.etFriend);
        etFriend.addTextChangedListener(tbxSearch_TextChanged);
        etFriend.setOnTouchListener(txtSearch_OnTouch);
        etFriend.setCompoundDrawablesWithIntrinsicBounds(
                mIconSearchDefault, null, null, null);
        etFriend.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's search action filters and is consumed. Other actions fall
                // through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    /* hide virtual keyboard */
                    MeChatApp.mInstance.HideKeyboard(etFriend);
                    getFilterData(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        lvFriend.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FriendInfo stFriendInfo = adpFriend.getItem(position);
                // Clicks are routed in order: blocked friends get the blocked notice, contacts who
                // are not app users get an SMS invite offer, everyone else opens a chat.
                if (stFriendInfo.isBlocked()) {
                    popuBlock(1, null);
                } else if (!stFriendInfo.isZippiUser()) {
                    popuInviteTips(stFriendInfo);
                } else {
                    MeChatApp.mInstance.setCurrFriend(stFriendInfo);
                    Intent intent = new Intent(MechatEntry.this,
                            ChatActivity.class);
                    startActivityForResult(intent, REQUEST_CHAT);
                }
            }
        });
        lvFriend.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                showFriendPopu(view, adpFriend.getItem(position));
                // Returning true stops the long press from also counting as a click.
                return true;
            }
        });
        lvFriend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /* when scroll listview,hide virtual keyboard */
                MeChatApp.mInstance.HideKeyboard(etFriend);
                // Returns false so the list still scrolls after the keyboard is hidden.
                return false;
            }
        });
        TextView tvDlgFriend = (TextView) findViewById(R.id.tvDlgFriend);
        //customers sider toch
        ChatSideBar sbFriend = (ChatSideBar) findViewById(R.id.sbFriend);
        sbFriend.setTextView(tvDlgFriend);
        sbFriend.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first friend whose sort letter matches the touched letter; -1 means
                // no such friend and the list stays where it is.
                int position = adpFriend.getFirstPosition(s.charAt(0));
                if (position != -1) {
                    lvFriend.setSelection(position);
                }
            }
        });
    }

    /**
     * Creates the friend adapter on the first call that finds a contact list. Later calls push the
     * current lsFriend into the existing adapter. If the list is still null, nothing happens until
     * showMessageTip type 1 calls again.
     */
    private void UpdateFriend() {
        if (adpFriend == null) {
            lsFriend = MeChatApp.mInstance.getContactList();
            if (lsFriend != null) {
                adpFriend = new FriendAdapter(this, lsFriend, new interfaceAvatarClick() {

                    @Override
                    public void onAvatarClick(int iIndex) {
                        // Avatar taps are routed in order: self, group, app user, plain contact. A
                        // plain contact gets the SMS invite offer instead of a profile.
                        FriendInfo friendInfo = adpFriend.getItem(iIndex);
                        if (MeChatApp.mInstance.isUser(friendInfo)) {
                            Intent intent = new Intent(MechatEntry.this,
                                    PersonInfoActivity.class);
                            intent.putExtra("action", 1);
                            startActivity(intent);
                        } else if (friendInfo.isGroup()) {
                            MeChatApp.mInstance.setCurrPreview(friendInfo);
                            Intent intent = new Intent(MechatEntry.this,
                                    FriendView.class);
                            startActivityForResult(intent, REQUEST_PREVIEW);
                        } else if (friendInfo.isZippiUser()) {
                            MeChatApp.mInstance.setRequestFriend(friendInfo);
                            Intent intent = new Intent(MechatEntry.this,
                                    PersonInfoActivity.class);
                            intent.putExtra("action", 0);
                            startActivity(intent);
                        } else {
                            popuInviteTips(friendInfo);
                        }
                    }

                    @Override
                    public void onMenuClick(int iAction, RecentInfo recentInfo) {
                    }

                });
                lvFriend.setAdapter(adpFriend);
            }
        } else {
            adpFriend.updateListView(lsFriend);
        }
    }

    /**
     * When contacts are not loaded yet, only the progress dialog is shown. showMessageTip type 1
     * later fills lsFriend and builds the list.
     */
    private void getFriendSource() {
        lsFriend = MeChatApp.mInstance.getContactList();
        if (lsFriend == null) {
            MeChatApp.mInstance.ShowProgressDialog(this);
        } else {
            UpdateFriend();
        }
    }

    /**
     * An empty filter restores the full list. Otherwise a friend matches when the lower-cased
     * filter is inside the name, the sort letters or the phone number; "an" matches "Daniel".
     * Nothing happens while lsFriend is null.
     */
    private void getFilterData(String sFilter) {
        if (lsFriend != null) {
            ArrayList<FriendInfo> filterDateList = new ArrayList<>();
            if (TextUtils.isEmpty(sFilter)) {
                filterDateList = lsFriend;
            } else {
                String s = sFilter.toLowerCase(Locale.US);
                filterDateList.clear();
                String name, letter;
                for (FriendInfo stInfo : lsFriend) {
                    name = stInfo.getName().toLowerCase(Locale.US);
                    letter = stInfo.getSortLetters().toLowerCase(Locale.US);
                    if (name.contains(s) || letter.contains(s)
                            || stInfo.getPhoneNumber().contains(s)) {
                        filterDateList.add(stInfo);
                    }
                }
            }
            adpFriend.updateListView(filterDateList);
        }
    }

    /**
     * Swaps the clear icon only when the text changes between empty and non-empty. A non-empty
     * change filters at once, and clearing the text reloads the full list.
     */
    private TextWatcher tbxSearch_TextChanged = new TextWatcher() {
        // Tracks whether the field was empty at the last change, so drawables are reset only on a
        // transition rather than on every keystroke.
        private boolean isnull = true;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if (!isnull) {
                    getFriendSource();
                    etFriend.setCompoundDrawablesWithIntrinsicBounds(
                            mIconSearchDefault, null, null, null);
                    isnull = true;
                }
            } else {
                if (isnull) {
                    etFriend.setCompoundDrawablesWithIntrinsicBounds(
                            mIconSearchDefault, null, mIconSearchClear, null);
                    isnull = false;
                }
                getFilterData(etFriend.getText().toString().trim());
            }
        }
    };

    private View.OnTouchListener txtSearch_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // A tap within 48 dp of the right edge, on a non-empty field, clears it. At
                    // density 2 on a 600 px wide field the zone starts past 600 - 96 = 504 px.
                    int curX = (int) event.getX();
                    // touch on the clear icon at the right end clears the text
                    if (curX > v.getWidth() - 48f * getResources().getDisplayMetrics().density
                            && !TextUtils.isEmpty(etFriend.getText())) {
                        etFriend.setText("");
                        MeChatApp.mInstance.HideKeyboard(v);
                        // Input type is set to null while the touch is passed to the EditText, so
                        // the tap moves the cursor without opening the keyboard. The saved type is
                        // then restored.
                        int cacheInputType = etFriend.getInputType();
                        etFriend.setInputType(InputType.TYPE_NULL);
                        etFriend.onTouchEvent(event);
                        etFriend.setInputType(cacheInputType);
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Fills the menu header with the user's name and avatar, using the default friend bitmap when
     * the user has no icon. The views may be null until OpenRightMenu has found them.
     */
    private void updateMenu(User stUser) {
        if (stUser != null) {
            if (tvMenuHead != null) {
                tvMenuHead.setText(stUser.getName());
            }
            if (imgvMenuIcon != null) {
                Bitmap bitmap = Common.getUserBitmap(this, stUser.sIcon);

                if (bitmap == null) {
                    bitmap = MeChatApp.mInstance.getFriendDefaultBg();
                }
                imgvMenuIcon.setImageKeepOld(bitmap);
                imgvMenuIcon.invalidate();
            }
        }
    }

    /**
     * Builds the right menu only once, and only after a user record exists. Later calls, such as
     * those from the menu buttons in onClick, do nothing once rightMenuAdpter is set.
     */
    private void OpenRightMenu() {
        final User stUser = MeChatApp.mInstance.getUser_2();
        if (stUser != null && rightMenuAdpter == null) {
            tvMenuHead = (TextView) findViewById(R.id.tvMenuHead);
            imgvMenuIcon = (CircleImageView) findViewById(R.id.imgvMenuIcon);
            updateMenu(stUser);
            TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
            try {
                PackageManager pManager = getPackageManager();
                String sPackName = getPackageName();
                // The menu shows the version label plus versionName. If the package lookup fails,
                // "1.0.0" is shown instead.
                String sCurrVer = pManager.getPackageInfo(sPackName, 0).versionName;
                sCurrVer = getText(R.string.STR_VER).toString() + sCurrVer;
                tvVersion.setText(sCurrVer);
            } catch (Exception e) {
                e.printStackTrace();
                tvVersion.setText("1.0.0");
            }
            // imgvRecentMenu may not be laid out yet, so this width can be 0. The handler calls
            // updateWidth once the icon has a real width.
            rightMenuAdpter = new RightMenuAdpter(this, imgvRecentMenu.getWidth());
            ListView lvRightMenu = (ListView) findViewById(R.id.lvRightMenu);
            lvRightMenu.setAdapter(rightMenuAdpter);
            LinearLayout llLogout = (LinearLayout) findViewById(R.id.llLogout);
            llLogout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //close all the activity
                    try {

                        // Logout clears the saved account and broadcasts the end action. It resets
                        // the launcher badge unless phoneSystem.isMiuiV6 reports true, then zeroes
                        // the invite count, deletes the user and closes the socket. Last it
                        // finishes the other activities and this one and ends the process, so no
                        // state survives into the next launch.
                        GovernmentPostActivity.saveAccount(MechatEntry.this, null);
                        Intent intent = new Intent();
                        intent.setAction("com.cours360.talk.sinch.end");
                        sendBroadcast(intent);


                        if (!phoneSystem.isMiuiV6()) {
                            ShortcutBadger.with(MechatEntry.this).count(0);
                        }
                        MeChatApp.mInstance.setInviteNewNum(0);
                        MeChatApp.mInstance.DeleteUser();
                        if (mService != null) {
                            mService.SocketClose();
                        }
                        removeAllAcitivityExcept(MechatEntry.this);
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            lvRightMenu.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Menu rows are matched by their icon resource id. The block and group-chat
                    // rows both open the friend management screen.
                    final int iRes = rightMenuAdpter.getItemRes(position);
                    switch (iRes) {
                        case R.drawable.icon_setting:
                            Intent intent = new Intent(MechatEntry.this,
                                    SettingActivity.class);
                            startActivity(intent);
                            break;
                        case R.drawable.icon_invite_friend:
                            intent = new Intent(MechatEntry.this,
                                    InviteActivity.class);
                            startActivity(intent);
                            break;
                        case R.drawable.icon_support:
                            intent = new Intent(MechatEntry.this,
                                    SupportActivity.class);
                            startActivity(intent);
                            break;
                        case R.drawable.icon_compose_sms:
                            // Cleared so the compose screen starts with no preselected recipient.
                            MeChatApp.mInstance.setCurrFriend(null);
                            intent = new Intent(MechatEntry.this,
                                    ComposeSMSActivity.class);
                            startActivity(intent);
                            break;
                        case R.drawable.icon_block:
                        case R.drawable.icon_grpchat:
                            intent = new Intent(MechatEntry.this,
                                    ManageFriendsActivity.class);
                            startActivity(intent);
                            break;
                        case R.drawable.icon_broadcast:
                            startActivity(new Intent(MechatEntry.this, BroadcastListActivity.class));
                            break;
                        case R.drawable.icon_channel_setting:
                            startActivity(new Intent(MechatEntry.this, ChannelSettingActivity.class));
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // Header, fixed title and menu copies of the same control share one branch each, so every
        // visible copy behaves the same.
        int nid = v.getId();
        switch (nid) {
            case R.id.recent_img:
            case R.id.imgvRecentlog:
                MeChatApp.mInstance.setCurrGroupInfo(null);
                startActivity(new Intent(this, GroupNameActivity.class));
                break;
            case R.id.tvUserName:
            case R.id.tvUserSign:
            case R.id.imgvUser:
            case R.id.recent_username:
            case R.id.signature:
            case R.id.llRightMenuTitle:
                Intent intent = new Intent(MechatEntry.this,
                        PersonInfoActivity.class);
                intent.putExtra("action", 1);
                startActivity(intent);
                break;
            case R.id.imgvRecentMenu:
            case R.id.recent_menu:
            case R.id.menu_btn:
                // The keyboard is hidden before the menu slides in, and OpenRightMenu builds the
                // menu if the user record arrived after onCreate.
                MeChatApp.mInstance.HideKeyboard(v);
                menu.showMenu();

                OpenRightMenu();
                break;

            case R.id.btnRingtones:
                startActivity(new Intent(this, RingtonsAcitivity.class));
                break;

            case R.id.btnWallpaper:
                intent = new Intent(MechatEntry.this, CataBgMain.class);
                intent.putExtra("action", 1);
                startActivity(intent);
                break;

            case R.id.btnStickers:
                intent = new Intent(MechatEntry.this, StickerMainActivity.class);
                startActivity(intent);
                break;

            case R.id.btnFromAlbums:
                //去好友
                popupChat.dismiss();
                // "Chat with a friend" switches to the contact page, marks tab 1 as selected and
                // shows the prompt overlay on top.
                showContactPage();
                if (bottomBarAdpter != null) {
                    bottomBarAdpter.setSelect(1);
                }
                showPrompt();
                break;

            case R.id.btnFromCancel:
                //去配对
                popupChat.dismiss();
                startActivity(new Intent(this, MatchMainActivity.class));
                break;
            case R.id.close_prompt:
                popupPrompt.dismiss();
                break;
            case R.id.bt_startChat://开始聊天
                showPopChat();
                break;
            case R.id.imgvBack:
                // The back button's tag decides its role. showContactPage sets BTN_ADD_CONTACT,
                // the lifestyle tab sets BTN_BACK_WEBVIEW, and tag.toString() must parse as an
                // int.
                int flag = Integer.parseInt(v.getTag().toString());
                if (flag == BTN_BACK_WEBVIEW) {
                    if (lifeStyleWebView.canGoBack()) {
                        lifeStyleWebView.goBack();
                    } else {
                        // With no web history left there is nowhere to go back to, so the button
                        // is hidden until onPageFinished shows it again.
                        imgvBack.setVisibility(View.INVISIBLE);
                    }
                } else if (flag == BTN_ADD_CONTACT) {
                    //创建新的联系人
                    intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType("vnd.android.cursor.dir/raw_contact");
                    startActivityForResult(intent, CREATE_CONTACT);
                    // Records the contacts before the user adds one. runNewRunnable later compares
                    // against this snapshot to find the new contact.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lsContactOld == null) {
                                lsContactOld = new ArrayList<>();
                            }
                            synchronized (oLockNewContact) {
                                lsContactOld = getContacts();
                            }
                        }
                    });
                }
                break;
            case R.id.refresh:
                //no need to check if it is network connected, clicking on refresh icon is allowed even if you do not have data connection
                if (mService != null) {
                    MeChatApp.mInstance.ShowProgressDialog(this);
                    // A false return means no sync was started, so no result will close the
                    // dialog; it is hidden after one second instead.
                    if (!mService.SynFriendFromServer(true)) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                MeChatApp.mInstance.HideProgressDialog();
                            }
                        }, 1000);
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction("com.maxitech.mechat.clear.notify");
        sendBroadcast(intent);
        // Clearing the text runs the search watcher, which restores the full friend list if a
        // filter was active.
        etFriend.setText("");
        if (adpFriend != null && lsFriend != null) {
            adpFriend.updateListView(lsFriend);
        }

        if (!MeChatApp.isInit) {
            Common.LogEx("No data after crash,Fixed by alex");
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else {
            menu.showContent();
            User stUser = MeChatApp.mInstance.getUser_2();
            if (stUser == null) {
                finish();
            } else {
                if (bottomBarAdpter != null) {
                    int iPos = bottomBarAdpter.getSelect();
                    switch (bottomBarAdpter.getItemRes(iPos)) {
                        case R.drawable.btn_chat:
                            showRecentPage();
                            break;
                        case R.drawable.btn_friend:
                            if (adpFriend != null) {
                                adpFriend.notifyDataSetChanged();
                            }
                            break;
                    }
                    // UpdateUser decrements iUpdateCount first, so the check below sees the
                    // decremented value. When it reaches 0, name and signature are rewritten from
                    // the user record.
                    UpdateUser();
                    if (stUser.iUpdateCount > 0) {
                        updateMenu(stUser);
                    } else {
                        updateText(stUser);
                        updateMenu(stUser);
                        tvUserName.setOnClickListener(this);
                        tvUserSign.setOnClickListener(this);
                    }
                    showApkUpdate();
                    // The share screen, when needed, takes priority; the nickname prompt and badge
                    // refresh then wait for a later resume.
                    if(ShareActivity.isNeedShare()){
                        startActivity(new Intent(this, ShareActivity.class));
                    }else{
                        CheckNickname();
                        UpdateMenuCircle();
                    }

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish after super ends this activity even in cases where the default back handling
        // would not.
        super.onBackPressed();
        finish();
    }


    @Override
    public void receivedCallback(Object msg) {
        if (bottomBarAdpter != null) {
            int iPos = bottomBarAdpter.getSelect();
            switch (bottomBarAdpter.getItemRes(iPos)) {
                case R.drawable.btn_chat:
                    if (recentAdpter != null) {
                        recentAdpter.UpdateView();
                        isButtonShow();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean showMessageTip(int iType, Object msg) {
        MeChatApp.mInstance.HideProgressDialog();
        if (iType == 1) {
            MeChatApp.mInstance.HideProgressDialog();
            lsFriend = MeChatApp.mInstance.getContactList();
            UpdateFriend();
        } else if (iType == 3
                || iType == 4) {
            MeChatApp.mInstance.HideProgressDialog();
            // Returns before reading the tab if the grid adapter is not built yet.
            if (bottomBarAdpter == null) {
                return true;
            }
            int iPos = bottomBarAdpter.getSelect();
            switch (bottomBarAdpter.getItemRes(iPos)) {
                case R.drawable.btn_chat:
                    if (recentAdpter != null) {
                        recentAdpter.notifyDataSetChanged();
                        isButtonShow();
                    }
                    break;
                case R.drawable.btn_friend:
                    if (adpFriend != null) {
                        adpFriend.notifyDataSetChanged();
                    }
                    break;
            }
        } else if (iType == 8 || iType == 39) {
            UpdateUser();
        } else if (iType == 6) {
            UpdateUser();
            updateMenu(MeChatApp.mInstance.getUser_2());
        } else if (iType == 9) {
            User stUser = MeChatApp.mInstance.getUser_2();
            if (stUser != null) {
                updateText(stUser);
                return true;
            }
            return false;
        } else if (iType == 10) {
            MeChatApp.mInstance.HideProgressDialog();
            // Type 10 is the nickname save result, so the nickname dialog is closed here before
            // the new name is shown.
            if (popupNickname != null) {
                popupNickname.dismiss();
            }
            User stUser = MeChatApp.mInstance.getUser_2();
            if (stUser != null) {
                updateText(stUser);
                if (tvMenuHead != null) {
                    tvMenuHead.setText(stUser.getName());
                }
                return true;
            }
            return false;
        } else if (26 == iType) {
            if (bottomBarAdpter == null) {
                return true;
            }
            int iPos = bottomBarAdpter.getSelect();
            // The event info is refreshed before redrawing, so the recent adapter shows current
            // event entries.
            MeChatApp.mInstance.doZippiEventInfo();
            switch (bottomBarAdpter.getItemRes(iPos)) {
                case R.drawable.btn_chat:
                    if (recentAdpter != null) {
                        recentAdpter.notifyDataSetChanged();
                        isButtonShow();
                    }
                    break;
            }
            return true;
        } else if (28 == iType) {
            showApkUpdate();
        } else if (29 == iType) {
            MeChatApp.mInstance.HideProgressDialog();
        } else if (81 == iType) {
            // A downloaded banner or tile image has arrived; redrawing lets the adapters pick up
            // the file from disk.
            if (discoveryPagerAdapter != null)
                discoveryPagerAdapter.notifyDataSetChanged();
        } else if (82 == iType) {
            if (discoveryListAdapter != null)
                discoveryListAdapter.notifyDataSetChanged();
        } else if (83 == iType) {
            //get the json and analytical to the UI
            init_imes_discovery();
        }
        return true;
    }

    /**
     * Reads the cached discovery json file and shows its banners.
     */
    private void init_imes_discovery() {
        // Reads the cached discovery JSON and sends its banner entries to discovery_view. Every
        // key is optional here: a missing key leaves the field at its default. A missing file or
        // invalid JSON leaves the view unchanged, and the middle array is not read into any list.
        File file = new File(DiscoveryPagerInfo.fileDirString,
                DiscoveryPagerInfo.jsonFileName);
        if (file.exists()) {
            String json = null;
            Scanner scanner = null;
            StringBuilder buffer = new StringBuilder();
            try {
                scanner = new Scanner(file, "utf-8");
                while (scanner.hasNextLine()) {
                    buffer.append(scanner.nextLine());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
            json = buffer.toString();
            try {
                JSONObject jsonObject = new JSONObject(json);
                List<Object> list = new ArrayList<Object>();
                if (jsonObject.has("banner")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("banner");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        DiscoveryPagerInfo discoveryPagerInfo = new DiscoveryPagerInfo();
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        if (jObject.has("id"))
                            discoveryPagerInfo.id = jObject.getInt("id");
                        if (jObject.has("title"))
                            discoveryPagerInfo.title = jObject.getString("title");
                        if (jObject.has("image"))
                            discoveryPagerInfo.imgUrl = jObject.getString("image");
                        if (jObject.has("action")) {
                            // "action" is a nested object with its own "action" code and "param";
                            // DiscoveryOnclick needs both.
                            JSONObject object = jObject.getJSONObject("action");
                            if (object.has("action"))
                                discoveryPagerInfo.action = object.getInt("action");
                            if (object.has("param"))
                                discoveryPagerInfo.param = object.getString("param");
                        }
                        list.add(discoveryPagerInfo);
                    }
                    // The handleImage callbacks are attached with the list, so discovery_view can
                    // load and click banners through the same cache and action mapping as the
                    // pager.
                    discovery_view.updateHead(list);
                    discovery_view.setHandleImage(handleImage);
                }
                if (jsonObject.has("middle")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("middle");
                    for (int i = 0; i < jsonArray.length(); i++) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    private void parseDiscoveryJson(String json) {
        if (list_banner != null)
            list_banner.clear();
        else list_banner = new ArrayList<DiscoveryPagerInfo>();
        if (list_middle != null)
            list_middle.clear();
        else
            list_middle = new ArrayList<DiscoveryPagerInfo>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString returns the text of an array or object value too, so this accepts either a
            // real array or a string that holds one.
            JSONArray jsonArray_banner = new JSONArray(jsonObject.getString("banner"));
            JSONArray jsonArray_middle = new JSONArray(jsonObject.getString("middle"));
            JSONObject jobject;
            for (int i = 0; i < jsonArray_banner.length(); i++) {
                jobject = (JSONObject) jsonArray_banner.get(i);
                DiscoveryPagerInfo discoveryPagerInfo = new DiscoveryPagerInfo();
                discoveryPagerInfo.id = jobject.getInt("id");
                discoveryPagerInfo.imgUrl = jobject.getString("image");
                // The file name is taken from the image address and imgPath is derived from it.
                // The image callbacks use imgName as the cache key and imgPath as the file to
                // load.
                discoveryPagerInfo.imgName = Common.getNameFromeUrl(discoveryPagerInfo.imgUrl);
                discoveryPagerInfo.setImgPath(discoveryPagerInfo.imgName);
                JSONObject jObject2 = new JSONObject(jobject.getString("action"));
                discoveryPagerInfo.action = jObject2.getInt("action");
                discoveryPagerInfo.param = jObject2.getString("param");
                list_banner.add(discoveryPagerInfo);
            }
            for (int i = 0; i < jsonArray_middle.length(); i++) {
                JSONObject jObject = (JSONObject) jsonArray_middle.get(i);
                DiscoveryPagerInfo discoveryPagerInfo = new DiscoveryPagerInfo();
                discoveryPagerInfo.id = jObject.getInt("id");
                discoveryPagerInfo.imgUrl = jObject.getString("image");
                discoveryPagerInfo.imgName = Common.getNameFromeUrl(discoveryPagerInfo.imgUrl);
                discoveryPagerInfo.setImgPath(discoveryPagerInfo.imgName);
                JSONObject jObject2 = new JSONObject(jObject.getString("action"));
                discoveryPagerInfo.action = jObject2.getInt("action");
                discoveryPagerInfo.param = jObject2.getString("param");
                discoveryPagerInfo.title = jObject.getString("title");
                list_middle.add(discoveryPagerInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        init_flag = false;
    }

    @Override
    public boolean showMessageTip(int iType, int iState, Object msg) {
        switch (iType) {
            case 72:
                if (msg == null) {
                    return false;
                }
                MeChatApp.mInstance.HideProgressDialog();
                if (iState == 1) {
                    FriendInfo info = (FriendInfo) msg;
                    // Only the friend the pending request was sent for is updated; a result for
                    // another number just redraws the lists.
                    if (friendInfoBlock != null
                            && friendInfoBlock.getPhoneNumber().equals(info.getPhoneNumber())) {
                        friendInfoBlock.setBlocked(true);
                    }
                    if (recentAdpter != null) {
                        recentAdpter.notifyDataSetChanged();
                        isButtonShow();
                    }
                    if (adpFriend != null) {
                        adpFriend.notifyDataSetChanged();
                    }
                    // The "blocked" notice appears 500 ms after success, after the progress dialog
                    // has closed.
                    handler.postDelayed(runnablePopuDelay, 500);
                } else {
                    MeChatApp.mInstance.showToast(R.string.STR_BLOCK_FAILED);
                }
                break;
            case 73:
                if (msg == null) {
                    return false;
                }
                MeChatApp.mInstance.HideProgressDialog();
                if (iState == 1) {
                    FriendInfo info = (FriendInfo) msg;
                    if (friendInfoBlock != null
                            && friendInfoBlock.getPhoneNumber().equals(info.getPhoneNumber())) {
                        friendInfoBlock.setBlocked(false);
                    }
                    if (recentAdpter != null) {
                        recentAdpter.notifyDataSetChanged();
                        isButtonShow();
                    }
                    if (adpFriend != null) {
                        adpFriend.notifyDataSetChanged();
                    }
                } else {
                    MeChatApp.mInstance.showToast(R.string.STR_UNBLOCK_FAILED);
                }
                break;
            case 75:
                MeChatApp.mInstance.HideProgressDialog();
                if (recentAdpter != null) {
                    recentAdpter.UpdateView();
                    isButtonShow();
                }
                if (adpFriend != null) {
                    adpFriend.updateListView(MeChatApp.mInstance
                            .getContactList());
                }
                break;
            case 80:
                if (iState == 31) {
                    UpdateMenuCircle();
                    rightMenuAdpter.notifyDataSetChanged();
                }
                break;
            case 10106:
                if (iState == 0) {
                    if (msg == null) {
                        return true;
                    }
                    ChannelInfo channelInfo = MeChatApp.mInstance.getCurrChannelInfo();
                    FriendInfo friendInfo = (FriendInfo) msg;
                    // A reply for a channel other than the one last requested is ignored, so only
                    // the latest tap opens a screen.
                    if (channelInfo == null || channelInfo.iId != friendInfo.iGroupChannelId) {
                        return true;
                    }
                    channelInfo.sGroupId = friendInfo.getPhoneNumber();
                    //update the channelicon and channelbanner
                    channelInfo.sIcon=friendInfo.getIcon();
                    channelInfo.sBanner=friendInfo.getBanner();
                    channelInfo.sTitle = friendInfo.getName();
                    channelInfo.sDescript = friendInfo.getSignature();
                    channelInfo.iCategroy = friendInfo.iCategroy;
                    channelInfo.iOwnId = friendInfo.iOwnId;
                    // A positive iChannelId opens the member list for result. Otherwise channel
                    // details open, with the default icon and banner chosen from the category.
                    if (friendInfo.iChannelId > 0) {
                        MeChatApp.mInstance.setCurrFriend((FriendInfo) msg);
                        Intent intent = new Intent(MechatEntry.this,
                                GroupMemberListActivity.class);
                        startActivityForResult(intent, REQUEST_CHAT);
                    } else {
                        channelInfo.default_profile = GovernmentAdapter.getDefaultIcon(channelInfo.iCategroy);
                        channelInfo.default_banner = GovernmentAdapter.getDefaultBanner(channelInfo.iCategroy);
                        MeChatApp.mInstance.setCurrChannelInfo(channelInfo);
                        Intent intent = new Intent(MechatEntry.this, GovermentNextActivity.class);
                        startActivity(intent);
                    }
                } else {
                    MeChatApp.mInstance.showToast(R.string.STR_GET_CHANNEL_INFO_FAIL);
                }
                MeChatApp.mInstance.HideProgressDialog();
                break;
            case 10040:
                if (msg != null) {
                    FriendInfo friendInfo = (FriendInfo) msg;
                    // Contacts who are not app users get an invite SMS queued through the
                    // ADD_CONTACT handler message.
                    if (!friendInfo.isZippiUser()) {
                        Message message = new Message();
                        message.what = ADD_CONTACT;
                        message.obj = friendInfo;
                        handler.sendMessage(message);

                    }
                }
                break;
            case 10051:
                if (msg != null) {
                    FriendInfo friendInfo = (FriendInfo) msg;

                    boolean flag = false;
                    // Checks the blocked list by customer id or phone number and marks the friend
                    // blocked on a match. The profile screen receives the result through
                    // PersonInfoActivity.isBlock.
                    if (MeChatApp.mInstance.getBlockedList() != null &&
                            MeChatApp.mInstance.getBlockedList().size() > 0) {

                        for (FriendInfo friendInfo2 : MeChatApp.mInstance
                                .getBlockedList()) {
                            if (friendInfo.getCustomerID() == friendInfo2.getCustomerID()
                                    || friendInfo.getPhoneNumber().equals(friendInfo2.getPhoneNumber())) {
                                friendInfo.setBlocked(true);
                                flag = true;
                            }
                        }
                    }
                    if (friendInfo != null) {
                        int iId = 0;
                        boolean bFound = false;
                        ArrayList<FriendInfo> lsFriendInfos = MeChatApp.mInstance.getContactList();
                        Intent intent;
                        // Searches the contact list for this person so the name saved in contacts
                        // is shown. Entries with customer id -1 are matched by phone number,
                        // ignoring case; the others by customer id.
                        for (int i = 0; lsFriendInfos != null && i < lsFriendInfos.size(); i++) {
                            final FriendInfo friendInfoNew = lsFriendInfos.get(i);
                            iId = friendInfoNew.getCustomerID();
                            if (iId == -1) {
                                if (friendInfoNew.getPhoneNumber().equalsIgnoreCase(friendInfo.getPhoneNumber())) {
                                    bFound = true;
                                    friendInfo.setName(friendInfoNew.getName());
                                    break;
                                }
                            } else if (iId == friendInfo.getCustomerID()) {
                                bFound = true;
                                friendInfo.setName(friendInfoNew.getName()); // 显示人的备注
                                break;
                            }
                        }
                        User stUser = MeChatApp.mInstance.getUser_2();
                        // The user's own id opens their own profile. The break then leaves the
                        // switch and skips the steps below.
                        if (stUser != null && stUser.iId == (friendInfo.getCustomerID())) {
                            //简介界面
                            intent = new Intent(this, PersonInfoActivity.class);
                            intent.putExtra("action", 1);
                            startActivity(intent);

                            break;
                        }

                        intent = new Intent(MechatEntry.this, PersonInfoActivity.class);

                        // The profile's "action" extra tells PersonInfoActivity the relation: 0
                        // saved contact, 3 known through getFriendByID(2, ...), 4 unknown person.
                        if (!bFound) {
                            FriendInfo friendInfo2 = MeChatApp.mInstance.getFriendByID(2, friendInfo.getCustomerID());
                            if (friendInfo2 != null) {
                                intent.putExtra("action", 3);
                            } else {
                                friendInfo2 = new FriendInfo();
                                intent.putExtra("action", 4);
                            }
                        } else {
                            // A found contact gets its icon copied from the match file folder into
                            // the friend icon location, unless a copy is already there.
                            copyIcon(friendInfo.getIcon());

                            intent.putExtra("action", 0);
                        }
                        PersonInfoActivity.isBlock = flag;
                        MeChatApp.mInstance.setRequestFriend(friendInfo);
                        startActivity(intent);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Copies an icon file only when the address yields a non-empty name, the target does not exist
     * yet and the source does. Copy errors are printed and ignored.
     */
    private void copyIcon(String sIcon) {
        String sName = Common.getNameFromeUrl(sIcon);
        if (sName != null && sName.length() >= 1) {
            String sDes = FriendInfo.getFriendIcon(sName);
            File fileDes = new File(sDes);
            if (!fileDes.exists()) {
                File fileSrc = new File(MatchFriendInfo.fileDirString, sName);
                if (fileSrc.exists()) {
                    try {
                        Common.copyFile(fileSrc, fileDes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Long-press menu for a friend: item 0 blocks or unblocks depending on the current state, item
     * 1 opens translation settings. The friend travels in the popup's tag, so the listener uses
     * the friend the popup was last shown for.
     */
    private void showFriendPopu(View view, FriendInfo friendInfo) {
        quickFriend = new QuickAction3D(MechatEntry.this, 0);
        String sText;
        if (friendInfo.isBlocked()) {
            sText = getText(R.string.STR_FORUNBID).toString();
            ActionItem actionItem = new ActionItem(0, sText, null);
            quickFriend.AddActionItem(actionItem);
        } else {
            sText = getText(R.string.STR_FORBID).toString();
            ActionItem actionItem = new ActionItem(0, sText, null);
            quickFriend.AddActionItem(actionItem);
        }
        sText = getText(R.string.STR_TRAN_SETTING).toString();
        ActionItem actionItem = new ActionItem(1, sText, null);
        quickFriend.AddActionItem(actionItem);
        quickFriend
                .setOnActionItemClickListener(new QuickActionBase.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickActionBase paramQuickActionBase,
                                            int position, int iActionItemID) {
                        Object object = quickFriend.getTag();
                        if (object instanceof FriendInfo) {
                            FriendInfo friendInfo = (FriendInfo) object;
                            switch (iActionItemID) {
                                case 0:
                                    boolean flag = friendInfo.isBlocked();
                                    if (flag) {
                                        friendInfoBlock = friendInfo;
                                        if (mService != null) {
                                            MeChatApp.mInstance
                                                    .ShowProgressDialog(MechatEntry.this);
                                            mService.requestUnblock(friendInfo);
                                        }
                                    } else {
                                        // Blocking from the friend list uses action 3, so
                                        // popuBlock reads a FriendInfo from its tag instead of a
                                        // RecentInfo.
                                        popuBlock(3, friendInfo);
                                    }
                                    break;
                                case 1:
                                    TranslateSetting.friendInfoTrans = friendInfo;
                                    Intent intent = new Intent(MechatEntry.this,
                                            TranslateSetting.class);
                                    startActivity(intent);
                                    break;
                            }
                        }
                    }
                });
        quickFriend.setTag(friendInfo);
        quickFriend.Show(view);
    }

    /**
     * 添加好友
     */
    public static void addFriend(RecentInfo recentInfo) {
        if (recentInfo.friendInfo == null) {
            boolean bFound = false;
            ArrayList<FriendInfo> lsFriendList = MeChatApp.mInstance.getFriendList();
            FriendInfo friendInfo;
            for (int i = 0; i < lsFriendList.size(); i++) {
                friendInfo = lsFriendList.get(i);
                if (recentInfo.sNumber.equals(friendInfo.getPhoneNumber())) {
                    recentInfo.friendInfo = friendInfo;
                    bFound = true;
                    break;
                }
            }

            if (!bFound) {
                friendInfo = new FriendInfo();
                friendInfo.setPhoneNumber(recentInfo.sNumber);
                friendInfo.setSrcNumber(recentInfo.sNumber, true);
                friendInfo.setSortLetters("#");
                recentInfo.friendInfo = friendInfo;
                MeChatApp.mInstance.replaceFriendRecord(friendInfo);
            }
        }
    }


    /**
     * Popup menu for a recent entry, with block/unblock, translation settings and delete items,
     * plus an add-to-contacts item that is hidden for groups. addFriend runs first so friendInfo
     * is not null when isBlocked is read.
     */
    private void showTextMenu(View view, final RecentInfo recentInfo) {
        addFriend(recentInfo);
        quickAction3D = new QuickAction3D(MechatEntry.this, 0);

        if (recentInfo.friendInfo.isBlocked()) {// if is Blocked&&Unblock
            String sText = getText(R.string.STR_FORUNBID).toString();
            ActionItem actionItem = new ActionItem(ACTION_ID_BLOCK, sText, null);
            quickAction3D.AddActionItem(actionItem);
        } else {// If not,Blocked
            String sText = getText(R.string.STR_FORBID).toString();
            ActionItem actionItem = new ActionItem(ACTION_ID_BLOCK, sText, null);
            quickAction3D.AddActionItem(actionItem);
        }
        String sText = getText(R.string.STR_TRAN_SETTING).toString();
        ActionItem actionItem = new ActionItem(ACTION_ID_BLOCKED, sText, null);
        quickAction3D.AddActionItem(actionItem);
        sText = getText(R.string.STR_DELETE).toString();
        actionItem = new ActionItem(ACTION_ID_DELETE, sText, null);
        quickAction3D.AddActionItem(actionItem);
        quickAction3D.setOnActionItemClickListener(new QuickActionBase.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickActionBase paramQuickActionBase, int position, int iActionItemID) {
                Object object = quickAction3D.getTag();
                if (object instanceof RecentInfo) {
                    RecentInfo recentInfo = (RecentInfo) object;
                    switch (iActionItemID) {
                        case ACTION_ID_BLOCK:
                            if (recentInfo.friendInfo != null) {
                                boolean flag = recentInfo.friendInfo.isBlocked();
                                // Unblocking from this menu is done locally through setBlock and a
                                // redraw; no service request is sent.
                                if (flag) {// if is Blocked&&Unblock
                                    recentInfo.friendInfo.setBlocked(false);
                                    MeChatApp.mInstance.setBlock(recentInfo.friendInfo, false);
                                    recentAdpter.notifyDataSetChanged();
                                    isButtonShow();
                                } else {
                                    popuBlock(0, recentInfo);
                                }
                            }
                            break;
                        case ACTION_ID_BLOCKED:
                            TranslateSetting.friendInfoTrans = recentInfo.friendInfo;
                            Intent intentTrans = new Intent(MechatEntry.this,
                                    TranslateSetting.class);
                            startActivity(intentTrans);
                            break;
                        case ACTION_ID_DELETE:
                            popuBlock(2, recentInfo);
                            break;
                        case ACTION_ID_BLOCK_FRIED:
                            //增加好友，或提示已经是好友
                            ArrayList<FriendInfo> lsContact = MeChatApp.mInstance.getContactList();
                            if (lsContact != null) {
                                // An entry whose number is already in the contact list only shows
                                // a toast and is not added again.
                                boolean bHaveAdd = false;
                                for (FriendInfo friendInfo : lsContact) {
                                    if (friendInfo.getPhoneNumber().equals(
                                            recentInfo.sNumber)) {
                                        MeChatApp.mInstance
                                                .showToast(R.string.STR_HAVE_ADD);
                                        bHaveAdd = true;
                                        break;
                                    }
                                }

                                if (!bHaveAdd) {
                                    String PhoneNumber = recentInfo.sNumber;
                                    User stUser = MeChatApp.mInstance.getUser_2();

                                    if (stUser != null) {
                                        String sCode = stUser.sCode;
                                        if (sCode.startsWith("+")) {
                                            sCode.substring(1);
                                        }
                                        // When the number starts with the user's country code, the
                                        // code is removed; otherwise "+" is added. With code "44",
                                        // "447700900000" becomes "7700900000" and "15550100"
                                        // becomes "+15550100".
                                        if (PhoneNumber.startsWith(sCode)) {
                                            PhoneNumber = PhoneNumber.substring(sCode
                                                    .length());
                                        } else {
                                            PhoneNumber = "+" + PhoneNumber;
                                        }
                                    } else {
                                        PhoneNumber = "+" + PhoneNumber;
                                    }
                                    try {
                                        // The system contact is written first. The in-memory
                                        // contact list is updated only if that write does not
                                        // throw, so a failure shows the fail toast and changes
                                        // nothing.
                                        MechatEntry.this.testAddContact(PhoneNumber, PhoneNumber);
                                        if (recentInfo.friendInfo == null) {
                                            FriendInfo friendInfo = new FriendInfo();
                                            friendInfo.setPhoneNumber(recentInfo.sNumber);
                                            friendInfo.setSrcNumber(recentInfo.sNumber, true);
                                            friendInfo.setSortLetters("#");
                                            recentInfo.friendInfo = friendInfo;
                                            lsContact.add(recentInfo.friendInfo);
                                            MeChatApp.mInstance.replaceFriendRecord(friendInfo);
                                        } else {
                                            lsContact.add(recentInfo.friendInfo);
                                        }
                                        MeChatApp.mInstance.showToast(R.string.STR_ADD_SUCC);
                                    } catch (Exception e) {
                                        MeChatApp.mInstance.showToast(R.string.STR_ADD_FAIL);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        if (recentInfo.friendInfo.isGroup()) {
            quickAction3D.setVisible(ACTION_ID_BLOCK_FRIED, false);
        } else {
            quickAction3D.setVisible(ACTION_ID_BLOCK_FRIED, true);
        }
        quickAction3D.setTag(recentInfo);
        quickAction3D.Show(view);
    }

    private Runnable runnablePopuDelay = new Runnable() {
        @Override
        public void run() {
            // Shows the "blocked" notice after a successful block; posted with a delay from the
            // type 72 handler.
            popuBlock(ACTION_ID_BLOCKED, null);
        }
    };

    /**
     * Shows one confirmation dialog, built once and reused. Each call sets its title, text,
     * buttons, action id and tag. The click listener reads the action id and tag when clicked, so
     * it acts on the latest call. Unknown action ids return before anything is shown.
     */
    private void popuBlock(int iActionId, Object object) {
        if (popuTips == null) {
            popuTips = new PopuDialog(this);
            popuTips.setPopuIcon(0);
            popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                @Override
                public void onClick(boolean bLeft) {
                    // Only the left (confirm) button acts; cancel and the single OK of the
                    // "blocked" notice do nothing.
                    if (bLeft) {
                        int iAction = popuTips.getActionId();
                        switch (iAction) {
                            case ACTION_ID_BLOCK:
                                RecentInfo recentInfo = (RecentInfo) popuTips
                                        .getTag();
                                if (recentInfo.friendInfo != null) {
                                    friendInfoBlock = recentInfo.friendInfo;
                                    if (mService != null) {
                                        MeChatApp.mInstance
                                                .ShowProgressDialog(MechatEntry.this);
                                        mService.requestBlock(recentInfo.friendInfo);
                                    }
                                }
                                break;
                            case ACTION_ID_DELETE:
                                recentInfo = (RecentInfo) popuTips.getTag();
                                //delete recents  need to delete chat data and chat line
                                if (recentInfo != null
                                        && !TextUtils.isEmpty(recentInfo.sNumber)) {
                                    // Deleting a recent entry removes the record, then its chat
                                    // log. The current chat record is reused when it is for the
                                    // same number; otherwise a temporary record is opened for this
                                    // user and closed after deleting.
                                    MeChatApp.mInstance
                                            .DeleteRecentRecord(recentInfo.sNumber);
                                    recentAdpter.notifyDataSetChanged();
                                    isButtonShow();
                                    //Recently contacted delete records
                                    ChatRecord chatRecord = MeChatApp.mInstance
                                            .getChatRecord();

                                    if (chatRecord != null && !TextUtils.isEmpty(
                                            chatRecord.getChatNumber())
                                            && chatRecord.getChatNumber().equals(
                                            recentInfo.sNumber)) {
                                        chatRecord.deleteAll(recentInfo.sNumber); //delete recent chat log
                                    } else {
                                        User sUser = MeChatApp.mInstance.getUser_2();
                                        if (sUser != null) {
                                            ChatRecord chatRecord1 = new ChatRecord(
                                                    sUser.sNumber, recentInfo.sNumber);
                                            chatRecord1.deleteAll(recentInfo.sNumber);
                                            chatRecord1.Close();
                                        }
                                    }
                                }
                                break;
                            case ACTION_ID_BLOCK_FRIED:
                                FriendInfo friendInfo = (FriendInfo) popuTips.getTag();
                                if (friendInfo != null) {
                                    friendInfoBlock = friendInfo;
                                    if (mService != null) {
                                        MeChatApp.mInstance
                                                .ShowProgressDialog(MechatEntry.this);
                                        mService.requestBlock(friendInfo);
                                    }
                                }
                                break;
                            case ACTION_ID_BLOCKED:
                                break;
                        }
                    }
                }
            });
        }
        int iTitle, iTips;
        switch (iActionId) {
            case ACTION_ID_BLOCK:
            case ACTION_ID_BLOCK_FRIED:
                iTitle = R.string.STR_BLOCK;
                iTips = R.string.STR_BLOCK_TIPS;
                popuTips.setPopuIconType(4);
                popuTips.setPopuButton(R.string.STR_BLOCK,
                        R.string.STR_CANCEL);
                break;
            case ACTION_ID_BLOCKED:
                iTitle = R.string.STR_BLOCKED;
                iTips = R.string.STR_BLOCKED_TIPS;
                popuTips.setPopuIconType(2);
                popuTips.setPopuButton(R.string.STR_OK, -1);
                break;
            case ACTION_ID_DELETE:
                iTitle = R.string.STR_RECENT_DEL_TITLE;
                //不能删除群聊的tips
                RecentInfo recentInfo = (RecentInfo) object;
                // Group conversations get a different warning text, but the same delete action.
                if (MeChatApp.mInstance.isGroupNumber(recentInfo.sNumber)) {
                    iTips = R.string.STR_DELETE_GROUP_CHAT;
                } else {
                    iTips = R.string.STR_RECENT_DEL;
                }
                popuTips.setPopuIconType(3);
                popuTips.setPopuButton(
                        R.string.STR_DELETE,
                        R.string.STR_CANCEL);
                break;

            default:
                return;
        }
        popuTips.setPopuTitle(iTitle);
        popuTips.setTag(object);
        popuTips.setActionId(iActionId);
        popuTips.setPopuText(iTips);
        popuTips.show();
    }

    /**
     * Adds a system contact in three inserts. An empty raw contact gives the id, then a name row
     * and a mobile phone row reference that id.
     */
    public void AddContact(String name, String number) {
        ContentValues values = new ContentValues();
        //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
        Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);
        //往data表入姓名数据
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);//内容类型
        values.put(StructuredName.GIVEN_NAME, name);
        getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
        //往data表入电话数据
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Adds a system contact in one batch. Each data row refers back to the raw contact created by
     * operation 0 (index), so they attach to that new contact. Value "2" is the mobile phone type.
     * Any failure is thrown to the caller.
     */
    public void testAddContact(String sName, String sNumber) throws Exception {
        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        ContentResolver resolver = getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        int index = operations.size();
        ContentProviderOperation op1 = ContentProviderOperation.newInsert(uri)
                .withValue("account_name", null).build();
        operations.add(op1);
        uri = Uri.parse("content://com.android.contacts/data");
        ContentProviderOperation op2 = ContentProviderOperation.newInsert(uri)
                .withValueBackReference("raw_contact_id", index)
                .withValue("mimetype", "vnd.android.cursor.item/name")
                .withValue("data2", sName).build();
        operations.add(op2);
        ContentProviderOperation op3 = ContentProviderOperation.newInsert(uri)
                .withValueBackReference("raw_contact_id", index)
                .withValue("mimetype", "vnd.android.cursor.item/phone_v2")
                .withValue("data1", sNumber).withValue("data2", "2").build();
        operations.add(op3);

        ContentProviderOperation op4 = ContentProviderOperation.newInsert(uri)
                .withValueBackReference("raw_contact_id", index)
                .withValue("mimetype", "vnd.android.cursor.item/email_v2")
                .withValue("data1", "").withValue("data2", "2").build();
        operations.add(op4);
        resolver.applyBatch("com.android.contacts", operations);
    }

    /**
     * Asks for a nickname when the user has none (null or empty).
     */
    void CheckNickname() {
        User stUser = MeChatApp.mInstance.getUser_2();
        if (stUser != null) {
            if (stUser.sNickname == null || stUser.sNickname.length() == 0) {
                popuAddNickname();
            }
        }
    }

    /**
     * Shows the user's avatar, banner, name and signature in the header, with defaults for a
     * missing avatar or banner. Each call lowers iUpdateCount by one, never below 0. Without a
     * user it shows the default avatar and "unknown" texts.
     */
    public void UpdateUser() {
        final User stUser = MeChatApp.mInstance.getUser_2();
        if (stUser != null) {
            if (stUser.iUpdateCount > 0) {
                stUser.iUpdateCount--;
            } else {
                stUser.iUpdateCount = 0;
            }
            Bitmap bitmap = Common.getUserBitmap(this, stUser.sIcon);
            if (bitmap == null) {
                bitmap = MeChatApp.mInstance.getUserDefaultBg();
            }
            imgvUser.setImageKeepOld(bitmap);
            imgvUser.setOnClickListener(this);
            tvUserName.setOnClickListener(this);
            tvUserSign.setOnClickListener(this);
            updateText(stUser);

            bitmap = Common.getUserBannerBitmap(this, stUser.sBanner, false);
            if (bitmap == null) {
                lyRecentBanner.setBackgroundResource(R.drawable.default_profile_banner);
            } else {
                Resources resources = getResources();
                Drawable drawable = new BitmapDrawable(resources, bitmap);
                Common.setBackground(lyRecentBanner, drawable);
                lyRecentBanner.invalidate();
            }
        } else {
            imgvUser.setImageKeepOld(MeChatApp.mInstance.getUserDefaultBg());
            tvUserName.setText(R.string.STR_UNKNOW);
            tvUserSign.setText(R.string.STR_UNKNOW);
        }
    }

    /**
     * Name and signature are written to the expanded header, the fixed title and the compact
     * header title, so they match whichever is visible. An empty signature shows the default
     * slogan.
     */
    public void updateText(User stUser) {
        tvUserName.setText(stUser.getName());
        recent_username.setText(stUser.getName());
        recent_username_header.setText(stUser.getName());
        if (stUser.sSign == null || stUser.sSign.length() < 1) {
            tvUserSign.setText(R.string.STR_LETS_ZIP_NOW);
            signature.setText(R.string.STR_LETS_ZIP_NOW);
            signature_header.setText(R.string.STR_LETS_ZIP_NOW);
        } else {
            tvUserSign.setText(stUser.sSign);
            signature.setText(stUser.sSign);
            signature_header.setText(stUser.sSign);
        }
    }

    /**
     * @return true show APK update dialog false nothing
     */
    private boolean showApkUpdate() {
        CheckApk.ApkInfo apkInfo = MeChatApp.mInstance.getApkInfo();
        if (apkInfo != null) {
            long iTime = MeChatApp.mInstance.getDateTime().getNow() + 1;
            if (apkInfo != null && iTime > apkInfo.iTime) {
                int iCurrVer;
                PackageManager pManager = getPackageManager();
                String sPackName = getPackageName();
                try {
                    iCurrVer = pManager.getPackageInfo(sPackName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                if (apkInfo.iVer > iCurrVer) {
                    // The dialog is built once. Its listener reads apkInfo again on each click, so
                    // it always acts on the latest info.
                    if (popuApk == null) {
                        popuApk = new PopuDialog(this);
                        popuApk.setPopuTitle(R.string.STR_APK_UPDATE);

                        popuApk.setGravity(Gravity.LEFT);
                        popuApk.setPopuIconType(2);
                        popuApk.setPopuButton(R.string.STR_OKAY,
                                R.string.STR_LATER);
                        popuApk.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                            @Override
                            public void onClick(boolean bLeft) {
                                CheckApk.ApkInfo apkInfo = MeChatApp.mInstance
                                        .getApkInfo();
                                if (bLeft) {
                                    // Confirming pushes the next reminder 86400000 ms (one day)
                                    // later and starts the download. A forced update closes the
                                    // screen on "later"; otherwise "later" also waits one day.
                                    apkInfo.iTime = MeChatApp.mInstance
                                            .getDateTime().getNow() + 86400000;
                                    MeChatApp.mInstance.replaceApkInfo();
                                    if (mService != null) {
                                        mService.startDownloadApk();
                                    }
                                } else {
                                    //弹框(暂不下载/退出app)
                                    if (apkInfo.bForce) {
                                        //退出app
                                        finish();
                                    } else {
                                        //暂不下载，24后，再次推送
                                        apkInfo.iTime = MeChatApp.mInstance
                                                .getDateTime().getNow() + 86400000;
                                        MeChatApp.mInstance.replaceApkInfo();
                                    }
                                }
                            }
                        });
                    }
                    if (apkInfo.sContent == null || apkInfo.sContent.length() < 1) {
                        popuApk.setPopuText(R.string.STR_APK_TIPS_DEFAULT);
                    } else {
                        popuApk.setPopuText(apkInfo.sContent);
                    }
                    popuApk.show();
                    return true;
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void PopuSelectDefaultSms() {
        String myPackageName = getPackageName();
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
        startActivity(intent);
    }

    /**
     * Runs only on the first entry. If this app is not the default SMS app on KitKat or later, it
     * offers the system dialog. The first-entry mark is set in both cases.
     */
    public void popuDefaultSms() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Version 4.4 In the above naturally without this popup
        if (MeChatApp.mInstance.getEntryFirst()) {
            if (!Common.IsDefaultSms(this, currentapiVersion)) {
                if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
                    PopuSelectDefaultSms();
                }
            }
            MeChatApp.mInstance.setEntryFirst();
        }
    }

    /**
     * Offers to invite a contact who is not an app user. One dialog is reused, the contact travels
     * in its tag, and confirming queues the invite text as an SMS through the service.
     */
    private void popuInviteTips(FriendInfo friendInfo) {
        if (popuInviteTips == null) {
            popuInviteTips = new PopuDialog(this);
            popuInviteTips.setPopuTitle(R.string.STR_INVITE_TIP_TITLE);
            popuInviteTips.setPopuText(R.string.STR_INVITE_TIP);
            popuInviteTips.setPopuIconType(0);
            popuInviteTips.setPopuButton(R.string.STR_OK, R.string.STR_CANCEL);
            popuInviteTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                @Override
                public void onClick(boolean bLeft) {
                    if (bLeft) {
                        FriendInfo friendInfo = (FriendInfo) popuInviteTips.getTag();
                        SendMsgInfo sendMsgInfo = new SendMsgInfo(
                                friendInfo.getPhoneNumber(),
                                getString(R.string.STR_INVITE_CONENT));
                        if (mService != null) {
                            mService.AddChatToSmsQueue(sendMsgInfo);
                        }
                    }
                }
            });
        }
        popuInviteTips.setTag(friendInfo);
        popuInviteTips.show();
    }

    /**
     * Asks the user for a nickname and sends a "modify" request with the name. The name is also
     * kept in sTmpNickname. Without network only a toast is shown. The result arrives as
     * showMessageTip type 10, which closes the dialog.
     */
    private void popuAddNickname() {
        if (popupNickname == null) {
            popupNickname = new NicknameDialog(this);
            popupNickname.setOnPopuClickListen(new NicknameDialog.OnPopuClick() {
                @Override
                public void onClick(View view, int iButtonResId) {
                    if (iButtonResId == R.id.btnContinue) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        MeChatApp.mInstance.ShowProgressDialog(MechatEntry.this);
                        String sText = popupNickname.getNickname();
                        hashMap.put("name", sText);
                        String sData = Common.GenJson("modify", hashMap);

                        User stUser = MeChatApp.mInstance.getUser_2();
                        stUser.sTmpNickname = sText;
                        if (mService != null && MechatService.bNetWorkOK) {
                            MeChatApp.mInstance.ShowProgressDialog(MechatEntry.this);
                            mService.enQueueMsgByEventDel(sData, MechatService.MessageInfo.getMessageId(), -1, null);
                        } else {
                            MeChatApp.mInstance.showToast(R.string.STR_NO_NETWORK);
                        }
                    }
                }
            });
        }
        popupNickname.setTag(null);
        popupNickname.show();
    }

    /**
     * Builds the small menu icon with a white unread dot layered at its top right. Sizes are in
     * units of icon width / 70. Example, 140 px icon: unit 2, x = 140 - 64 = 76, y = 32, dot 32 x
     * 32, right inset 140 - (76 + 32) = 32, bottom inset 140 - (32 + 32) = 76.
     */
    private void initLayerNewMin(ImageView imgvIcon) {
        // Once built, the layered icon is applied as it is; callers check the invite count before
        // taking this path.
        if (layerNewMinDrawable != null) {
            imgvIcon.setImageDrawable(layerNewMinDrawable);
        } else {
            float x, y;
            float dip;
            int iRight, iBottom;

            dip = imgvIcon.getWidth() / 70f;
            float w = 70f * dip, h = 70f * dip;
            Resources resources = getResources();

            Drawable[] layers = new Drawable[2];
            layers[0] = resources.getDrawable(R.drawable.hbtn_menu);
            layers[1] = resources.getDrawable(R.drawable.mechat_unread_oval_white);
            x = w - 32f * dip;
            y = 16f * dip;
            float icWidth = 16f * dip, icheight = 16f * dip;
            iRight = (int) (w - (x + icWidth));
            iBottom = (int) (h - (y + icheight));
            layerNewMinDrawable = new LayerDrawable(layers);
            layerNewMinDrawable.setLayerInset(1, (int) x, (int) y, iRight, iBottom);
            // On the first build, the plain icon is shown when there are no new invites and the
            // layered one otherwise.
            int iNum = MeChatApp.mInstance.getInviteNewNum();
            if (iNum == 0) {
                imgvIcon.setImageResource(R.drawable.hbtn_menu);
            } else {
                imgvIcon.setImageDrawable(layerNewMinDrawable);
            }
        }
    }

    /**
     * Same construction as initLayerNewMin, for the big menu icon in the expanded header, using
     * the same unit of icon width / 70.
     */
    private void initLayerNewMax(ImageView imgvIcon) {
        if (layerNewBigDrawable != null) {
            imgvIcon.setImageDrawable(layerNewBigDrawable);
        } else {
            float x, y;
            float dip;
            int iRight, iBottom;

            dip = imgvIcon.getWidth() / 70f;
            float w = 70f * dip, h = 70f * dip;
            Resources resources = getResources();

            Drawable[] layers = new Drawable[2];
            layers[0] = resources.getDrawable(R.drawable.hbtn_menu_big);
            layers[1] = resources.getDrawable(R.drawable.mechat_unread_oval_white);
            x = w - 32f * dip;
            y = 16f * dip;
            float icWidth = 16f * dip, icheight = 16f * dip;
            iRight = (int) (w - (x + icWidth));
            iBottom = (int) (h - (y + icheight));
            layerNewBigDrawable = new LayerDrawable(layers);
            layerNewBigDrawable.setLayerInset(1, (int) x, (int) y, iRight, iBottom);
            int iNum = MeChatApp.mInstance.getInviteNewNum();
            if (iNum == 0) {
                imgvIcon.setImageResource(R.drawable.hbtn_menu_big);
            } else {
                imgvIcon.setImageDrawable(layerNewBigDrawable);
            }
        }
    }

    /**
     * Main-thread handler for retries and deferred UI work. Width messages wait for an icon to be
     * laid out. Service-bound messages are posted again until mService exists. The trailing block
     * hides the progress dialog for any message other than 1.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean bConsume = true;
            if (msg.what == MSG_RECENT_MIN_MENU_WIDTH) {   //right  menu
                if (layerNewMinDrawable != null) {
                    int iNum = MeChatApp.mInstance.getInviteNewNum();
                    if (iNum == 0) {
                        recent_menu.setImageResource(R.drawable.hbtn_menu);
                    } else {
                        recent_menu.setImageDrawable(layerNewMinDrawable);
                    }
                } else {
                    // Width is 0 before layout, so the message is re-posted every 100 ms until the
                    // icon can scale the badge.
                    if (recent_menu.getWidth() > 0) {
                        initLayerNewMin(recent_menu);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_RECENT_MIN_MENU_WIDTH, 100);
                    }
                    bConsume = false;
                }
            } else if (msg.what == MSG_RECENT_MAX_MENU_WIDTH) {  //left  menu
                if (layerNewBigDrawable != null) {
                    int iNum = MeChatApp.mInstance.getInviteNewNum();
                    if (iNum == 0) {
                        imgvRecentMenu.setImageResource(R.drawable.hbtn_menu_big);
                    } else {
                        imgvRecentMenu.setImageDrawable(layerNewBigDrawable);
                    }
                } else {
                    if (imgvRecentMenu.getWidth() > 0) {
                        initLayerNewMax(imgvRecentMenu);
                        // Now that the big icon has a real width, the right menu can size its
                        // items to match.
                        if (rightMenuAdpter != null) {
                            rightMenuAdpter.updateWidth(imgvRecentMenu.getWidth());
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_RECENT_MAX_MENU_WIDTH, 100);
                    }
                }
            } else if (msg.what == MSG_TITLE_MENU_WIDTH) {
                //title right menu
                if (layerNewMinDrawable != null) {
                    int iNum = MeChatApp.mInstance.getInviteNewNum();
                    if (iNum == 0) {
                        menu_btn.setImageResource(R.drawable.hbtn_menu);
                    } else {
                        menu_btn.setImageDrawable(layerNewMinDrawable);
                    }
                } else {
                    if (menu_btn.getWidth() > 0) {
                        initLayerNewMin(menu_btn);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_TITLE_MENU_WIDTH, 100);
                    }
                }
            } else {
                if (msg.what == MSG_NEW_CONTACT) {
                    if (mService == null) {
                        // A handled Message is recycled after dispatch, so a copy is made with
                        // obtain before posting again; resending the original would reuse a
                        // recycled object.
                        msg = Message.obtain(msg);
                        handler.sendMessageDelayed(msg, 100);
                    } else {
                        FriendInfo friendInfo = (FriendInfo) msg.obj;
                        if (mService != null)
                            mService.downLoadPersonInfo(friendInfo);
                    }
                } else if (msg.what == MSG_GET_PERSONINFO) {
                    if (mService == null) {
                        msg = Message.obtain(msg);
                        handler.sendMessageDelayed(msg, 100);
                    } else {
                        FriendInfo friendInfo = (FriendInfo) msg.obj;
                        mService.downLoadPersonInfoLifestyle(friendInfo);
                    }
                }
                if (msg.what == HANDLER_DISCOVERY) {
                    if (mService == null) {
                        // Waits only for the service to connect; once it exists, this message does
                        // nothing.
                        handler.sendEmptyMessage(HANDLER_DISCOVERY);
                    }
                }
                if (msg.what == HANDLER_GET_DISCOVERY) {
                    if (mService != null)
                        mService.getDiscovery();
                    else
                        handler.sendEmptyMessage(HANDLER_GET_DISCOVERY);
                }
                if (msg.what == HANDLER_DOWNLOAD_DISCOVERY_IMG) {
                    DiscoveryPagerInfo discoveryPagerInfo = (DiscoveryPagerInfo) msg.obj;
                    if (mService != null)
                        mService.downloadDiscoveryMiddle(discoveryPagerInfo);
                    else {
                        Message message = new Message();
                        message.obj = discoveryPagerInfo;
                        message.what = HANDLER_DOWNLOAD_DISCOVERY_IMG;
                        handler.sendMessage(message);
                    }
                }

                // Queues the invite text for the contact given by the 10040 result.
                if (msg.what == ADD_CONTACT) {
                    FriendInfo friendInfo = (FriendInfo) msg.obj;
                    SendMsgInfo sendMsgInfo = new SendMsgInfo(friendInfo.getPhoneNumber(),
                            getString(R.string.STR_INVITE_CONENT));
                    mService.AddChatToSmsQueue(sendMsgInfo);
                }
                // Message 1 refreshes the friend list when the friend tab is selected; every other
                // message hides the progress dialog.
                if (msg.what != 1) {
                    MeChatApp.mInstance.HideProgressDialog();
                    bConsume = false;
                } else if (bottomBarAdpter != null) {
                    int iPos = bottomBarAdpter.getSelect();
                    switch (bottomBarAdpter.getItemRes(iPos)) {
                        case R.drawable.btn_friend:
                            MeChatApp.mInstance.HideProgressDialog();
                            UpdateFriend();
                            break;
                        default:
                            break;
                    }
                }
            }
            return bConsume;
        }
    });

    /**
     * Sets all three menu icons to plain when there are no new invites, or to the badge versions
     * once they exist. Icons whose badge is not built yet keep their current image.
     */
    private void UpdateMenuCircle() {
        int iNum = MeChatApp.mInstance.getInviteNewNum();
        if (iNum == 0) {
            menu_btn.setImageResource(R.drawable.hbtn_menu);
            recent_menu.setImageResource(R.drawable.hbtn_menu);
            imgvRecentMenu.setImageResource(R.drawable.hbtn_menu_big);
        } else {
            if (layerNewMinDrawable != null) {
                menu_btn.setImageDrawable(layerNewMinDrawable);
                recent_menu.setImageDrawable(layerNewMinDrawable);
            }
            if (layerNewBigDrawable != null) {
                imgvRecentMenu.setImageDrawable(layerNewBigDrawable);
            }
        }
    }

    /**
     * Finds a contact added through the system screen by comparing the current contacts with the
     * snapshot taken before the screen opened. That contact's info is then downloaded, with
     * retries through MSG_NEW_CONTACT while mService is null.
     */
    private Runnable runNewRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (oLockNewContact) {
                lsContactNew = getContacts();
                if (lsContactNew != null) {
                    if (lsContactNew.size() >= 1) {
                        // Without a snapshot the first contact is used.
                        if (lsContactOld == null) {
                            final FriendInfo friendInfo = lsContactNew.get(0);
                            if (mService != null)
                                mService.downLoadPersonInfo(friendInfo);
                            else {
                                Message msg = new Message();
                                msg.obj = friendInfo;
                                msg.what = MSG_NEW_CONTACT;
                                handler.sendMessageDelayed(msg, 100);
                            }
                        } else {
                            // getContacts sorts by contact id and stores that id as the photo id,
                            // so a grown list whose last id rose ends with the new contact.
                            // Example: old 10 rows ending at 57, new 11 rows ending at 58, so
                            // contact 58 is used.
                            if (lsContactNew.size() > lsContactOld.size()) {
                                long iLastNew = lsContactNew.get(lsContactNew.size() - 1).getPhotoID();
                                long iLastOld = lsContactOld.get(lsContactOld.size() - 1).getPhotoID();
                                if (iLastNew > iLastOld) {
                                    final FriendInfo friendInfo = lsContactNew.get(lsContactNew.size() - 1);
                                    // The stored number is expanded with GetWholeNumber before the
                                    // download.
                                    String ckNumber = MeChatApp.mInstance.GetWholeNumber(friendInfo.getPhoneNumber());
                                    friendInfo.setPhoneNumber(ckNumber);
                                    if (mService != null)
                                        mService.downLoadPersonInfo(friendInfo);
                                    else {
                                        Message msg = new Message();
                                        msg.obj = friendInfo;
                                        msg.what = MSG_NEW_CONTACT;
                                        handler.sendMessageDelayed(msg, 100);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Reads every phone row of the system contacts, ordered by contact id. Returns null when there
     * are no rows or the query fails, and a partial list if an error stops the loop. The contact
     * id is stored as the photo id, which runNewRunnable relies on.
     */
    public ArrayList<FriendInfo> getContacts() {
        ArrayList<FriendInfo> list = null;
        Cursor cursor = null;
        try {
            ContentResolver cr = getContentResolver();
            cursor = cr.query(Phone.CONTENT_URI, null, null, null,
                    Phone.CONTACT_ID);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                list = new ArrayList<FriendInfo>();
                String sPattern = "^[^\\/?*<>':|\"]*$";
                Pattern p = Pattern.compile(sPattern);
                String sNumber;
                Matcher m;
                do {
                    sNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    // Numbers containing any of / \ ? * < > ' : | " are skipped. The others keep
                    // only digits and "+": "+1 (555) 010-2000" becomes "+15550102000".
                    m = p.matcher(sNumber);
                    if (!m.matches()) {
                        continue;
                    }
                    sNumber = sNumber.replaceAll("[^0-9+]?", "");
                    FriendInfo friendInfo = new FriendInfo();
                    int contactId = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
                    friendInfo.setPhotoID(contactId);
                    String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    friendInfo.setName(name);
                    friendInfo.setPhoneNumber(sNumber);
                    list.add(friendInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Shows the start-chat button while there are fewer than 4 recent conversations and hides it
     * otherwise. A null recent list leaves it as it is.
     */
    public void isButtonShow() {
        if (MeChatApp.mInstance.getRecentList() != null)
            if (MeChatApp.mInstance.getRecentList().size() < 4)
                bt_startChat.setVisibility(View.VISIBLE);
            else bt_startChat.setVisibility(View.GONE);
    }

    /**
     * Bottom sheet shown by the start-chat button. The popup and its buttons are built once: the
     * camera button is hidden, the albums button becomes "Chat with a friend" and the cancel
     * button becomes "Make new friends" but stays invisible. Clicks go to onClick.
     */
    public void showPopChat() {
        View view = LayoutInflater.from(this).inflate(R.layout.mechat_person_photo_edit, null);
        if (popupChat == null) {
            popupChat = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Drawable drawable = getResources().getDrawable(android.R.color.transparent);
            popupChat.setBackgroundDrawable(drawable);
            popupChat.setOutsideTouchable(true);
            popupChat.setFocusable(true);
            Button btnRingtones = (Button) view.findViewById(R.id.btnFromCamera);
            btnRingtones.setVisibility(View.GONE);
            btnRingtones.setOnClickListener(this);
            Button btnWallpaper = (Button) view.findViewById(R.id.btnFromAlbums);
            btnWallpaper.setText("Chat with a friend");
            btnWallpaper.setOnClickListener(this);
            Button btnStickers = (Button) view.findViewById(R.id.btnFromCancel);
            btnStickers.setText("Make new friends");
            btnStickers.setOnClickListener(this);
            btnStickers.setVisibility(View.INVISIBLE);
        }
        view.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
        popupChat.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows a hint overlay after switching to the friend list. It is built once, with small images
     * placed into its two texts through imageGetter; the close icon dismisses it in onClick.
     */
    public void showPrompt() {
        View view = LayoutInflater.from(this).inflate(R.layout.mechat_prompt, null);
        if (popupPrompt == null) {
            popupPrompt = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            Drawable drawable = getResources().getDrawable(android.R.color.transparent);
            popupPrompt.setBackgroundDrawable(drawable);
            popupPrompt.setOutsideTouchable(true);
            popupPrompt.setFocusable(true);

            ImageView closePro = (ImageView) view.findViewById(R.id.close_prompt);
            closePro.setOnClickListener(this);
            TextView tv_prompt_up = (TextView) view.findViewById(R.id.tv_prompt_up);
            tv_prompt_up.append(Html.fromHtml("<img src='2130837902'/>", imageGetter, null));
            TextView tv_prompt_down = (TextView) view.findViewById(R.id.tv_prompt_down);
            tv_prompt_down.append(Html.fromHtml("<img src='2130837903'/>", imageGetter, null));
        }

        view.setBackgroundColor(getResources().getColor(R.color.COLOR_PHOTO_EDIT));
        popupPrompt.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Reads an image source as an int resource id and sizes the drawable to its intrinsic bounds,
     * so it draws at natural size inside the text. A source that is not a number throws.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable drawable = getResources().getDrawable(id);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    /**
     * Shows the friend page: title bar with menu badge, an add-contact button (tag
     * BTN_ADD_CONTACT), a refresh button and the friend list. It clears the search text, starts a
     * friend sync when the service exists and loads the list.
     */
    public void showContactPage() {
        lyGif.setVisibility(View.GONE);
        lyMainTitle.setVisibility(View.VISIBLE);
        menu_btn.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_TITLE_MENU_WIDTH, 100);
        imgvBack.setVisibility(View.VISIBLE);
        imgvBack.setImageResource(R.drawable.btn_addmember);
        imgvBack.setTag(BTN_ADD_CONTACT);
        refresh.setVisibility(View.VISIBLE);
        lyRecent.setVisibility(View.GONE);
        lyFriend.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.STR_FRIENDS);
        etFriend.setText("");
        if (mService != null) {
            mService.SynFriendFromServer(true);
        }
        lifeStyle.setVisibility(View.GONE);
        getFriendSource();
    }

    @SuppressLint("NewApi")
    public void init_lifeStyle() {
        MeChatApp.mInstance.ShowProgressDialog(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software rendering is set only where the layer API exists (Honeycomb and later).
            lifeStyleWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        lifeStyleWebView
                .loadUrl("http://api.lifestyle.example/livestyle/main.aspx?userId=" + MeChatApp.mInstance.getUser_2().iId);
        lifeStyleWebView.getSettings().setJavaScriptEnabled(true);
        // enable getting window.open
        lifeStyleWebView.getSettings()
                .setJavaScriptCanOpenWindowsAutomatically(true);
        // false clears only the in-memory cache; cached files on disk are kept.
        lifeStyleWebView.clearCache(false);
        lifeStyleWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MeChatApp.mInstance.HideProgressDialog();
                // Once there is history, the back button appears so the user can step back, unless
                // the discover page is active.
                if (lifeStyleWebView.canGoBack() && !isdiscoverPage) {
                    imgvBack.setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches on the part before "?" and reads parameters by hand. Returning true on
                // every path keeps the web view from loading these links itself.
                int i = url.indexOf('?');
                String MySubString = i >= 0 ? url.substring(0, i) : url;
                if (MySubString.equals("zippi://avatar")) {
                    int index = url.indexOf('=');
                    // The customer id is the text after the first "="; a value that is not a
                    // number is ignored. The download is retried through MSG_GET_PERSONINFO until
                    // mService exists.
                    String uidString = url.substring(index + 1);
                    final FriendInfo friendInfo = new FriendInfo();
                    try {
                        friendInfo.setCustomerID(Integer.parseInt(uidString));
                    } catch (NumberFormatException e) {
                        return true;
                    }
                    if (mService != null)
                        mService.downLoadPersonInfoLifestyle(friendInfo);
                    else {
                        Message message;
                        message = new Message();
                        message.obj = friendInfo;
                        message.what = MSG_GET_PERSONINFO;
                        handler.sendMessageDelayed(message, 100);
                    }
                } else if (MySubString.equals("zipchat://share")) {
                    // The type is the value of the second "&"-separated part. For
                    // "S?x=7&t=2&u=abc" that part is "t=2", so the type is 2.
                    String[] parts = url.split("&");
                    if (parts.length < 2) {
                        return true;
                    }
                    String location = parts[1];
                    int index = location.indexOf("=");
                    String myString = location.substring(index + 1);
                    int type;
                    try {
                        type = Integer.parseInt(myString);
                    } catch (NumberFormatException e) {
                        return true;
                    }
                    switch (type) {
                        case 2:
                            // For type 2 the shared text is everything after the third "=". In
                            // "S?x=7&t=2&u=abc" that is "abc". Fewer than three "=" shares
                            // nothing.
                            Matcher slashMatcher = Pattern.compile("=").matcher(url);
                            int mldx = 0;
                            while (slashMatcher.find()) {
                                mldx++; // 记录找到的数量
                                if (mldx == 3)// 找到第三个=停止查找
                                    break;
                            }
                            if (mldx < 3) {
                                break;
                            }
                            String urlString = url.substring(slashMatcher.start() + 1);
                            MeChatApp.mInstance.shareMsg(MechatEntry.this, "share to...", "what's title", urlString, "");
                            break;
                        default:
                            break;
                    }
                } else {
                    // Other links load in the same web view, with the progress dialog shown until
                    // onPageFinished.
                    MeChatApp.mInstance.ShowProgressDialog(MechatEntry.this);
                    view.loadUrl(url);
                }
                return true;
            }
        });
        lifeStyleWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // The dialog cannot be cancelled, so confirm is always called and the page's alert
                // call returns.
                AlertDialog.Builder b2 = new AlertDialog.Builder(MechatEntry.this)
                        .setTitle("").setMessage(message)
                        .setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                });

                b2.setCancelable(false);
                b2.create();
                b2.show();
                return true;
            }
        });
    }

}
