package com.ixvidex.costom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * List that lays its adapter's views out side by side and scrolls them sideways by drag, fling,
 * scrollTo (animated) or move (at once). Only the views that show are attached; views scrolled out
 * are kept and handed back to the adapter as convert views. Taps and long presses go to the item
 * click and long click listeners. A data change keeps the scroll position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Views scrolled out, for reuse. Only used when the adapter has a single view type.
     */
    private final LinkedList<View> lsRecycled = new LinkedList<View>();
    /**
     * Adapter position of the first attached child, and its left edge in content coordinates
     * (0 is the left edge of item 0).
     */
    private int iFirstPos = 0;
    private int iLeftEdge = 0;
    /**
     * Scroll position applied at the last layout, and the one the next layout applies.
     */
    private int iCurrentX = 0;
    private int iNextX = 0;
    /**
     * Largest scroll position, known once the last item has been laid out.
     */
    private int iMaxX = Integer.MAX_VALUE;
    private boolean bDataChanged = false;
    private boolean bScrolling = false;
    private Scroller mScroller;
    private GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            bDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        removeAllViewsInLayout();
        lsRecycled.clear();
        mScroller.forceFinished(true);
        iFirstPos = 0;
        iLeftEdge = 0;
        iCurrentX = 0;
        iNextX = 0;
        iMaxX = Integer.MAX_VALUE;
        bDataChanged = false;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * The list has no selection.
     */
    @Override
    public void setSelection(int position) {
    }

    /**
     * Scroll position in pixels, including one just set by move or a drag that the next layout
     * applies.
     */
    public int getCurrX() {
        return iNextX;
    }

    /**
     * Scrolls smoothly to x.
     */
    public void scrollTo(int x) {
        mScroller.forceFinished(true);
        mScroller.startScroll(iNextX, 0, x - iNextX, 0);
        requestLayout();
    }

    /**
     * Jumps to x.
     */
    public void move(int x) {
        mScroller.forceFinished(true);
        iNextX = x;
        requestLayout();
    }

    /**
     * Scrolls smoothly back to the first item.
     */
    public void goBackHL() {
        scrollTo(0);
    }

    private int getInnerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private View obtainView(int position) {
        View convert = mAdapter.getViewTypeCount() == 1 ? lsRecycled.poll() : null;
        return mAdapter.getView(position, convert, this);
    }

    private void recycle(View child) {
        if (mAdapter.getViewTypeCount() == 1) {
            lsRecycled.add(child);
        }
    }

    private void addChild(View child, int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = getChildMeasureSpec(
                MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(),
                        MeasureSpec.EXACTLY), 0, params.height);
        child.measure(widthSpec, heightSpec);
    }

    /**
     * Wrap content height takes the height of the first item.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY || mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        View child = obtainView(0);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(params != null && params.width > 0
                        ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : unspecified,
                params != null && params.height > 0
                        ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : unspecified);
        int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        recycle(child);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter == null) {
            return;
        }
        if (bDataChanged) {
            // Rebuilt from the first item; iNextX keeps the place.
            bDataChanged = false;
            while (getChildCount() > 0) {
                View child = getChildAt(0);
                removeViewInLayout(child);
                recycle(child);
            }
            iFirstPos = 0;
            iLeftEdge = 0;
            iMaxX = Integer.MAX_VALUE;
        }
        if (mScroller.computeScrollOffset()) {
            iNextX = mScroller.getCurrX();
        }
        if (iNextX < 0) {
            iNextX = 0;
            mScroller.forceFinished(true);
        }
        iCurrentX = iNextX;
        fillList();
        if (iCurrentX > iMaxX) {
            iCurrentX = iNextX = iMaxX;
            mScroller.forceFinished(true);
            fillList();
        }

        int left = getPaddingLeft() + iLeftEdge - iCurrentX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
            left += width;
        }

        if (!mScroller.isFinished()) {
            postOnAnimation(mRequestLayout);
        }
    }

    /**
     * Attaches the items that show at iCurrentX and drops those that no longer do.
     */
    private void fillList() {
        int innerWidth = getInnerWidth();
        int count = mAdapter.getCount();

        // Right side: drop items starting past the view, then add until the view is covered.
        int right = trimRight(innerWidth);
        int next = iFirstPos + getChildCount();
        while (right < iCurrentX + innerWidth && next < count) {
            View child = obtainView(next);
            addChild(child, -1);
            right += child.getMeasuredWidth();
            next++;
        }
        if (next >= count) {
            iMaxX = Math.max(0, right - innerWidth);
        }

        // Left side: drop items ending before the view, then add until the view is covered.
        while (getChildCount() > 0) {
            View first = getChildAt(0);
            if (iLeftEdge + first.getMeasuredWidth() > iCurrentX) {
                break;
            }
            iLeftEdge += first.getMeasuredWidth();
            iFirstPos++;
            removeViewInLayout(first);
            recycle(first);
        }
        while (iLeftEdge > iCurrentX && iFirstPos > 0) {
            View child = obtainView(iFirstPos - 1);
            addChild(child, 0);
            iLeftEdge -= child.getMeasuredWidth();
            iFirstPos--;
        }
        // Items added on the left after a jump back may start past the view.
        trimRight(innerWidth);
    }

    /**
     * Drops the last items while they start past the view; returns the right edge of the rest.
     */
    private int trimRight(int innerWidth) {
        int right = iLeftEdge;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        while (getChildCount() > 0) {
            View last = getChildAt(getChildCount() - 1);
            if (right - last.getMeasuredWidth() < iCurrentX + innerWidth) {
                break;
            }
            right -= last.getMeasuredWidth();
            removeViewInLayout(last);
            recycle(last);
        }
        return right;
    }

    private int getChildIndexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Children get the touch until it turns into a sideways scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return bScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            bScrolling = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A mainly vertical drag is left to the parents.
            if (!bScrolling && Math.abs(distanceX) < Math.abs(distanceY)) {
                return false;
            }
            if (!bScrolling) {
                bScrolling = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            iNextX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!bScrolling) {
                return false;
            }
            mScroller.fling(iNextX, 0, (int) -velocityX, 0, 0, iMaxX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int index = getChildIndexAt(e.getX(), e.getY());
            if (index >= 0 && mAdapter != null) {
                int position = iFirstPos + index;
                performItemClick(getChildAt(index), position, mAdapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int index = getChildIndexAt(e.getX(), e.getY());
            OnItemLongClickListener listener = getOnItemLongClickListener();
            if (index >= 0 && mAdapter != null && listener != null) {
                int position = iFirstPos + index;
                listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position,
                        mAdapter.getItemId(position));
            }
        }
    };
}
