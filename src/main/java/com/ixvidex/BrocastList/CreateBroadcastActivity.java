/*
 * Collects a name for a new broadcast list and passes it on to the member-picking screen. The
 * confirm button is enabled only while the name field holds text, and the editor action hides the
 * keyboard. Confirming starts AddBroadcastMemerActivity with the name in the "name" extra, then
 * finishes this screen.
 */
package com.ixvidex.BrocastList;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.mechat.BaseActivity;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.talk1.R;

public class CreateBroadcastActivity extends BaseActivity implements View.OnClickListener
{
	private EditText edtBroadcastName;
	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mechat_broadcast_create);

		ImageView imgvBack = (ImageView)this.findViewById(R.id.imgvBack);
		imgvBack.setOnClickListener(this);
		imgvBack.setVisibility(View.VISIBLE);

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.STR_CREATE_BROADCAST);
		
		edtBroadcastName = (EditText) findViewById(R.id.edtBroadcastName);
		edtBroadcastName.addTextChangedListener(etBroadcast_TextChanged);
		// IME option 6 is the same action code the editor listener below checks for, so that key
		// hides the keyboard and consumes the event; any other action is left to default handling.
		edtBroadcastName.setImeOptions(6);
		edtBroadcastName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean bHandle = false;
				if (actionId == 6)
				{
					MeChatApp.mInstance.HideKeyboard(v);
					bHandle = true;
				}

				return bHandle;
			}
		});
		
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
	}

	private TextWatcher etBroadcast_TextChanged = new TextWatcher()
	{

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Reads the field rather than s; clearing the name disables confirm, and the first
			// typed character enables it again.
			if (edtBroadcastName.getText().length() < 1)
				btnConfirm.setEnabled(false);
			else
				btnConfirm.setEnabled(true);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,	int after)
		{
		}

		public void afterTextChanged(Editable s)
		{
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onStop()
	{
		super.onStop();

	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.imgvBack:
			MeChatApp.mInstance.HideKeyboard(v);
			finish();
			break;
		case R.id.btnConfirm:
		{
			// The name is passed as typed, without trimming, and finishing this screen removes it
			// from the back stack, so going back from the member picker skips it.
			Intent intent = new Intent(this, AddBroadcastMemerActivity.class);
			intent.putExtra("name",edtBroadcastName.getText().toString());

			startActivity(intent);
			finish();
		}
		default:
			break;
		}
	}
	
}
