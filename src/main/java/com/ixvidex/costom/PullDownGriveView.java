package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * GridView that asks for more items when it is scrolled to its end. The state says what the
 * caller is doing: 0 idle (more can be asked for), 1 loading, 2 nothing more to load. The footer
 * view given to addFooter (a loading image) is shown only while loading.
 */
public class PullDownGriveView extends GridView {

    public interface OnPullDownListener {
        void PullDown();
    }

    private OnPullDownListener onPullDownListener;
    private View footer;
    private int iState = 0;

    public PullDownGriveView(Context context) {
        this(context, null);
    }

    public PullDownGriveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Asked when a scroll comes to rest with the last item showing.
                if (scrollState == SCROLL_STATE_IDLE && onPullDownListener != null
                        && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
                    onPullDownListener.PullDown();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    public void setOnPullDownListener(OnPullDownListener onPullDownListener) {
        this.onPullDownListener = onPullDownListener;
    }

    /**
     * The footer keeps the visibility it has until the next setState.
     */
    public void addFooter(View footer) {
        this.footer = footer;
    }

    public int getState() {
        return iState;
    }

    public void setState(int iState) {
        this.iState = iState;
        showFooter();
    }

    private void showFooter() {
        if (footer != null) {
            footer.setVisibility(iState == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
