/*
 * Shows a login screen that sends the typed account, password and host to the native Director,
 * optionally saves them in the MobileCam preferences, and then opens the searcher screen. The
 * remember toggle is saved as soon as it is clicked, but the three fields are saved or blanked
 * only on login. onResume refills the fields from preferences each time the screen appears. Cancel
 * and back both end the whole process.
 */
package com.cyrorex.mobilecam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

public class LoginActivity extends Activity {
    
	ImageButton mCancelButton;
	ImageButton mLoginButton;
	ImageButton mRememberButton;
	EditText mAccountText;
	EditText mPasswordText;
	EditText mHostText;
    
	@Override		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Native init runs before the layout is set, and again each time this activity is created.
		Director.getInstance().init();
		setContentView(R.layout.activity_login);
				
		mCancelButton = (ImageButton)findViewById(R.id.ImageButton_LoginCancel);
		mLoginButton = (ImageButton)findViewById(R.id.ImageButton_Login);
		mRememberButton = (ImageButton)findViewById(R.id.ImageButton_Remember);
		mAccountText = (EditText)findViewById(R.id.editText1);
		mPasswordText = (EditText)findViewById(R.id.editText2);
		mHostText = (EditText)findViewById(R.id.editText3);
		
		// Ends the app's own process at once instead of just closing this screen.
		mCancelButton .setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
		// Passes the field text to the native side, saves or blanks the stored copies according to
		// the toggle, then opens SearcherActivity. No login check happens here.
		mLoginButton .setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				String account = mAccountText.getText().toString();
				String password = mPasswordText.getText().toString();
				String host = mHostText.getText().toString();
				
				Director.getInstance().setUser(account);
				Director.getInstance().setPassword(password);
				Director.getInstance().setServer(host);
				
				SharedPreferences sp = getSharedPreferences("MobileCam", Context.MODE_PRIVATE);
				boolean remember = mRememberButton.isSelected();
				SharedPreferences.Editor editor = sp.edit();
				// Without remember, the stored values are overwritten with empty strings rather
				// than removed, so the next onResume shows blank fields.
				if(remember){
					editor.putString("ACCOUNT", account);
					editor.putString("PASSWORD", password);
					editor.putString("HOST", host);
					editor.commit();
				}else{
					editor.putString("ACCOUNT", "");
					editor.putString("PASSWORD", "");
					editor.putString("HOST", "");
					editor.commit();
				}
				
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, SearcherActivity.class);
				startActivity(intent);
			}
		});
		
		// Flips the selection and stores it under REMEMBER straight away, separately from the
		// login button.
		mRememberButton .setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mRememberButton.setSelected(!mRememberButton.isSelected());
				SharedPreferences sp = getSharedPreferences("MobileCam", Context.MODE_PRIVATE);
				boolean remember = mRememberButton.isSelected();
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("REMEMBER", remember);
				editor.commit();
			}
		});  
	}
	@Override		
	protected void onResume() {
		super.onResume();
		
		// Runs after onCreate and on every return to this screen. For example, after a login with
		// remember off, coming back shows all three fields empty.
		SharedPreferences sp = getSharedPreferences("MobileCam", Context.MODE_PRIVATE);
		String account = sp.getString("ACCOUNT", "");
		String password = sp.getString("PASSWORD", "");
		String host = sp.getString("HOST", "");
		// Remember defaults to selected until the toggle has been saved once.
		boolean remember = sp.getBoolean("REMEMBER", true);
		mAccountText.setText(account);
		mPasswordText.setText(password);
		mHostText.setText(host);
		mRememberButton.setSelected(remember);

	}
	
	/**
	 * Back ends the process instead of returning to an earlier screen.
	 */
	@Override
	public void onBackPressed() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
