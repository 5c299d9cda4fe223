/*
 * Opens a VideoStreamingConnection on AsyncTask's background thread. It then hands the boolean
 * result to an optional callback in onPostExecute, which runs on the UI thread.
 */
package com.ixvidex.mechat;

import android.os.AsyncTask;

import watchme.VideoStreamingConnection;

public class StartLivestreamAsyntask extends AsyncTask<String, Void, Boolean> {

    public interface CallBackMsg{
        void msg(boolean result);
    }

    VideoStreamingConnection videoStreamingConnection;
    private CallBackMsg callBackMsg;


    public StartLivestreamAsyntask(VideoStreamingConnection videostreaming, CallBackMsg callBackMsg){
        super();
        videoStreamingConnection = videostreaming;
        this.callBackMsg = callBackMsg;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first argument is used, so execute must be given at least one string.
        return videoStreamingConnection.open(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        // A null callback means the result is simply dropped.
        if (callBackMsg != null){
            callBackMsg.msg(bool);
        }
    }
}
