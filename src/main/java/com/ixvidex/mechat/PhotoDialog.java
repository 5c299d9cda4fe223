/*
 * Shows a dialog with the mechat_reg_veri_popu layout in the CustomPopuDialog theme, sized to the
 * screen width less a margin and to its content's height. The two shorter constructors fall back
 * to that theme.
 */
package com.ixvidex.mechat;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvidex.talk1.R;

public class PhotoDialog extends Dialog implements android.view.View.OnClickListener {
	
	 public PhotoDialog(Context context) {
        this(context, R.style.CustomPopuDialog, "");
    }

    public PhotoDialog(Context context, String strMessage) {
        this(context, R.style.CustomPopuDialog, strMessage);
    }

    public PhotoDialog(Context context, int theme, String strMessage) {
        super(context, theme);
        
        DisplayMetrics ds = context.getResources().getDisplayMetrics();
        float fDpi = ds.density;

        View view = LayoutInflater.from(context).inflate(
                R.layout.mechat_reg_veri_popu, null);
        
        // Leaves 40 dp of the screen width free. At density 2.0 on a 1080-pixel-wide screen the
        // dialog is 1080 - 80 = 1000 pixels wide.
        int iWidth = (int)(ds.widthPixels - 40 * fDpi);
        int iHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(iWidth, iHeight);
       
        setContentView(view, lp);
 
    }

	@Override
	public void onClick(View v) {
		
	}

}
