/*
 * Streams audio from a URL through a MediaPlayer, reports progress to a SeekBar, and reports
 * duration and play or pause state to a callback. playUrl discards any old player, builds a new
 * one and prepares it asynchronously. onPrepared then starts playback, reports the duration and
 * queues two handler messages. The position message re-posts itself every second while a player
 * exists, and the status message calls status(). stop releases the player and clears the handler,
 * after which sendMsg posts nothing, so no further progress or state updates arrive.
 */
package com.ixvidex.gift;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;

import com.ixvidex.more.interfacePlayCb;

import java.io.IOException;

public class Player implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final int ACTION_UPDATE_POS = 1;
	private static final int ACTION_UPDATE_STATUS = 2;
	private interfacePlayCb interfacePlayCb = null;
    public MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
    		if(msg.what == ACTION_UPDATE_POS){
    			// When the player has been released, the message is not re-posted, and polling
    			// ends.
    			if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        int position = mediaPlayer.getCurrentPosition();
                        int duration = mediaPlayer.getDuration();
                        if (duration > 0) {
                            // Maps the play position onto the bar range, for example max 100,
                            // position 30000 ms and duration 60000 ms give 50.
                            long pos = seekBar.getMax() * position / duration;
                            // Any value of 95 or more is shown as 100.
                            if(pos>=95) pos = 100;
                            seekBar.setProgress((int) pos);
                        }
                        sendMsg(ACTION_UPDATE_POS, 1000);
                    }else{
                    	// Re-posted while paused too, so the bar moves again as soon as playback
                    	// resumes.
                    	sendMsg(ACTION_UPDATE_POS, 1000);
                    }
                }
    		}else{
    			status();
    		}
		}
    };
    
    public Player(SeekBar seekBar, interfacePlayCb interfacePlayCb) {
    	this.seekBar = seekBar;
    	seekBar.setProgress(0);
    	this.interfacePlayCb = interfacePlayCb;
    }

    public void status(){
    	if(interfacePlayCb!=null){
    		if(isPlaying()){
				interfacePlayCb.onStar();
			}else{
				interfacePlayCb.onPause();
			}
    	}
    }
    
    public void play() {
        if(mediaPlayer!=null){
        	mediaPlayer.start();
        }
        // The status message runs after start has taken effect, so status() sees the new playing
        // state.
        sendMsg(ACTION_UPDATE_STATUS, 0);
    }
    
    public boolean isPlaying(){
    	return mediaPlayer!=null?mediaPlayer.isPlaying():false;
    }
    
    public void playUrl(String url) {
        try {
        	// The previous player is stopped and released before its reference is replaced.
        	if(mediaPlayer!=null){
        		mediaPlayer.stop();
        		mediaPlayer.release();
        		mediaPlayer = null;
        	}
        	mediaPlayer = new MediaPlayer();
        	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            // This returns at once, and playback only begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Each failure path posts a status update so the callback still hears the current
            // state.
            sendMsg(ACTION_UPDATE_STATUS, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
            sendMsg(ACTION_UPDATE_STATUS, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            sendMsg(ACTION_UPDATE_STATUS, 0);
        } catch (IOException e) {
            e.printStackTrace();
            sendMsg(ACTION_UPDATE_STATUS, 0);
        }
    }

    public void pause() {
        if(mediaPlayer!=null){
        	 mediaPlayer.pause();
        }
        sendMsg(ACTION_UPDATE_STATUS, 0);
    }

    public void stop() {
    	if(mediaPlayer!=null){
    		mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
    	}
    	handler.removeMessages(ACTION_UPDATE_POS);
    	handler.removeMessages(ACTION_UPDATE_STATUS);
        // With the handler null, sendMsg does nothing from here on, including from later
        // MediaPlayer callbacks.
        handler = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        int duration = mp.getDuration();
        if(interfacePlayCb!=null){
        	interfacePlayCb.onDuration(duration);
        }
        sendMsg(ACTION_UPDATE_POS, 0);
        sendMsg(ACTION_UPDATE_STATUS, 0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    	// Playback finished, so the bar goes back to 0 and both messages restart.
    	seekBar.setProgress(0);
    	sendMsg(ACTION_UPDATE_STATUS, 0);
    	sendMsg(ACTION_UPDATE_POS, 0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // A report of 0 percent leaves the secondary progress unchanged.
        if (percent > 0) {
        	seekBar.setSecondaryProgress(percent);
        }
    }
    
    /**
     * Pending messages of the same type are dropped first, so at most one of each type is queued,
     * and two quick calls yield one callback.
     */
    private void sendMsg(int iType, int iDelay){
    	if(handler!=null){
    		handler.removeMessages(iType);
    		handler.sendEmptyMessageDelayed(iType, iDelay);
    	}
    }
    
}
