package com.ixvidex.platform;

import android.provider.ContactsContract.Data;

/**
 * Maps profile fields onto the generic Data columns of contact rows of this MIME type.
 */
public interface SampleSyncAdapterColumns {
    /** MIME type used when storing this in data table. */
    String MIME_PROFILE = "vnd.android.cursor.item/vnd.com.maxitech.zippi.profile";

    // NOTE: the PID is stored in the Data1 column
    String DATA_PID = Data.DATA1;
    String DATA_SUMMARY = Data.DATA2;
    String DATA_DETAIL = Data.DATA3;
}
