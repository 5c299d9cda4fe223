/*
 * Loads a native encoder library and wraps its entry points. initFfmpeg first makes sure
 * libffmpeg.so exists in the app's private "lib" directory, copying it from ChatRecord.getSoDir()
 * when needed, and loads it with System.load. It then passes the frame size, audio sample rate and
 * RTMP URL to native init. Callers then push YUV video frames and PCM audio samples through the
 * encode wrappers and end with shutdownFfmpeg. isExistFfmpeg runs the same presence check without
 * copying or loading.
 */
package com.google.android.apps.watchme;

import android.content.Context;
import android.content.Intent;

import com.ixvidex.channel.ChannelSettingActivity;
import com.ixvidex.mechat.Common;
import com.ixvidex.user.ChatRecord;

import java.io.File;
import java.io.IOException;

/**
 *  FFmpeg for video broadcast.
 */
public class Ffmpeg {

    public static final String FFMPEG_SO_NAME = "libffmpeg.so";

    private static boolean bLoad = false;

    /**
     * Returns false without calling native init when the library cannot be found, copied or
     * loaded.
     */
    public static boolean initFfmpeg(Context context, int width, int height,
                                     int audio_sample_rate, String rtmpUrl) {
        if(!loadSo(context)) {
            return false;
        }

        return init(width, height, audio_sample_rate, rtmpUrl);
    }

    public static void shutdownFfmpeg() {
        shutdown();
    }

    public static int encodeVideoFrameFfmpeg(byte[] yuv_image) {
        return encodeVideoFrame(yuv_image);
    }

    public static int encodeAudioFrameFfmpeg(short[] audio_data, int length) {
        return encodeAudioFrame(audio_data, length);
    }

    private static boolean loadSo(Context context) {
        boolean bReady = true;
        // When bLoad is set, the file checks are skipped and true is returned directly.
        if(!bLoad) {
            File soFilePath = null;
            boolean bSoReady = false;

            File outputPath = context.getDir("lib", Context.MODE_PRIVATE);
            soFilePath = new File(outputPath, FFMPEG_SO_NAME);
            // The copy in the private directory wins. The shared so directory is only a source to
            // copy from.
            if(!soFilePath.exists()){
                File localFile = new File(ChatRecord.getSoDir(), FFMPEG_SO_NAME);
                if(localFile.exists()){
                    try {
                        Common.copyFile(localFile, soFilePath);
                        bSoReady = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                bSoReady = true;
            }

            // With no usable library file, the settings screen is opened with "auto" set and false
            // is returned.
            if(!bSoReady){
                Intent intent = new Intent(context, ChannelSettingActivity.class);
                intent.putExtra("auto", true);
                context.startActivity(intent);
                bReady = false;
            } else {
                try {
                    System.load(soFilePath.getAbsolutePath());
                }
                catch (Exception | UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                    bReady = false;
                }
            }
        }
        return bReady;
    }

    public static boolean isExistFfmpeg(Context context){
        File soFilePath = null;
        boolean bSoReady = false;
        File outputPath = context.getDir("lib", Context.MODE_PRIVATE);
        soFilePath = new File(outputPath, FFMPEG_SO_NAME);
        if(!soFilePath.exists()){
            File localFile = new File(ChatRecord.getSoDir(), FFMPEG_SO_NAME);
            if(localFile.exists()){
                bSoReady = true;

            }
        }else{
            bSoReady = true;
        }
        return bSoReady;
    }

    private static native boolean init(int width, int height,
                                       int audio_sample_rate, String rtmpUrl);
    private static native void shutdown();
    private static native int encodeVideoFrame(byte[] yuv_image);
    private static native int encodeAudioFrame(short[] audio_data, int length);
}
