package com.ixvidex.mechat;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import com.ixvidex.ad.AdMain;
import com.ixvidex.contact.SynContact;
import com.ixvidex.friend.FriendInfo;
import com.ixvidex.httpmine.FormBodyPart;
import com.ixvidex.httpmine.content.StringBody;
import com.ixvidex.location.Cell2LatLon;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.ixvidex.talk1.R;
import com.ixvidex.user.ChatInfo;
import com.ixvidex.user.User;
import com.ixvidex.websocket.client.WebSocketClient;
import com.ixvidex.websocket.drafts.Draft;
import com.ixvidex.websocket.framing.Framedata;
import com.ixvidex.websocket.framing.GoBackFrame;
import com.ixvidex.websocket.handshake.ServerHandshake;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service {
    /**
     * Connect errors allowed before onError requests the server address again.
     */
    private static int MAX_CONNECT_TRY_TIMES = 10;

    //线程锁
    private static final Object objLockBlcok = new Object();
    private CustomWebSocketClient webSocketClient;//socket连接

    /**
     * Both queues are cleared together when connectivity is lost.
     */
    private ArrayList<MessageInfo> lsSendingQueue;  //正在发送消息队列
    private ArrayList<MessageInfo> lsSendQueue;//发送消息队列


    /**
     * Head entry is the SMS in flight. The rest wait for its result broadcast.
     */
    private ArrayList<ChatInfo> lsSmsQueue; //短信消息队列
    private Handler handler;
    private SynContact synContact;
    private AdMain adMain;

    public static String sNetWorkType;
    /**
     * Static and written by ActionReceiver. Wall posts refuse to run while it is false.
     */
    public static boolean bNetWorkOK = false;
    HttpDeal httpDeal;
    /**
     * Reset to 0 when a connection opens.
     */
    private int retryIndex = 0;//重新连接次数
    /**
     * Reset to 0 on open and again once it reaches MAX_CONNECT_TRY_TIMES in onError.
     */
    private int iConnectRetryIndex = 0;

    /**
     * Binding clients receive the service object itself.
     */
    public class MechatBinder extends Binder {
        public MechatService getService() {
            return MechatService.this;
        }
    }

    @SuppressWarnings("deprecation")

    public static class MessageInfo {
        /**
         * Shared by every MessageInfo. getMessageId returns the current value and then increments
         * it, so ids start at 0. After Integer.MAX_VALUE the next id wraps to Integer.MIN_VALUE.
         */
        public static int MessageId = 0;

        /**
         * Codes 0 to 14 are single-user events and 100 to 107 are group events. -1 means no event.
         */
        public static final int MESSAGE_EVENT_NONE = -1;

        public static final int MESSAGE_EVENT_LOGIN = 0;
        public static final int MESSAGE_EVENT_REGEDIT = 1;
        public static final int MESSAGE_EVENT_SEND_PIC = 2;
        public static final int MESSAGE_EVENT_RECV_PIC = 3;
        public static final int MESSAGE_EVENT_RECV_BIG_PIC = 4;
        public static final int MESSAGE_EVENT_SEND_AUDIO = 5;
        public static final int MESSAGE_EVENT_RECV_AUDIO = 6;
        public static final int MESSAGE_EVENT_SEND_TEXT = 7; //文本消息
        public static final int MESSAGE_EVENT_SEND_FILE_TEXT = 8;  //文本文件消息
        public static final int MESSAGE_EVENT_TRANSLATE = 9;
        public static final int MESSAGE_EVENT_REVMSG = 10;
        public static final int MESSAGE_EVENT_FORGET_PASSWORD = 11;
        public static final int MESSAGE_EVENT_FRIEND_LIST_INFO = 12;
        public static final int MESSAGE_EVENT_REFER = 13;
        public static final int MESSAGE_EVENT_MY_GROUP_LIST = 14;

        public static final int MESSAGE_EVENT_GROUP_CREATE = 100;
        public static final int MESSAGE_EVENT_GROUP_LIST_INFO = 101;
        public static final int MESSAGE_EVENT_GROUP_DELETE = 102;
        public static final int MESSAGE_EVENT_GROUP_ADD = 103;
        public static final int MESSAGE_EVENT_GROUP_EIXT = 104;
        public static final int MESSAGE_EVENT_GROUP_SET_ADMIN = 105;
        public static final int MESSAGE_EVENT_GROUP_REMOVE_ADMIN = 106;
        public static final int MESSAGE_EVENT_GROUP_DEL_ADMIN_SET_NEW = 107;

        public static final int DOWNLAOD_STATE_SUCC = 0;
        public static final int DOWNLAOD_STATE_FAIL = 1;
        public static final int DOWNLAOD_FILE_ERROR = 2;
        public static final int DOWNLOAD_TIME_OUT = 3;
        public static final int DOWNLOAD_NO_NETWORK = 4;

        public int iMessageId = 0;
        public int iEventType;
        public String sData;
        public boolean bSend;
        public boolean bsendRemove = false;
        public Object inObject;
        public Object outObject;

        public static int getMessageId() {
            return MessageId++;
        }


    }

    /**
     * Addresses default to empty strings, never null.
     */
    public static class ServerConfig {
        public String sImServer = "";
        public String sApiServer = "";
        public String sWebapiServer = "";
    }


    public class CustomWebSocketClient extends WebSocketClient {
        private Handler handler;

        public CustomWebSocketClient(URI serverURI, Handler handler) {
            super(serverURI, true);
            this.handler = handler;
        }

        public CustomWebSocketClient(URI serverUri, Draft draft, Handler handler) {
            super(serverUri, draft, null, 120000, true);
            this.handler = handler;
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Common.LogEx("Connection closed by " + (remote ? "remote peer" : "us"));
            // The field is cleared before the handler is notified, so code handling message 7
            // already finds webSocketClient null.
            webSocketClient = null;
            handler.sendEmptyMessage(7);
        }

        @Override
        public void onError(Exception e) {
            // too many failed connects: request the server address again
            if (iConnectRetryIndex >= MAX_CONNECT_TRY_TIMES) {
                User user = MeChatApp.mInstance.getUser_2();
                if (user != null) {
                    user.bRegedit = false;
                    getUrlRequest(user);
                }
                iConnectRetryIndex = 0;
            }
            Common.LogEx("Connection onError");
            handler.sendEmptyMessage(6);
        }

        @Override
        public void onMessage(String s) {
            // Only text frames starting with "{" reach the handler. Anything else, including JSON
            // with leading whitespace, is dropped.
            if (s.startsWith("{")) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = s;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // A successful open resets both retry counters.
            iConnectRetryIndex = 0;
            retryIndex = 0;
            handler.sendEmptyMessage(5);
            Common.LogEx("onOpen");
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Binary frames are only logged, never forwarded to the handler.
            Common.LogEx("onMessage:" + bytes.array().length);
        }

        @Override
        public void onFragment(Framedata fragment) {
            Common.LogEx("onFragment in");
        }

        @Override
        public void onFraming(GoBackFrame f) {
            Common.LogEx("onFraming in");
        }
    }


    /**
     * Handles connectivity changes, SMS send results, incoming SMS, notification clearing and
     * locale changes.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String sAction = intent.getAction();
            if (sAction == null) {
                return;
            }
            Common.LogEx("mechatservice ActionReceiver sAction:" + sAction);
            if (sAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Below API 19 the state comes from the NetworkInfo extra. The checks after this
                // block read bNetWorkOK whatever branch ran.
                if (Build.VERSION.SDK_INT < 19) {
                    NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    sNetWorkType = ni.getTypeName();

                    if (ni.getState().toString().equalsIgnoreCase("CONNECTED")) {
                        if (MeChatApp.mInstance.getUser_2() != null) {
                            // Removing any pending message 2 before posting it again collapses a
                            // burst of connectivity broadcasts into one: three broadcasts 300 ms
                            // apart fire message 2 once, 800 ms after the last.
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 800);
                        }
                        bNetWorkOK = true;
                        enQueueCrash();
                    } else {
                        // When the state is anything but CONNECTED, both send queues are emptied,
                        // so pending messages are dropped, not resent.
                        lsSendingQueue.clear();
                        lsSendQueue.clear();
                        bNetWorkOK = false;
                    }
                } else {
                    isNetworkAvaibable(context);
                }
                // Going offline clears bLogin, so a later locale change skips the re-login below
                // until login succeeds again.
                if (bNetWorkOK == false) {
                    User stUser = MeChatApp.mInstance.getUser_2();
                    if (stUser != null) {
                        stUser.bLogin = false;
                    }
                }
                if (bNetWorkOK) {
                    adMain.getConfigRequest();
                }
            } else if (sAction.equalsIgnoreCase("com.maxitch.mechat.sms.send")
                    || sAction.equalsIgnoreCase("com.maxitch.mechat.sms.send.error")) {
                // The error action always yields false. The send action yields true only for
                // RESULT_OK.
                boolean bState = false;
                if (sAction.equalsIgnoreCase("com.maxitch.mechat.sms.send")) {
                    if (getResultCode() == Activity.RESULT_OK) {
                        bState = true;
                    } else {
                        bState = false;
                    }
                }
                Common.LogEx("SMS_SEND_ACTIOIN state:" + bState);
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                MeChatApp.OnUiSocketListen onUiSocketListen = MeChatApp.mInstance.getOnUiSocketListen();
                // On page 2 with a listener, the result goes only to the UI and returns before the
                // queue is touched, so the head SMS stays queued and the next one is not started.
                if (iPage == 2 && onUiSocketListen != null) {
                    onUiSocketListen.showMessageTip(27, bState);
                    return;
                }
                if (lsSmsQueue == null || lsSmsQueue.size() < 1) {
                    return;
                }
                // The head entry is the SMS whose result just arrived. It is removed before
                // handling, and the next one is started only now, so SMS sends run strictly one at
                // a time.
                ChatInfo chatInfo = lsSmsQueue.get(0);
                lsSmsQueue.remove(0);
                DealSmsSend(chatInfo, bState);
                if (lsSmsQueue.size() >= 1) {
                    ChatInfo tempInfo = lsSmsQueue.get(0);
                    new SendSmsThread(MechatService.this, tempInfo.sRevNumber, tempInfo.sContent).start();
                }
            } else if (sAction.equalsIgnoreCase("com.maxitech.mechat.sms.delivered")) {

            } else if (sAction.equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {
                // Both API levels take the same path.
                if (Build.VERSION.SDK_INT >= 19) {
                    DealRevSms(intent, true);
                } else {
                    DealRevSms(intent, true);
                }
            } else if (sAction.equalsIgnoreCase("com.maxitech.mechat.clear.notify")) {
                CloseNotify();
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) { // for languaage
                FriendInfo.updateLangInfo();
                User stUser = MeChatApp.mInstance.getUser_2();
                // A locale change resends login only for a logged-in user, after the language info
                // is refreshed.
                if (stUser != null && stUser.bLogin) {
                    sendLogin(stUser);
                }
            }
        }
    }

    /**
     * Unmount kills the process and eject only shows a toast. Mounted, removed and shared are
     * ignored.
     */
    private class ActionSdCardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String sAction = intent.getAction();
            if (sAction == null) {
                return;
            }
            Common.LogEx("mechatservice ActionSdCardReceiver sAction:" + sAction);
            if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {

            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // killProcess ends the whole app process at once, this service included, without
                // lifecycle callbacks.
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)) {
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)) {
            } else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                MeChatApp.mInstance.showToast(R.string.STR_SDCARD_PULLOUT);
            }
        }
    }


    /**
     * Any broadcast this receiver gets starts the service, whatever the action. Starting an
     * already running service only delivers another start command.
     */
    public static class MechatService_BR extends BroadcastReceiver {
        @SuppressWarnings("deprecation")

        @Override
        public void onReceive(Context context, Intent intent) {
            // restart the service
            Intent in = new Intent(context, MechatService.class);
            context.startService(in);
        }
    }

    public static class SendSmsThread extends Thread {
        private String sNumber;
        private String sText;
        private Context context;

        public SendSmsThread(Context context, String sNumber, String sText) {
            this.sNumber = sNumber;
            this.sText = sText;
            this.context = context;
        }

        @Override
        public void run() {
            MechatService.SendChatSms(context, sNumber, sText);
            // The context is dropped once the send finishes so the ended thread keeps no reference
            // to it.
            context = null;
        }
    }

    public static class LaunchThread extends Thread {
        private SynContact synContact;
        private Handler mHandler;

        public void clear() {
            synContact = null;
        }

        public LaunchThread(SynContact synContact, Handler mHandler) {
            this.synContact = synContact;
            this.mHandler = mHandler;
        }

        /**
         * Friend sync holds objLockBlcok so it cannot overlap other holders of that lock. Message
         * 12 is posted whether or not a sync ran.
         */
        @Override
        public void run() {
            synchronized (objLockBlcok) {
                if (MeChatApp.mInstance.refreshFriendList()) {
                    synContact.startSynFriendFromContact();
                }
            }
            mHandler.sendEmptyMessage(12);

            // bSyn is set inside the monitor before notify, so a waiter that checks the flag under
            // lockObject cannot miss it. notify wakes at most one waiting thread.
            synchronized (WebSocketClient.lockObject) {
                WebSocketClient.bSyn = true;
                WebSocketClient.lockObject.notify();
            }

        }
    }


    private HttpTask.DownLoadInterface mRequestNewCallback;

    /**
     * The job is handed to httpDeal only when jobPost accepts it. The return value reports that.
     */
    public boolean requestLocatinByCell(int mcc, int mnc, int lac, int cellid) {
        String sUrl = "";
        boolean bRet = false;
        String sHeader = "";
        byte[] postByteArr = Cell2LatLon.sendDataFormat(cellid, lac, mnc, mcc);
        sUrl = "http://www.google.com/glm/mmap";
        sHeader = "application/binary";
        HttpTask job = new HttpTask(10115, mRequestNewCallback, null);
        job.setShowPercent(false);
        bRet = job.jobPost(sUrl, postByteArr, sHeader);
        if (bRet) {
            httpDeal.mitJob(job);
        }
        return bRet;
    }

    /**
     * Sends the cell as JSON under "cellTowers". Like requestLocatinByCell, it submits only when
     * jobPost succeeds.
     */
    public boolean requestLocatinByCellNew(int mcc, int mnc, int lac, int cellid) {
        String sUrl = "";
        boolean bRet = false;
        String sHeader = "";
        HashMap<String, Object> hashObj = new HashMap<String, Object>();
        hashObj.put("cellId", cellid);
        hashObj.put("locationAreaCode", lac);
        hashObj.put("mobileCountryCode", mcc);
        hashObj.put("mobileNetworkCode", mnc);
        String sText = Common.GenJson("cellTowers", hashObj);
        byte[] postByteArr = sText.getBytes();
        sUrl = "https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_GEOLOCATION_API_KEY";
        HttpTask job = new HttpTask(10120, mRequestNewCallback, null);
        job.setShowPercent(false);
        sHeader = "application/json";
        bRet = job.jobPost(sUrl, postByteArr, sHeader);
        if (bRet) {
            httpDeal.mitJob(job);
        }
        return bRet;
    }


    /**
     * Builds "language_country", e.g. "zh_CN". A locale without a country gives "en_".
     */
    private String getMapCurrentLanguage() {
        String sCountry = getResources().getConfiguration().locale.getCountry();
        String sLan = getResources().getConfiguration().locale.getLanguage();
        return sLan + "_" + sCountry;
    }

    /**
     * Always submits the job and returns true. The search radius is 500 and the coordinates use
     * Double.toString, e.g. 22.5 becomes "22.5".
     */
    public boolean requestNearByLatAndLong(double latitude, double longitude) {
        String sUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + Double.toString(latitude) + "," + Double.toString(longitude);
        sUrl += "&language=" + getMapCurrentLanguage() + "&radius=500&key=YOUR_PLACES_API_KEY";
        HttpTask job = new HttpTask(10116, mRequestNewCallback, null);
        job.setShowPercent(false);
        job.JobGet(sUrl);
        httpDeal.mitJob(job);
        return true;
    }

    /**
     * The address is URL-encoded before it is appended. The job always submits and the method
     * returns true.
     */
    public boolean requestSearchLatAndLon(String sAddress) {

        String sUrl = "http://maps.googleapis.com/maps/api/geocode/json?address=" + Common.EncodeUrl(sAddress);
        sUrl += "&sensor=true_or_false&radius=500&language=" + getMapCurrentLanguage();
        HttpTask job = new HttpTask(10117, mRequestNewCallback, null);
        job.setShowPercent(false);
        job.JobGet(sUrl);
        httpDeal.mitJob(job);
        return true;
    }


    public void PostGovernmentWall(final int epubId, int userId, String text, int shareMode, String location, String lon, String lat, List<String> list) {

        // Without network the post is dropped after a toast. Nothing is queued for later.
        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
            return;
        }
        // An exception while building the parts is ignored. Entries from the failing one onward
        // stay null and are passed on as they are.
        FormBodyPart aFBP[] = new FormBodyPart[7];

        try {
            aFBP[0] = new FormBodyPart("epubId", new StringBody(String.valueOf(epubId)));
            aFBP[1] = new FormBodyPart("uid", new StringBody(String.valueOf(userId)));
            // Only the text field is percent-encoded with Uri.encode. The other fields go as
            // given.
            aFBP[2] = new FormBodyPart("text", new StringBody(Uri.encode(text)));
            aFBP[3] = new FormBodyPart("sharemod", new StringBody(String.valueOf(shareMode)));
            aFBP[4] = new FormBodyPart("location", new StringBody(location));
            aFBP[5] = new FormBodyPart("lon", new StringBody(lon));
            aFBP[6] = new FormBodyPart("lat", new StringBody(lat));

        } catch (Exception e) {

        }
        // list must be non-null. An empty list gives an empty array, like the live-stream post.
        String[] strings = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i).toString();
        }
        String sUrl = GetServerLinkImes(111, "/imes/wall/post");
        final HttpMultipartPost mHttpMultipartPost = new HttpMultipartPost(sUrl, epubId, strings, "UTF-8", true, aFBP);
        mHttpMultipartPost.setCallBack(new HttpMultipartPost.CallBack() {
            @Override
            public void update(int iType, Integer percent, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                // Progress reaches the UI only while page 104 is active. useObject must hold an
                // integer string.
                if (uiListen != null && iPage == 104) {
                    uiListen.showPercent(Integer.parseInt(useObject.toString()), percent);
                }
            }
        });

        mHttpMultipartPost.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
            @Override
            public void msg(int iType, String msg, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                // The state stays 1 unless the reply is JSON with status "success". A null reply
                // or unparsable JSON also leaves 1.
                int istate = 1;
                if (msg != null) {
                    try {
                        JSONObject jsonParent = new JSONObject(msg);
                        if (jsonParent.has("status")) {
                            if (jsonParent.getString("status").equals("success")) {
                                istate = 0;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (uiListen != null && iPage == 104) {
                    // The second argument is "success" whatever istate is. Callers must read
                    // istate.
                    uiListen.showMessageTip(istate, "success");
                }

            }
        });
        executeOnExecutor(mHttpMultipartPost);

    }

    public void PostGovernmentWallLiveStream(final int epubId, int userId, String text, int shareMode, String location, String lon, String lat, String living_image, String living_id) {


        if (!bNetWorkOK) {
            MeChatApp.mInstance.showToast(R.string.STR_SEND_MESSAGE_NO_NETWORK);
            return;
        }
        FormBodyPart aFBP[] = new FormBodyPart[9];
        try {
            aFBP[0] = new FormBodyPart("epubId", new StringBody(String.valueOf(epubId)));
            aFBP[1] = new FormBodyPart("uid", new StringBody(String.valueOf(userId)));
            aFBP[2] = new FormBodyPart("text", new StringBody(Uri.encode(text)));
            aFBP[3] = new FormBodyPart("sharemod", new StringBody(String.valueOf(shareMode)));
            aFBP[4] = new FormBodyPart("location", new StringBody(location));
            aFBP[5] = new FormBodyPart("lon", new StringBody(lon));
            aFBP[6] = new FormBodyPart("lat", new StringBody(lat));
            aFBP[7] = new FormBodyPart("living_image", new StringBody(living_image));
            aFBP[8] = new FormBodyPart("living_id", new StringBody(living_id));
        } catch (Exception e) {

        }
        // A live-stream post carries no attachment paths. The stream is referenced through
        // living_image and living_id.
        String[] strings = new String[0];
        String sUrl = GetServerLinkImes(111, "/imes/wall/post");
        final HttpMultipartPost httpMultipartPost = new HttpMultipartPost(sUrl, epubId, strings, "UTF-8", true, aFBP);
        httpMultipartPost.setCallBack(new HttpMultipartPost.CallBack() {
            @Override
            public void update(int iType, Integer percent, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                if (uiListen != null && iPage == 104) {
                    uiListen.showPercent(Integer.parseInt(useObject.toString()), percent);
                }
            }
        });

        httpMultipartPost.setCallBackMsg(new HttpMultipartPost.CallBackMsg() {
            @Override
            public void msg(int iType, String msg, Object useObject) {
                MeChatApp.OnUiSocketListen uiListen = MeChatApp.mInstance.getOnUiSocketListen();
                int iPage = MeChatApp.mInstance.getOnUiSocketPage();
                int istate = 1;
                if (msg != null) {
                    try {
                        JSONObject jsonParent = new JSONObject(msg);
                        if (jsonParent.has("status")) {
                            if (jsonParent.getString("status").equals("success")) {
                                istate = 0;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (uiListen != null && iPage == 104) {
                    uiListen.showMessageTip(istate, "success");
                }
            }
        });
        executeOnExecutor(httpMultipartPost);

    }


    public void stopHttp(long iTaskId) {
        httpDeal.stop(iTaskId);
    }

    public class RevSmsInfo {
        public String sNumber;
        public StringBuilder sbName;
    }


}
