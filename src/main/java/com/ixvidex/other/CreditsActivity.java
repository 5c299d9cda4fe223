/*
 * An activity extending BaseActivity whose onClick handler does nothing with clicks.
 */
package com.ixvidex.other;

import android.view.View;

import com.ixvidex.mechat.BaseActivity;

public class CreditsActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    public void onClick(View v)
    {
    }
}
