/*
 * Shows one calendar month per page in a swipeable pager and fills each month with shift data
 * fetched from the server. The activity reads the user session from its launch Intent into static
 * fields. The static fragment and its background task read those fields, together with the shared
 * reference calendar rightNow and the shared page index. Each fragment works out its month as an
 * offset from rightNow and starts a ShiftsInMonthTask on every resume. The task downloads and
 * parses the month's shifts off the main thread, then hands the list to the fragment's drawing
 * view and redraws it. The current page is saved to SharedPreferences on pause and read back on
 * resume.
 */
package gian.volontariato.VolontariaMente;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarList extends AppCompatActivity {
    /**
     * Static so the task's onPostExecute can show toasts without holding the activity; it is set
     * in onCreate, so it is null until the activity has been created.
     */
    static Context context;
    /**
     * Page 500 of this range is the reference month, so roughly 500 months either side of it can
     * be reached by swiping.
     */
    static final int NUMBER_OF_PAGES = 1000;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private static final int EDIT_VOLUNTEER_DIALOG = 1;
    private static final int CREATE_VOLUNTEER_DIALOG = 2;
    /**
     * These session values are static because the static PlaceholderFragment and its task read
     * them directly instead of receiving them through arguments.
     */
    private static long logged_in;
    private static int livello;
    private static String serverAddress = "";
    static final int MIN_LEVEL_FOR_READING = 30;
    private static int id;
    private static String nickname;
    /**
     * Shared page index: -1 means no page has been chosen yet in this process. The activity and
     * each fragment's onResume both write to it.
     */
    static int index = -1;
    /**
     * Reference month for every page offset. It is reset to the same fixed first-of-month before
     * each "today" calculation, and fragments only ever work on clones of it.
     */
    static Calendar rightNow = new GregorianCalendar();
    static Toolbar toolbar;
    static String connection_error;
    /**
     * Number of request attempts in doInBackground before an empty response is treated as a
     * connection error.
     */
    static final int MAX_RETRY = 2;


    Volunteer volunteer = new Volunteer();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // Lets the screen turn off normally while this activity is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String version = "x.x";
        try {
            // If the package lookup fails, the title keeps the "x.x" fallback instead of a real
            // version name.
            version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.v ( "activity create", e.getMessage());
        }
        //Set the activity title
        String title = getResources().getString(R.string.app_name) + " " + version;
        this.setTitle(title);


        // Stored statically for the task's toasts, which run after the fragment may have lost its
        // activity.
        context = getBaseContext();

        // Missing extras give 0 for the numbers and null for nickname and serverAddress, and a
        // null serverAddress would make every request URL start with "null".
        Intent i = getIntent();
        logged_in = i.getLongExtra("logged_in", 0);
        livello = i.getIntExtra("livello", 0);
        id = i.getIntExtra("id", 0);
        nickname = i.getStringExtra("nickname");
        serverAddress = i.getStringExtra("serverAddress");



        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // With no scroll flags, the toolbar stays fixed instead of collapsing when the content
        // scrolls.
        params.setScrollFlags(0);



        // Create the adapter that will return a fragment for each month page
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The pager does not restore its own saved position; onResume chooses the page from index
        // and SharedPreferences instead.
        mViewPager.setSaveFromParentEnabled(false);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // find today's month page index

                // set calendar to September 2017
                rightNow.set(2017,8,1);

                // set calendar to today
                Calendar today = Calendar.getInstance(TimeZone.getDefault());

                // get current month
                int month_today = today.get(Calendar.MONTH);
                int year_today = today.get(Calendar.YEAR);

                int month_index = rightNow.get(Calendar.MONTH);
                int yearIndex = rightNow.get(Calendar.YEAR);
                // Months from the reference month to today. For example, reference month 8 of year
                // Y and today month 1 of Y+1 give 12*1 + 1 - 8 = 5.
                int _index = (year_today - yearIndex) * 12 + month_today - month_index;
                // Page = 501 + offset, because getItem passes position - 1 and the fragment
                // subtracts 500. With an offset of 5, page 506 becomes section 505 and then month
                // offset 5.
                index = 500 + 1 + _index;
                mViewPager.setCurrentItem(index);


            }

        });

        connection_error = getString(R.string.connection_error);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Captures the visible page before saving, so returning to the activity reopens the same
        // month.
        index = mViewPager.getCurrentItem();
        SaveState();
    }
    @Override
    public void onResume(){
        super.onResume();
        
        String version = "x.x";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.v ( "activity create", e.getMessage());
        }
        //Set the activity title
        String title = getResources().getString(R.string.app_name) + " " + version;
        this.setTitle(title);


        // Retrieves a toolbar from the View
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);

        // set calendar to September 2017
        rightNow.set(2017,8,1);

        // set calendar to today
        Calendar today = Calendar.getInstance(TimeZone.getDefault());

        // get current month
        int month_today = today.get(Calendar.MONTH);
        int year_today = today.get(Calendar.YEAR);

        int month_index = rightNow.get(Calendar.MONTH);

        int yearIndex = rightNow.get(Calendar.YEAR);
        int _index = (year_today - yearIndex) * 12 + month_today - month_index;

        // On the first resume in the process, index is -1, so the pager jumps to today's month.
        // Later resumes read the saved page instead.
        if(index == -1){
            index = 500 + 1 + _index;
        }else{
            retrieveState();
        }
        // retrieveState returns -1 when nothing has been saved yet, so this falls back to today's
        // month page.
        if(index == -1){
            index = 500 + 1 + _index;
        }
        mViewPager.setCurrentItem(index);

        // Keeps the soft keyboard hidden whenever the calendar is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * commit() writes synchronously, so the page is on disk before onPause returns.
     */
    public void SaveState(){
        // The page is stored under "monthIndex" and read back by retrieveState.
        SharedPreferences settings = getSharedPreferences("VolontariaMente", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("monthIndex", index);
        editor.commit();
    }

    public void retrieveState(){
        SharedPreferences settings = getSharedPreferences("VolontariaMente", MODE_PRIVATE);
        // Returns -1 when the key is absent, which onResume treats as "no saved page".
        index = settings.getInt("monthIndex", -1);

    }

    ///////  ***** options menu **** //////////
    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's Up arrow act exactly like the Back button.
        onBackPressed();
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar_list_menu, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if(volunteer == null){
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.show_my_tasks){
            // Passes on the same five session extras this activity received, so MyList starts with
            // the same user and server.
            Intent i = new Intent(this,MyList.class);
            i.putExtra("logged_in", logged_in);
            i.putExtra("livello", livello);
            i.putExtra("id", id);
            i.putExtra("nickname", nickname);
            i.putExtra("serverAddress", serverAddress);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id){
            // Both buttons of this dialog only cancel it; neither reads nor saves anything from
            // the layout.
            case EDIT_VOLUNTEER_DIALOG: {
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setContentView(R.layout.edit_volunteer);

                //Assign an OnClickListener to each button
                final Button ok = (Button) dialog.findViewById(R.id.ok);
                final Button cancel = (Button) dialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                return dialog;
            }

            // Reuses the edit_volunteer layout. The create button, like cancel, only dismisses the
            // dialog.
            case CREATE_VOLUNTEER_DIALOG: {
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setContentView(R.layout.edit_volunteer);

                //Assign an OnClickListener to each button
                final Button create = (Button) dialog.findViewById(R.id.ok);
                final Button cancel = (Button) dialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                create.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                return dialog;
            }

            default:
                return null;
        }

    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog,Bundle bundle){
        switch (id) {
            case EDIT_VOLUNTEER_DIALOG:
                // Records the visible page in the shared index each time the edit dialog is about
                // to be shown.
                index = mViewPager.getCurrentItem();


                break;
            case CREATE_VOLUNTEER_DIALOG:

        }

    }
    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions are shifted down by one before reaching the fragment, so position 0 becomes
         * section -1, which is a month offset of -501.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position - 1);
        }

        @Override
        public int getCount() {
            // Show NUMBER_OF_PAGES total pages.
            return NUMBER_OF_PAGES;
        }
        @Override
        public int getItemPosition(Object object)
        {
            // Returning POSITION_NONE tells the pager that no existing fragment keeps its place,
            // so a data-set change rebuilds every page.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No page titles are provided, so a pager title strip would show nothing.
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String SECTION_NUMBER = "section_number";
        /**
         * Month (zero-based, as in Calendar) and year of this page, worked out again in onResume.
         */
        int month;
        int year;
        CalendarDrawingView rootView;
        private ShiftsInMonthTask mShiftsInMonthTask = null;
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {


        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A new drawing view is created for each view creation. Its data fields are filled
            // only in onResume, not here.
            rootView = new CalendarDrawingView(getContext());


            return rootView;
        }
        @Override
        public void onResume(){
            super.onResume();

            // This also overwrites the activity's shared static index with this fragment's section
            // number, so the last fragment resumed decides its value.
            index = getArguments().getInt(SECTION_NUMBER);
            rootView.index = index;
            rootView.toolbar = toolbar;
            // Cloned so that the add() below and any changes the view makes cannot move the shared
            // reference month.
            rootView.rightNow = (Calendar) rightNow.clone();
            rootView.logged_in = logged_in;
            rootView.livello = livello;
            rootView.id = id;
            rootView.nickname = nickname;


            // Section 503 gives an offset of 3: three months after the reference month, with the
            // year rolling over through Calendar.add.
            int month_index = index - 500;
            Calendar then = (Calendar) rightNow.clone();
            then.add(Calendar.MONTH, month_index);
            month = then.get(Calendar.MONTH);
            year = then.get(Calendar.YEAR);


            rootView.connectionError = getString(R.string.connection_error);
            rootView.month = month;
            rootView.year = year;
            rootView.serverAddress = serverAddress ;


            Bundle arguments = new Bundle();
            arguments.putLong("user", logged_in);
            arguments.putInt("month", month);
            arguments.putInt("year", year);
            arguments.putInt("index",index);
            // A new task starts on every resume, so a page's shifts are fetched again each time it
            // becomes active.
            mShiftsInMonthTask = new ShiftsInMonthTask();
            mShiftsInMonthTask.execute(arguments);
            rootView.invalidate();

            }
        /**
         * Fetches one month's shifts in doInBackground and delivers them to rootView in
         * onPostExecute, keyed by the page index it was given.
         */
        public class ShiftsInMonthTask extends AsyncTask<Bundle, Void, Boolean> {

            String response = "";
            int index = -1;
            List<ShiftInMonth> shiftList = new ArrayList<>();

            ShiftsInMonthTask() {
            }

            @Override
            protected Boolean doInBackground(Bundle... params) {
                boolean ret = false;
                long user = params[0].getLong("user");
                // Calendar months are zero-based, so one is added to send month numbers 1 to 12 to
                // the server.
                int month = params[0].getInt("month") + 1 ;

                int year = params[0].getInt("year");
                index = params[0].getInt("index");

                int i = 0;


                // Retries only while nothing has been received. Any exception, including a non-200
                // status from shifts(), leaves response empty for the next attempt.
                while (response.isEmpty() && i < MAX_RETRY ) {
                    try {
                        String address = serverAddress + "list_shifts_in_month.php?user="+user +"&month="+month+"&year="+year;
                        // Spaces are the only characters encoded, so the server address and
                        // parameters must not contain other characters that are unsafe in a URL.
                        address = address.replace(" ","%20");
                        URL url = new URL(address);

                        response = shifts(url);
                        Log.i("Volontari@Mente", "response="+response);
                    } catch (MalformedURLException e) {
                        Log.e("Volontari@Mente",e.getMessage() != null ? e.getMessage() : "MalformedURLException");
                    } catch (IOException e) {
                        Log.e("Volontari@Mente",e.getMessage() != null ? e.getMessage() : "IOException");
                    } catch (Exception e) {
                        Log.e("Volontari@Mente",e.getMessage() != null ? e.getMessage() : "Exception");
                    }
                    i++;
                }
                if(!response.isEmpty()){
                    // Only a body containing this status text is parsed. Anything else falls
                    // through with ret false, and onPostExecute shows it as a message.
                    if(response.contains("nessun errore")){

                        shiftList.clear();

                        // Drop the status line up to and including the first "<br>". Each shift
                        // that follows is three fields, date<br>status<br>full<br>.
                        response = response.substring(response.indexOf("<br>") + 4);

                        // Each pass consumes one triple. For example, "y-m-17<br>2<br>1<br>" gives
                        // day 17, status 2 and full true. The loop stops when no "<br>" is left or
                        // the next field is empty.
                        int separator = response.indexOf("<br>");

                        // Each shift is a date, the status and the full flag, separated by <br>
                        while(separator > 0){

                            try {
                                String date = response.substring(0,separator);
                                response = response.substring(separator + 4);
                                // Drops the text up to the first '-'. The next line drops up to
                                // the second '-', so only the day-of-month part of the date field
                                // is parsed.
                                date = date.substring(date.indexOf("-") + 1);
                                int day = Integer.parseInt( date.substring(date.indexOf("-") + 1));
                                int statusEnd = response.indexOf("<br>");
                                // The status field ends at the next "<br>" and must be an integer.
                                int status = Integer.parseInt(response.substring(0,statusEnd));
                                response = response.substring(statusEnd + 4);
                                separator = response.indexOf("<br>");
                                // The full flag is true only for the value 1; any other integer
                                // means false.
                                boolean full = Integer.parseInt(response.substring(0,separator)) == 1;
                                ShiftInMonth s = new ShiftInMonth(day,status,full);
                                shiftList.add(s);
                                // Skip past the full field's "<br>" so the next loop starts at
                                // the following date.
                                separator = response.indexOf("<br>");
                                response = response.substring(separator + 4);
                                separator = response.indexOf("<br>");

                            }catch (NumberFormatException e){
                                Log.e("Volontari@Mente",e.getMessage() != null ? e.getMessage() : "NumberFormatException");
                                // A non-numeric day, status or flag ends parsing with failure, and
                                // any shifts already parsed are not delivered.
                                return false;
                            }
                        }

                        ret = true;

                    }
                }

                return ret;
            }
            /**
             * Performs a GET with 5-second connect and read timeouts and returns the body as text.
             * The stream and connection are closed in finally even when reading throws.
             */
            private String shifts(URL url) throws IOException{

                String result = null;

                HttpURLConnection connection = null;
                InputStream stream = null;

                try{
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(5000 );
                    connection.setConnectTimeout( 5000 );
                    connection.setRequestMethod( "GET" );
                    connection.setDoInput( true );
                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    // A non-200 status becomes an IOException, which the retry loop in
                    // doInBackground catches.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IOException( "HTTP error code: " + responseCode );
                    }

                    stream = connection.getInputStream();
                    if (stream != null) {
                        // Reads at most 500000 characters of the body.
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

            /**
             * Decodes the stream as UTF-8 and appends chunks until end of stream or until len
             * characters have been kept. The last chunk is cut short so the total never exceeds
             * len.
             */
            public String readListResponse(InputStream is, int len) throws IOException, UnsupportedEncodingException {
                Reader reader = null;
                reader = new InputStreamReader( is, "UTF-8" );
                // Only keep the first "len" characters of the response.
                int countRead = 0;
                int toRead = len;
                char[] buffer = new char[ len ];
                StringBuffer content = new StringBuffer();
                // toRead is checked after each read, so once the limit is reached the loop ends on
                // the next read without keeping anything more.
                while ((countRead = reader.read( buffer )) != -1 && toRead > 0) {
                    if (countRead > toRead) {
                        countRead = toRead;
                    }
                    String chunk = new String( buffer, 0, countRead );
                    content.append( chunk );
                    toRead -= countRead;
                }

                return content.toString( );
            }

            @Override
            protected synchronized void onPostExecute(final Boolean success) {
                // Clears the fragment's reference to the task, since the task has finished.
                mShiftsInMonthTask = null;
                if (success) {
                    // Stores the parsed list in the view's map under this task's own index, which
                    // is the section number passed in the Bundle, not the shared static one.
                    rootView.map.put(index,shiftList);
                    rootView.invalidate();
                } else if(response.isEmpty()){
                    response = connection_error;
                    Toast.makeText(context,response , Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGenerator.release();
                }else {
                    // Any other body, such as a server error message, is shown with its "<br>"
                    // separators removed.
                    response = response.replace("<br>","");
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGenerator.release();

                }

            }

            @Override
            protected void onCancelled() {
                // A cancelled task only releases the fragment's reference; it does not update the
                // view.
                mShiftsInMonthTask = null;
            }
        }

    }
}
