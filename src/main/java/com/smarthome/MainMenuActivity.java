/*
 * Entry menu that shows localized login and share options and handles leaving the app. Whenever it
 * becomes visible it stops the shared send/receive thread and the logo download. Confirming exit
 * sets myExit, closes the server connection and ends the process.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.proto.Log;

import java.util.Locale;

public class MainMenuActivity extends MyActivity {

	private ImageView img_logo;
	private Button btn_login;
	private Button btn_share;
	private TextView text_login;
	private TextView text_share;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Stops background work on every return to this menu, not only on first launch.
		rsThread.stopThread();
		LogoDownload.setStop(true);
		// myExit is set by the exit confirmation; if the menu starts again after that, the process
		// ends here instead of showing the menu.
		if (myExit) {
			Log.v("Exited!");
			System.exit(0);
		}
		getView();
	}

	@Override
	public void onDestroy() {
		System.exit(0);
		super.onDestroy();
	}

	private void getView() 
	{
		
		img_logo = (ImageView) this.findViewById(R.id.ImageView_main_menu_logo);
		btn_login = (Button) this.findViewById(R.id.Button_main_menu_login);
		btn_share = (Button) this.findViewById(R.id.Button_main_menu_share);
		text_login = (TextView) this.findViewById(R.id.TextView_main_menu_login);
		text_share = (TextView) this.findViewById(R.id.TextView_main_menu_share);
		
		// Only the language code "en" selects the English logo and texts; every other locale,
		// including English variants reported under other codes, gets the default resources.
		if(Locale.getDefault().getLanguage().equals("en"))
		{
			  img_logo.setImageResource(R.drawable.logo_en);
		      btn_login.setText(getString(R.string.main_menu_login_en));
		      btn_share.setText(getString(R.string.main_menu_share_en));
		      text_login.setText(getString(R.string.main_menu_login_desp_en));
		      text_share.setText(getString(R.string.main_menu_share_desp_en));
		}else
		{
			  img_logo.setImageResource(R.drawable.logo);
			  btn_login.setText(getString(R.string.main_menu_login));
			  btn_share.setText(getString(R.string.main_menu_share));
			  text_login.setText(getString(R.string.main_menu_login_desp));
			  text_share.setText(getString(R.string.main_menu_share_desp));
		}
	}
	
	public void onClickLogin(View v) {
		// Clears myStop and the shared gcfg before opening login, so the new session starts from
		// an empty configuration.
		this.myStop = false;
		this.gcfg.clear();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void showExitConfirm(View v) {
		new AlertDialog.Builder(this)
				.setIcon(
						getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle(R.string.app_exit)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Order matters: the thread is stopped and its receive list reset
								// before the server connection is closed and set to null.
								myExit = true;
								rsThread.stopThread();
								rsThread.resetRcvList();
								
								if (dispatchServer != null) {
									dispatchServer.close();
									dispatchServer = null;
								}

								finish();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Cancel only dismisses the dialog; the dialog is not cancelable, so
							// one of the two buttons must be chosen.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Consumes the first Back press and asks for confirmation instead of closing the menu.
			showExitConfirm(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
