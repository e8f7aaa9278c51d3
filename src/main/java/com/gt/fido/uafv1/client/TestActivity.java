/*
 * A placeholder activity that tells the user it should be started for a result from another app.
 * It also supplies static hex-dump helpers. onCreate builds a title from the SDK name and the
 * package version name, but sets it only when ENABLE_SHOW_TITLE is on. The other lifecycle and
 * menu callbacks only log or defer to the superclass.
 */
package com.gt.fido.uafv1.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalia.uafv1.client.R;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TestActivity extends Activity {

	private TextView statusText;

	public static String hexDump(final byte[] bb) {
		if (null == bb)
			return "";

		return hexDump(bb, bb.length);
	}

	/**
	 * Clamps l to the array length, and a negative l produces only the header. Rows are numbered
	 * in decimal from 01, with "-" before the ninth byte of each row. For example, 18 bytes give
	 * row 01 with bytes 0 to 15 and row 02 with bytes 16 and 17.
	 */
	public static String hexDump(final byte[] bb, int l) {
		if (null == bb)
			return "";

		if (l > bb.length)
			l = bb.length;

		final StringBuilder r = new StringBuilder("binary data: ");

		for (int i = 0; i < l; i++) {
			if (0 == i % 16)
				r.append("\n" + String.format("%02d", i / 16 + 1) + ":");
			else if (0 == i % 8)
				r.append("-");

			r.append(String.format("%02x ", bb[i]));
		}
		return r.append("\n").toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("max:", "requestCode=" + requestCode + ", resultCode=" + resultCode);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_test);

		statusText = (TextView) findViewById(R.id.txt_status);

		LinearLayout l = (LinearLayout) findViewById(R.id.action_container);

		String sdk_name = getString(R.string.sdk_name);
		String version = "";
		// If the package lookup fails, the version stays empty and the title is just the SDK name.
		try {
			version = "  v" + getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		sdk_name += version;

		if (DEBUG.ENABLE_SHOW_TITLE)
			setTitle(sdk_name);

		statusText.setText("Please exit and call from RPClient by startActivityForResult()");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_test, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes each check to the platform's default hostname verifier, so it accepts exactly the
	 * hosts that the default verifier accepts.
	 */
	public class AcceptAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String s, SSLSession sslSession) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
		}
	}
}
