/*
 * Shows a bottom-anchored dialog with three picker wheels for a birth date and reports the choice
 * as a "yyyy-MM-dd" string. Year, month and day are held as zero-based wheel positions, with the
 * year counted from YEAR_START, and become calendar numbers only when formatted. One shared select
 * listener updates those positions. Whenever the year or month changes, fixDayList resizes the day
 * wheel to that month's length. The constructor must look up the pickers before init runs, since
 * init fills and reads them.
 */
package com.ixvidex.costom;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ixvidex.mechat.DateTime;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ResourceType")
public class BodPickerDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * The flags sit in separate hex digits, so TYPE_ALL combines to 0x00000111.
     */
    public static final int TYPE_YEAR = 0x00000100;
    public static final int TYPE_MON = 0x00000010;
    public static final int TYPE_DAY = 0x00000001;
    public static final int TYPE_ALL = TYPE_YEAR | TYPE_MON | TYPE_DAY;
    /**
     * Year wheel position 0 is YEAR_START, so 1900 to 2015 inclusive gives 116 entries and the
     * default 1980 sits at position 80.
     */
    private final int YEAR_START = 1900;
    private final int YEAR_END = 2015;
    private final int YEAR_DEFAULT = 1980;

    private PickerView pickerYear;
    private PickerView pickerMon;
    private PickerView pickerDay;
    private Window window = null;
    private Button btnDone;

    /**
     * These are wheel positions, not calendar values: iMon runs 0 to 11, and iDay runs from 0 to
     * one less than the month's day count.
     */
    private int iYear;
    private int iMon;
    private int iDay;

    private int iActionId;
    private Object oTag;
    private OnBirthdayComfirm onBirthdayComfirm;

    public BodPickerDialog(Context context, int theme, String strMessage) {
        super(context, theme);

        DisplayMetrics ds = context.getResources().getDisplayMetrics();
        float density = ds.density;
        View view = LayoutInflater.from(context).inflate(R.layout.mechat_birthday_dialog, null);

        int iWidth = WindowManager.LayoutParams.MATCH_PARENT;
        int iHeight = WindowManager.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(iWidth, iHeight);
        // The content view has to be set before findViewById, which searches it.
        setContentView(view);

        pickerDay = (PickerView) findViewById(R.id.pkDay);
        pickerDay.setLineType(1);

        pickerMon = (PickerView) findViewById(R.id.pkMon);
        pickerMon.setLineType(1);

        pickerYear = (PickerView) findViewById(R.id.pkYear);
        pickerYear.setLineType(1);

        pickerDay.setTextColor(context.getResources().getColor(R.color.COLOR_BOD_TEXT_MAX),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MID),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MIN));

        pickerMon.setTextColor(context.getResources().getColor(R.color.COLOR_BOD_TEXT_MAX),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MID),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MIN));

        pickerYear.setTextColor(context.getResources().getColor(R.color.COLOR_BOD_TEXT_MAX),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MID),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MIN));

        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        init();

        windowDeploy(0, 0);
    }

    /**
     * Sizes the window to full width and its content's height, pinned to the screen bottom; these
     * attributes are changed after the main constructor has built the view.
     */
    public BodPickerDialog(Context context) {
        this(context, R.style.PickerPopuDialog, "");
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }

    /**
     * Same placement as the one-argument form, but at full height.
     */
    public BodPickerDialog(Context context, String strMessage) {
        this(context, R.style.PickerPopuDialog, strMessage);
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }

    public void windowDeploy(int x, int y)
    {
        window = getWindow();
        window.setWindowAnimations(R.style.PickerPopuDialogAnim);
    }

    /**
     * Kept across calls so fixDayList can trim or extend it in place; entry i holds the two-digit
     * day i+1, from "01" up to the month's length.
     */
    List<String> lsDay = new ArrayList<String>();
    private void fixDayList()
    {
        // Year and month are turned back into calendar text for DateTime, e.g. iYear 80 and iMon 1
        // give "1980" and "02"; the returned count becomes the day wheel's length.
        int iMaxDays = DateTime.calDayByYearAndMonth(""+(iYear+YEAR_START), String.format("%02d", iMon+1));
        // The day wheel is reloaded only when its length changes, e.g. going from 31 entries to 30
        // drops "31", and going from 28 to 31 adds "29", "30" and "31".
        if (lsDay.size() != iMaxDays) {
            while (lsDay.size() > iMaxDays) {
                lsDay.remove(lsDay.size()-1);
            }

            while (lsDay.size() < iMaxDays) {
                lsDay.add(String.format("%02d", lsDay.size()+1));
            }
            pickerDay.setData(lsDay);
            // Keeps the selected day inside the new month: position 30 (the 31st) becomes 29 (the
            // 30th) when the month has 30 days.
            if (iDay >= iMaxDays) {
                iDay = iMaxDays-1;
            }
            pickerDay.setSelected(iDay);
        }
    }

    /**
     * Each picker registers itself as the user object, so the source is told apart by identity; a
     * day change only records the position, while a month or year change also resizes the day
     * list.
     */
    PickerView.OnSelectListener onSelectListener = new PickerView.OnSelectListener() {

        @Override
        public void onSelect(int positon, String text, Object userObject) {
            PickerView pickerView = (PickerView)userObject;
            if (pickerView == pickerDay) {
                iDay = positon;
            } else if (pickerView == pickerMon) {
                iMon = positon;
                fixDayList();
            } else if (pickerView == pickerYear) {
                iYear = positon;
                fixDayList();
            }
        }
    };


    private void init() {
        List<String> lsMon = new ArrayList<String>();
        lsMon.add(getContext().getString(R.string.STR_JANUARY));
        lsMon.add(getContext().getString(R.string.STR_FEBRUARY));
        lsMon.add(getContext().getString(R.string.STR_MARCH));
        lsMon.add(getContext().getString(R.string.STR_APRIL));
        lsMon.add(getContext().getString(R.string.STR_MAY));
        lsMon.add(getContext().getString(R.string.STR_JUNE));
        lsMon.add(getContext().getString(R.string.STR_JULY));
        lsMon.add(getContext().getString(R.string.STR_AUGUST));
        lsMon.add(getContext().getString(R.string.STR_SEPTEMBER));
        lsMon.add(getContext().getString(R.string.STR_OCTOBER));
        lsMon.add(getContext().getString(R.string.STR_NOVMBER));
        lsMon.add(getContext().getString(R.string.STR_DECEMBER));

        List<String> lsYear = new ArrayList<String>();
        for (int i=YEAR_START; i<=YEAR_END; i++) {
            lsYear.add(String.format("%04d", i));
        }
        pickerDay.setOnSelectListener(onSelectListener, pickerDay);
        pickerMon.setOnSelectListener(onSelectListener, pickerMon);
        pickerYear.setOnSelectListener(onSelectListener, pickerYear);

        pickerMon.setData(lsMon);
        pickerYear.setData(lsYear);
        pickerYear.setSelected(YEAR_DEFAULT-YEAR_START);

        // Read back after setData so fixDayList sees the wheels' actual positions; iDay keeps its
        // default of 0 for this first build, where the empty day list differs in size from any
        // nonzero count.
        iMon = pickerMon.getSelected();
        iYear = pickerYear.getSelected();
        fixDayList();
    }

    public void setActionId(int iActionId) {
        this.iActionId = iActionId;
    }
    public int getActionId() {
        return this.iActionId;
    }
    public void setTag(Object oTag) {
        this.oTag = oTag;
    }
    public Object getTag() {
        return this.oTag;
    }

    @Override
    public void onClick(View v) {
        // Only the Done button is handled, and the dialog is dismissed whether or not a listener
        // is set.
        switch (v.getId()){
            case R.id.btnDone:
                if (onBirthdayComfirm != null) {
                    // Positions are shifted back to calendar numbers, e.g. iYear 80, iMon 1, iDay
                    // 14 give "1980-02-15".
                    String newBod = String.format("%04d-%02d-%02d", iYear+YEAR_START, iMon+1, iDay+1);
                    onBirthdayComfirm.newBirthday(newBod);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Converts the value through the app's DateTime into wheel positions: month and day become
     * zero-based, and the year is clamped to the wheel range before being offset, so 2020 maps to
     * position 115 and 1850 to 0.
     */
    public void setBirthDay(long iBod) {
        DateTime dateTime = MeChatApp.mInstance.getDateTime();
        iYear = dateTime.GetYear(iBod);
        iMon = dateTime.GetMonth(iBod)-1;
        iDay = dateTime.GetDayOfMonth(iBod)-1;
        if (iYear < YEAR_START) {
            iYear = YEAR_START;
        }
        if (iYear > YEAR_END) {
            iYear = YEAR_END;
        }
        iYear = iYear-YEAR_START;

        pickerYear.setSelected(iYear);
        pickerMon.setSelected(iMon);
        pickerDay.setSelected(iDay);
    }

    public void setOnBirthdayComfirm(OnBirthdayComfirm onBirthdayComfirm) {
        this.onBirthdayComfirm = onBirthdayComfirm;
    }

    /**
     * Implementers must provide both overloads, though this dialog calls only the String one.
     */
    public static interface OnBirthdayComfirm {
        public void newBirthday(long newBod);
        public void newBirthday(String newBod);
    }
}
