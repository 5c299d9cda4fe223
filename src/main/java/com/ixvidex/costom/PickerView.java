package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Wheel-style picker of strings. The selected row is in the middle between two lines; dragging
 * moves the rows, and on release the nearest row snaps to the middle and is reported through
 * OnSelectListener. Line type 0 shows three rows, type 1 five. The selected row takes the main
 * text colour, its neighbours the middle one and the rows beyond the sub colour.
 */
public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(int positon, String text, Object userObject);
    }

    private List<String> lsData;
    private int iSelected = 0;
    private int iLineType = 1;
    private int iMainTextColor = Color.BLACK;
    private int iMidTextColor = Color.DKGRAY;
    private int iSubTextColor = Color.GRAY;
    private OnSelectListener onSelectListener;
    private Object userObject;

    private Paint paint = new Paint();
    /**
     * Drag distance in pixels since the selected row was last centred; positive moves rows down.
     */
    private float fOffset = 0;
    private float fLastY;

    public PickerView(Context context) {
        super(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineType(int iLineType) {
        this.iLineType = iLineType;
        invalidate();
    }

    public void setTextColor(int iMainTextColor, int iSubTextColor) {
        setTextColor(iMainTextColor, iSubTextColor, iSubTextColor);
    }

    public void setTextColor(int iMainTextColor, int iMidTextColor, int iSubTextColor) {
        this.iMainTextColor = iMainTextColor;
        this.iMidTextColor = iMidTextColor;
        this.iSubTextColor = iSubTextColor;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener, Object userObject) {
        this.onSelectListener = listener;
        this.userObject = userObject;
    }

    /**
     * Keeps the selected row, moved into the new range if it falls outside.
     */
    public void setData(List<String> datas) {
        lsData = datas;
        setSelected(iSelected);
    }

    /**
     * Selects a row without telling the listener.
     */
    public void setSelected(int selected) {
        int count = lsData == null ? 0 : lsData.size();
        if (selected >= count) {
            selected = count - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        iSelected = selected;
        fOffset = 0;
        invalidate();
    }

    public int getSelected() {
        return iSelected;
    }

    private int getVisibleRows() {
        return iLineType == 0 ? 3 : 5;
    }

    private float getRowHeight() {
        return (float) getHeight() / getVisibleRows();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lsData == null || lsData.size() == 0) {
            return;
        }
        float rowHeight = getRowHeight();
        float centerY = getHeight() / 2f;
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        int half = getVisibleRows() / 2 + 1;
        for (int i = iSelected - half; i <= iSelected + half; i++) {
            if (i < 0 || i >= lsData.size()) {
                continue;
            }
            float y = centerY + (i - iSelected) * rowHeight + fOffset;
            float distance = Math.abs(y - centerY) / rowHeight;
            if (distance < 0.5f) {
                paint.setColor(iMainTextColor);
            } else if (distance < 1.5f) {
                paint.setColor(iMidTextColor);
            } else {
                paint.setColor(iSubTextColor);
            }
            // Text shrinks from 60% of a row in the middle to 40% two rows away.
            paint.setTextSize(rowHeight * Math.max(0.6f - 0.1f * distance, 0.3f));
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(lsData.get(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }

        paint.setColor(iMidTextColor);
        paint.setStrokeWidth(1);
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, paint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lsData == null || lsData.size() == 0) {
            return false;
        }
        float rowHeight = getRowHeight();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            fLastY = event.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            fOffset += event.getY() - fLastY;
            fLastY = event.getY();
            // Whole rows dragged past the middle change the selected row, within the list ends.
            while (fOffset > rowHeight / 2 && iSelected > 0) {
                iSelected--;
                fOffset -= rowHeight;
            }
            while (fOffset < -rowHeight / 2 && iSelected < lsData.size() - 1) {
                iSelected++;
                fOffset += rowHeight;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            fOffset = 0;
            invalidate();
            if (onSelectListener != null) {
                onSelectListener.onSelect(iSelected, lsData.get(iSelected), userObject);
            }
            break;
        }
        return true;
    }
}
