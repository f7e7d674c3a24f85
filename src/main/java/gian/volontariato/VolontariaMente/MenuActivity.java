/*
 * Main menu of a volunteering app. It restores a saved session from shared preferences; with no
 * session it fetches up to ten association names and opens LoginActivity for a result. Once a user
 * id is known, background tasks load the user's identity and options, register a Firebase
 * messaging token and report the app version, each retrying one HTTP GET up to MAX_RETRY times.
 * The tasks and the activity share the session fields and the four option fields, which SaveState
 * stores. Intent extras go to Notify, which adds or removes a device calendar event for a shift.
 */
package gian.volontariato.VolontariaMente;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MenuActivity extends AppCompatActivity {
	/**
	 * Log tag shared by every task and handler in this activity.
	 */
	final String TAG = "Volontari@Mente";
	/**
	 * Attempts per HTTP task. Each attempt may wait 5 s to connect and 5 s per read, so a server
	 * that never answers keeps a task busy for roughly 5 × 10 = 50 s before it reports failure.
	 */
	final int MAX_RETRY = 5;
	/**
	 * Server-side user id of the session. A value of 0 means nobody is logged in, and it picks
	 * between the login flow and the logged-in flow everywhere. Every user-specific request
	 * appends it as the user parameter.
	 */
	private long logged_in = 0;
	private int id =0;
	/**
	 * User level taken from the login result; 20 or more enables the reporting button.
	 */
	private int livello;
	/**
	 * Association position handed to LoginActivity and read back from its result; -1 when none is
	 * chosen.
	 */
	private int SpinnerSelection = -1; 		
	/**
	 * Widgets of the options dialog, bound in onCreateDialog and refilled in onPrepareDialog
	 * before each showing.
	 */
	CheckBox optionsMailCheck;
	CheckBox optionsNotificationCheck;
	CheckBox optionsAlarmCheck;
	EditText optionsMinutes;
        /**
         * Current options, with the same defaults as retrieveState. UserOptionsTask overwrites
         * them from the server and the options dialog edits them. insertEvent reads AlarmCheck and
         * AlarmMinutes when it adds a calendar reminder.
         */
        boolean MailCheck = false;
        boolean NotificationCheck = true;
        boolean AlarmCheck = true;
        int AlarmMinutes = 60;
    /**
     * Base for the user requests. The login result or preferences replace it, and it must end with
     * a slash because script names are appended to it directly.
     */
    private String serverAddress = "http://www.volunteer-server.example/volontariamente/";
	/**
	 * Each task field holds the running task and is cleared again in that task's onPostExecute or
	 * onCancelled.
	 */
	private UserLogoutTask mLogoutTask = null;
	private UpdateAppVer mUpdateAppVer = null;
	private UserWhoTask mWhoTask = null;
	/**
	 * Request code for LoginActivity. It shares the value 1 with OPTIONS, which is harmless
	 * because dialog ids and activity request codes are separate namespaces.
	 */
	private static final int LOGIN_RESULTS = 1;
	/**
	 * Each key serves both as an intent extra name and as a shared-preferences key, so one name
	 * passes state to other screens and also persists it.
	 */
	private static final String LOGGED_IN = "logged_in";
	private static final String LIVELLO = "livello";
	private static final String SPINNERSELECTION = "SPINNERSELECTION";
	private static final String NICKNAME = "NICKNAME";
	private static final String MAILCHECK = "MAILCHECK";
	private static final String NOTIFICATIONCHECK = "NOTIFICATIONCHECK";
	private static final String ALARMCHECK = "ALARMCHECK";
	private static final String ALARMMINUTES = "ALARMMINUTES";
	String soprannome;
	TextView title;  
	Button shifts;
	Button volunteers;
	Button reporting;
	Button exit;
	Context context;
	private static final int OPTIONS = 1;
    private static final String SERVERADDRESS = "serverAddress";
    private RegisterTokenTask mRegisterTokenTask = null;
	private AddEventToShiftTask mAddEventToShiftTask = null;
	private UserOptionsTask mUserOptionsTask = null;
	private SaveOptionsTask mSaveOptionsTask = null;
	/**
	 * Set back to -1 when the user exits.
	 */
	int index=-1;
	/**
	 * Running association fetch; it is started only while logged out.
	 */
	private AssNames Associations = null;
	/**
	 * Extra keys for the ten association names passed to LoginActivity, in slot order.
	 */
	private static final String ASSOCIATION1 = "ASSOCIATION1";
	private static final String ASSOCIATION2 = "ASSOCIATION2";
	private static final String ASSOCIATION3 = "ASSOCIATION3";
	private static final String ASSOCIATION4 = "ASSOCIATION4";
	private static final String ASSOCIATION5 = "ASSOCIATION5";
	private static final String ASSOCIATION6 = "ASSOCIATION6";
	private static final String ASSOCIATION7 = "ASSOCIATION7";
	private static final String ASSOCIATION8 = "ASSOCIATION8";
	private static final String ASSOCIATION9 = "ASSOCIATION9";
	private static final String ASSOCIATION10 = "ASSOCIATION10";
	/**
	 * Ten association names copied from AssNames; an empty string marks an unused slot.
	 */
	String[] NomiAssociazioni= {"","","","","","","","","","",};
	FloatingActionButton fab;

	/**
	 * Builds the menu with its three feature buttons disabled, then branches on the session.
	 * retrieveState may restore a nonzero logged_in, which starts the identity and options lookups
	 * that unlock the buttons. Otherwise AssNames starts and ends on the login screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		if (logged_in != 0) {
			FirebaseApp.initializeApp(this);
			String token = FirebaseInstanceId.getInstance().getToken();
			mRegisterTokenTask = new RegisterTokenTask();
			mRegisterTokenTask.execute(token);
		}
   	// Clears keep-screen-on, so the menu does not hold the display awake.
   	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                             );
		shifts = (Button) findViewById(R.id.button1);
		volunteers = (Button) findViewById(R.id.button2);
		reporting = (Button) findViewById(R.id.button3);
		exit = (Button) findViewById(R.id.button4);
		// These stay disabled until UserWhoTask succeeds or a login result arrives; reporting also
		// needs livello of at least 20.
		shifts.setEnabled(false);
		volunteers.setEnabled(false);
		reporting.setEnabled(false);

		context=this;
			if (logged_in == 0) {			
				// Loads the saved session. It may set logged_in, which the later checks in this
				// method then act on.
				retrieveState();
			}
		// Placeholder title suffix, used if the package lookup fails.
		String appVersion = "x.x";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("activity create", e.getMessage());
		}
		// The title becomes the app name, a space, then the installed versionName.
		setTitle(getResources().getString(R.string.app_name) + " " + appVersion);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Scroll flags of 0 keep the toolbar fixed instead of letting it scroll away.
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		params.setScrollFlags(0);
		title=(TextView) findViewById(R.id.title);
		title.setText(getText(R.string.no_user));
		// Restored session: ask who the user is and load their options straight away.
		if (logged_in != 0) {
			mWhoTask = new UserWhoTask();
			mWhoTask.execute((Void) null);
			mUserOptionsTask = new UserOptionsTask();
			mUserOptionsTask.execute((Void) null);
		}

		shifts.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shifts screen receives the session values as extras, so it sees whatever id
				// and nickname UserWhoTask has filled in by the time of the tap.
				Intent myCal = new Intent(MenuActivity.this, CalendarList.class);
				myCal.putExtra(MenuActivity.LOGGED_IN, logged_in);
				myCal.putExtra(MenuActivity.LIVELLO, livello);
				myCal.putExtra("id", id);
				myCal.putExtra("nickname", soprannome);
				myCal.putExtra(MenuActivity.SERVERADDRESS, serverAddress);
				startActivity(myCal);
			}
		});
		volunteers.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other screens, the volunteer list gets no user id or nickname.
				Intent volMgt = new Intent(MenuActivity.this, VolunteersList.class);
				volMgt.putExtra(MenuActivity.LOGGED_IN, logged_in);
				volMgt.putExtra(MenuActivity.LIVELLO, livello);
				volMgt.putExtra(MenuActivity.SERVERADDRESS, serverAddress);
				startActivity(volMgt);
			}
		});
		reporting.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent volMgt = new Intent(MenuActivity.this, ReportingList.class);
				volMgt.putExtra(MenuActivity.LOGGED_IN, logged_in);
				volMgt.putExtra(MenuActivity.LIVELLO, livello);
				volMgt.putExtra("id", id);
				volMgt.putExtra("nickname", soprannome);
				volMgt.putExtra(MenuActivity.SERVERADDRESS, serverAddress);
				startActivity(volMgt);
			}
		});
		exit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Logout runs in the background, and SaveState below stores the session before
					// the server answers. The task itself stores logged_in 0 only when it
					// succeeds.
					mLogoutTask = new UserLogoutTask();
					mLogoutTask.execute((Void) null);
				index = -1;
				SaveState();
			}
		});
		// No saved session: fetch the association names, whose onPostExecute opens LoginActivity.
		if (logged_in == 0) {
			Associations = new AssNames();
			Associations.execute();
		}
		// The floating button opens MyList with the same session extras. onResume and
		// onActivityResult enable it once logged in.
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent volMgt = new Intent(context, MyList.class);
				volMgt.putExtra(MenuActivity.LOGGED_IN, logged_in);
				volMgt.putExtra(MenuActivity.LIVELLO, livello);
				volMgt.putExtra("id", id);
				volMgt.putExtra("nickname", soprannome);
				volMgt.putExtra(MenuActivity.SERVERADDRESS, serverAddress);
				startActivity(volMgt);
			}
		});
		fab.setEnabled(false);

		// insertEvent and deleteEvent need calendar access. If reading is missing, both
		// permissions are requested together; otherwise only writing is asked for, when that alone
		// is missing.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, // both at once: a second request would drop this one
					new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
					MY_PERMISSIONS_REQUEST_READ_CALENDAR);
		}
		else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_CALENDAR},
					MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
		}
	}

	/**
	 * Request codes that onRequestPermissionsResult routes to its log messages.
	 */
	final int MY_PERMISSIONS_REQUEST_READ_CALENDAR = 1;
	final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 2;
	final int MY_PERMISSIONS_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 3;

	/**
	 * Only logs the outcome, and a denial does not stop the screen. For the combined request only
	 * the first entry, reading, is inspected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_CALENDAR: {
				// If request is cancelled, the result is zero length arrays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Log.d(TAG,"android.permission.READ_CALENDAR ok");
					// Permission is granted.
				} else {
					Log.d(TAG,"android.permission.READ_CALENDAR denied !!!!");
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_CALENDAR: {
				// If request is cancelled, the result is zero length arrays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Log.d(TAG,"android.permission.WRITE_CALENDAR ok");
					// Permission is granted.
				} else {
					Log.d(TAG,"android.permission.WRITE_CALENDAR denied !!!!");
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: {
				// If request is cancelled, the result is zero length arrays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Log.d(TAG,"android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS ok");
					// Permission is granted.
				} else {
					Log.d(TAG,"android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS denied !!!!");
				}
				return;
			}
		}

	}
	/**
	 * Saving here means a change of logged_in made just before finish(), such as a failed task
	 * resetting it to 0, reaches preferences as the activity pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SaveState();
	}

	/**
	 * Runs again each time the activity returns to the foreground. While logged in, it
	 * re-registers the messaging token and reports the app version with a device timestamp in the
	 * form yyyy/MM/dd HH:mm:ss.
	 */
	@Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        fab.setEnabled(logged_in != 0);
	    // Has no effect when logged_in is already nonzero, because retrieveState reads preferences
	    // only while logged out.
	    retrieveState();
		String appVersion = "x.x";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("activity create", e.getMessage());
		}
		// UpdateAppVer later turns the space between date and time into %20.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String date = df.format(new Date());
		if (logged_in != 0) {
			// Firebase is initialised before the instance id is asked for a token.
			FirebaseApp.initializeApp(this);
			String token = FirebaseInstanceId.getInstance().getToken();
			mRegisterTokenTask = new RegisterTokenTask();
			mRegisterTokenTask.execute(token);
			mUpdateAppVer = new UpdateAppVer(appVersion,date);
			mUpdateAppVer.execute((Void) null);
		}
		// Extras of the launching intent carry notification data. They are removed after handling,
		// so the next resume does not add or delete the same calendar event again.
		Bundle rec = getIntent().getExtras();
		if (rec != null) {
			Notify(rec);
			getIntent().replaceExtras((Bundle) null);
		}
    }
	
		/**
		 * Reads string extras from a notification bundle. Missing fields default to "", or to 0
		 * for alarm and eventID. Alarm 1 inserts a calendar event and reports its id for the
		 * shift; alarm 2 deletes the event named by eventID; any other value does nothing. Numeric
		 * extras must be decimal strings, or parsing throws.
		 */
		public void Notify(Bundle rec) {
		Object key;
		String place, date, start, end,shiftID, eventIndex;
		// Makes sure the AlarmCheck and AlarmMinutes used by insertEvent come from preferences
		// when the session is not loaded yet.
		retrieveState();
		String nickname="";
		key = rec.get("shiftID");
		if (key != null) shiftID= rec.getString("shiftID");
		else shiftID = "";
		key = rec.get("volunteer_index");
		if (key != null) eventIndex= rec.getString("volunteer_index");
		else eventIndex = "";
		key = rec.get("alarm");
		int alarm;
		// alarm arrives as text, so "1" selects insertion and "2" deletion.
		if (key != null) alarm = Integer.parseInt(rec.getString("alarm"));
		else alarm = 0;
		long eventID=0;
		key = rec.get("eventID");
		if (key != null) eventID = Long.parseLong(rec.getString("eventID"));
		key = rec.get("place");

		if (key != null) place = rec.getString("place");
		else place = "";
		key = rec.get("date");
		if (key != null) {
			date = rec.getString("date");
		}
		else date = "";
		key = rec.get("start");
		if (key != null) {
			start = rec.getString("start");
		}
		else start = "";
		key = rec.get("end");
		if (key != null) {
			end = rec.getString("end");
		}
		else end = "";
		key = rec.get("volunteer_index");
		if (key != null) eventIndex = rec.getString("volunteer_index");
		key = rec.get("nickname");
		if (key != null) nickname = rec.getString("nickname");
		switch( alarm) {
			case 1:
				// shiftID and volunteer_index must be numeric here as well, because they are
				// parsed when the task starts.
				eventID = insertEvent(place,date,start,end);
				if (eventID == 0) break; // nothing inserted, nothing to report
				mAddEventToShiftTask = new AddEventToShiftTask();
				// The argument order (shift id, volunteer index, calendar event id) matches what
				// AddEventToShiftTask reads from params[0], params[1] and params[2].
				mAddEventToShiftTask.execute(Long.parseLong(shiftID),Long.parseLong(eventIndex),eventID);
				break;
			case 2:
				deleteEvent(eventID);
				break;
			default:	
				break;
		}
	}
	/**
	 * Builds a single-day event from a year-month-day date and HH:mm start and end times, and
	 * inserts it into calendar 1. When AlarmCheck is set, it also adds a popup reminder
	 * AlarmMinutes before the start. Returns the new event id, or 0 if the event insert throws.
	 */
	public long insertEvent( String place,String date,String start,String end ) {
		ContentValues values = new ContentValues();
		ContentResolver cr = getContentResolver();
		Calendar calendarStart = Calendar.getInstance();
		// Each part must be a number, and each field must hold enough parts; otherwise parsing
		// throws out of this method and Notify.
		String[] dateElements = date.split("-");
		String[] startHhmm = start.split(":");
		String[] endHhmm = end.split(":");
		int anno = Integer.parseInt(dateElements[0]);
		int mese = Integer.parseInt(dateElements[1]);
		int giorno = Integer.parseInt(dateElements[2]);
		int oraI = Integer.parseInt(startHhmm[0]);
		int minI = Integer.parseInt(startHhmm[1]);
		int oraF = Integer.parseInt(endHhmm[0]);
		int minF = Integer.parseInt(endHhmm[1]);
		Calendar calendarEnd = Calendar.getInstance();
		// Calendar months are zero-based, so month 3 in the date string becomes 2. Start and end
		// share one day: "09:30" and "12:00" give a 150-minute event.
		calendarStart.set(anno, mese-1, giorno, oraI, minI);
		calendarEnd.set(anno, mese-1, giorno, oraF, minF);
		values.put(CalendarContract.Events.DTSTART, calendarStart.getTimeInMillis());
		values.put(CalendarContract.Events.DTEND, calendarEnd.getTimeInMillis());
		// Stored with the device time zone id, the same zone Calendar.getInstance() used to
		// compute the millisecond values.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		values.put(CalendarContract.Events.TITLE, "Volontari@Mente");
		values.put(CalendarContract.Events.DESCRIPTION, "Turno di volontariato");
		values.put(CalendarContract.Events.EVENT_LOCATION, place);
		// HAS_ALARM mirrors the option, so the event carries the flag exactly when a reminder row
		// is added below.
		values.put(CalendarContract.Events.HAS_ALARM, AlarmCheck ? 1 : 0);
		// default calendar
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		Long id = 0L;
		try {
			// Needs WRITE_CALENDAR; without it the insert throws, and the catch returns 0.
			Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
			// The insert returns the new row's URI, whose last path segment is the numeric event
			// id; a URI ending in /42 yields 42.
			id = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception se) {
			Log.d(TAG, "exception when adding event to calendar : " + se.getMessage());
			return id; // no event: no reminder either
		}
		// The reminder row points to the event id. With AlarmMinutes 60 the alert fires one hour
		// before DTSTART.
		ContentValues reminders = new ContentValues();
		reminders.put("event_id", id);
		reminders.put("minutes", AlarmMinutes);
		reminders.put("method", CalendarContract.Reminders.METHOD_ALERT);

		// A failed reminder is only logged. The event id is still returned, so the shift is still
		// reported to the server.
		if (AlarmCheck) try {
			getApplicationContext().getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"),
					reminders);
		} catch (Exception ec) {
			Log.d(TAG, "exception when adding event to calendar : " + ec.getMessage());
		}

		return (id);
	}
	/**
	 * Deletes the calendar row whose id is appended to the events URI; an id with no event matches
	 * no row.
	 */
	public void deleteEvent( long eventID) {
		Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
		getContentResolver().delete(deleteUri, null, null);
	}

			/**
			 * Fetches the association names for the login screen; the request carries no user
			 * parameter. Success needs the marker text "nessun errore" in the reply, after which
			 * onPostExecute opens LoginActivity.
			 */
			public class AssNames extends AsyncTask<Void, Void, Boolean> {
			String response = "";
			String[] ass = {"","","","","","","","","",""};
  			@Override
			protected Boolean doInBackground(Void... params) {

				// Fixed address that does not use serverAddress, which the login step has not
				// chosen yet.
				String urlAddressAss =  "http://www.volunteer-server.example/VolontariaMente/get_association.php";
				int retry = 0;
				response = "";

				// Retries until a reply is non-empty or MAX_RETRY attempts are used. Every
				// exception is only logged and counts as one attempt.
				while (response.isEmpty() && retry< MAX_RETRY) {
					try {
						URL url = new URL(urlAddressAss.replace(" ", "%20"));
						response = names(url);
						Log.i(TAG,"response="+response);
					} catch (MalformedURLException e) {
						if (e.getMessage() != null) Log.e(TAG, e.getMessage());
						else Log.e(TAG,"MalformedURLException");
					} catch (IOException e) {
						if (e.getMessage() != null) Log.e(TAG, e.getMessage());
						else Log.e(TAG,"IOException");
					} catch (Exception e) {
						if (e.getMessage() != null) Log.e(TAG, e.getMessage());
						else Log.e(TAG,"Exception");
					}
					retry++;
				}
				if (response.isEmpty()) {
					return false;
				}
				else {
					// The reply is a status followed by fields separated by "<br>". Each step
					// skips past the next "<br>" (4 characters, hence +4) and takes the text up to
					// the following one. For "nessun errore<br>A<br>B<br>", slot 0 gets "A" and
					// slot 1 gets "B"; an empty field leaves its slot "".
					if (response.contains("nessun errore")) {
						int i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[0] = response.substring(0, i);
						}
						// The same step fills slot 1, and the pattern repeats through slot 9,
						// giving ten names at most.
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[1] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[2] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[3] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[4] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[5] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[6] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[7] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[8] = response.substring(0, i);
						}
						i = response.indexOf("<br>") + 4;
						response = response.substring(i);
						i = response.indexOf("<br>");
						if (i != 0) {
							ass[9] = response.substring(0, i);
						}
						return true;
					}
					// A non-empty reply without the marker is a failure, and the login screen does
					// not open.
					return false;
				}
			}

			/**
			 * Issues one GET with 5 s connect and read timeouts. Any status other than 200 becomes
			 * an IOException, so the caller's loop counts it as a failed attempt. The stream and
			 * connection are closed in finally whether or not reading succeeds.
			 */
			private String names(URL url) throws IOException {
				String result = null;
				InputStream stream = null;
				HttpURLConnection connection = null;

				try {
					connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(5000 /* milliseconds */);
					connection.setConnectTimeout(5000 /* milliseconds */);
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					// Starts the query
					connection.connect();
					int responseCode = connection.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP error code: " + responseCode);
					}
					stream = connection.getInputStream();
					if (stream != null) {
						// The body is capped at 500000 characters.
						result = readLoginResponse(stream, 500000);
					}
				} finally {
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
			 * Decodes the body as UTF-8 and keeps at most maxLength characters. Each chunk is
			 * clipped to the remaining budget: with maxLength 10, chunks of 6 and 6 keep 6 and
			 * then 4. The loop stops when the budget reaches 0 or the stream ends.
			 */
			public String readLoginResponse(InputStream is, int maxLength ) throws IOException, UnsupportedEncodingException
			{
				Reader reader = null;
				reader = new InputStreamReader(is, "UTF-8");
				int len;
				char[] rawBuffer = new char[maxLength];
				int readSize = maxLength;
				StringBuffer buffer = new StringBuffer();
				while ((len = reader.read(rawBuffer)) != -1 && readSize > 0)
				{
					if (len>readSize)
						len=readSize;
					buffer.append(rawBuffer,0,len);
					readSize-=len;
				}

				return buffer.toString();
			}
  
			/**
			 * Runs on the UI thread. Copies the ten names into the activity and opens
			 * LoginActivity for a LOGIN_RESULTS result. On failure nothing opens, and the menu
			 * stays with its buttons disabled.
			 */
			@Override
			protected void onPostExecute(final Boolean success) {
				// The reference is cleared first, so the field never points at a finished task.
				Associations = null;
				if (success) {
					for (int i=0;i<10;i++) {
						NomiAssociazioni[i] = ass[i];
					}
					Intent login = new Intent(MenuActivity.this, LoginActivity.class);
					login.putExtra(MenuActivity.SPINNERSELECTION,SpinnerSelection);
					login.putExtra(MenuActivity.ASSOCIATION1,NomiAssociazioni[0]);
					login.putExtra(MenuActivity.ASSOCIATION2,NomiAssociazioni[1]);
					login.putExtra(MenuActivity.ASSOCIATION3,NomiAssociazioni[2]);
					login.putExtra(MenuActivity.ASSOCIATION4,NomiAssociazioni[3]);
					login.putExtra(MenuActivity.ASSOCIATION5,NomiAssociazioni[4]);
					login.putExtra(MenuActivity.ASSOCIATION6,NomiAssociazioni[5]);
					login.putExtra(MenuActivity.ASSOCIATION7,NomiAssociazioni[6]);
					login.putExtra(MenuActivity.ASSOCIATION8,NomiAssociazioni[7]);
					login.putExtra(MenuActivity.ASSOCIATION9,NomiAssociazioni[8]);
					login.putExtra(MenuActivity.ASSOCIATION10,NomiAssociazioni[9]);
					// The answer arrives in onActivityResult under LOGIN_RESULTS.
					startActivityForResult(login,LOGIN_RESULTS);
				}
			}

			@Override
			protected void onCancelled() {
				Associations = null;
			}
		}
  
	/**
	 * Called before every showing of the options dialog, so edits left from a cancelled earlier
	 * showing are replaced by the stored values.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog myDialog, Bundle args) {		
        switch( id ) { 
			case OPTIONS:
				optionsMailCheck.setChecked(MailCheck);
                optionsNotificationCheck.setChecked(NotificationCheck);
                optionsAlarmCheck.setChecked(AlarmCheck);
                optionsMinutes.setText(Integer.toString(AlarmMinutes));
                // Minutes can be edited only while the alarm is on; the checkbox listener keeps
                // this in step while the dialog is open.
                optionsMinutes.setEnabled(AlarmCheck);
				break;		 
			default:
				break;
		}
	}
				
	/**
	 * Builds the options dialog the first time it is shown; later showings reuse it after
	 * onPrepareDialog. OK copies the widgets into the option fields, sends them to the server and
	 * stores them locally. Cancel leaves the fields untouched.
	 */
	@Override
	public Dialog onCreateDialog( int id ) {		
		switch( id ) {
			case OPTIONS:				
				final Dialog optionsDialog;			
				optionsDialog = new Dialog(this);
				// Blurs the menu behind the dialog.
				optionsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                                       );
				optionsDialog.setContentView(R.layout.options);			
				optionsMailCheck   = (CheckBox)  optionsDialog.findViewById(R.id.optionsMailCheck);
				optionsNotificationCheck   = (CheckBox)  optionsDialog.findViewById(R.id.optionsNotificationCheck);
				optionsAlarmCheck   = (CheckBox)  optionsDialog.findViewById(R.id.optionsAlarmCheck);
				optionsMinutes = (EditText) optionsDialog.findViewById(R.id.optionsMinute);
				optionsAlarmCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						optionsMinutes.setEnabled(optionsAlarmCheck.isChecked());
					}
				});				
				Button ok = (Button) optionsDialog.findViewById(R.id.ok);
				Button cancel = (Button) optionsDialog.findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        optionsDialog.cancel();
					}
				});	
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        MailCheck=optionsMailCheck.isChecked();
						NotificationCheck=optionsNotificationCheck.isChecked();
                        AlarmCheck=optionsAlarmCheck.isChecked();
						try {
							// Text that is not a number, such as "", keeps the previous minutes,
							// for example 60.
							AlarmMinutes = Integer.parseInt(optionsMinutes.getText().toString());
						} catch (NumberFormatException e) {
							Log.d(TAG, "no valid minutes, kept " + AlarmMinutes);
						}
						// The task reads the option fields when it runs, so they must be set
						// before it starts.
						mSaveOptionsTask = new SaveOptionsTask();
						mSaveOptionsTask.execute((Void) null);
						SaveState();
						optionsDialog.cancel();
					}
				});		

				return optionsDialog;					 
        }
        return null;
    }	 
          
    /**
     * Inflates the action bar menu that holds the settings and help entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each help entry opens the help screen on its own page.
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Shows the options dialog through onCreateDialog and onPrepareDialog.
                showDialog(OPTIONS);
                return true;
			case R.id.mainMenu:
				 {
					 Intent myIntent = new Intent();
					 myIntent.setAction(Intent.ACTION_VIEW);
					 myIntent.setClassName("gian.volontariato.VolontariaMente", "gian.volontariato.VolontariaMente.VolontariaMenteHelp");
					 myIntent.setData(Uri.parse("mainMenuHelp"));
					 startActivity(myIntent);
				 }
                return true;
			case R.id.Notifications:
				 {
					 Intent myIntent = new Intent();
					 myIntent.setAction(Intent.ACTION_VIEW);
					 myIntent.setClassName("gian.volontariato.VolontariaMente", "gian.volontariato.VolontariaMente.VolontariaMenteHelp");
					 myIntent.setData(Uri.parse("notificationsHelp"));
					 startActivity(myIntent);
				 }
				return true;
			case R.id.shiftsList:
				 {
					 Intent myIntent = new Intent();
					 myIntent.setAction(Intent.ACTION_VIEW);
					 myIntent.setClassName("gian.volontariato.VolontariaMente", "gian.volontariato.VolontariaMente.VolontariaMenteHelp");
					 myIntent.setData(Uri.parse("shiftsListHelp"));
					 startActivity(myIntent);
				 }
				return true;
			case R.id.volunteersList:
				 {
					 Intent myIntent = new Intent();
					 myIntent.setAction(Intent.ACTION_VIEW);
					 myIntent.setClassName("gian.volontariato.VolontariaMente", "gian.volontariato.VolontariaMente.VolontariaMenteHelp");
					 myIntent.setData(Uri.parse("volunteersListHelp"));
					 startActivity(myIntent);
				 }
				return true;
			case R.id.statistics:
				 {
					 Intent myIntent = new Intent();
					 myIntent.setAction(Intent.ACTION_VIEW);
					 myIntent.setClassName("gian.volontariato.VolontariaMente", "gian.volontariato.VolontariaMente.VolontariaMenteHelp");
					 myIntent.setData(Uri.parse("statisticsHelp"));
					 startActivity(myIntent);
				 }
				return true; 
			case R.id.privacy:
				 {
					 Intent myIntent = new Intent();
					 myIntent.setAction(Intent.ACTION_VIEW);
					 myIntent.setClassName("gian.volontariato.VolontariaMente", "gian.volontariato.VolontariaMente.VolontariaMenteHelp");
					 myIntent.setData(Uri.parse("privacyHelp"));
					 startActivity(myIntent);
				 }
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    } 
    
	/**
	 * Handles the LoginActivity result. On RESULT_OK the session fields come from the extras. If
	 * logged_in is still 0 afterwards, from a cancel or a 0 result, the activity finishes, so the
	 * menu cannot be used without a login.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
 		switch (requestCode) { 
		case LOGIN_RESULTS: 
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to 0 when the extra is absent, which leads to the finish branch
                // below.
                logged_in = data.getLongExtra(MenuActivity.LOGGED_IN, 0);
                livello=data.getIntExtra(MenuActivity.LIVELLO, 0);
                SpinnerSelection=data.getIntExtra(MenuActivity.SPINNERSELECTION, -1);
				// Later requests go to the server chosen at login.
				serverAddress=data.getStringExtra(MenuActivity.SERVERADDRESS);
            }
			if (logged_in != 0) {
				FirebaseApp.initializeApp(this);
				String token = FirebaseInstanceId.getInstance().getToken();
				mRegisterTokenTask = new RegisterTokenTask();
				mRegisterTokenTask.execute(token);
				mWhoTask = new UserWhoTask();
				mWhoTask.execute((Void) null);
				mUserOptionsTask = new UserOptionsTask();
				mUserOptionsTask.execute((Void) null);
				shifts.setEnabled(true);
				volunteers.setEnabled(true);
				// Reporting stays disabled below level 20.
				if (livello >= 20) reporting.setEnabled(true);
				// Persisted right away, so a restart restores the session through retrieveState.
				SaveState();
				fab.setEnabled(true);
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * The toolbar Up arrow behaves like Back.
	 */
	@Override
	public boolean onSupportNavigateUp(){
		onBackPressed();
		return true;
	}
	/**
	 * Tells the server the user is logging out. Any non-empty reply counts as success, after which
	 * logged_in becomes 0 and is stored. With no reply after MAX_RETRY attempts, a connection
	 * error is shown. The activity finishes in both cases.
	 */
	public class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {
		String response = "";

		@Override
		protected Boolean doInBackground(Void... params) {
			// logged_in is read when the task runs, so it still holds the user being logged out.
			String urlAddressLogin = serverAddress + "logout.php?user=" + logged_in;

			int retry = 0;
			response = "";

			while (response.isEmpty() && retry < MAX_RETRY) {
				try {
					URL url = new URL(urlAddressLogin.replace(" ", "%20"));
					response = logout(url);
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
			if (response.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Same GET helper as in AssNames: 5 s timeouts, a non-200 status thrown as IOException,
		 * and both resources closed in finally.
		 */
		private String logout(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readLoginResponse(stream, 500000);
				}
			} finally {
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
		 * The same bounded UTF-8 reader; it keeps at most maxLength characters.
		 */
		public String readLoginResponse(InputStream is, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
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
			mLogoutTask = null;
			if (success) {
				logged_in = 0;
				SaveState();
			} else {
				// An empty reply means every attempt failed; the user gets a toast with the
				// connection error text and a short tone.
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					// ToneGenerator volume runs from 0 to 100, so this is full volume on the
					// notification stream.
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					finish();
				} else {
					response = response.replace("<br>", "");
					if (response.isEmpty()) {
						response = getString(R.string.connection_error);
					}
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					logged_in = 0;
					volunteers.setEnabled(false);
					reporting.setEnabled(false);
					shifts.setEnabled(false);
				}

			}
			// Closes the menu after logout. The pause that follows saves logged_in, which is 0
			// only if the server answered.
			finish();
		}

		@Override
		protected void onCancelled() {
            mLogoutTask = null;
		}
	}
	/**
	 * Asks the server who the current user is. The reply's first two fields after the status
	 * become id and soprannome, which the feature buttons pass to later screens. Success unlocks
	 * the buttons. A server error message drops the session in memory, and no reply at all closes
	 * the activity.
	 */
	public class UserWhoTask extends AsyncTask<Void, Void, Boolean> {
		String response = "";
		List<Volunteer> volunteerList = new ArrayList<Volunteer>();

		@Override
		protected Boolean doInBackground(Void... params) {
			String urlAddressLogin = serverAddress + "who_am_i.php?user=" + logged_in;
			int retry = 0;
			response = "";

			while (response.isEmpty() && retry < MAX_RETRY) {
				try {
					URL url = new URL(urlAddressLogin.replace(" ", "%20"));
					response = list(url);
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
			if (response.isEmpty()) {
				return false;
			} else {
				if (response.contains("nessun errore")) {
					int i = response.indexOf("<br>") + 4;
					response = response.substring(i);
					i = response.indexOf("<br>");
					// id and soprannome are outer fields written on the background thread and read
					// in onPostExecute afterwards. The reply "nessun errore<br>17<br>nick<br>"
					// gives id 17 and nickname "nick"; the id must be an integer.
					id = Integer.parseInt(response.substring(0, i));
					i = response.indexOf("<br>") + 4;
					response = response.substring(i);
					i = response.indexOf("<br>");
					soprannome=response.substring(0, i);
					return true;
				} else {
					return false;
				}
			}
		}

		private String list(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readListResponse(stream, 500000);
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		public String readListResponse(InputStream is, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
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
			mWhoTask = null;
			if (success) {
				// An empty nickname keeps the "no user" title.
				if (!soprannome.isEmpty()) {
					title.setText(soprannome);
				}
				shifts.setEnabled(true);
				volunteers.setEnabled(true);
				if (livello >= 20) reporting.setEnabled(true);
				// Saves the session with the new nickname and id.
				SaveState();
			} else {
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					finish();
				} else {
					// The server's message is shown with its "<br>" markers removed; if nothing
					// remains, the connection error text is used instead.
					response = response.replace("<br>", "");
					if (response.isEmpty()) {
						response = getString(R.string.connection_error);
					}
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					// Marks the session invalid in memory only. The value reaches preferences when
					// SaveState next runs, for example in onPause.
					logged_in = 0;
					volunteers.setEnabled(false);
					reporting.setEnabled(false);
					shifts.setEnabled(false);
				}
			}
		}

		@Override
		protected void onCancelled() {
            		mWhoTask = null;
		}
	}
	/**
	 * Reports the installed app version and the device timestamp for the logged-in user. Any
	 * non-empty reply counts as success. A failure shows the error toast, and finishes the
	 * activity when the server never answered.
	 */
	public class UpdateAppVer extends AsyncTask<Void, Void, Boolean> {
		String response = "";
		String app_ver = "";
		String date = "";
		/**
		 * Values are captured when onResume constructs the task, so it sends the version and time
		 * of that resume.
		 */
		UpdateAppVer(String _app_ver,String _date) {
			app_ver=_app_ver;
			date=_date;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Parameters are appended unencoded; only spaces become %20 below, such as the space
			// between date and time.
			String urlAddressLogin = serverAddress + "update_app_ver.php?user=" + logged_in +"&app_ver="+app_ver+"&date="+date;

			int retry = 0;
			response = "";

			while (response.isEmpty() && retry < MAX_RETRY) {
				try {
					URL url = new URL(urlAddressLogin.replace(" ", "%20"));
					response = response(url);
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
			if (response.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		private String response(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readResponse(stream, 500000);
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		public String readResponse(InputStream is, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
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
			mUpdateAppVer = null;
			if (!success) {
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					finish();
				} else {
					response = response.replace("<br>", "");
					if (response.isEmpty()) {
						response = getString(R.string.connection_error);
					}
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
				}
			}
		}
		@Override
		protected void onCancelled() {
            		mUpdateAppVer = null;
		}
	}
	/**
	 * Sends the Firebase messaging token of this device for the current user. The token is the
	 * first execute argument. onCreate, onResume and the login result start this task; any
	 * non-empty reply counts as success.
	 */
	public class RegisterTokenTask extends AsyncTask<String, Void, Boolean> {

		String response = "";
		String token = "";

		@Override
		protected Boolean doInBackground(String... params) {
			token=params[0];

			// The token is concatenated as it is; as in every task, only spaces are encoded.
			String urlAddressSave = serverAddress +
					"register_FCM_token.php?user=" + logged_in +
					"&FCMtoken=" + token;

			int retry = 0;

			response = "";

			while (response.isEmpty() && retry < MAX_RETRY) {
				try {
					URL url = new URL(urlAddressSave.replace(" ", "%20"));
					response = register(url);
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
			if (response.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		private String register(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readListResponse(stream, 500000);
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		public String readListResponse(InputStream is, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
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
			mRegisterTokenTask = null;
			if (!success) {
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					finish();
				} else {
					response = response.replace("<br>", "");
					if (response.isEmpty()) {
						response = getString(R.string.connection_error);
					}
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
				}
			}
		}

		@Override
		protected void onCancelled() {
            		mRegisterTokenTask = null;
		}
	}
	/**
	 * Sends the calendar event id created by insertEvent to the server, together with the shift id
	 * and the volunteer index. Success needs the marker text, but neither outcome is acted on.
	 */
	public class AddEventToShiftTask extends AsyncTask<Long, Void, Boolean>
	{
		String response = "";
		long shiftID=0;
		long eventIndex=0;
		long eventID=0;
		@Override
		protected Boolean doInBackground(Long... params) {
			// The order must match the execute call in Notify: shift, volunteer index, event id.
			shiftID=params[0];
			eventIndex=params[1];
			eventID=params[2];

			String urlAddressSave = serverAddress +
					"add_eventID_to_shift.php?shiftID=" + shiftID +
					"&eventIndex=" + eventIndex +
					"&eventID=" + eventID;

			int retry = 0;

			response = "";

			while (response.isEmpty() && retry< MAX_RETRY) {
				try {
					URL url = new URL(urlAddressSave.replace(" ", "%20"));
					response = addEvent(url);
					Log.i(TAG,"response="+response);
				} catch (MalformedURLException e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG,"MalformedURLException");
				} catch (IOException e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG,"IOException");
				} catch (Exception e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG,"Exception");
				}
				retry++;
			}
			if (response.isEmpty()) {
				return false;
			}
			else {
				if (response.contains("nessun errore")) {
					return true;
				}
				else {
					return false;
				}
			}
		}

		private String addEvent(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readListResponse(stream, 500000);
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		public String readListResponse(InputStream is, int maxLength ) throws IOException, UnsupportedEncodingException
		{
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
			while ((len = reader.read(rawBuffer)) != -1 && readSize > 0)
			{
				if (len>readSize)
					len=readSize;
				buffer.append(rawBuffer,0,len);
				readSize-=len;
			}

			return buffer.toString();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Failures are silently ignored here.
			mAddEventToShiftTask = null;
		}
		@Override
		protected void onCancelled() {
            		mAddEventToShiftTask = null;
		}
	}
	/**
	 * Loads the user's options from the server. The reply holds four integers after the status:
	 * mail, notification, alarm and alarm minutes. On success they replace the local options and
	 * are saved. Failures are handled the same way as in UserWhoTask.
	 */
	public class UserOptionsTask extends AsyncTask<Void, Void, Boolean> {

		String response = "";
		int mail;
		int notif;
		int al;
		int al_minutes;

		@Override
		protected Boolean doInBackground(Void... params) {
			String urlAddressSave = serverAddress +
					"get_options.php?user=" + logged_in;
			int retry = 0;
			response = "";

			while (response.isEmpty() && retry < MAX_RETRY) {
				try {
					URL url = new URL(urlAddressSave.replace(" ", "%20"));
					response = list(url);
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
			if (response.isEmpty()) {
				return false;
			} else {
				if (response.contains("nessun errore")) {
					// "nessun errore<br>0<br>1<br>1<br>30<br>" gives mail 0, notif 1, al 1 and
					// al_minutes 30; every field must be an integer.
					int i = response.indexOf("<br>") + 4;
					response = response.substring(i);
					i = response.indexOf("<br>");
					mail = Integer.parseInt(response.substring(0, i));
					i = response.indexOf("<br>") + 4;
					response = response.substring(i);
					i = response.indexOf("<br>");
					notif = Integer.parseInt(response.substring(0, i));
					i = response.indexOf("<br>") + 4;
					response = response.substring(i);
					i = response.indexOf("<br>");
					al = Integer.parseInt(response.substring(0, i));
					i = response.indexOf("<br>") + 4;
					response = response.substring(i);
					i = response.indexOf("<br>");
					al_minutes = Integer.parseInt(response.substring(0, i));
					return true;
				} else {
					return false;
				}
			}
		}

		private String list(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readListResponse(stream, 500000);
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		public String readListResponse(InputStream is, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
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
			mUserOptionsTask = null;
			if (success) {
				// Any value above 0 turns an option on, while 0 or a negative value turns it off.
				MailCheck=(mail>0);
				NotificationCheck=(notif>0);
				AlarmCheck=(al>0);
				AlarmMinutes=al_minutes;
				// Server values overwrite whatever the device had stored.
				SaveState();
			} else {
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					finish();
				} else {
					response = response.replace("<br>", "");
					if (response.isEmpty()) {
						response = getString(R.string.connection_error);
					}
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					logged_in = 0;
					volunteers.setEnabled(false);
					reporting.setEnabled(false);
					shifts.setEnabled(false);
				}

			}
		}
		@Override
		protected void onCancelled() {
            mUserOptionsTask = null;
		}
	}

	/**
	 * Sends the current options as 0/1 flags plus the reminder minutes; success needs "nessun
	 * errore". A refusal message logs the session out in memory and disables the buttons. No reply
	 * at all closes the activity.
	 */
	public class SaveOptionsTask extends AsyncTask<Void, Void, Boolean> {

		String response = "";
		int mail;
		int notif;
		int al;
		int al_minutes;
		@Override
		protected Boolean doInBackground(Void... params) {

			response = "";
			// The snapshot is taken once when the task runs, so edits made after that do not
			// change this request.
			mail=(MailCheck?1:0);
			notif=(NotificationCheck?1:0);
			al=(AlarmCheck?1:0);
			al_minutes=AlarmMinutes;

			int retry = 0;
			response = "";

			while (response.isEmpty() && retry< MAX_RETRY) {
				try {
					// Built inside the loop but from the snapshot, so every retry sends the same
					// query.
					String urlAddressSave = serverAddress +
							"save_options.php?user=" + logged_in +
							"&email_notification=" + mail +
							"&notification=" + notif +
							"&alarm=" + al +
							"&alarm_advance=" + al_minutes;
					URL url = new URL(urlAddressSave.replace(" ", "%20"));
					response = save(url);
					Log.i(TAG,"response="+response);
				} catch (MalformedURLException e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG,"MalformedURLException");
				} catch (IOException e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG,"IOException");
				} catch (Exception e) {
					if (e.getMessage() != null) Log.e(TAG, e.getMessage());
					else Log.e(TAG,"Exception");
				}
				retry++;
			}
			if (response.isEmpty()) {
				return false;
			}
			else {
				if (response.contains("nessun errore")) {
					return true;
				}
				else {
					return false;
				}
			}
		}

		private String save(URL url) throws IOException {
			String result = null;
			InputStream stream = null;
			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(5000 /* milliseconds */);
				connection.setConnectTimeout(5000 /* milliseconds */);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				// Starts the query
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP error code: " + responseCode);
				}
				stream = connection.getInputStream();
				if (stream != null) {
					result = readListResponse(stream, 500000);
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		public String readListResponse(InputStream is, int maxLength ) throws IOException, UnsupportedEncodingException
		{
			Reader reader = null;
			reader = new InputStreamReader(is, "UTF-8");
			int len;
			char[] rawBuffer = new char[maxLength];
			int readSize = maxLength;
			StringBuffer buffer = new StringBuffer();
			while ((len = reader.read(rawBuffer)) != -1 && readSize > 0)
			{
				if (len>readSize)
					len=readSize;
				buffer.append(rawBuffer,0,len);
				readSize-=len;
			}

			return buffer.toString();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mSaveOptionsTask = null;
			if (!success) {
				if (response.isEmpty()) {
					response = getString(R.string.connection_error);
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					finish();
				} else {
					response = response.replace("<br>","");
					if (response.isEmpty()) {
						response = getString(R.string.connection_error);
					}
					Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
					ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
					tone.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
					tone.release();
					logged_in = 0;
					volunteers.setEnabled(false);
					reporting.setEnabled(false);
					shifts.setEnabled(false);
				}

			}
		}
		@Override
		protected void onCancelled() {
            mSaveOptionsTask = null;
		}
	}
    /**
     * Writes the whole session and option state to the private "VolontariaMente" preferences.
     * commit writes synchronously, so the values are stored before a following finish() proceeds.
     */
    public void SaveState() {
		SharedPreferences Settings = getSharedPreferences("VolontariaMente", MODE_PRIVATE);		
        SharedPreferences.Editor editor = Settings.edit();			
		editor.putLong(MenuActivity.LOGGED_IN,logged_in);				
		editor.putInt(MenuActivity.LIVELLO,livello);
		editor.putInt(MenuActivity.SPINNERSELECTION,SpinnerSelection);
		editor.putString(MenuActivity.NICKNAME,soprannome);
		// Stored under the literal key "ID" instead of a shared constant.
		editor.putInt("ID",id);
		editor.putString(MenuActivity.SERVERADDRESS,serverAddress);
		editor.putBoolean(MenuActivity.MAILCHECK,MailCheck);
 		editor.putBoolean(MenuActivity.NOTIFICATIONCHECK,NotificationCheck);
		editor.putBoolean(MenuActivity.ALARMCHECK,AlarmCheck);
		editor.putInt(MenuActivity.ALARMMINUTES,AlarmMinutes);
		editor.commit();		
	}
	/**
	 * Reloads state only while logged_in is 0, so it never overwrites a session already in memory;
	 * the defaults match the fields' initial values. The nickname and user id are not read back
	 * here, because UserWhoTask supplies them.
	 */
	public void retrieveState() {
        SharedPreferences Settings = getSharedPreferences("VolontariaMente", MODE_PRIVATE);
		if (logged_in == 0) {
			SpinnerSelection = Settings.getInt(MenuActivity.SPINNERSELECTION, -1);
			logged_in = Settings.getLong(MenuActivity.LOGGED_IN, 0);
			livello = Settings.getInt(MenuActivity.LIVELLO, 0);
			serverAddress=Settings.getString(MenuActivity.SERVERADDRESS,"http://www.volunteer-server.example/volontariamente/");
			MailCheck = Settings.getBoolean(MenuActivity.MAILCHECK,false);
			NotificationCheck = Settings.getBoolean(MenuActivity.NOTIFICATIONCHECK,true);
			AlarmCheck = Settings.getBoolean(MenuActivity.ALARMCHECK,true);
			AlarmMinutes = Settings.getInt(MenuActivity.ALARMMINUTES,60);
			// a stored server that is no longer in the known list forces a new login
			boolean server_ok = false;
			// The stored address is accepted only if it equals an entry of R.array.servers
			// exactly, trailing slash included.
			String[] servers = getResources().getStringArray(R.array.servers);
			for( String serverToTry : servers) {
				if (serverToTry.equals(serverAddress)) {
					server_ok = true;
				}
			}
			if (!server_ok) logged_in = 0;
		}
    }
}
