/*
 * A compound row that inflates a layout holding three action icons, a toggle icon and a comment
 * strip, and forwards each action icon's tap to a registered Click callback. Tapping the toggle
 * reads status to pick open() or close(), which flip status and animate the strip's horizontal
 * scale about its right edge over 200 ms. hide() snaps the strip to zero scale at once and leaves
 * status as it was, so the next toggle tap still acts on that flag.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvidex.talk1.R;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class CommentLikeLinearLayout extends LinearLayout {

    public static interface Click {
        void clickLeft();

        void clickCenter();

        void clickRight();
    }

    private ImageView left_iv;
    private ImageView center_iv;
    private ImageView right_iv;
    private ImageView control_iv;
    private LinearLayout coment_ll;
    private Click click;
    /**
     * True after open() has run and false after close(); it is the only input that decides which
     * of the two the toggle tap starts.
     */
    private boolean status;

    public CommentLikeLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public CommentLikeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentLikeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's children direct children of this
        // LinearLayout, so the returned view is this and the lookups below search it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_commentlike_ll, this, true);
        left_iv = (ImageView) view.findViewById(R.id.left_iv);
        center_iv = (ImageView) view.findViewById(R.id.center_iv);
        right_iv = (ImageView) view.findViewById(R.id.right_iv);
        control_iv = (ImageView) view.findViewById(R.id.control_iv);
        coment_ll = (LinearLayout) view.findViewById(R.id.coment_ll);
        status = false;


        // Each action tap is dropped while no Click has been set, so taps before setClick() have
        // no effect.
        left_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (click != null) {
                    click.clickLeft();
                }
            }
        });

        center_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (click != null) {
                    click.clickCenter();
                }
            }
        });

        right_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (click != null) {
                    click.clickRight();
                }
            }
        });


        control_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (status) {
                    close();
                } else {
                    open();
                }
            }
        });

    }


    public void setleft(int id) {
        left_iv.setBackgroundResource(id);
    }

    public void setcenter(int id) {
        center_iv.setBackgroundResource(id);
    }

    public void setright(int id) {
        // Only the right icon is also forced visible here; the left and center setters keep
        // whatever visibility the layout gives them.
        right_iv.setVisibility(View.VISIBLE);
        right_iv.setBackgroundResource(id);
    }

    public void setClick(Click click) {
        this.click = click;
    }

    private void open() {
        status = true;
        // Measuring first gives getMeasuredWidth() a value even before the strip has been laid
        // out, since the pivot below needs it.
        measureView(coment_ll);
        AnimatorSet set = new AnimatorSet();
        // The pivot sits at the strip's right edge, so scaleX 0 to 1 grows the strip leftward; for
        // example, a measured width of 300 puts the pivot at x = 300.
        set.playTogether(ObjectAnimator.ofFloat(coment_ll, "pivotX", coment_ll.getMeasuredWidth()), ObjectAnimator.ofFloat(coment_ll, "scaleX", 0, 1));
        set.setDuration(200).start();
    }

    private void close() {
        status = false;
        measureView(coment_ll);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(coment_ll, "pivotX", coment_ll.getMeasuredWidth()), ObjectAnimator.ofFloat(coment_ll, "scaleX", 1, 0));
        set.setDuration(200).start();
    }

    public void hide() {
        measureView(coment_ll);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(coment_ll, "pivotX", coment_ll.getMeasuredWidth()), ObjectAnimator.ofFloat(coment_ll, "scaleX", 1, 0));
        // A zero duration makes the animator jump straight to scaleX 0, hiding the strip without a
        // visible transition.
        set.setDuration(0).start();
    }

    public boolean getStatus() {
        return status;
    }

    /**
     * Measures the child with no parent limit: getChildMeasureSpec over an empty spec gives an
     * exact width only for a fixed width in the params, otherwise an unconstrained one; height is
     * exact when positive, else unconstrained.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            // Fallback params are used only for this measurement and are not set on the child.
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }


}
