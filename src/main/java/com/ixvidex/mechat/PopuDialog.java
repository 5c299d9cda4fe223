/*
 * Builds a confirm-style dialog over the popup layout, whose title, text, icon, check box and two
 * buttons the caller sets up after construction. The constructor inflates the view and looks up
 * the widgets, so the setters work any time after it returns. Either button reports its choice to
 * the OnPopuClick listener, if one is set, and then dismisses the dialog. Key events are forwarded
 * to the OnKeyListen listener. The action id and tag are slots the caller can store and read back.
 */
package com.ixvidex.mechat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.talk1.R;

public class PopuDialog extends Dialog implements android.view.View.OnClickListener {

	public interface OnPopuClick {
	      public void onClick(boolean bOk);
	}
	  
	public interface OnKeyListen {
		public void onKey(int keyCode, KeyEvent event);
	}
	
    public static final int POPU_TYPE_HAPPY = 0;
    public static final int POPU_TYPE_MOODY = 1;
    public static final int POPU_TYPE_TEACHING = 2;
    public static final int POPU_TYPE_QUESTION = 3;
    public static final int POPU_TYPE_ANGRY = 4;
    
    private int iActionId;
    private Object oTag;
    private OnPopuClick onPopuClick;
    private OnKeyListen onKeyListen;
    
    private TextView tvPopuTitle;
    private ImageView imgvPopuIcon;
    private TextView tvPopoText;
    private Button btnPopuOk;
    private Button btnPopuCancel;
    private CheckBox cbTips;
    
    public PopuDialog(Context context) {
        this(context, R.style.CustomPopuDialog, "");
    }

    public PopuDialog(Context context, String strMessage) {
        this(context, R.style.CustomPopuDialog, strMessage);
    }
    
    public PopuDialog(Context context, int theme, String strMessage) {
        super(context, theme);
        
        DisplayMetrics ds = context.getResources().getDisplayMetrics();
        float fDpi = ds.density;

        View view = LayoutInflater.from(context).inflate(
                R.layout.mechat_reg_veri_popu, null);
        
        // Width is the screen width minus 40 dp scaled by density, and the height wraps the
        // content.
        int iWidth = (int)(ds.widthPixels - 40 * fDpi);
        int iHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(iWidth, iHeight);
       
        setContentView(view, lp);
        
        tvPopuTitle = (TextView)findViewById(R.id.tvRightTitle);
        imgvPopuIcon = (ImageView)findViewById(R.id.imgvPopuIcon);
        tvPopoText = (TextView)findViewById(R.id.tvPopoText);
        btnPopuOk = (Button)findViewById(R.id.btnPopuOk);
        btnPopuOk.setOnClickListener(this);
        btnPopuCancel = (Button)findViewById(R.id.btnPopuCancel);
        btnPopuCancel.setOnClickListener(this);
        cbTips = (CheckBox)findViewById(R.id.cbTips);
        // The key listener is attached once here. The callback field is read at each key event, so
        // setOnKeyListen can be called before or after show.
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (onKeyListen != null) {
                    onKeyListen.onKey(keyCode, event);
                }
                // Returning false leaves the event unconsumed, so the dialog still handles keys
                // such as Back in its usual way.
                return false;
            }
        });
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
     * Uses GONE rather than INVISIBLE, so a hidden check box takes no room in the layout.
     */
    public void setCheckTipVisible(boolean bVisible) {
    	if (bVisible) {
    		cbTips.setVisibility(View.VISIBLE);
    	} else {
    		cbTips.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Reads the check box state even while it is hidden.
     */
    public boolean IsCheck() {
    	return cbTips.isChecked();
    }
    
    public void setPopuTitle(int id) {
    	tvPopuTitle.setText(id);
    }
    
    public void setGravity(int gravity) {
    	tvPopoText.setGravity(gravity);
    }
    
    public void setPopuText(int id) {
    	// -1 is the marker for no text. The text view is then hidden and takes no space.
    	if (id == -1) {
    		tvPopoText.setVisibility(View.GONE);
    	} else {
    		tvPopoText.setText(id);
    		tvPopoText.setVisibility(View.VISIBLE);
    	}
    }
    
    public void setPopuText(String s) {
        tvPopoText.setText(s);
        tvPopoText.setVisibility(View.VISIBLE);
    }
    
    public void setPopuIcon(int id) {
    	// 0 is the no-icon marker, which hides the image.
    	if (id != 0) {
    		imgvPopuIcon.setImageResource(id);
    		imgvPopuIcon.setScaleType(ImageView.ScaleType.FIT_XY);
    		imgvPopuIcon.setVisibility(View.VISIBLE);
    	} else {
    		imgvPopuIcon.setVisibility(View.GONE);
    	}
    }
    
    public void setPopuIconType(int iType) {
    	
    	// iType is not read. iRes stays 0, so the else branch runs and the icon is hidden for
    	// every type.
    	int iRes = 0;
    	if (iRes != 0) {
	    	imgvPopuIcon.setImageResource(iRes);
	    	imgvPopuIcon.setVisibility(View.GONE);
	    	imgvPopuIcon.setScaleType(ImageView.ScaleType.FIT_XY);
    	} else {
    		imgvPopuIcon.setVisibility(View.GONE);
    	}
    }
    
    public void setPopuIconLayerDrawable(LayerDrawable layer) {
    	if (layer == null) {
    		imgvPopuIcon.setVisibility(View.GONE);
    	} else {
	    	imgvPopuIcon.setImageDrawable(layer);
	    	imgvPopuIcon.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Each id is a string resource for a button label. -1 hides that button, so passing -1 for
     * both leaves the dialog without buttons.
     */
    public void setPopuButton(int idLeft, int idRight) {
    	if (idLeft == -1) {
    		btnPopuOk.setVisibility(View.GONE);
    	} else {
    		btnPopuOk.setVisibility(View.VISIBLE);
        	btnPopuOk.setText(idLeft);
    	}
    	
    	if (idRight == -1) {
    		btnPopuCancel.setVisibility(View.GONE);
    	} else {
    		btnPopuCancel.setVisibility(View.VISIBLE);
    		btnPopuCancel.setText(idRight);
    	}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The listener is told before dismiss runs. With a null listener the click only dismisses.
		case R.id.btnPopuOk: {
			if (onPopuClick != null) {
				onPopuClick.onClick(true);
			}
			this.dismiss();
			break;
		}
		case R.id.btnPopuCancel: {
			if (onPopuClick != null) {
				onPopuClick.onClick(false);
			}
			this.dismiss();
			break;
		}
		}
	}
	
	public void setOnPopuClickListen(OnPopuClick onPopuClick) {
		this.onPopuClick = onPopuClick;
	}
	
	public void setOnKeyListen(OnKeyListen onKeyListen) {
		this.onKeyListen = onKeyListen;
	}

}
