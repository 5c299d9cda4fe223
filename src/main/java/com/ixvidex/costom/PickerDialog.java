/*
 * Dialog wrapping a PickerView, with a title, a done button and a slide animation. The constructor
 * inflates the layout, wires the done button, picks the picker's line type from strMessage, sets
 * the window animation and applies three text colors; the shorter constructors then anchor the
 * window to the bottom edge at full width. Callers fill the picker through setData and
 * setSelected, and on done the OnComfirm listener receives the picker's selected index before the
 * dialog dismisses. Title setters are routed to the layout's own title text rather than the window
 * title.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.mechat.Common;
import com.ixvidex.talk1.R;

import java.util.List;

public class PickerDialog extends Dialog implements View.OnClickListener {
    private Button btnDone;
    private int iActionId;
    private Object oTag;
    private Window window = null;
    private OnComfirm onComfirm;
    private PickerView pickerView;
    private TextView tvPickerTitle;

    public interface OnComfirm {
        void newIndex(int index);
    }

    /**
     * strMessage must not be null, since equals is called on it; "three" selects line type 0 and
     * any other value line type 1.
     */
    public PickerDialog(Context context, int theme, String strMessage) {
        super(context, theme);
        DisplayMetrics ds = context.getResources().getDisplayMetrics();

        float density = ds.density;
        View view = LayoutInflater.from(context).inflate(R.layout.mechat_picker_dialog, null);

        int iWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int iHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(iWidth, iHeight);
        setContentView(view);

        tvPickerTitle = (TextView) findViewById(R.id.tvPickerTitle);
        pickerView = (PickerView) findViewById(R.id.pickerView);
        btnDone = (Button) findViewById(R.id.btnDone);

        btnDone.setOnClickListener(this);

        if (strMessage.equals("three")) {
            pickerView.setLineType(0);
        } else {
            pickerView.setLineType(1);
        }

        pickerView.setOnSelectListener(onSelectListener, pickerView);
        // Sets the pop-up animation on the window; the x and y arguments are not used.
        windowDeploy(0, 0);

        this.setPickerTextColor(context.getResources().getColor(R.color.COLOR_BOD_TEXT_MAX),
                context.getResources().getColor(R.color.COLOR_BOD_TEXT_MID), context.getResources().getColor(R.color.COLOR_BOD_TEXT_MIN));
    }
    
    PickerView.OnSelectListener onSelectListener = new PickerView.OnSelectListener() {
        @Override
        public void onSelect(int positon, String text, Object userObject) {
          
        }
    };

    public PickerDialog(Context context) {
        this(context, R.style.PickerPopuDialog, "");
        // Set after the delegated constructor so they apply to the window it created: full width,
        // wrapped height, bottom edge.
        getWindow().getAttributes().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;// 设置对话框的位置为底部
    }

    public PickerDialog(Context context, String strMessage) {
        this(context, R.style.PickerPopuDialog, strMessage);
        getWindow().getAttributes().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        // Unlike the one-argument form, this one makes the window fill the height too.
        getWindow().getAttributes().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().gravity = Gravity.BOTTOM;// 设置对话框的位置为底部
    }

    public void windowDeploy(int x, int y) {
        window = getWindow(); // 得到对话框窗口
        window.setWindowAnimations(R.style.PickerPopuDialogAnim); // 设置窗口弹出动画
    }

    public void setActionId(int iActionId) {
        this.iActionId = iActionId;
    }

    public int getActionId() {
        return iActionId;
    }

    public void setTag(Object oTag) {
        this.oTag = oTag;
    }

    public Object getTag() {
        return oTag;
    }

    /**
     * Overrides Dialog's title so both forms write into the layout's title text.
     */
    @Override
    public void setTitle(int titleId) {
        setPopuTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title throws here, since toString is called on it.
        setPopuTitle(title.toString());
    }

    public void setPopuTitle(int id) {
        tvPickerTitle.setText(id);
    }

    public void setPopuTitle(String sTitle) {
        tvPickerTitle.setText(sTitle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnDone:

            if (onComfirm != null) {
                // Reports the picker's current index first, then dismisses, so the listener runs
                // while the dialog is still showing.
                onComfirm.newIndex(pickerView.getSelected());
            }
            this.dismiss();
            break;

        default:

            break;
        }
    }

    public void setOnComfirm(OnComfirm onComfirm) {
        this.onComfirm = onComfirm;
    }

    public void setButtonText(int resId) {
        btnDone.setText(resId);

    }

    public void setHeight(int height) {

        LinearLayout LinearLayout1 = (LinearLayout) this.findViewById(R.id.LinearLayout1);
        ViewGroup.LayoutParams params = LinearLayout1.getLayoutParams();
        // Takes height in dp; Common.dip2px turns it into pixels for the layout parameters.
        params.height = Common.dip2px(this.getContext(), height);
        LinearLayout1.setLayoutParams(params);

    }

    /**
     * Same as passing "three" to the constructor: switches the picker to line type 0.
     */
    public void setLineTypeThree() {
        pickerView.setLineType(0);
    }

    // 设置滚轮选择区域的监听器，和监听器所关联的用户对象
    private void setOnSelectListener(PickerView.OnSelectListener listener, Object userObject) {
        // Each forwarding setter checks pickerView so it does nothing if the layout had no picker.
        if (null != pickerView) {
            pickerView.setOnSelectListener(listener, userObject);
        }
    }

    public void setPickerTextColor(int iMainTextColor, int iSubTextColor)// 字体颜色值
    {
        if (null != pickerView) {
            pickerView.setTextColor(iMainTextColor, iSubTextColor);
        }
    }

    public void setPickerTextColor(int iMainTextColor, int iMidTextColor, int iSubTextColor)// 字体颜色值
    {
        if (null != pickerView) {
            pickerView.setTextColor(iMainTextColor, iMidTextColor, iSubTextColor);
        }
    }

    // 设置滚轮选择区域展示的数据列表
    public void setData(List<String> datas) {
        if (null != pickerView) {
            pickerView.setData(datas);
        }
    }

    // 设置滚轮选择区域的默认选中项
    public void setSelected(int selected) {
        if (null != pickerView) {
            pickerView.setSelected(selected);
        }
    }
}
