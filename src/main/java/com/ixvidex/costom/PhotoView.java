/*
 * Image view that always measures itself as a square of the PERSON_VIEW_PHOTO_SIZE dimension,
 * whatever its parent offers. If reading that dimension throws, it falls back to 96 times the
 * app's fDp factor; the spacing dimension falls back to 4. The static getPhotoViewWidth returns
 * the same size without needing an instance.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class PhotoView extends recycleCbImageView {

    private DisplayMetrics displayMetrics;
    private float fSpace = 0;
    private int iWidht = 0;


    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        displayMetrics = getResources().getDisplayMetrics();
        try 
        {
            fSpace = getResources().getDimension(R.dimen.PERSON_VIEW_PHOTO_SPACE);
        } catch (Exception e) {
            e.printStackTrace();
            fSpace = 4.0F;

        }

        try 
        {
            iWidht = (int)getResources().getDimension(R.dimen.PERSON_VIEW_PHOTO_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
            iWidht = (int)(96*MeChatApp.mInstance.fDp);

        }
        

    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call is still made because onMeasure must end with a measured size; the line
        // after it replaces that size with the fixed square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(iWidht, iWidht);
    }
    
    public static int getPhotoViewWidth(){
        Resources res = MeChatApp.mInstance.getResources();

        // Starts with the fallback so the size stays defined when the resource lookup throws.
        int iWidht = (int)(96*MeChatApp.mInstance.fDp);
        try 
        {
            iWidht = (int)res.getDimension(R.dimen.PERSON_VIEW_PHOTO_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iWidht;
    }

}
