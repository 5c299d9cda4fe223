package com.ixvidex.user;

import com.ixvidex.friend.FriendInfo;

import java.util.ArrayList;

/**
 * Plain message record. The int constant groups overlap in value, e.g. 1 is TYPE_PIC, SEND_SUCC
 * and PIC_DOWNLOAD_ING, so a number only has meaning together with the field it was read from.
 */
public class ChatInfo {
    /**
     * Same value as TYPE_LOCAL_TIPS, so both names match the same messages and cannot be separate
     * cases of one switch.
     */
    public static final int TYPE_LOCAL_EVENT = 10000;//本地事件通知，如回复状态变更
    //聊天内容文件类型
    public static final int TYPE_TEXT = 0;//文本
    public static final int TYPE_PIC = 1;//图片
    public static final int TYPE_AUDIO = 2;//音频
    public static final int TYPE_CONTACT = 4;//名片
    public static final int TYPE_INPUT_STATUS = 5;//输入状态
    public static final int TYPE_TEXT_LINK = 6;//链接(URL)
    public static final int TYPE_PIC_LINK = 7;//图片链接(URL)
    public static final int TYPE_STICKER = 8;//贴图(Wallpaper)
    public static final int TYPE_CALL = 9999;//录音
    public static final int TYPE_REV_STATE = 10;//对方已接收
    public static final int TYPE_LOCAL_TIPS = 10000;//本地提示(如有其他设备已回复)
    public static final int TYPE_INVITE = 11;//群聊(对方主动邀请本人)
    public static final int TYPE_NEW_FRIEND_NOTIFY = 12;//新增好友通知
    public static final int TYPE_ACCPECT_FRIEND = 32;//同意好友
    /**
     * Hex codes here: 0x22 = 34, 0x23 = 35, 0x24 = 36, 0x25 = 37, 0x27 = 39; with 31, 32, 33 and
     * TYPE_FILE 38 they fill 31 to 39 with no two alike.
     */
    public static final int TYPE_CANCEL_INVITE = 0x22;//取消群邀请
    public static final int TYPE_SHARE_LOCATION = 0x27;//位置共享
    public static final int TYPE_LIVESTYLE_PUSH = 0x23;//浏览结果推送
    public static final int TYPE_WALL_PUSH = 0x24;//访问到个人页推送
    public static final int TYPE_APPLY_RESULT = 0x25;//对方发来的申请问题结果
    public static final int TYPE_LOCAL_LIFESTYLE = 10001;//浏览历史纪录
    public static final int TYPE_FILE = 38;//文件
    public static final int TYPE_INVITE_FRIEND = 31;//邀请好友
    /**
     * TYPE_SYSTEM_TEXT and TYPE_SYSTEM_START are both 100 and cannot be told apart by value.
     */
    public static final int TYPE_SYSTEM_TEXT = 100;
    public static final int TYPE_SYSTEM_START = 100;
    public static final int TYPE_DENY_INVITE = 33;//拒绝邀请

    public static final int FROM_LEFT = 0;//左边
    public static final int FROM_RIGHT = 1;//右边
    //发送状态
    public static final int SEND_ING = 0;//发送中
    public static final int SEND_SUCC = 1;//发送成功
    public static final int SEND_OTHER_REV_SUCC = 2;//已被其他设备接收
    public static final int SEND_FAIL = 3;//发送失败
    public static final int SEND_SUCC_USE_SMS = 4;//发送短信成功
    public static final int SEND_FAIL_NO_IN_GROUP = 5;//已不在当前组,不能发送
    public static final int SEND_FAIL_NO_FRIEND_NOT_SUPPORT = 6;//上次操作失败,是因为对方不支持群聊

    public static final int SEND_PAUSE = 7;//上次发送不成功,是由于本人操作中断
    //后台下载状态
    public static final int PIC_DOWNLOAD_NONE = 0;//无需下载
    public static final int PIC_DOWNLOAD_ING = 1;//下载中
    public static final int PIC_DOWNLOAD_FINISH = 2;//下载完成
    public static final int PIC_DOWNLOAD_FAIL = 3;//下载失败
    //播放状态
    public static final int PLAY_STATE_STOP = 0;//停止播放
    public static final int PLAY_STATE_PLAY = 1;//正在播放
    public static final int PLAY_STATE_PAUSE = 2;//暂停播放
    //录音转文字
    public static final int TRAN_STATE_NO = 0;//未转换或已取消
    public static final int TRAN_STATE_YES = 1;//已转换
    //文件图片下载状态
    public static final int FILE_DOWNLOAD_NONE = 0;//未下载
    public static final int FILE_DOWNLOAD_ING = 1;//下载中
    /**
     * Order differs from the PIC_DOWNLOAD group: here 2 is pause and 3 is finish, while for
     * pictures 2 is finish and 3 is fail.
     */
    public static final int FILE_DOWNLOAD_PAUSE = 2;//暂停
    public static final int FILE_DOWNLOAD_FINISH = 3;//下载完成
    public static final int FILE_DOWNLOAD_FAIL = 4;//下载失败
    public String sId;//数据库存储键值
    public String sSenderName;//发送者名称
    public String sSocketUrl;//socket数据组件其中一个参数
    public String sTranText;//语音转换成的文字
    public String sBigPicPath;//点击后可以显示的大图
    public String sSorturl;


    public int iType;//文件类型
    public int iFrom;//存在左边还是右边，0：左  1：右
    public int iSendState;//发送状态
    public int iId;//聊天的数据库存储键值
    public int iPlayState;//当前播放状态
    public int iDownloadState;//当前下载状态
    public int iDownPercent;//当前下载百分比
    public int iTranState;

    public boolean bSearch;
    public boolean bShowTime;
    public boolean ischannel;


    public long iAudioDuration;//如果是音频, 音频持续时间
    public long iPlayTick;//播放当前时间
    public long iDate;//时间戳

    public String sSender;//发送者id
    public String sRevNumber;//接收者组号 可能是一个人可能是多个人 区分为单聊或者组聊
    public String sBrChatID;//群组会话ID
    public String sContent;//发送内容
    public String sUseParam = null;

    public String sHttpUrl;//聊天数据库存储键值
    public String sSrcNumber;//发送图片或者文件时的原始数据
    public ArrayList<FriendInfo> lsBroadcastMember = null;//如果是转发数据，则存储转发联系人

    public long iTaskId = 0;
}
