/*
 * Shows the logged-in volunteer's future shifts, fetched from a server, and lets the user drop out
 * of a selected shift. onResume copies the login data from the launching Intent into static
 * fields, then starts ListMyShiftsTask. That task sends an HTTP GET, splits the "<br>"-separated
 * reply into Shift objects and keeps those naming the user's id; on the UI thread it then replaces
 * list2, which MyAdapter renders. A tap toggles SelectedItem, which drives row highlighting and
 * whether the delete menu item is enabled. Confirming the dialog runs DeleteMeFromShiftTask with
 * the selected index, which removes that row from list2 when the server reports success.
 */
package gian.volontariato.VolontariaMente;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyList extends AppCompatActivity {
    static Toolbar toolbar;
    static String[] monthArray;
    /**
     * Set in onCreate and used by MyAdapter.getView to get a LayoutInflater, so rows can only be
     * built after onCreate has run.
     */
    static Context context;
    ListView myListview;
    View myview;
    private static final String TAG = "Volontari@Mente";
    /**
     * Both tasks loop while their reply is still empty, so each task run makes at most two
     * requests.
     */
    final int MAX_RETRY = 2;
    /**
     * Created once in onCreate; onResume attaches the same instance again.
     */
    MyAdapter adapter = null;
    // User management variables
    private static long logged_in;
    /**
     * These fields are overwritten from the Intent extras on each onResume, before the list task
     * starts. logged_in is sent as the "user" parameter in both queries, id is matched against
     * each shift's volunteer slots, and nickname goes into the header text and the delete query.
     */
    private static String nickname;
    private static String serverAddress;
    private static int id;
    /**
     * onPrepareOptionsMenu enables removal only when this value is at least 20.
     */
    private static int livello;   // access level (higher numbers give access to more functions!)
    /**
     * Set when a task starts and reset to null in its onPostExecute or onCancelled.
     */
    private ListMyShiftsTask mListMyShiftsTask = null;
    private DeleteMeFromShiftTask mDeleteMeFromShiftTask = null;

    /**
     * Rows shown by MyAdapter; positions here are the ListView positions and the values
     * SelectedItem takes. Only the UI-thread callbacks change it: it is replaced wholesale after a
     * successful fetch and loses one row after a successful delete.
     */
    List<Shift> list2 = new ArrayList<Shift>();

    /**
     * -1 means no row is selected; otherwise it is an index into list2.
     */
    int SelectedItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_list);

        // Removes any keep-screen-on flag, so the display may sleep normally while this list is
        // shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myview = findViewById(R.id.main);
        myListview = (ListView)findViewById(R.id.daylistview) ;
        adapter = new MyAdapter();
        myListview.setAdapter(adapter);

        monthArray = getResources().getStringArray(R.array.months);

        myListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            //invoked when the activity has detected the user's press
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the selected row clears the selection; tapping any other row moves it.
                // Example: with SelectedItem 2, a tap on row 2 gives -1 and a tap on row 4 gives
                // 4.
                if (SelectedItem == i) SelectedItem = -1;
                else  SelectedItem = i;

                myview.invalidate();
                // invalidateViews makes getView rebuild every visible row, so the icon and bold
                // text follow the new SelectedItem.
                myListview.invalidateViews();
            }
        });

        // get app version and show it in activity title
        String appVersion;
        try {
            // Falls back to "x.x" in the title if the package info cannot be found.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("activity create", e.getMessage());
            appVersion = "x.x";
        }
        setTitle(getResources().getString(R.string.app_name) + " " + appVersion);

        // Kept in the static field so that the inner adapter can inflate rows.
        context = getBaseContext();

        // enable up navigation
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Once the toolbar is set as the action bar, the up arrow can be shown and
        // onSupportNavigateUp handles it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SaveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // get app version and show it in activity title
        String appVersion;
        // Repeats the title and toolbar setup from onCreate each time the activity comes back to
        // the foreground.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("activity create", e.getMessage());
            appVersion = "x.x";
        }
        setTitle(getResources().getString(R.string.app_name) + " " + appVersion);
        // enable up navigation
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The cast requires the toolbar to sit inside an AppBarLayout in the layout; otherwise it
        // throws ClassCastException.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the list.
        params.setScrollFlags(0);

        retrieveState();

        //get extras from bundle
        Intent intent = getIntent();
        // Missing numeric extras default to 0 and missing string extras give null. The queries
        // append a script name directly to serverAddress, so it must end where a path segment can
        // follow.
        logged_in = intent.getLongExtra("logged_in", 0);
        livello = intent.getIntExtra("livello", 0);
        nickname = intent.getStringExtra("nickname");
        id = intent.getIntExtra("id", 0);
        serverAddress = intent.getStringExtra("serverAddress");

        // request shifts from server
        mListMyShiftsTask = new ListMyShiftsTask();
        mListMyShiftsTask.execute((Void) null);

        TextView tv = (TextView)findViewById(R.id.nickname);
        tv.setText(getString(R.string.future_commitments)+" "+nickname);
        tv.setTextColor(Color.BLACK);

        myListview.setAdapter(adapter);
    }

    public void SaveState() {
        SharedPreferences preferences = getSharedPreferences("VolontariaMente", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.commit();
    }

    public void retrieveState() {
        SharedPreferences preferences = getSharedPreferences("VolontariaMente", Context.MODE_PRIVATE);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like Back; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before the menu is shown. Deletion is enabled only when a row is selected, the
        // user's level is at least 20, and the shift's date is not before today.
        final MenuItem DeleteItem = menu.findItem(R.id.delete_me);
        if (SelectedItem<0) {
            DeleteItem.setEnabled(false);
            return true;
        }
        Calendar now = Calendar.getInstance(TimeZone.getDefault());//current date
        int today_year = now.get(Calendar.YEAR);
        // Both months come from Calendar and are zero-based, so they compare directly.
        int today_month = now.get(Calendar.MONTH); //remember that jan=0 feb=1...dec=11
        int today_day_of_month = now.get(Calendar.DAY_OF_MONTH);

        int year = list2.get(SelectedItem).GetData().get(Calendar.YEAR);
        int month = list2.get(SelectedItem).GetData().get(Calendar.MONTH);
        int day_of_month = list2.get(SelectedItem).GetData().get(Calendar.DAY_OF_MONTH);

        // The comparison uses only the date fields: a shift earlier in the same month is past, but
        // a shift today counts as not past even if its end time has gone by.
        boolean past = (year < today_year) || ((year==today_year) && (month < today_month)) || ((year==today_year) && (month == today_month) && (day_of_month < today_day_of_month));
        if (livello >= 20 && !past) DeleteItem.setEnabled(true);
        else DeleteItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id is the menu item id; inside this method it hides the static user id field.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.delete_me) {
            // The menu item may still be tapped without a selection, so this returns without doing
            // anything.
            if (SelectedItem<0) return true;
            // get selected date
            Calendar selected_date = list2.get(SelectedItem).GetData();
            // Builds the dialog text as "day monthname year - H:MM / H:MM  -  place", with the
            // month name in the default locale.
            String month_name = selected_date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            String date_string = Integer.toString(selected_date.get(Calendar.DAY_OF_MONTH)) + " " + month_name + " " + Integer.toString(selected_date.get(Calendar.YEAR));
            // get selected time (start time -- end time)
            String start_time_string = String.format("%d", list2.get(SelectedItem).GetInizio().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", list2.get(SelectedItem).GetInizio().get(Calendar.MINUTE));
            // The hour has no padding and the minute has two digits, so 9 hours 5 minutes shows as
            // "9:05".
            String end_time_string = String.format("%d", list2.get(SelectedItem).GetFine().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", list2.get(SelectedItem).GetFine().get(Calendar.MINUTE));

            String shiftDescription = date_string + " - " + start_time_string + " / " + end_time_string + "  -  " + list2.get(SelectedItem).GetPlace();

            // ask for confirmation
            AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
            mAlertDialogBuilder.setTitle(R.string.warning);
            mAlertDialogBuilder.setMessage(getString(R.string.delete_from_shift_warning)+shiftDescription+"\" ?");
            // delete if the user confirms
            mAlertDialogBuilder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // remove me from the selected shift
                            mDeleteMeFromShiftTask = new DeleteMeFromShiftTask();
                            // Only the index is passed. The task keeps it in its Item field, uses
                            // it to find the shift id, and removes that same position from list2
                            // on success.
                            mDeleteMeFromShiftTask.execute(SelectedItem);
                            // Clearing the selection right after starting the task removes the
                            // highlight, and the delete item is disabled the next time the menu is
                            // prepared.
                            SelectedItem = -1;
                            myview.invalidate();
                            myListview.invalidateViews();
                        }
                    });
            // cancel if the user does not confirm
            mAlertDialogBuilder.setNegativeButton(R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancel only clears the selection and redraws; the server is not
                            // contacted.
                            SelectedItem = -1;
                            myview.invalidate();
                            myListview.invalidateViews();
                        }
                    });

            // create alert dialog
            AlertDialog mAlertDialog = mAlertDialogBuilder.create();

            mAlertDialog.show();

            return true;
        }

        // Any other item, such as the home button, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * response holds the raw reply and is consumed field by field while parsing. list3 is filled
     * on the background thread and copied into list2 only in onPostExecute, on the UI thread, so
     * the adapter does not see a half-built list.
     */
    public class ListMyShiftsTask extends AsyncTask<Void, Void, Boolean> {

        String response = "";
        List<Shift> list3 = new ArrayList<Shift>();

        @Override
        protected Boolean doInBackground(Void... args) {

            int year, month, day_of_month, start_hour_of_day, start_minute, start_second, end_hour_of_day, end_minute, end_second, shift_id, massimo, n;
            String place, notes, caposquadra, vehicle;

            GregorianCalendar data;
            GregorianCalendar inizio;
            GregorianCalendar fine;
            String stringa_data;
            String stringa_inizio;
            String stringa_fine;
            String[] volontario = {"", "", "", "", "", "", "", "", "", ""};


            // Example: if the first attempt throws an IOException, response stays "" and retry
            // becomes 1; a second attempt follows, and if it also fails the loop stops at retry 2.
            int retry = 0;
            response = "";

            // Try to connect to server.
            // Retries upon failure.
            // The maximum number of connection attempts is equal to MAX_RETRY.
            while (response.isEmpty() && retry < MAX_RETRY) {
                try {
                    String query = "list_future_shifts.php?user=" + logged_in;
                    // Only spaces are escaped here; the rest of the URL is used as written.
                    String urlString = (serverAddress + query).replace(" ", "%20");
                    URL url = new URL(urlString);

                    response = list(url);

                    Log.i(TAG, "response=" + response);
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Exception");
                }
                retry++;
            }
            // An empty reply after every attempt makes onPostExecute show the connection error and
            // close the activity.
            if (response.isEmpty()) {
                // return failure on error
                return false;
            } else {

                // response contains information about the shifts

                if (response.contains("nessun errore")) {
                    // The reply must contain the success marker. Parsing starts after the first
                    // "<br>", which skips the status text in front of it; 4 is the length of
                    // "<br>".
                    n=response.indexOf("<br>");
                    n=n+4;
                    // Each pass consumes one record of nineteen fields, each followed by "<br>":
                    // id, place, notes, caposquadra, date, start, end, vehicle, massimo and ten
                    // volunteer slots. The loop ends when at most four characters, a final
                    // separator, remain.
                    while (response.length()>4) {
                        // extract parameters

                        // reset old volunteer list
                        for (int i=0; i<10; i++) { volontario[i]=""; }
                        // read shift attributes from server response
                        response = response.substring(n);
                        // A success reply with nothing after its status line ends here with "no
                        // data". onPostExecute then returns quietly, so list2 keeps its previous
                        // rows rather than being cleared.
                        if (response.isEmpty()) { response = "no data"; return false; }

                        // read shift id
                        n=response.indexOf("<br>");
                        // n is 0 when the field is empty, which falls back to 0 here;
                        // substring(n+4) then drops the field together with its separator.
                        if (n>0) {
                            String c_strid = response.substring(0, n);
                            shift_id = Integer.parseInt(c_strid);
                        } else { shift_id = 0; }
                        response = response.substring(n+4);

                        // read shift place
                        n=response.indexOf("<br>");
                        if (n>0) {
                            place = response.substring(0, n);
                        } else { place = ""; }
                        response = response.substring(n+4);

                        // read shift notes
                        n=response.indexOf("<br>");
                        if (n>0) {
                            notes = response.substring(0, n);
                        } else { notes = ""; }
                        response = response.substring(n+4);

                        // read shift caposquadra
                        n=response.indexOf("<br>");
                        if (n>0) {
                            caposquadra = response.substring(0, n);
                        } else { caposquadra = ""; }
                        response = response.substring(n+4);

                        // read shift data (not in UTC!)
                        n=response.indexOf("<br>");
                        if (n>0) {
                            // Expected as "year-month-day"; it is split on the dashes further
                            // down.
                            stringa_data = response.substring(0, n);
                        } else { stringa_data = ""; }
                        response = response.substring(n+4);

                        // read time (not in UTC!)
                        n=response.indexOf("<br>");
                        if (n>0) {
                            stringa_inizio = response.substring(0, n);
                        } else { stringa_inizio = ""; }
                        response = response.substring(n+4);

                        // read time (not in UTC!)
                        n=response.indexOf("<br>");
                        if (n>0) {
                            stringa_fine = response.substring(0, n);
                        } else { stringa_fine = ""; }
                        response = response.substring(n+4);

                        // read shift vehicle
                        n=response.indexOf("<br>");
                        if (n>0) {
                            vehicle = response.substring(0, n);
                        } else { vehicle = ""; }
                        response = response.substring(n+4);

                        // read massimo
                        n=response.indexOf("<br>");
                        if (n>0) {
                            String c_strmassimo = response.substring(0, n);
                            massimo = Integer.parseInt(c_strmassimo);
                        } else { massimo = 10; }
                        response = response.substring(n+4);


                        // read id of volunteers (if any)
                        n=response.indexOf("<br>");
                        // Slots left empty keep "" because the array is reset at the start of each
                        // record, so values from the previous record do not carry over.
                        if (n>0) {
                            volontario[0]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[1]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[2]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[3]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[4]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[5]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[6]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[7]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[8]=response.substring(0, n);
                        }
                        response = response.substring(n+4);

                        n=response.indexOf("<br>");
                        if (n>0) {
                            volontario[9]=response.substring(0, n);
                        }
                        // keep the trailing separator, it is skipped below
                        response = response.substring(n);

                        // convert string to GregorianCalendar date and time
                        // read data
                        int start_of_month_number = stringa_data.indexOf("-");
                        // Splits the date on "-". A month field of "03" parses to 3 and is stored
                        // as 2, because GregorianCalendar months are zero-based.
                        year = Integer.parseInt(stringa_data.substring(0, start_of_month_number));
                        stringa_data = stringa_data.substring(start_of_month_number+1);
                        int start_of_day_number = stringa_data.indexOf("-");
                        month = Integer.parseInt(stringa_data.substring(0, start_of_day_number));
                        stringa_data = stringa_data.substring(start_of_day_number+1);
                        day_of_month = Integer.parseInt(stringa_data);
                        data = new GregorianCalendar(year, month-1, day_of_month);
                        // read start time
                        int start_of_minute = stringa_inizio.indexOf(":");
                        // Parses "H:M:S". Example: "08:30:00" finds the colon at index 2, giving
                        // hour 8; the rest "30:00" gives minute 30 and second 0.
                        start_hour_of_day = Integer.parseInt(stringa_inizio.substring(0, start_of_minute));
                        stringa_inizio = stringa_inizio.substring(start_of_minute+1);
                        int start_of_second = stringa_inizio.indexOf(":");
                        start_minute = Integer.parseInt(stringa_inizio.substring(0, start_of_second));
                        start_second = Integer.parseInt(stringa_inizio.substring(start_of_second+1));
                        // Start and end both use the shift's date, so an end time after midnight
                        // lands on the same day, earlier than the start.
                        inizio = new GregorianCalendar(year, month-1, day_of_month, start_hour_of_day, start_minute, start_second);
                        // read end time
                        int end_of_minute = stringa_fine.indexOf(":");
                        end_hour_of_day = Integer.parseInt(stringa_fine.substring(0, end_of_minute));
                        stringa_fine = stringa_fine.substring(end_of_minute+1);
                        int end_of_second = stringa_fine.indexOf(":");
                        end_minute = Integer.parseInt(stringa_fine.substring(0, end_of_second));
                        end_second = Integer.parseInt(stringa_fine.substring(end_of_second+1));
                        fine = new GregorianCalendar(year, month-1, day_of_month, end_hour_of_day, end_minute, end_second);

                        // build shift
                        Shift newShift = new Shift(shift_id, place, notes, vehicle, data, inizio, fine, caposquadra, 1, massimo, volontario);

                        // I want only shifts having Volunteer "id" in list volontario
                        boolean itsMine = false;
                        // The loop does not stop early; the shift is kept if any of the ten slots
                        // matches. If id is 0, any empty slot matches too.
                        for (int i=0; i<10; i++) {
                            int _id = 0;
                            // Parse failures are ignored, so _id stays 0 for that slot.
                            try { _id = Integer.parseInt(volontario[i]); } catch (Exception e) { }
                            // MyList.id is the logged-in volunteer's id. Empty or non-numeric
                            // slots parse as 0.
                            if (_id == MyList.id) {
                                itsMine = true;
                            }
                        }

                        // add shift to my shifts list after double-checking id
                        if (itsMine) {
                            // Kept shifts stay in the order the server sent them.
                            list3.add(newShift);
                        }

                        // skip to next shift entry
                        n=response.indexOf("<br>");
                        // The kept response begins with "<br>", so n becomes 0 + 4 and the next
                        // pass's substring starts at the next record's id.
                        n=n+4;
                    }
                    // Success even when no shift matched; list2 then becomes empty.
                    return true;

                } else {
                    // return failure on error
                    return false;
                }
            }

        }

        /**
         * Sends a GET with 5-second connect and read timeouts. A non-200 status becomes an
         * IOException, so the retry loop treats it like a network failure, and the finally block
         * closes the stream and the connection on every path.
         */
        private String list(URL url) throws IOException {
            String result = null;
            HttpURLConnection connection = null;
            InputStream stream = null;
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
                // Retrieve the response body as an InputStream.
                stream = connection.getInputStream();
                if (stream != null) {
                    // The reply is capped at 500000 characters.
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

        /** Reads up to maxLength characters from an input stream stream, and return them as a String. */
        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            // Decodes the stream as UTF-8 into a buffer of maxLength chars. Each read is clipped
            // to the remaining budget, which then shrinks; reading stops at end of stream or once
            // the budget reaches 0. Example: with a budget of 10, reads of 6 and then 7 characters
            // keep 6 + 4 and stop.
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[maxLength];
            int n;
            StringBuffer sb = new StringBuffer();
            // obtain the entire response
            while (((n = reader.read(buffer))!=-1) && (maxLength>0)) {
                if (n>maxLength) { n=maxLength; }
                sb.append(buffer, 0, n);
                maxLength=maxLength-n;
            }
            return sb.toString();
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            mListMyShiftsTask = null;

            if (success) {
                // copy shifts list to inernal list
                list2.clear();
                SelectedItem = -1; // the rows may have changed: nothing stays selected
                // Copying here keeps every change to list2 on the UI thread.
                for (int i=0; i<list3.size(); i++) list2.add(list3.get(i));
                // update view
                myview.invalidate();
                myListview.invalidateViews();
            } else {
                // "no data" is a success reply with no records; nothing is shown and the current
                // list stays.
                if ( response.equals("no data")) {
                    return;
                }
                // Every attempt failed: a toast, a notification-stream tone, then finish() closes
                // this screen.
                if (response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                } else {
                    // strip line breaks from response text
                    response = response.replace("<br>", "");
                    // Any other reply without the marker is shown to the user as text, and the
                    // activity stays open.
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so only the reference is reset.
            mListMyShiftsTask = null;
        }
    }

    /**
     * Takes one argument, the list2 index of the shift to leave; Item keeps it for onPostExecute.
     */
    public class DeleteMeFromShiftTask extends AsyncTask<Integer, Void, Boolean> {

        String response = "";
        int Item;

        @Override
        protected Boolean doInBackground(Integer... args) {

            Item = args[0];
            int retry = 0;
            response = "";

            // Try to connect to server.
            // Retries upon failure.
            // The maximum number of connection attempts is equal to MAX_RETRY.
            while (response.isEmpty() && retry < MAX_RETRY) {
                try {

                    // Reads the shift id from list2 on the background thread. The nickname is
                    // URL-encoded as UTF-8 before the whole URL has its spaces replaced.
                    String query = "remove_volunteer_from_shift.php?user=" + logged_in + "&shiftID=" + list2.get(Item).GetID() + "&nickname=" + URLEncoder.encode(nickname, "UTF-8");
                    String urlString = (serverAddress + query).replace(" ", "%20");
                    URL url = new URL(urlString);

                    response = delete(url);

                    Log.i(TAG, "response=" + response);
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Exception");
                }
                retry++;
            }
            if (response.isEmpty()) {
                // return failure on error
                return false;
            } else {
                // response contains error information
                if (response.contains("nessun errore")) return true; else return false;
            }

        }

        /**
         * Same request handling as the list task: GET, 5-second timeouts, non-200 as IOException,
         * and cleanup in finally.
         */
        private String delete(URL url) throws IOException {
            String result = null;
            HttpURLConnection connection = null;
            InputStream stream = null;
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
                // Retrieve the response body as an InputStream.
                stream = connection.getInputStream();
                if (stream != null) {
                    // Uses this task's own reader with the same 500000-character cap.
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

        /** Reads up to maxLength characters from an input stream stream, and return them as a String. */
        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            // Same reading logic as the list task's copy: UTF-8, clipped to the remaining budget.
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[maxLength];
            int n;
            StringBuffer sb = new StringBuffer();
            // obtain the entire response
            while (((n = reader.read(buffer))!=-1) && (maxLength>0)) {
                if (n>maxLength) { n=maxLength; }
                sb.append(buffer, 0, n);
                maxLength=maxLength-n;
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Reset first so that the next deletion can create a fresh task.
            mDeleteMeFromShiftTask = null;
            if (success) {
                // remove selected shift from list
                list2.remove(Item);
                // update view
                myview.invalidate();
                myListview.invalidateViews();
            } else {
                // Unlike the list task, a connection failure here only warns and leaves the
                // activity open.
                if (response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                } else {
                    // strip line breaks from response text
                    response = response.replace("<br>", "");

                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mDeleteMeFromShiftTask = null;
        }
    }

    /**
     * Builds one row per entry in list2. getItemId returns 0 for every row.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Logs on every call, and the ListView calls it on each layout pass.
            Log.d(TAG, "list2.size() = " + list2.size());
            return list2.size();
        }

        @Override
        public Shift getItem(int position) {
            return list2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on each call, and convertView is not reused, so every redraw
            // rebuilds all the rows shown.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View itemLayout = inflater.inflate(R.layout.my_list_element, parent, false);

            // Returns a blank row when list2 is empty.
            if (list2.size()==0) return itemLayout;


            TextView text = (TextView) itemLayout.findViewById(R.id.text1);
            TextView text_notes = (TextView) itemLayout.findViewById(R.id.notes);
            TextView text_vehicle = (TextView) itemLayout.findViewById(R.id.vehicle);
            ImageView myImage = (ImageView)itemLayout.findViewById(R.id.icon);
            ImageView myFace = (ImageView)itemLayout.findViewById(R.id.face);

            String month_name;

            // Shows "day monthname year - place", with the month name in the default locale.
            month_name = getItem(position).GetData().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            text.setText(Integer.toString(getItem(position).GetData().get(Calendar.DAY_OF_MONTH)) + " " + month_name + " " + Integer.toString(getItem(position).GetData().get(Calendar.YEAR))+" - "+getItem(position).GetPlace());

            TextView text2 = (TextView) itemLayout.findViewById(R.id.text2);
            // Times include seconds: a start at 8 hours 5 minutes shows as "8:05:00".
            String start_time_string = String.format("%d", getItem(position).GetInizio().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", getItem(position).GetInizio().get(Calendar.MINUTE)) + ":" + String.format("%02d", getItem(position).GetInizio().get(Calendar.SECOND));
            String end_time_string = String.format("%d", getItem(position).GetFine().get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", getItem(position).GetFine().get(Calendar.MINUTE)) + ":" + String.format("%02d", getItem(position).GetFine().get(Calendar.SECOND));
            text2.setText(start_time_string + " / " + end_time_string);

            text_notes.setText(getItem(position).GetNotes());
            text_vehicle.setText(getItem(position).GetVehicle());

            // Counts the non-empty volunteer slots out of ten.
            int numb_iridi = 0;
            for (int i=0; i<10; i++) {
                if (!getItem(position).GetVolontario(i).isEmpty()) numb_iridi++;
            }

            // A cross icon marks a full shift, where the count is at least GetMassimo, and the
            // selected row gets the highlighted variant. Example: with a limit of 3 and 3 filled
            // slots, the cross is shown.
            if (position == SelectedItem) {
                if (numb_iridi < getItem(position).GetMassimo())
                    myImage.setImageResource(R.drawable.red_selected);
                else
                    myImage.setImageResource(R.drawable.red_selected_cross);
            } else {
                if (numb_iridi < getItem(position).GetMassimo())
                    myImage.setImageResource(R.drawable.red);
                else
                    myImage.setImageResource(R.drawable.red_cross);
            }

            // The smiling face means the count has reached GetMinimo; otherwise the angry face is
            // shown.
            if (numb_iridi >= getItem(position).GetMinimo()) {
                myFace.setImageResource(R.drawable.smile);
            } else {
                myFace.setImageResource(R.drawable.angry);
            }

            // Bold text if it is selected
            if (position == SelectedItem) {
                // The typeface is set on both branches because each row is freshly inflated and
                // must reflect only the current selection.
                text.setTypeface(null, Typeface.BOLD);
            } else {
                text.setTypeface(null, Typeface.NORMAL);
            }

            return itemLayout;
        }
    }
}
