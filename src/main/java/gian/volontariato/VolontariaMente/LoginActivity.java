/*
 * Shows a sign-in form whose spinner lists the association names passed in the starting intent as
 * ASSOCIATION1 to ASSOCIATION10, and on a click checks the fields and starts a background
 * UserLoginTask. The task posts the nickname and password to login.php on the server that
 * R.array.servers holds at the chosen association's index, retrying while the reply is empty. It
 * reads the session and level from a reply containing "nessun errore". On success the activity
 * returns them, with the association index and server address, as its result and finishes;
 * otherwise it shows the reply as a toast and beeps. mAuthTask is shared between attemptLogin and
 * the task's callbacks, so only one login runs at a time.
 */
package gian.volontariato.VolontariaMente;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Login screen started by MenuActivity with the association names. It returns the session, the
 * level, the chosen association and its server address.
 */
public class LoginActivity extends AppCompatActivity {
	final String TAG = "Volontari@Mente";
	/**
	 * Number of attempts doInBackground makes before giving up; an attempt that threw counts the
	 * same as one that got an empty reply.
	 */
	final int MAX_RETRY = 5;
	/**
	 * Extra keys of the result intent; SPINNERSELECTION and ASSOCIATION are also read from the
	 * starting intent, ASSOCIATION with a 1-based number appended.
	 */
	private static final String LOGGED_IN = "logged_in";
	private static final String LIVELLO = "livello";
	private static final String SPINNERSELECTION = "SPINNERSELECTION";
	private static final String SERVERADDRESS = "serverAddress";
	private static final String ASSOCIATION = "ASSOCIATION";
	/**
	 * Non-null while a login runs; attemptLogin returns early on it, and onPostExecute and
	 * onCancelled reset it, so repeated clicks during a login do nothing.
	 */
	private UserLoginTask mAuthTask = null;
	Spinner associations;
	EditText nicknameView;
	EditText passwordView;
	// position in the spinner -> index of the association (and of its server in R.array.servers)
	List<Integer> associationIndex = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Kept as the title suffix when the package lookup fails.
		String appVersion = "x.x";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("activity create", e.getMessage());
		}
		setTitle(getResources().getString(R.string.app_name) + " " + appVersion);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// Zero scroll flags keep the toolbar fixed instead of scrolling away with the content.
		params.setScrollFlags(0);

		Intent intent = getIntent();
		// -1 when the extra is absent; associationIndex only holds 0 to 9, so -1 never matches and
		// the spinner stays on its first entry.
		int selection = intent.getIntExtra(SPINNERSELECTION, -1);
		List<String> names = new ArrayList<String>();
		// Empty or missing names are skipped, so spinner positions can differ from association
		// indexes: with names only in ASSOCIATION2 and ASSOCIATION5, position 0 maps to index 1
		// and position 1 to index 4.
		for (int i = 0; i < 10; i++) {
			String name = intent.getStringExtra(ASSOCIATION + (i + 1));
			if (name != null && !name.isEmpty()) {
				names.add(name);
				associationIndex.add(i);
			}
		}
		associations = (Spinner) findViewById(R.id.association);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		associations.setAdapter(adapter);
		// Restores the previous choice, turning the association index back into a spinner
		// position.
		if (associationIndex.contains(selection)) {
			associations.setSelection(associationIndex.indexOf(selection));
		}
		nicknameView = (EditText) findViewById(R.id.nickname);
		passwordView = (EditText) findViewById(R.id.password);
		Button signIn = (Button) findViewById(R.id.sign_in);
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	private void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}
		// Clears the errors left by the previous attempt before checking again.
		nicknameView.setError(null);
		passwordView.setError(null);
		// The nickname is trimmed but the password is taken as typed, so spaces in it count.
		String nickname = nicknameView.getText().toString().trim();
		String password = passwordView.getText().toString();
		if (nickname.isEmpty()) {
			nicknameView.setError(getString(R.string.error_field_required));
			nicknameView.requestFocus();
			return;
		}
		if (password.isEmpty()) {
			passwordView.setError(getString(R.string.error_field_required));
			passwordView.requestFocus();
			return;
		}
		int position = associations.getSelectedItemPosition();
		// -1 when the spinner has no entries, meaning no association names arrived; no login
		// starts then.
		if (position < 0) {
			return;
		}
		int selection = associationIndex.get(position);
		mAuthTask = new UserLoginTask(nickname, password, selection);
		// doInBackground runs off the main thread; its result comes back in onPostExecute on the
		// main thread.
		mAuthTask.execute((Void) null);
	}

	/**
	 * Runs one login attempt cycle. session and livello are written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs after the background work ends.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		String response = "";
		final String nickname;
		final String password;
		final int selection;
		final String serverAddress;
		long session = 0;
		int livello = 0;

		UserLoginTask(String _nickname, String _password, int _selection) {
			nickname = _nickname;
			password = _password;
			selection = _selection;
			// The association index is used directly as a position in R.array.servers, so the
			// association numbering and the server list must line up.
			serverAddress = getResources().getStringArray(R.array.servers)[_selection];
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int retry = 0;
			response = "";

			// Repeats until the reply is non-empty or MAX_RETRY attempts are used; exceptions are
			// logged and leave response empty. With MAX_RETRY at 5, at most five requests go out.
			while (response.isEmpty() && retry < MAX_RETRY) {
				try {
					// Only the nickname goes in the query string, URL-encoded as UTF-8;
					// serverAddress is joined without a separator, so it has to end with a slash.
					String urlAddressLogin = serverAddress + "login.php?nickname=" + URLEncoder.encode(nickname, "UTF-8");
					URL url = new URL(urlAddressLogin);
					response = login(url, "password=" + URLEncoder.encode(password, "UTF-8"));
					Log.i(TAG, "response=" + response);
				} catch (MalformedURLException e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG, "MalformedURLException");
				} catch (IOException e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG, "IOException");
				} catch (Exception e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG, "Exception");
				}
				retry++;
			}
			// When every attempt failed, response stays empty and onPostExecute shows the
			// connection error text.
			if (response.isEmpty()) {
				return false;
			} else {
				// A success reply is split on <br>, with the session number in field 1 and the
				// level in field 2. For "nessun errore<br>123<br>40<br>" this gives session 123
				// and livello 40.
				if (response.contains("nessun errore")) {
					String[] fields = response.split("<br>");
					session = Long.parseLong(fields[1].trim());
					livello = Integer.parseInt(fields[2].trim());
					return true;
				} else {
					// Any other non-empty reply is treated as the server's error text, which
					// onPostExecute shows.
					return false;
				}
			}
		}

		/**
		 * Sends body as a form-encoded POST and returns up to 500000 characters of the reply; any
		 * status other than 200 raises IOException, which doInBackground catches and retries.
		 */
		private String login(URL url, String body) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				// Five-second limits on connecting and on reading keep a stalled server from
				// holding one attempt open indefinitely.
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("POST"); // the password goes in the body, out of the address that servers and proxies log
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// Starts the query
				connection.connect();
				// The body is written after connect and before getResponseCode, which completes
				// the request and waits for the answer.
				connection.getOutputStream().write(body.getBytes("UTF-8"));
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readLoginResponse(stream, 500000);
				}
			} finally {
				// Runs on both the success and the exception path, so each attempt releases its
				// stream and connection.
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Decodes the stream as UTF-8 in chunks into a StringBuffer and keeps at most maxLength
		 * characters; readSize counts how many may still be added.
		 */
		public String readLoginResponse(InputStream is, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
			// With maxLength 10 and chunks of 6 and 6, the second chunk is cut to 4 and readSize
			// reaches 0, which ends the loop at the next check.
			while ((len = reader.read(rawBuffer)) != -1 && readSize > 0) {
				if (len > readSize)
					len = readSize;
				buffer.append(rawBuffer, 0, len);
				readSize -= len;
			}
			return buffer.toString();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so the user can sign in again after a failure.
			mAuthTask = null;
			if (success) {
				Intent result = new Intent();
				// The caller reads these extras to store the session, level, association and
				// server.
				result.putExtra(LOGGED_IN, session);
				result.putExtra(LIVELLO, livello);
				result.putExtra(SPINNERSELECTION, selection);
				result.putExtra(SERVERADDRESS, serverAddress);
				setResult(Activity.RESULT_OK, result);
				finish();
			} else {
				// Strips the <br> separators so the server's error text reads plainly; an empty
				// reply means every attempt failed.
				response = response.replace("<br>", "");
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
				}
				Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
				// A short beep on the notification stream at volume 100 marks the failure; the
				// generator is released right after the tone starts.
				ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
				tone.release();
			}
		}

		@Override
		protected void onCancelled() {
			// Also resets the guard, so a cancelled login does not block later ones.
			mAuthTask = null;
		}
	}
}
