/*
 * Runs a long-lived Android service that owns one Sinch client for the signed-in user. startClient
 * builds or rebuilds that client when the service is created and when a create action arrives by
 * start intent or broadcast. The client is torn down on an end broadcast or when the service is
 * destroyed. Bound components reach the client through the SinchServiceInterface binder to place
 * or look up calls, toggle mute and switch the speaker. While a call id is set, a phone-state
 * listener sends the peer a small JSON text message with each native call status, muting the voip
 * audio during a native call. Incoming JSON messages with a "call" object are passed to the
 * registered CallInteruptListener, and incoming calls open the incoming-call screen.
 */
package com.ixvidex.voicecall;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.user.User;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.messaging.Message;
import com.sinch.android.rtc.messaging.MessageClient;
import com.sinch.android.rtc.messaging.MessageClientListener;
import com.sinch.android.rtc.messaging.MessageDeliveryInfo;
import com.sinch.android.rtc.messaging.MessageFailureInfo;
import com.sinch.android.rtc.messaging.WritableMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SinchService extends Service {

    private static final String APP_KEY = "YOUR_SINCH_APP_KEY";
    private static final String APP_SECRET = "YOUR_SINCH_APP_SECRET";
    private static final String ENVIRONMENT = "clientapi.sinch.com";

    static final String TAG = SinchService.class.getSimpleName();

    private SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
    private SinchClient mSinchClient;

    private ActionReceiver brAction;

    /**
     * Status codes written into the "status" field of the JSON built by genCallJson; the peer gets
     * them back through onReceviedInterupt.
     */
    public final static int CALL_IDEL = 0x0000;
    public final static int CALL_RING = 0x0001;
    public final static int CALL_OFFHOOK = 0x0002;

    /**
     * Intent extra key that carries the incoming call id to IncomingCallScreenActivity.
     */
    public static final String CALL_ID = "CALL_ID";
    public static final String CALL_SOURCE = "source";
    /**
     * onStartCommand acts only on the create action, while ActionReceiver handles both create and
     * end.
     */
    public static final String SINCH_ACTION_CREATE = "com.cours360.talk.sinch.create";
    public static final String SINCH_ACTION_END = "com.cours360.talk.sinch.end";

    /**
     * Peer id that native call-state messages are addressed to, set through setCallId; while it is
     * empty, phoneStateListener sends nothing and mutes nothing.
     */
    private String mCallId;

    /**
     * bMute mirrors the last state set through mute(). bNeedMute records that a mute was applied
     * because of a native call, so that only this mute is undone when the phone returns to idle.
     */
    private boolean bMute = false;
    private boolean bNeedMute = false;
    /**
     * User number the current client was built for; startClient compares it with the user's number
     * to decide whether to rebuild.
     */
    private String sCurrNumber;

    public interface CallInteruptListener {
        void onCallInterupt(int iType);
        void onReceviedInterupt(int iType);
    }

    /**
     * Only one listener is kept: a later setOnCallInteruptListener replaces the earlier one, and
     * null stops delivery of the peer's messages.
     */
    private CallInteruptListener callInteruptListener;

    // Reports native phone call state to the call peer and mutes the voip call while a native call is active
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Every state change is dropped when there is no client, no call id or no message
            // client, so telephony events outside a call are ignored.
            if (mSinchClient != null && !TextUtils.isEmpty(mCallId)
                    && mSinchClient.getMessageClient() != null) {
                switch (state){
                    case TelephonyManager.CALL_STATE_IDLE:
                        try {
                            if (mSinchClient != null) {
                                // mute() toggles, so calling it here flips bMute back to false.
                                // Example: the user is unmuted and a native call goes offhook,
                                // giving bNeedMute true and bMute true; on idle, mute() returns
                                // bMute to false.
                                if (bNeedMute) {
                                    mSinchServiceInterface.mute();
                                }
                                bNeedMute = false;
                                WritableMessage message = new WritableMessage();
                                message.setTextBody(genCallJson(CALL_IDEL, "idle"));
                                message.addRecipient(mCallId);
                                mSinchClient.getMessageClient().send(message);
                            }
                        }catch (Exception e){
                            // Send failures are printed and swallowed so the listener keeps
                            // handling later state changes.
                            e.printStackTrace();
                        }
                        break;
                    // Ringing only informs the peer and leaves the voip audio untouched.
                    case TelephonyManager.CALL_STATE_RINGING:
                        try {
                            if (mSinchClient != null) {
                                WritableMessage message = new WritableMessage();
                                message.addRecipient(mCallId);
                                message.setTextBody(genCallJson(CALL_RING, "ring"));
                                mSinchClient.getMessageClient().send(message);
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            if (mSinchClient != null) {
                                // If the user had already muted, bNeedMute stays false, so the
                                // return to idle keeps the user's own mute.
                                if (!bMute) {
                                    bNeedMute = true;
                                    mSinchServiceInterface.mute();
                                } else {
                                    bNeedMute = false;
                                }
                                WritableMessage message = new WritableMessage();
                                message.addRecipient(mCallId);
                                message.setTextBody(genCallJson(CALL_OFFHOOK, "offhook"));
                                mSinchClient.getMessageClient().send(message);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // Telephony listening starts before the client exists; the listener's null checks cover
        // that gap.
        TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        brAction = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SINCH_ACTION_CREATE);
        filter.addAction(SINCH_ACTION_END);
        filter.setPriority(Integer.MAX_VALUE);
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(brAction, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(brAction, filter);
        }

        // Builds the client at once if a user with a number is already known; otherwise a later
        // create action has to trigger it.
        startClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, so that case only logs.
        if (intent != null) {
            String sAction = intent.getAction();
            if (!TextUtils.isEmpty(sAction)) {
                if (sAction.equals(SINCH_ACTION_CREATE)) {
                    startClient();
                }
            }
        }
        Common.LogEx("service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then rebuilds the client.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        if (mSinchClient != null && mSinchClient.isStarted()) {
            mSinchClient.terminate();
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The receiver registered in onCreate has to be removed here, or it stays registered after
        // the service is gone.
        unregisterReceiver(brAction);
        super.onDestroy();
    }

    private void startClient() {
        try {
            User stUser = MeChatApp.mInstance.getUser_2();
            // (re)create the client only when there is no client yet or the user number changed
            if (stUser != null && !TextUtils.isEmpty(stUser.sNumber)
                    && (mSinchClient == null || TextUtils.isEmpty(sCurrNumber) || !stUser.sNumber.equals(sCurrNumber))) {
                // Example: the client was built for number A and the user switches to B. The
                // condition holds, sCurrNumber becomes B and the old client is ended. A repeat
                // call while B is still set does nothing.
                sCurrNumber = stUser.sNumber;
                // The previous user's client is ended before it is replaced.
                if (mSinchClient != null && mSinchClient.isStarted()) {
                    mSinchClient.terminate();
                }

                // The user's number becomes the Sinch user id, which is the id peers use as a call
                // target or message recipient.
                mSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(stUser.sNumber)
                        .applicationKey(APP_KEY)
                        .applicationSecret(APP_SECRET)
                        .environmentHost(ENVIRONMENT).build();

                mSinchClient.setSupportCalling(true);
                mSinchClient.startListeningOnActiveConnection();

                mSinchClient.setSupportMessaging(true);
                mSinchClient.setSupportActiveConnectionInBackground(true);
                mSinchClient.addSinchClientListener(new MySinchClientListener());

                // With native-call respect turned off, the SDK's own handling is off; native calls
                // are handled by phoneStateListener above.
                mSinchClient.getCallClient().setRespectNativeCalls(false);
                mSinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
                mSinchClient.getMessageClient().addMessageClientListener(new MessageClientListener(){

                    @Override
                    public void onMessageSent(MessageClient messageClient, Message message, String s) {

                    }

                    @Override
                    public void onMessageFailed(MessageClient messageClient, Message message, MessageFailureInfo messageFailureInfo) {

                    }

                    @Override
                    public void onMessageDelivered(MessageClient messageClient, MessageDeliveryInfo messageDeliveryInfo) {

                    }

                    @Override
                    public void onIncomingMessage(MessageClient messageClient, Message message) {

                        // Messages that arrive with no listener set are dropped, and a body that
                        // is not valid JSON is printed and ignored.
                        if (callInteruptListener != null) {
                            String sText = message.getTextBody();
                            try {
                                JSONObject jsonObject = new JSONObject(sText);
                                if (jsonObject.has("call")) {
                                    // The status is read from the nested "call" object, with 0
                                    // passed as the fallback, which equals CALL_IDEL.
                                    int iStatus = Common.getJsonInt(jsonObject.getJSONObject("call"), "status", 0);
                                    callInteruptListener.onReceviedInterupt(iStatus);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onShouldSendPushData(MessageClient messageClient, Message message, List<PushPair> list) {

                    }
                });

                // Listeners are attached before start, so they are in place for the client's first
                // events.
                mSinchClient.start();

                // A fresh client starts unmuted, so the mute flag is reset to match.
                bMute = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Example: genCallJson(CALL_OFFHOOK, "offhook") yields {"call":{"status":2,"description":
     * "offhook"}}, which the receiving side's onIncomingMessage reads as status 2.
     */
    private String genCallJson(int iAction, String sDescription) {
        String sJson = "{\"call\":{\"status\":%1$s,\"description\": \"%2$s\"}}";
        return String.format(sJson, String.valueOf(iAction), sDescription);
    }

    /**
     * Runs on the end broadcast. Clearing the reference lets a later create action build a new
     * client, because startClient rebuilds whenever mSinchClient is null.
     */
    private void stopClient() {
        if (mSinchClient != null) {
            mSinchClient.terminate();
            mSinchClient = null;
            bMute = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance, so all bound components share one client
        // and one mute state.
        return mSinchServiceInterface;
    }

    public class SinchServiceInterface extends Binder implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Returns null when there is no client, for example before a user is known or after the
         * end action.
         */
        public Call callUser(String userId) {
            Call call = null;
            if (mSinchClient != null) {
                CallClient callClient = mSinchClient.getCallClient();
                if (callClient != null)
                    call = callClient.callUser(userId);
            }
            return call;
        }

        /**
         * Setting an id turns on native call-state reporting to that peer; null or an empty string
         * turns it off.
         */
        public void setCallId(String sCallId) {
            mCallId = sCallId;
        }

        public void setOnCallInteruptListener(CallInteruptListener listener) {
            callInteruptListener = listener;
        }

        public Call getCall(String callId) {
            Call call = null;
            if (mSinchClient != null) {
                CallClient callClient = mSinchClient.getCallClient();
                if (callClient != null)
                    call = callClient.getCall(callId);
            }
            return call;
        }

        /**
         * Toggles rather than sets: each call flips the mute and returns the new state, where true
         * means muted. With no client or no audio controller, nothing changes and the current
         * bMute is returned.
         */
        public boolean mute() {
            if (mSinchClient != null) {
                AudioController audioController = mSinchClient.getAudioController();
                if (audioController != null) {
                    if (bMute) {
                        audioController.unmute();
                        bMute = false;
                    } else {
                        audioController.mute();
                        bMute = true;
                    }
                }
            }
            return bMute;
        }

        /**
         * Routes call audio to the loudspeaker; unSpeaker below routes it back. Both do nothing
         * without a client.
         */
        public void speaker() {
            if (mSinchClient != null) {
                AudioController audioController = mSinchClient.getAudioController();
                if (audioController != null) {
                    audioController.enableSpeaker();
                }
            }
        }

        public void unSpeaker() {
            if (mSinchClient != null) {
                AudioController audioController = mSinchClient.getAudioController();
                if (audioController != null) {
                    audioController.disableSpeaker();
                }
            }
        }



        /**
         * Requests lasting focus on the music stream and passes this binder as the focus-change
         * listener.
         */
        public void requestAudioFocus () {
            AudioManager audioManager = (AudioManager)
                    SinchService.this.getSystemService(Context.AUDIO_SERVICE);

            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }


        @Override
        public void onAudioFocusChange(int i) {
            // Every focus change falls to the default branch, so no action is taken.
            switch (i) {
                default:
                    break;
            }

        }
    }

    private class SinchCallClientListener implements CallClientListener {
        @Override
        public void onIncomingCall(CallClient callClient, Call call) {
            Log.d(TAG, "Incoming call:" + call.getCallId());
            Intent intent = new Intent(SinchService.this, IncomingCallScreenActivity.class);
            intent.putExtra(CALL_ID, call.getCallId());
            // NEW_TASK is required because the activity is started from a service context, which
            // has no activity task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }


    }

    private class MySinchClientListener implements SinchClientListener {
        @Override
        public void onClientFailed(SinchClient client, SinchError error) {
            // After a failure the reference is cleared, so the next create action or number change
            // builds a new client.
            mSinchClient.terminate();
            mSinchClient = null;
        }

        @Override
        public void onClientStarted(SinchClient client) {
            Log.d(TAG, "SinchClient started");
        }

        @Override
        public void onClientStopped(SinchClient client) {
            Log.d(TAG, "SinchClient stopped");
        }

        @Override
        public void onLogMessage(int level, String area, String message) {
            // Forwards the SDK's log lines to Logcat at the matching level with the area as the
            // tag; levels not listed are dropped.
            switch (level) {
                case Log.DEBUG:
                    Log.d(area, message);
                    break;
                case Log.ERROR:
                    Log.e(area, message);
                    break;
                case Log.INFO:
                    Log.i(area, message);
                    break;
                case Log.VERBOSE:
                    Log.v(area, message);
                    break;
                case Log.WARN:
                    Log.w(area, message);
                    break;
            }
        }

        @Override
        public void onRegistrationCredentialsRequired(SinchClient client,
                                                      ClientRegistration clientRegistration) {

        }

    }

    /**
     * Lets other app code start or stop the client by broadcast while the service is running;
     * unlike onStartCommand, it also handles the end action.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String sAction = intent.getAction();
                if (sAction != null) {
                    // A create broadcast for an unchanged user with a live client is a no-op,
                    // because startClient rebuilds only on a missing client or a changed number.
                    if (sAction.equals(SINCH_ACTION_CREATE)) {
                        startClient();
                    } else if (sAction.equals(SINCH_ACTION_END)) {
                        stopClient();
                    }
                }
            }
        }
    }
}
