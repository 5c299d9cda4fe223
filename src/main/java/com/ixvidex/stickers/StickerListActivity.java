/*
 * Shows the sticker list layout and hands its lvSticker view to a StickerList, which looks up the
 * same id inside that view.
 */
package com.ixvidex.stickers;

import android.app.Activity;
import android.os.Bundle;

import com.ixvidex.talk1.R;

public class StickerListActivity extends Activity {
    StickerList stickerList=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_sticker_list);
        stickerList=new StickerList(StickerListActivity.this,findViewById(R.id.lvSticker));
    }
}
