/*
 * Callback type with one method taking no arguments, for "my channel" downloads.
 */
package com.ixvidex.channel;

public interface OnDownloadMyChannel {
    void onDownloadMyChannel();
}
