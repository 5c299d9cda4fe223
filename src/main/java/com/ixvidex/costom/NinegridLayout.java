package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvidex.mechat.Common;

import java.util.List;

/**
 * Lays out up to nine pictures of a post as a grid of square cells: one picture takes two thirds
 * of the width, four go in two rows of two, any other count fills rows of three. Tapping a picture
 * reports its index through NineClick. Image views are reused between calls of setImagesData.
 */
public class NinegridLayout extends ViewGroup {

    public interface NineClick {
        void click(int position);
    }

    private static final int MAX_COUNT = 9;

    private List<String> listData;
    private NineClick nineClick;
    /**
     * Gap between cells in pixels (3 dp).
     */
    private int gap;
    private int columns;
    private int rows;

    public NinegridLayout(Context context) {
        this(context, null);
    }

    public NinegridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setNineClick(NineClick nineClick) {
        this.nineClick = nineClick;
    }

    /**
     * Shows the image URLs of list (at most nine); a null or empty list hides the grid.
     */
    public void setImagesData(List<String> list) {
        listData = list;
        int count = list == null ? 0 : Math.min(list.size(), MAX_COUNT);
        if (count == 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        if (count == 4) {
            columns = 2;
        } else {
            columns = Math.min(count, 3);
        }
        rows = (count + columns - 1) / columns;

        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            final int position = getChildCount();
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nineClick != null) {
                        nineClick.click(position);
                    }
                }
            });
            addView(imageView);
        }
        for (int i = 0; i < count; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            Common.getRequestCreator(getContext(), list.get(i)).fit().centerCrop().into(imageView);
        }
        requestLayout();
    }

    /**
     * Cell side: a third of the width less the gaps, or two thirds for a single picture.
     */
    private int getCellSize(int width) {
        int third = (width - 2 * gap) / 3;
        return columns == 1 ? third * 2 + gap : third;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int count = getChildCount();
        if (count == 0) {
            setMeasuredDimension(width, 0);
            return;
        }
        int cell = getCellSize(width - getPaddingLeft() - getPaddingRight());
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int height = rows * cell + (rows - 1) * gap + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = getCellSize(r - l - getPaddingLeft() - getPaddingRight());
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + (i % columns) * (cell + gap);
            int top = getPaddingTop() + (i / columns) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
