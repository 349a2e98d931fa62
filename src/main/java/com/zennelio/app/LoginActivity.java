package com.zennelio.app;

import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.zennelio.app.data.UserInfo;
import com.zennelio.app.db.AppSettings;
import com.zennelio.app.fragment.auth.LoginFragment;
import com.zennelio.app.fragment.help.HelpSupportFragment;

/**
 * The app's start: login, registration and verification screens in the main container, with the
 * help and share items that those screens show and hide.
 */
public class LoginActivity extends ActionBarActivity {

	public Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_login);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.main, new LoginFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_help:
			getSupportFragmentManager().beginTransaction().replace(R.id.main, new HelpSupportFragment()).addToBackStack(null).commit();
			return true;
		case R.id.action_share:
			UserInfo user = AppSettings.parseUser(this);
			ShareCompat.IntentBuilder.from(this)
				.setText(getString(R.string.share_message, user != null ? user.referral_code : ""))
				.setType("text/plain")
				.setSubject("Hi")
				.startChooser();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
