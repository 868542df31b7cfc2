/*
 * Modal name prompt with a single-line field of at most 12 characters. OK is enabled only for
 * names of 3 or more characters that are not "anonymous". Pressing OK stores the name, resets
 * maxPoints and marks the title screen ready, which lets the main menu start its intro scroll.
 */
package com.miroto.soccerjump.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.miroto.soccerjump.game.Application;

public class NameDialog extends AlertDialog implements DialogInterface.OnClickListener {
	EditText input;
	FrameLayout fl;
	Application app;

	protected NameDialog(Context context, Application app, String msg) {
		super(context);
		this.app = app;
		input = new EditText(context);
		input.setMaxLines(1);
		input.setSingleLine();
		// Input is limited to 12 characters.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		fl = new FrameLayout(context);

		input.setGravity(Gravity.CENTER);

		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// OK stays disabled below 3 characters and for "anonymous", the name that makes
				// the title screen show this dialog.
				if(s.length() < 3) getButton(BUTTON_POSITIVE).setEnabled(false);
				else getButton(BUTTON_POSITIVE).setEnabled(true);

				if(s.toString().equals("anonymous")) getButton(BUTTON_POSITIVE).setEnabled(false);
			}
		});

		fl.addView(input, new FrameLayout.LayoutParams(-1, -2));
		setView(fl);
		setTitle("Player Name");
		setMessage(msg);
		// The dialog cannot be cancelled, so it closes only through OK with a valid name.
		setCancelable(false);
		setButton("OK", this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The name is set once OK exists, so the watcher above checks it too.
		input.setText(app.gameScreen.playerName);
	}
	
	public void onClick(DialogInterface d, int which) {
		app.gameScreen.playerName = input.getText().toString();
		// maxPoints is reset to -1 along with the new name.
		app.gameScreen.maxPoints = -1;
		d.dismiss();
		
		// Releases the main menu's intro scroll, which waits on this flag.
		app.titleScreen.readyToScroll = true;
	}
}
