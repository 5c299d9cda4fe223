/*
 * Lists the backgrounds of one category for action 0 or 1, and finishes at once when the intent is
 * missing or the action is out of range. Setup happens only when the app holds a selected category
 * for that action; CataBgDetailed then drives the grid and the loading icon, and its callback
 * forwards download requests to the service. The first service connection fetches the list,
 * results arriving in sendCallback refresh the grid, and a successful result for request code 1
 * goes back to CataBgDetailed with the item that started the activity.
 */
package com.ixvidex.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.PullDownGriveView;
import com.ixvidex.gift.CataBgMainAdpter.BackgroundInfo;
import com.ixvidex.gift.CataBgMainAdpter.BgCata;
import com.ixvidex.gift.CataBgMainAdpter.BgCataRank;
import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class CataBgSingle extends BaseActivity implements View.OnClickListener {

    private BgCata bgCurrCata;
    private int iCurrAction;
    /**
     * Stays true until the first service connection after setup, so the list is fetched once
     * rather than on every reconnect.
     */
    private boolean bFirst;
    private CataBgDetailed singBgDetailed;
    /**
     * Item whose activity was started most recently, kept for onActivityResult.
     */
    private BackgroundInfo bgSelectInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_chat_background_single);
        setPage(23);
        bFirst = false;

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            iCurrAction = intent.getIntExtra("action", 0);
            if (iCurrAction > 1 || iCurrAction < 0) {
                finish();
            } else {
                bgCurrCata = MeChatApp.mInstance.getBgCataSelect(iCurrAction);
                if (bgCurrCata != null) {
                    bFirst = true;

                    ImageView imgvBack = (ImageView) findViewById(R.id.imgvBack);
                    imgvBack.setOnClickListener(this);
                    imgvBack.setVisibility(View.VISIBLE);
                    TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
                    tvTitle.setText(bgCurrCata.sName);
                    ImageView imageMusicMoment = (ImageView) findViewById(R.id.imgvSingleRight);
                    imageMusicMoment.setImageResource(R.drawable.icon_loading_small);
                    imageMusicMoment.setVisibility(View.VISIBLE);

                    PullDownGriveView gvCata = (PullDownGriveView) findViewById(R.id.gvChatBackground);
                    singBgDetailed = new CataBgDetailed(iCurrAction, this, bgCurrCata);
                    singBgDetailed.setControl(gvCata, imageMusicMoment);
                    singBgDetailed.setSingleCataBgCallback(new CataBgDetailed.OnSingleCataBgCallback() {
                        @Override
                        public void GotoActivity(Intent intent, int requestCode, BackgroundInfo bgInfo) {
                            bgSelectInfo = bgInfo;
                            startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public void onDownloadPic(String sUrl, String sName, int iPage) {
                            if (mService != null) {
                                mService.downloadChatSmallBg(sUrl, sName, iPage);
                            }
                        }

                        @Override
                        public boolean onDownloadList(BgCata bgCata, int iPage) {
                            // Asks for more only when the service is bound and the category
                            // already has at least one entry and still allows updates; the return
                            // value tells CataBgDetailed whether a request was sent.
                            boolean bSuccess = false;
                            if (mService != null) {
                                if (bgCata != null && bgCata.lsBg != null && bgCata.bCanUpdate
                                        && bgCata.lsBg.size() >= 1) {
                                    mService.downLoadChatSmallBgList(bgCata, iPage);
                                    bSuccess = true;
                                }
                            }
                            return bSuccess;
                        }
                    });
                    // Registered only when a category was found, so the connection listener never
                    // requests a list for a null category.
                    setOnConnectionListion(connectionListion);
                }
            }
        }
    }

    private ConnectionListion connectionListion = new ConnectionListion() {
        @Override
        public void ConnectionNotify() {
            if (bFirst) {
                MeChatApp.mInstance.ShowProgressDialog(CataBgSingle.this);
                // The action is passed as the page number, and sendCallback filters BgCataRank
                // results by that same value.
                mService.downLoadChatSmallBgList(bgCurrCata, iCurrAction);
            }
            bFirst = false;
        }
    };

    @Override
    public void sendCallback(int iState, Object msg) {
        // bgCurrCata and singBgDetailed are set together in onCreate, so a non-null category means
        // the helper exists. A BgCataRank refreshes with new data only when its page matches this
        // action and its category id matches this category; an Integer message only redraws.
        if (bgCurrCata != null) {
            if (msg instanceof BgCataRank) {
                BgCataRank bgCataRank = (BgCataRank) msg;
                if (bgCataRank.iPage == iCurrAction) {
                    MeChatApp.mInstance.HideProgressDialog();
                    Object object = bgCataRank.bgCata;
                    if (object instanceof BgCata) {
                        BgCata bgCata = (BgCata) object;
                        if (bgCata.iId == bgCurrCata.iId) {
                            singBgDetailed.refresh(bgCata);
                        }
                    }
                }
            } else if (msg instanceof Integer) {
                singBgDetailed.refresh();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (singBgDetailed != null) {
            singBgDetailed.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (singBgDetailed != null) {
            singBgDetailed.remove();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imgvBack:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // bgSelectInfo was stored when GotoActivity started the request.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            CataBgDetailed.onActivityResult(iCurrAction, bgSelectInfo);
        }
    }
}
