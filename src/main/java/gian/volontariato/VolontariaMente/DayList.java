/*
 * Shows the shifts of one day, fetched from a server, and lets the signed-in user join or leave a
 * shift and, at higher levels, create, edit, repeat or delete shifts. onResume reads the user, the
 * day and the server address from the launching Intent. It then starts two background tasks: one
 * loads the day's shifts into list2, the other loads the names that fill the dialogs' spinners.
 * SelectedItem, the chosen row, is shared by the options menu, the dialogs, the adapter and the
 * task callbacks. Each task retries an empty reply once, counts a reply as success when it holds a
 * fixed marker, applies its result on the UI thread and closes the page when no reply arrives.
 */
package gian.volontariato.VolontariaMente;

import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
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

public class DayList extends AppCompatActivity {

    private static final String TAG = "Volontari@Mente";  //  nome da usare per i messaggi di log

    /**
     * Set to this activity in onCreate. The adapter inflates its rows through it and the
     * validation alerts are built on it, so both need onCreate to have run first.
     */
    static Context context;
    /**
     * Overwritten in onResume from the "logged_in" extra, and sent as the user parameter of the
     * shift requests.
     */
    private static long logged_in = 0;  // id dell'utente autenticato e che quindi ha fatto il login (0 vuol dire nessuno ha fatto il login)
    /**
     * month is zero-based, as in Calendar: DayListTask adds 1 before sending it, while the date
     * header passes it straight to GregorianCalendar. livello decides which menu items
     * onPrepareOptionsMenu enables. The -1 defaults stay until onResume reads the extras.
     */
    private static int livello, id, day = -1, month = -1, year = -1; // day month year sono le coordinate (int) del giorno selezionato nel call-calendar, livello l'indice di livello dell'utente che ha fatto il login, id
    /**
     * Compared with the ten volunteer slots to tell whether the user is in a shift, and sent as
     * the nickname parameter when the user joins or leaves one.
     */
    private static String nickname;  // nome dell'utente associato a logged_in
    static Toolbar toolbar;

    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them to build and
     * refill the matching dialog.
     */
    private static final int EDIT_SHIFT_DIALOG = 1;
    private static final int CREATE_SHIFT_DIALOG = 2;
    private static final int REPEAT_SHIFT_DIALOG = 3;
    CheckBox KeepVolunteersCheck;
    /**
     * View fields shared by the edit and create dialogs, which use one layout, and by the repeat
     * dialog. onPrepareDialog rebinds them to the dialog about to be shown, so the OK listeners,
     * which read these fields, see the dialog on screen.
     */
    TextView title1, title2, title3, date, place, notes, vehicle;
    Spinner when, volunteer1, volunteer2, volunteer3, volunteer4, volunteer5, volunteer6, volunteer7, volunteer8, volunteer9, volunteer10;
    TimePicker initTime, endTime;
    EditText rep, minimum, maximum;

    /**
     * Shifts of the displayed day, in the order the adapter draws them. A position in this list is
     * what SelectedItem holds and what the join, leave and delete tasks receive, so such a
     * position refers to whatever row sits at that index when the task reads it.
     */
    List<Shift> list2 = new ArrayList<>();
    /**
     * Names received from the server and refilled by ListNamesTask. Because the field is static,
     * the last fetched names remain available across instances of this activity.
     */
    static List<String> listOfVolunteers = new ArrayList<>();
    /**
     * Spinner contents: listOfVolunteers followed by a final "..." entry that stands for an empty
     * slot, so index listOfVolunteers.size() selects no volunteer.
     */
    List<String> tempList = new ArrayList<>();

    /**
     * WhenArray feeds the repeat dialog's spinner. The repeat code reads its positions 0, 1 and 2
     * as steps of one day, seven days and one month.
     */
    static String[] monthArray, WhenArray;   // contiene il nome dei mesi, da usare come :  monthArray[index]

    View myview;
    ListView myListview;
    MyAdapter adapter = null;                // Adapter con cui si costruisce la lista di turni sulla giornata
    /**
     * The adapter reads this value to give the row at this position its _selected icon and bold
     * text, so each change is followed by invalidateViews.
     */
    int SelectedItem = -1;                   // indice di selezione nella lista and Toggle mark for it
    /**
     * Each task reference is set when its task starts, and set back to null in that task's
     * onPostExecute or onCancelled.
     */
    private DayListTask mDayTask = null;
    private UpdateShiftTask mUpdateShiftTask = null;
    private CreateShiftTask mCreateShiftTask = null;
    private ShiftDeleteTask mDeleteTask = null;
    private ListNamesTask mListNamesTask = null;

    /**
     * Base URL to which each request name, such as list_names.php, is appended. Set from the
     * Intent in onResume.
     */
    private static String serverAddress = "";

    /**
     * Level needed to create, edit and repeat shifts. Deleting a shift needs this value plus 10,
     * and joining or leaving needs 20.
     */
    static final int MIN_LEVEL_FOR_READING = 30;

    private DeleteMeFromShiftTask mDeleteMeFromShiftTask = null;
    private AddMeToShiftTask mAddMeToShiftTask = null;
    /**
     * Attempts per request. The loops test retries-- > 0, so with 2 a request is sent at most
     * twice, and a second time only when the first attempt left the reply empty.
     */
    final int MAX_RETRY = 2;

    /**
     * Builds the list over list2 with MyAdapter, loads the month names, sets the title to the app
     * name plus versionName, and installs the toolbar as the action bar with an up arrow. No data
     * is loaded here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day);

        // Lets the screen turn off normally while this page is open.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        myview = findViewById(R.id.main);

        myListview = (ListView) findViewById(R.id.daylistview);
        adapter = new MyAdapter();
        myListview.setAdapter(adapter);

        monthArray = getResources().getStringArray(R.array.months);

        // the event with .setOnItemClickListner ensures that a single click in the list will be managed in this way
        myListview.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    // Tapping the selected row clears the selection and tapping any other row
                    // selects it, so at most one row is selected at a time.
                    if(SelectedItem == position) SelectedItem = -1;
                    else SelectedItem = position;
                    // invalidateViews makes the ListView call getView again for the visible rows,
                    // which is where the selection icon and the bold text are chosen.
                    myview.invalidate();
                    myListview.invalidateViews();
                }
            }
        );

        // versionName of the installed package, or "x.x" when the package lookup throws.
        String version; try {version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;} catch (PackageManager.NameNotFoundException e) {Log.v("activity create", e.getMessage()); version = "x.x";}
        setTitle(getResources().getString(R.string.app_name) + " " + version);

        context = DayList.this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Scroll flags of 0 keep the toolbar fixed instead of letting it scroll away with the
        // content.
        params.setScrollFlags(0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        SaveState();
    }

    /**
     * Runs on every return to the page. It repeats the title and toolbar set-up, reloads the user
     * and the day from the Intent, and restarts both loading tasks, so coming back fetches the
     * day's shifts and the names list again.
     */
    @Override
    public void onResume() {
        super.onResume();

        String version; try {version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;} catch (PackageManager.NameNotFoundException e) {Log.v("activity create", e.getMessage()); version = "x.x";}
        setTitle(getResources().getString(R.string.app_name) + " " + version);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);

        retrieveState();

        Intent intent = getIntent();
        logged_in = intent.getLongExtra("logged_in",0);
        livello = intent.getIntExtra("livello",0);
        nickname = intent.getStringExtra("nickname");
        id = intent.getIntExtra("id",0);
        day = intent.getIntExtra("day",-1);
        month = intent.getIntExtra("month",-1);
        year = intent.getIntExtra("year",-1);
        serverAddress = intent.getStringExtra("serverAddress");

        // The bundle carries the user and the day into DayListTask. month stays zero-based here
        // and is made one-based in doInBackground.
        Bundle bundle = new Bundle();
        bundle.putLong("logged_in", logged_in);
        bundle.putInt("day", day);
        bundle.putInt("month", month);
        bundle.putInt("year", year);

        // The two tasks run independently. A dialog's spinners show whatever names have arrived by
        // the time that dialog is prepared.
        mDayTask = new DayListTask();
        mDayTask.execute(bundle);

        mListNamesTask = new ListNamesTask();
        mListNamesTask.execute((Void) null);

        TextView date = (TextView) findViewById(R.id.date);
        // GregorianCalendar takes a zero-based month, so month 0 yields the first month's name.
        // The day and month names follow the device locale.
        Calendar calendar = new GregorianCalendar(year, month, day);
        String monthName = calendar.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault());
        String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        String string =  dayName + " " + Integer.toString(day) + " " + monthName + " " + Integer.toString(year);
        date.setText(string);
        date.setTextColor(Color.BLACK);

        // Setting the same adapter again makes the ListView reload its rows from list2.
        myListview.setAdapter(adapter);
    }

    public void SaveState(){
        SharedPreferences sharedPreferences = getSharedPreferences("VolontariaMente", MODE_PRIVATE);

        // SharedPreferences -> esempio di come si memorizza uno stato
        SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
        sharedPreferencesEdit.commit();
    }

    public void retrieveState(){
        SharedPreferences sharedPreferences = getSharedPreferences("VolontariaMente", MODE_PRIVATE);
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Only inflates the items. Their enabled states are set in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.day_list_menu, menu);

        return true;
    }

    /**
     * Enables or disables each menu item from the user's level, whether a row is selected, the
     * volunteers of the selected shift, and whether the displayed day lies before today. Disabled
     * items remain in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int n_volontari = 0;
        boolean vuoto = true;

        boolean me_in_positive_shift = false;

        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        int today_year = c.get(Calendar.YEAR);
        int today_month = c.get(Calendar.MONTH);
        int today_day = c.get(Calendar.DAY_OF_MONTH);
        boolean past = false;
        // Compares year, then month, then day against today's values. With today's year and month
        // and a displayed day one lower, past is true; today itself is not past.
        if ((year < today_year) || ((year == today_year) && (month < today_month)) || ((year == today_year) && (month == today_month) && (day < today_day)))
            past = true;

        // Counts the filled slots and looks for the user's nickname in the selected shift. With no
        // selection the count stays 0 and the user counts as absent, so the join and leave items
        // end up disabled.
        if(SelectedItem >= 0) {
            for (int i = 0; i < 10; i++) {
                if (!list2.get(SelectedItem).GetVolontario(i).isEmpty()) {
                    n_volontari++;
                    vuoto = false;
                }
            }

            for (int i = 0; i < 10; i++) {
                if (list2.get(SelectedItem).GetVolontario(i).equals(nickname)) {
                    me_in_positive_shift = true;
                }
            }
        }


        boolean active_item = false;

        MenuItem me_o = menu.findItem(R.id.add_me);

        // Joining needs level 20, a selection, the user not already in the shift, a day that is
        // not past, and a free place. With a maximum of 3 and three names filled, n_volontari is
        // 3, which is not below 3, so the item stays disabled.
        if ((livello >= 20) && (SelectedItem >= 0)) {
            if (vuoto || !me_in_positive_shift) {
                if (!past) {
                    if (n_volontari < list2.get(SelectedItem).GetMassimo())
                        active_item = true;
                }
            }
        }
        if (active_item) me_o.setEnabled(true);
        else me_o.setEnabled(false);

        MenuItem remove_me_o = menu.findItem(R.id.delete_me);

        // Leaving needs level 20, the user's nickname in the selected shift, and a day that is not
        // past.
        if ((livello >= 20) && me_in_positive_shift ) {
            if (!past)
                remove_me_o.setEnabled(true);
            else
                remove_me_o.setEnabled(false);
        }
        else {
             remove_me_o.setEnabled(false);
        }

        MenuItem delete_shift_o = menu.findItem(R.id.delete_shift);
        // Deleting a shift needs level MIN_LEVEL_FOR_READING + 10, that is 40, plus a selection
        // and a day that is not past.
        if ((livello >= MIN_LEVEL_FOR_READING+10) && (SelectedItem >= 0)) {
            if (!past) delete_shift_o.setEnabled(true);
            else delete_shift_o.setEnabled(false);
        }
        else {
            delete_shift_o.setEnabled(false);
        }

        MenuItem modify_shift_o = menu.findItem(R.id.modify_shift);
        // Editing is offered for past days too. For a past day onPrepareDialog disables the edit
        // dialog's OK button, so a past shift can be viewed but not saved.
        if ((livello >= MIN_LEVEL_FOR_READING) && (SelectedItem >= 0)) modify_shift_o.setEnabled(true);
        else modify_shift_o.setEnabled(false);

        MenuItem repeat_shift_o = menu.findItem(R.id.repeat_shift);
        // Repeating needs level 30, a selection and a day that is not past.
        if ((livello >= MIN_LEVEL_FOR_READING) && (SelectedItem >= 0)) {
            if (!past) repeat_shift_o.setEnabled(true);
            else repeat_shift_o.setEnabled(false);
        }
        else {
            repeat_shift_o.setEnabled(false);
        }

        MenuItem create_shift_o = menu.findItem(R.id.create_shift);
        // Creating needs level 30 and a day that is not past; no selection is required.
        if (livello >= MIN_LEVEL_FOR_READING) {
            if (!past) create_shift_o.setEnabled(true);
            else create_shift_o.setEnabled(false);
        }
        else {
            create_shift_o.setEnabled(false);
        }
        return true;
    }

    /**
     * Dispatches the menu choice. Joining starts its task at once, leaving and deleting ask for
     * confirmation first, and create, edit and repeat open their dialogs through showDialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id_item = item.getItemId();

        if (id_item == R.id.add_me) {

            // The selected position goes in as the task parameter, so clearing SelectedItem right
            // after does not change which shift the task joins.
            mAddMeToShiftTask = new AddMeToShiftTask();
            mAddMeToShiftTask.execute(SelectedItem);

            SelectedItem = -1;
            myview.invalidate();
            myListview.invalidateViews();
        }

        if (id_item == R.id.delete_me) {

            // Builds a summary such as "8:05 / 9:30  -  place" for the confirmation message: hours
            // without padding, minutes padded to two digits.
            String hour;
            String h1 = String.format("%d", list2.get(SelectedItem).GetInizio().get(Calendar.HOUR_OF_DAY));
            String m1 = String.format("%02d", list2.get(SelectedItem).GetInizio().get(Calendar.MINUTE));
            hour = h1 + ":" + m1;
            String h2 = String.format("%d",  list2.get(SelectedItem).GetFine().get(Calendar.HOUR_OF_DAY));
            String m2 = String.format("%02d", list2.get(SelectedItem).GetFine().get(Calendar.MINUTE));

            hour += " / " + h2 + ":" + m2;

            hour += "  -  " + list2.get(SelectedItem).GetPlace();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DayList.this);
            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setMessage(getString(R.string.delete_from_shift_warning) + hour+ "\" ?");
            alertDialogBuilder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                public void onClick(DialogInterface dialog, int id) {
                        // SelectedItem is read when OK is tapped, so the task gets the row
                        // selected at that moment, and only then is the selection cleared.
                        mDeleteMeFromShiftTask = new DeleteMeFromShiftTask();
                        mDeleteMeFromShiftTask.execute(SelectedItem);
                        SelectedItem = -1;
                    }
                }
            );
            alertDialogBuilder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                        // Cancelling drops the selection and redraws, so the row loses its
                        // highlight.
                        SelectedItem = -1;
                        myview.invalidate();
                        myListview.invalidateViews();
                    }
                }
            );
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            return true;
        }

        if (id_item == R.id.create_shift) {
            // showDialog calls onCreateDialog the first time an id is shown and onPrepareDialog
            // before every showing, so each dialog is built once and refilled each time it opens.
            showDialog(CREATE_SHIFT_DIALOG);
            return true;
        }
        if (id_item == R.id.modify_shift) {
            showDialog(EDIT_SHIFT_DIALOG);
            return true;
        }
        if (id_item == R.id.repeat_shift) {
            showDialog(REPEAT_SHIFT_DIALOG);
            return true;
        }
        if (id_item == R.id.delete_shift) {
            String hour;
            String h1 = String.format("%d", list2.get(SelectedItem).GetInizio().get(Calendar.HOUR_OF_DAY));
            String m1 = String.format("%02d", list2.get(SelectedItem).GetInizio().get(Calendar.MINUTE));
            hour = h1 + ":" + m1;
            String h2 = String.format("%d",  list2.get(SelectedItem).GetFine().get(Calendar.HOUR_OF_DAY));
            String m2 = String.format("%02d", list2.get(SelectedItem).GetFine().get(Calendar.MINUTE));

            hour += " / " + h2 + ":" + m2;

            hour += "  -  " + list2.get(SelectedItem).GetPlace();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DayList.this);
            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setMessage(getString(R.string.delete_warning) + hour + "\" ?");
            alertDialogBuilder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                         // ShiftDeleteTask removes the row at this position from list2 only after
                         // the server confirms the deletion.
                         mDeleteTask = new ShiftDeleteTask();
                         mDeleteTask.execute(SelectedItem);
                         SelectedItem = -1;
                    }
                }
            );
            alertDialogBuilder.setNegativeButton(R.string.Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SelectedItem = -1;
                        myview.invalidate();
                        myListview.invalidateViews();
                    }
                }
            );
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the dialog for one of the three ids, each with Cancel and OK buttons whose listeners
     * check the input and start the matching task. An unknown id returns null. The spinner
     * adapters built here wrap tempList and WhenArray.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        // Refilled on each call, so the spinners built here show the names known at this moment.
        tempList.clear();
        for (int i = 0; i < listOfVolunteers.size(); i++)
            tempList.add(listOfVolunteers.get(i));
        tempList.add("...");

        WhenArray = getResources().getStringArray(R.array.WhenArray);

        ArrayAdapter<String> text_arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);
        ArrayAdapter<String> when_arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, WhenArray);

        switch(id) {
            case EDIT_SHIFT_DIALOG:
                final Dialog ESdialog = new Dialog(this);
                ESdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                ESdialog.setContentView(R.layout.edit_shift);
                // These assignments point the shared view fields at this dialog's views. The OK
                // listener below reads the fields, not local variables.
                place = (TextView) ESdialog.findViewById(R.id.place);
                notes = (TextView) ESdialog.findViewById(R.id.notes);
                vehicle = (TextView) ESdialog.findViewById(R.id.vehicle);
                date = (TextView) ESdialog.findViewById(R.id.date); date.setTextColor(Color.BLACK);
                initTime = (TimePicker) ESdialog.findViewById(R.id.init);
                endTime = (TimePicker) ESdialog.findViewById(R.id.end);
                initTime.setIs24HourView(true);
                endTime.setIs24HourView(true);
                minimum = (EditText) ESdialog.findViewById(R.id.minimum);
                maximum = (EditText) ESdialog.findViewById(R.id.maximum);
                volunteer1 = (Spinner) ESdialog.findViewById(R.id.volunteer1); volunteer1.setAdapter(text_arrayAdapter);
                volunteer2 = (Spinner) ESdialog.findViewById(R.id.volunteer2); volunteer2.setAdapter(text_arrayAdapter);
                volunteer3 = (Spinner) ESdialog.findViewById(R.id.volunteer3); volunteer3.setAdapter(text_arrayAdapter);
                volunteer4 = (Spinner) ESdialog.findViewById(R.id.volunteer4); volunteer4.setAdapter(text_arrayAdapter);
                volunteer5 = (Spinner) ESdialog.findViewById(R.id.volunteer5); volunteer5.setAdapter(text_arrayAdapter);
                volunteer6 = (Spinner) ESdialog.findViewById(R.id.volunteer6); volunteer6.setAdapter(text_arrayAdapter);
                volunteer7 = (Spinner) ESdialog.findViewById(R.id.volunteer7); volunteer7.setAdapter(text_arrayAdapter);
                volunteer8 = (Spinner) ESdialog.findViewById(R.id.volunteer8); volunteer8.setAdapter(text_arrayAdapter);
                volunteer9 = (Spinner) ESdialog.findViewById(R.id.volunteer9); volunteer9.setAdapter(text_arrayAdapter);
                volunteer10 = (Spinner) ESdialog.findViewById(R.id.volunteer10); volunteer10.setAdapter(text_arrayAdapter);
                // The date field is display-only; the shift's date comes from the day being shown.
                date.setEnabled(false);
                final Button okButton1 = (Button) ESdialog.findViewById(R.id.ok);
                Button cancelButton1 = (Button) ESdialog.findViewById(R.id.cancel);
                cancelButton1.setOnClickListener(
                       new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing leaves the dialog cached, so the next showDialog for
                                // this id reuses it after onPrepareDialog has refilled it.
                                ESdialog.cancel();
                                SelectedItem = -1;
                                myview.invalidate();
                                myListview.invalidateViews();
                            }
                        }
                );
                okButton1.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Collects the edited values into a new Shift. Nothing is sent
                                // until every check below passes.
                                Shift s = new Shift();
                                s.Place = place.getText().toString();
                                s.notes = notes.getText().toString();
                                s.vehicle = vehicle.getText().toString();
                                GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
                                // Here year, month and day are still the activity's fields,
                                // because the locals of the same names are declared only on the
                                // next lines. The time is set to noon.
                                calendar.set(year,month,day,12,0,0);
                                s.data = (GregorianCalendar)calendar.clone();
                                // From here on, the locals hide the fields and hold the same day
                                // read back from the calendar.
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                GregorianCalendar calendar1 = (GregorianCalendar) Calendar.getInstance();
                                // Start and end take the day from the calendar and the hour and
                                // minute from the pickers, with seconds set to 0.
                                calendar1.set(year,month,day,initTime.getCurrentHour(),initTime.getCurrentMinute(),0);
                                GregorianCalendar calendar2 = (GregorianCalendar) Calendar.getInstance();
                                calendar2.set(year,month,day,endTime.getCurrentHour(),endTime.getCurrentMinute(),0);
                                s.inizio = (GregorianCalendar)calendar1.clone();
                                s.fine = (GregorianCalendar)calendar2.clone();
                                s.creatore = nickname;
                                // only the first error found is reported
                                boolean cancel_shift = false;
                                // error_id starts at 1, so a failed parse of the minimum, which
                                // skips the reset to 0, reports the minimum error. A successful
                                // parse sets 0, and a later check can then claim the error.
                                int error_id = 1;
                                try {
                                    s.n_minimo = Integer.parseInt(minimum.getText().toString());
                                    error_id = 0;
                                } catch (Exception e) {
                                    cancel_shift = true;
                                }
                                // Counts outside 1..10 are rejected, matching the ten volunteer
                                // slots.
                                if ((s.n_minimo < 1) || (s.n_minimo > 10)) {
                                    if (!cancel_shift) error_id = 1;
                                    cancel_shift = true;
                                }
                                try {
                                    s.n_massimo = Integer.parseInt(maximum.getText().toString());
                                } catch (Exception e) {
                                    // Once cancel_shift is set, a later error does not overwrite
                                    // error_id, so the first error found is the one kept. Minimum
                                    // "3" and maximum "2" pass both range checks and stop at error
                                    // 3.
                                    if (!cancel_shift) error_id = 2;
                                    cancel_shift = true;
                                }
                                if ((s.n_massimo < 1) || (s.n_massimo > 10)) {
                                    if (!cancel_shift) error_id = 2;
                                    cancel_shift = true;
                                }
                                if (s.n_massimo < s.n_minimo) {
                                    if (!cancel_shift) error_id = 3;
                                    cancel_shift = true;
                                }

                                // Keeps the server ID of the shift being edited, so the update
                                // targets that shift.
                                s.ID = list2.get(SelectedItem).GetID();
                                s.volontario[0] = (String) volunteer1.getSelectedItem();
                                s.volontario[1] = (String) volunteer2.getSelectedItem();
                                s.volontario[2] = (String) volunteer3.getSelectedItem();
                                s.volontario[3] = (String) volunteer4.getSelectedItem();
                                s.volontario[4] = (String) volunteer5.getSelectedItem();
                                s.volontario[5] = (String) volunteer6.getSelectedItem();
                                s.volontario[6] = (String) volunteer7.getSelectedItem();
                                s.volontario[7] = (String) volunteer8.getSelectedItem();
                                s.volontario[8] = (String) volunteer9.getSelectedItem();
                                s.volontario[9] = (String) volunteer10.getSelectedItem();

                                int how_many = 10;
                                for (int i = 0; i < 10; i++) {
                                    // Slots left on "..." become empty strings, and how_many
                                    // counts the rest: three names and seven "..." give 3.
                                    if (s.volontario[i].equals("...")) {
                                        s.volontario[i] = "";
                                        how_many--;
                                    }
                                }

                                // Choosing more names than the maximum is error 4. A maximum of 2
                                // with three names chosen fails here.
                                if (how_many > s.GetMassimo()) {
                                    if (!cancel_shift) error_id = 4;
                                    cancel_shift = true;
                                }

                                // Compares every pair of non-empty slots; a name picked twice
                                // gives error 5.
                                for (int i = 0; i < 9; i++)
                                    for (int j = i + 1; j < 10; j++)
                                        if (!s.volontario[i].isEmpty() && s.volontario[i].equals(s.volontario[j])) {
                                            if (!cancel_shift) error_id = 5;
                                            cancel_shift = true;
                                        }

                                // Shows one alert for the first error and returns, leaving the
                                // edit dialog open so the values can be corrected.
                                if (cancel_shift) {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle(getString(R.string.warning));
                                    switch (error_id) {
                                        case 1:
                                            dialog.setMessage(getString(R.string.n_min_vol_error));
                                            break;
                                        case 2:
                                            dialog.setMessage(getString(R.string.n_max_vol_error));
                                            break;
                                        case 3:
                                            dialog.setMessage(getString(R.string.min_greater_max));
                                            break;
                                        case 4:
                                            dialog.setMessage(getString(R.string.n_of_vol_greater_than_max));
                                            break;
                                        case 5:
                                            dialog.setMessage(getString(R.string.too_many_volunteers));
                                            break;
                                    }
                                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    return;
                                }

                                // Checked after the count rules. An end strictly before the start
                                // is refused, while equal start and end times pass.
                                if (calendar2.before(calendar1)) {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle(getString(R.string.warning));
                                    dialog.setMessage(getString(R.string.end_less_than_init));
                                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    return;
                                }

                                // The dialog closes before the request starts. list2 changes only
                                // when UpdateShiftTask succeeds.
                                ESdialog.cancel();
                                mUpdateShiftTask = new UpdateShiftTask(s);
                                mUpdateShiftTask.execute((Void) null);
                                myview.invalidate();
                                myListview.invalidateViews();

                            }
                        }
                );
                return ESdialog;

            case CREATE_SHIFT_DIALOG:
                final Dialog CSdialog = new Dialog(this);
                CSdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                CSdialog.setContentView(R.layout.edit_shift);
                place = (TextView) CSdialog.findViewById(R.id.place);
                notes = (TextView) CSdialog.findViewById(R.id.notes);
                vehicle = (TextView) CSdialog.findViewById(R.id.vehicle);
                date = (TextView) CSdialog.findViewById(R.id.date); date.setTextColor(Color.BLACK);
                initTime = (TimePicker) CSdialog.findViewById(R.id.init);
                endTime = (TimePicker) CSdialog.findViewById(R.id.end);
                initTime.setIs24HourView(true);
                endTime.setIs24HourView(true);
                minimum = (EditText) CSdialog.findViewById(R.id.minimum);
                maximum = (EditText) CSdialog.findViewById(R.id.maximum);
                volunteer1 = (Spinner) CSdialog.findViewById(R.id.volunteer1); volunteer1.setAdapter(text_arrayAdapter);
                volunteer2 = (Spinner) CSdialog.findViewById(R.id.volunteer2); volunteer2.setAdapter(text_arrayAdapter);
                volunteer3 = (Spinner) CSdialog.findViewById(R.id.volunteer3); volunteer3.setAdapter(text_arrayAdapter);
                volunteer4 = (Spinner) CSdialog.findViewById(R.id.volunteer4); volunteer4.setAdapter(text_arrayAdapter);
                volunteer5 = (Spinner) CSdialog.findViewById(R.id.volunteer5); volunteer5.setAdapter(text_arrayAdapter);
                volunteer6 = (Spinner) CSdialog.findViewById(R.id.volunteer6); volunteer6.setAdapter(text_arrayAdapter);
                volunteer7 = (Spinner) CSdialog.findViewById(R.id.volunteer7); volunteer7.setAdapter(text_arrayAdapter);
                volunteer8 = (Spinner) CSdialog.findViewById(R.id.volunteer8); volunteer8.setAdapter(text_arrayAdapter);
                volunteer9 = (Spinner) CSdialog.findViewById(R.id.volunteer9); volunteer9.setAdapter(text_arrayAdapter);
                volunteer10 = (Spinner) CSdialog.findViewById(R.id.volunteer10); volunteer10.setAdapter(text_arrayAdapter);
                date.setEnabled(false);
                final Button okButton2 = (Button) CSdialog.findViewById(R.id.ok);
                Button cancelButton2 = (Button) CSdialog.findViewById(R.id.cancel);
                cancelButton2.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CSdialog.cancel();
                                SelectedItem = -1;
                                myview.invalidate();
                                myListview.invalidateViews();
                            }
                        }
                );
                okButton2.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Shift s = new Shift();
                                s.Place = place.getText().toString();
                                s.notes = notes.getText().toString();
                                s.vehicle = vehicle.getText().toString();
                                // Same flow as the edit dialog, except that the calendars come
                                // from GregorianCalendar constructors and no ID is set;
                                // CreateShiftTask later takes the ID from the server's reply.
                                Calendar calendar = new GregorianCalendar(TimeZone.getDefault(),Locale.getDefault());
                                calendar.set(year,month,day,12,0,0);
                                s.data = (GregorianCalendar)calendar.clone();
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                GregorianCalendar calendar1 = new GregorianCalendar(year,month,day,initTime.getCurrentHour(),initTime.getCurrentMinute(),0);
                                s.inizio = (GregorianCalendar)calendar1.clone();
                                GregorianCalendar calendar2 = new GregorianCalendar(year,month,day,endTime.getCurrentHour(),endTime.getCurrentMinute(),0);
                                s.fine = (GregorianCalendar)calendar2.clone();
                                s.creatore = nickname;
                                // only the first error found is reported
                                boolean cancel_shift = false;
                                int error_id = 1;
                                try {
                                    s.n_minimo = Integer.parseInt(minimum.getText().toString());
                                    error_id = 0;
                                } catch (Exception e) {
                                    cancel_shift = true;
                                }
                                if ((s.n_minimo < 1) || (s.n_minimo > 10)) {
                                    if (!cancel_shift) error_id = 1;
                                    cancel_shift = true;
                                }
                                try {
                                    s.n_massimo = Integer.parseInt(maximum.getText().toString());
                                } catch (Exception e) {
                                    if (!cancel_shift) error_id = 2;
                                    cancel_shift = true;
                                }
                                if ((s.n_massimo < 1) || (s.n_massimo > 10)) {
                                    if (!cancel_shift) error_id = 2;
                                    cancel_shift = true;
                                }
                                if (s.n_massimo < s.n_minimo) {
                                    if (!cancel_shift) error_id = 3;
                                    cancel_shift = true;
                                }

                                s.volontario[0] = (String) volunteer1.getSelectedItem();
                                s.volontario[1] = (String) volunteer2.getSelectedItem();
                                s.volontario[2] = (String) volunteer3.getSelectedItem();
                                s.volontario[3] = (String) volunteer4.getSelectedItem();
                                s.volontario[4] = (String) volunteer5.getSelectedItem();
                                s.volontario[5] = (String) volunteer6.getSelectedItem();
                                s.volontario[6] = (String) volunteer7.getSelectedItem();
                                s.volontario[7] = (String) volunteer8.getSelectedItem();
                                s.volontario[8] = (String) volunteer9.getSelectedItem();
                                s.volontario[9] = (String) volunteer10.getSelectedItem();

                                int how_many = 10;
                                for (int i = 0; i < 10; i++) {
                                    if (s.volontario[i].equals("...")) {
                                        s.volontario[i] = "";
                                        how_many--;
                                    }
                                }

                                if (how_many > s.GetMassimo()) {
                                    if (!cancel_shift) error_id = 4;
                                    cancel_shift = true;
                                }

                                for (int i = 0; i < 9; i++)
                                    for (int j = i + 1; j < 10; j++)
                                        if (!s.volontario[i].isEmpty() && s.volontario[i].equals(s.volontario[j])) {
                                            if (!cancel_shift) error_id = 5;
                                            cancel_shift = true;
                                        }

                                if (cancel_shift) {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle(getString(R.string.warning));
                                    switch (error_id) {
                                        case 1:
                                            dialog.setMessage(getString(R.string.n_min_vol_error));
                                            break;
                                        case 2:
                                            dialog.setMessage(getString(R.string.n_max_vol_error));
                                            break;
                                        case 3:
                                            dialog.setMessage(getString(R.string.min_greater_max));
                                            break;
                                        case 4:
                                            dialog.setMessage(getString(R.string.n_of_vol_greater_than_max));
                                            break;
                                        case 5:
                                            dialog.setMessage(getString(R.string.too_many_volunteers));
                                            break;
                                    }
                                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    return;
                                }

                                if (calendar2.before(calendar1)) {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle(getString(R.string.warning));
                                    dialog.setMessage(getString(R.string.end_less_than_init));
                                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                    return;
                                }

                                CSdialog.cancel();
                                // true makes CreateShiftTask append the new shift to list2 on
                                // success, since the shift is on the displayed day.
                                mCreateShiftTask = new CreateShiftTask(s, true);
                                mCreateShiftTask.execute((Void) null);
                                SelectedItem = -1;
                                myview.invalidate();
                                myListview.invalidateViews();

                            }
                        }
                );
                return CSdialog;

            case REPEAT_SHIFT_DIALOG:

                // Offers to copy the selected shift a given number of times, one day, one week or
                // one month apart, keeping or clearing its volunteers.
                final Dialog option = new Dialog(this);
                option.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                option.setContentView(R.layout.repeat_shift);
                title1 = (TextView)                   option.findViewById(R.id.title1);
                title2 = (TextView)                   option.findViewById(R.id.title2);//Spinner: (spinner is created with a fixed list of values)
                when = (Spinner)                      option.findViewById(R.id.when); when.setAdapter(when_arrayAdapter);
                rep = (EditText)                      option.findViewById(R.id.rep);
                KeepVolunteersCheck = (CheckBox) option.findViewById(R.id.keep_volunteers);
                final Button OkButton = (Button)           option.findViewById(R.id.ok);
                Button CancelButton = (Button) option.findViewById(R.id.cancel);
                CancelButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                option.cancel();
                                SelectedItem = -1;
                                myview.invalidate();
                                myListview.invalidateViews();
                            }
                        }
                );
                OkButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // error_code 1 means the count is not a number, 2 that it is zero
                                // or negative. A parse failure leaves repetitions at 0, but
                                // error_code stays 1, because 2 is set only when no earlier error
                                // was found.
                                int repetitions = 0, error_code = 0;
                                boolean data_error = false;
                                try {
                                    repetitions = Integer.parseInt(rep.getText().toString());
                                } catch (Exception e) {
                                    error_code = 1;
                                    data_error = true;
                                }

                                if(repetitions <= 0) {
                                    data_error = true;
                                    if (error_code == 0 ) {
                                        error_code = 2;
                                    }
                                }

                                // Position in WhenArray: 0 steps by one day, 1 by seven days, 2 by
                                // one month.
                                int when_to = when.getSelectedItemPosition();

                                if(data_error) {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle(getString(R.string.warning));
                                    switch(error_code) {
                                        case 1:
                                            dialog.setMessage(getString(R.string.rep_error));
                                            break;
                                        case 2:
                                            dialog.setMessage(getString(R.string.rep_negative_error));
                                            break;
                                    }
                                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    dialog.show();

                                    return;
                                }

                                boolean keep_volunteers = KeepVolunteersCheck.isChecked();

                                // The copies start from the selected shift; the date of s is
                                // replaced for each repetition below.
                                Shift s = new Shift(list2.get(SelectedItem));

                                int shift_day = s.GetData().get(Calendar.DATE);
                                int shift_month = s.GetData().get(Calendar.MONTH);
                                int shift_year = s.GetData().get(Calendar.YEAR);

                                // to_day and to_month accumulate across passes. Daily and weekly
                                // steps let the day number run past the month's end, and the
                                // lenient calendar carries it over: day 30 stepped by 7 is day 37,
                                // which resolves into the next month.
                                int to_day = shift_day;
                                int to_month = shift_month;
                                GregorianCalendar to_date;

                                // Each pass steps the date first, so the first copy falls one step
                                // after the original and no copy lands on the displayed day.
                                for(int i = 0; i < repetitions; i++) {
                                    int next_month = to_month;
                                    switch(when_to) {
                                        case 0:
                                            to_day = to_day + 1;
                                            break;
                                        case 1:
                                            to_day = to_day + 7;
                                            break;
                                        case 2:
                                            next_month = to_month + 1;
                                            break;
                                    }

                                    // The GregorianCalendar constructor is lenient by default, so
                                    // month 12 becomes the first month of the next year, and day
                                    // 32 of a 31-day month becomes day 1 of the next month.
                                    to_date = new GregorianCalendar(shift_year, next_month, to_day);

                                    // a monthly copy skips a month that lacks the shift's day (its date rolls two months on, counted across years)
                                    if(when_to != 2 || (to_date.get(Calendar.YEAR) - shift_year) * 12 + to_date.get(Calendar.MONTH) < to_month + 2) {
                                        // Worked case for a shift on day 31 of month 0. The first
                                        // monthly step asks for day 31 of month 1, which a 28-day
                                        // month turns into day 3 of month 2; 2 is not below 0 + 2,
                                        // so no copy is made. The next step asks for day 31 of
                                        // month 2, which passes.
                                        s.data = to_date;
                                        // With the box unticked, ClearVolontari is applied to s
                                        // before each copy is sent.
                                        if(!keep_volunteers) s.ClearVolontari();
                                        // false, because these copies fall on other days and list2
                                        // holds only the displayed one. Each task is built from s
                                        // as it is now, and s.data is reassigned on the next pass.
                                        mCreateShiftTask = new CreateShiftTask(s, false);
                                        mCreateShiftTask.execute((Void) null);
                                    }
                                    // to_month advances only for monthly steps; for daily and
                                    // weekly steps next_month equals to_month.
                                    to_month = next_month;
                                }

                                option.cancel();
                                myview.invalidate();
                                myListview.invalidateViews();
                            }
                        }
                );
                return option;
        }
        return null;
    }

    /**
     * Returns the position of name in listOfVolunteers, or listOfVolunteers.size() when the name
     * is absent. That size is the index of the trailing "..." in tempList, so an empty or unknown
     * slot shows "..." in its spinner. With names [A, B, C], an empty name gives 3.
     */
    int getVolunteerIndex(String name){
        int i;
        for(i=0;i<listOfVolunteers.size();i++){
            if(listOfVolunteers.get(i).equals(name))
                return i;
        }
        return i;
    }

    // percent-encodes a value for use as a query parameter
    static String encodeParam(String value) {
        // URLEncoder turns a space into '+' and a non-ASCII letter into percent-escaped UTF-8
        // bytes. String.valueOf turns a null value into the text "null". Every Java platform must
        // support UTF-8, so the fallback branch is not expected to run.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Runs before every showing of a dialog built by onCreateDialog. It rebinds the shared view
     * fields to this dialog and fills them: from the selected shift for editing and repeating,
     * with default values for creating.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        tempList.clear();
        for (int i = 0; i < listOfVolunteers.size(); i++)
            tempList.add(listOfVolunteers.get(i));
        tempList.add("...");

        ArrayAdapter<String> adp ;
        adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempList);

        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        int today_year = c.get(Calendar.YEAR);
        int today_month = c.get(Calendar.MONTH);
        int today_day = c.get(Calendar.DAY_OF_MONTH);
        boolean past = false;
        // Same past-day test as in the options menu. Here its only effect is to disable saving an
        // edit.
        if((year < today_year) || ((year == today_year) && (month < today_month))  || ((year == today_year) && (month == today_month) && (day < today_day))) past = true;
        switch(id)
        {
            case EDIT_SHIFT_DIALOG:
                // Without a selection, the edit dialog keeps whatever it showed last.
                if (SelectedItem < 0) return;
                place = (TextView) dialog.findViewById(R.id.place);
                notes = (TextView) dialog.findViewById(R.id.notes);
                vehicle = (TextView) dialog.findViewById(R.id.vehicle);
                date = (TextView) dialog.findViewById(R.id.date);
                initTime = (TimePicker) dialog.findViewById(R.id.init);
                endTime = (TimePicker) dialog.findViewById(R.id.end);
                minimum = (EditText) dialog.findViewById(R.id.minimum);
                maximum = (EditText) dialog.findViewById(R.id.maximum);
                volunteer1 = (Spinner) dialog.findViewById(R.id.volunteer1);
                volunteer2 = (Spinner) dialog.findViewById(R.id.volunteer2);
                volunteer3 = (Spinner) dialog.findViewById(R.id.volunteer3);
                volunteer4 = (Spinner) dialog.findViewById(R.id.volunteer4);
                volunteer5 = (Spinner) dialog.findViewById(R.id.volunteer5);
                volunteer6 = (Spinner) dialog.findViewById(R.id.volunteer6);
                volunteer7 = (Spinner) dialog.findViewById(R.id.volunteer7);
                volunteer8 = (Spinner) dialog.findViewById(R.id.volunteer8);
                volunteer9 = (Spinner) dialog.findViewById(R.id.volunteer9);
                volunteer10 = (Spinner) dialog.findViewById(R.id.volunteer10);

                place.setText(list2.get(SelectedItem).GetPlace());
                notes.setText(list2.get(SelectedItem).GetNotes());
                vehicle.setText(list2.get(SelectedItem).GetVehicle());
                // The date line indexes monthArray with the zero-based month: day 5 with month 0
                // gives "5", then the first name in the months array, then the year.
                date.setText(String.format("%d %s %d", day, monthArray[month], year));
                String h = String.format("%d", list2.get(SelectedItem).GetInizio().get(Calendar.HOUR_OF_DAY));
                String m = String.format("%d", list2.get(SelectedItem).GetInizio().get(Calendar.MINUTE));
                initTime.setCurrentHour(Integer.parseInt(h));
                initTime.setCurrentMinute(Integer.parseInt(m));
                h = String.format("%d", list2.get(SelectedItem).GetFine().get(Calendar.HOUR_OF_DAY));
                m = String.format("%d", list2.get(SelectedItem).GetFine().get(Calendar.MINUTE));
                endTime.setCurrentHour(Integer.parseInt(h));
                endTime.setCurrentMinute(Integer.parseInt(m));
                minimum.setText(Integer.toString(list2.get(SelectedItem).GetMinimo()));
                maximum.setText(Integer.toString(list2.get(SelectedItem).GetMassimo()));

                // Each spinner is set to the slot's name, or to "..." through getVolunteerIndex
                // when the slot is empty. The false argument turns off the animation.
                volunteer1 = (Spinner) dialog.findViewById(R.id.volunteer1); volunteer1.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(0)),false);
                volunteer2 = (Spinner) dialog.findViewById(R.id.volunteer2); volunteer2.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(1)),false);
                volunteer3 = (Spinner) dialog.findViewById(R.id.volunteer3); volunteer3.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(2)),false);
                volunteer4 = (Spinner) dialog.findViewById(R.id.volunteer4); volunteer4.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(3)),false);
                volunteer5 = (Spinner) dialog.findViewById(R.id.volunteer5); volunteer5.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(4)),false);
                volunteer6 = (Spinner) dialog.findViewById(R.id.volunteer6); volunteer6.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(5)),false);
                volunteer7 = (Spinner) dialog.findViewById(R.id.volunteer7); volunteer7.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(6)),false);
                volunteer8 = (Spinner) dialog.findViewById(R.id.volunteer8); volunteer8.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(7)),false);
                volunteer9 = (Spinner) dialog.findViewById(R.id.volunteer9); volunteer9.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(8)),false);
                volunteer10 = (Spinner) dialog.findViewById(R.id.volunteer10); volunteer10.setSelection(getVolunteerIndex(list2.get(SelectedItem).GetVolontario(9)),false);

                Button okButton1 = (Button) dialog.findViewById(R.id.ok);
                // On a past day the values stay visible but OK is disabled, so the shift cannot be
                // saved.
                if(past) okButton1.setEnabled(false);
                break;
            case CREATE_SHIFT_DIALOG:
                place = (TextView) dialog.findViewById(R.id.place);
                notes = (TextView) dialog.findViewById(R.id.notes);
                vehicle = (TextView) dialog.findViewById(R.id.vehicle);
                date = (TextView) dialog.findViewById(R.id.date);
                initTime = (TimePicker) dialog.findViewById(R.id.init);
                endTime = (TimePicker) dialog.findViewById(R.id.end);
                minimum = (EditText) dialog.findViewById(R.id.minimum);
                maximum = (EditText) dialog.findViewById(R.id.maximum);
                volunteer1 = (Spinner) dialog.findViewById(R.id.volunteer1);
                volunteer2 = (Spinner) dialog.findViewById(R.id.volunteer2);
                volunteer3 = (Spinner) dialog.findViewById(R.id.volunteer3);
                volunteer4 = (Spinner) dialog.findViewById(R.id.volunteer4);
                volunteer5 = (Spinner) dialog.findViewById(R.id.volunteer5);
                volunteer6 = (Spinner) dialog.findViewById(R.id.volunteer6);
                volunteer7 = (Spinner) dialog.findViewById(R.id.volunteer7);
                volunteer8 = (Spinner) dialog.findViewById(R.id.volunteer8);
                volunteer9 = (Spinner) dialog.findViewById(R.id.volunteer9);
                volunteer10 = (Spinner) dialog.findViewById(R.id.volunteer10);

                // The create dialog starts blank, with 8:00 to 9:00, minimum 1 and maximum 10.
                place.setText("");
                notes.setText("");
                vehicle.setText("");
                date.setText(String.format("%d %s %d", day, monthArray[month], year));
                initTime.setCurrentHour(8); initTime.setCurrentMinute(0);
                endTime.setCurrentHour(9); endTime.setCurrentMinute(0);
                minimum.setText("1");
                maximum.setText("10");

                // Each spinner gets a fresh adapter over the refilled tempList and preselects
                // index listOfVolunteers.size(), which is "...".
                volunteer1 = (Spinner) dialog.findViewById(R.id.volunteer1); volunteer1.setAdapter(adp); volunteer1.setSelection(listOfVolunteers.size(),false);
                volunteer2 = (Spinner) dialog.findViewById(R.id.volunteer2); volunteer2.setAdapter(adp); volunteer2.setSelection(listOfVolunteers.size(),false);
                volunteer3 = (Spinner) dialog.findViewById(R.id.volunteer3); volunteer3.setAdapter(adp); volunteer3.setSelection(listOfVolunteers.size(),false);
                volunteer4 = (Spinner) dialog.findViewById(R.id.volunteer4); volunteer4.setAdapter(adp); volunteer4.setSelection(listOfVolunteers.size(),false);
                volunteer5 = (Spinner) dialog.findViewById(R.id.volunteer5); volunteer5.setAdapter(adp); volunteer5.setSelection(listOfVolunteers.size(),false);
                volunteer6 = (Spinner) dialog.findViewById(R.id.volunteer6); volunteer6.setAdapter(adp); volunteer6.setSelection(listOfVolunteers.size(),false);
                volunteer7 = (Spinner) dialog.findViewById(R.id.volunteer7); volunteer7.setAdapter(adp); volunteer7.setSelection(listOfVolunteers.size(),false);
                volunteer8 = (Spinner) dialog.findViewById(R.id.volunteer8); volunteer8.setAdapter(adp); volunteer8.setSelection(listOfVolunteers.size(),false);
                volunteer9 = (Spinner) dialog.findViewById(R.id.volunteer9); volunteer9.setAdapter(adp); volunteer9.setSelection(listOfVolunteers.size(),false);
                volunteer10 = (Spinner) dialog.findViewById(R.id.volunteer10); volunteer10.setAdapter(adp); volunteer10.setSelection(listOfVolunteers.size(),false);
                break;
            case REPEAT_SHIFT_DIALOG:
                if (SelectedItem < 0) return;
                title1 = (TextView) dialog.findViewById(R.id.title1);
                title2 = (TextView) dialog.findViewById(R.id.title2);
                title3 = (TextView) dialog.findViewById(R.id.title3);
                when = (Spinner) dialog.findViewById(R.id.when);
                rep = (EditText) dialog.findViewById(R.id.rep);
                KeepVolunteersCheck = (CheckBox) dialog.findViewById(R.id.keep_volunteers);

                // The title lines show the selected shift's date in the device locale, then its
                // place, then its start and end times.
                int year_temp = list2.get(SelectedItem).GetData().get(Calendar.YEAR);
                int month_temp = list2.get(SelectedItem).GetData().get(Calendar.MONTH);
                int day_temp = list2.get(SelectedItem).GetData().get(Calendar.DATE);

                Calendar calendar = new GregorianCalendar(year_temp, month_temp, day_temp);
                String monthName = calendar.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault());
                String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                String string =  dayName + " " + Integer.toString(day_temp) + " " + monthName + " " + Integer.toString(year_temp);
                title1.setText(string);
                title2.setText(list2.get(SelectedItem).GetPlace());
                String hour;
                String h1 = String.format("%d", list2.get(SelectedItem).GetInizio().get(Calendar.HOUR_OF_DAY));
                String m1 = String.format("%02d", list2.get(SelectedItem).GetInizio().get(Calendar.MINUTE));
                hour = h1 + ":" + m1;
                String h2 = String.format("%d",  list2.get(SelectedItem).GetFine().get(Calendar.HOUR_OF_DAY));
                String m2 = String.format("%02d", list2.get(SelectedItem).GetFine().get(Calendar.MINUTE));
                hour += "  -  " + h2 + ":" + m2;
                title3.setText(hour);
                // Defaults: one repetition, the first WhenArray choice, and volunteers kept.
                rep.setText("1");
                when.setSelection(0, true);
                KeepVolunteersCheck.setChecked(true);
                break;
        }
    }

    /**
     * Fetches the volunteer names from list_names.php off the UI thread. doInBackground collects
     * them into list3, and onPostExecute copies them into listOfVolunteers on the UI thread.
     */
    public class ListNamesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * response holds the raw reply and is cut down while it is parsed. list3 gathers the names
         * in the background, so listOfVolunteers is changed only in onPostExecute.
         */
        String response = "";
        List<String> list3 = new ArrayList<>();

        ListNamesTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result=false;
            response="";
            int retries = MAX_RETRY;
            // Loops while no reply has arrived. Exceptions are logged and leave response empty, so
            // a failed first attempt is followed by one more.
            while (response.isEmpty() && retries-- > 0) {

                try {
                    String command = serverAddress + "list_names.php";
                    // Any spaces left in the URL are replaced by %20.
                    URL url = new URL(command.replace(" ", "%20"));
                    response = list(url);
                    Log.i(TAG, "response=" + response);
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
                }

            }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                // an error reply is a failure, shown by onPostExecute
                result = response.contains("nessun errore");

                if (result) {

                    //positioning to next <br>
                    int position = response.indexOf("<br>");
                    // The text up to the first <br> is a header, and each later <br>-ended piece
                    // is one name. The reply "header<br>n1<br>n2<br>" yields n1 and n2; text after
                    // the last <br> is dropped.
                    response = response.substring(position+4);

                    int i = response.indexOf("<br>");
                    while(i>=0) {
                        list3.add(response.substring(0, i));
                        response = response.substring(i + 4);
                        i = response.indexOf("<br>");
                    }
                }
            }
            return result;
        }

        /**
         * Sends the GET request and returns the body as text. The finally block closes the stream
         * and disconnects whether or not reading succeeded.
         */
        private String list(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Each attempt waits up to 5 seconds to connect and up to 5 seconds for data.
            conn.setReadTimeout(5000 /* milliseconds */);
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int responseCode = conn.getResponseCode();

            // A status other than 200 throws IOException, which the retry loop catches as a failed
            // attempt, leaving response empty.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            is = conn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = null;
            if(is != null)
                contentAsString = readListResponse(is, 500000);

            return contentAsString;

        } finally {

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) {
                is.close();
            }

            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     * Reads the stream as UTF-8 into a string of at most maxLength characters. counter holds the
     * room left and clamps the last chunk: with maxLength 10, reads of 6 and 6 characters keep 6
     * and then 4, and the loop stops when counter reaches 0 or the stream ends.
     */
    public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");

        // Read the stream, up to maxLength characters
        int counter = maxLength;
        char[] rawBuffer = new char[maxLength];
        StringBuffer buffer = new StringBuffer();
        int readSize = reader.read(rawBuffer);
        while (readSize != -1 && counter > 0) {
            if (readSize > counter)
                readSize = counter;
            buffer.append(rawBuffer, 0, readSize);
            counter -= readSize;
            readSize = reader.read(rawBuffer);
        }



        return buffer.toString();
    }

        /**
         * On success the fetched names replace listOfVolunteers. On failure, an empty reply means
         * no connection: a toast, a short tone and finish() close this page. A reply without the
         * marker is shown as a toast with its <br> tags removed, and the page stays open.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mListNamesTask = null;

            if (success) {
                listOfVolunteers.clear();
                for(int i=0;i<list3.size();i++) {
                    listOfVolunteers.add(list3.get(i));
                }
            } else {
                // Empty after all attempts: the connection error message is shown and finish()
                // closes the page.
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mListNamesTask = null;
        }
    }

    /**
     * Sends the edited shift to update_shift.php. On success it puts the shift into list2 in place
     * of the entry with the same ID.
     */
    public class UpdateShiftTask extends AsyncTask<Void, Void, Boolean> {

        String response="";
        Shift shift = null;

        /**
         * Keeps its own Shift object, built from n with the Shift constructor.
         */
        UpdateShiftTask(Shift n){
            shift = new Shift(n);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result=false;

            // String Array state normalization
            for(int i = 0; i < 9; i++)
                for(int j = 9; j > i; j--)
                    if (shift.GetVolontario(j-1).equals("")) {
                        // These passes move each non-empty name ahead of the empty slots and keep
                        // the names in order: ["", A, "", B, ...] becomes [A, B, "", ...], so the
                        // server receives the filled slots first.
                        shift.volontario[j-1] = shift.volontario[j];
                        shift.volontario[j] = "";
                    }

            int y = shift.GetData().get(Calendar.YEAR);
            int m = shift.GetData().get(Calendar.MONTH);
            int d = shift.GetData().get(Calendar.DATE);

            // The date goes out as yyyy-mm-dd with a one-based month: month index 2 and day 9 give
            // "-03-09" after the four-digit year.
            String data = String.format("%04d-%02d-%02d",y,(m+1),d);

            int h = shift.GetInizio().get(Calendar.HOUR_OF_DAY);
            int mm = shift.GetInizio().get(Calendar.MINUTE);
            // Times go out as hh:mm:00, so the seconds are not sent.
            String inizio = String.format("%02d:%02d:00", h, mm);

            h = shift.GetFine().get(Calendar.HOUR_OF_DAY);
            mm = shift.GetFine().get(Calendar.MINUTE);
            String fine = String.format("%02d:%02d:00", h, mm);

            response="";
            int retries = MAX_RETRY;
            while (response.isEmpty() && retries-- > 0) {

                try {
                    // Free-text fields and names are percent-encoded through encodeParam; the
                    // numbers, the date and the times are inserted unchanged.
                    String command = serverAddress + "update_shift.php?user=" + logged_in + "&turno_id=" + shift.GetID() + "&place=" + encodeParam(shift.GetPlace()) + "&notes=" + encodeParam(shift.GetNotes()) + "&vehicle=" + encodeParam(shift.GetVehicle()) + "&data=" + data + "&inizio=" + inizio + "&fine=" + fine + "&volontario1=" + encodeParam(shift.GetVolontario(0)) + "&volontario2=" + encodeParam(shift.GetVolontario(1)) + "&volontario3=" + encodeParam(shift.GetVolontario(2)) + "&volontario4=" + encodeParam(shift.GetVolontario(3)) + "&volontario5=" + encodeParam(shift.GetVolontario(4)) + "&volontario6=" + encodeParam(shift.GetVolontario(5)) + "&volontario7=" + encodeParam(shift.GetVolontario(6)) + "&volontario8=" + encodeParam(shift.GetVolontario(7)) + "&volontario9=" + encodeParam(shift.GetVolontario(8)) + "&volontario10=" + encodeParam(shift.GetVolontario(9)) + "&minimo=" + shift.GetMinimo() + "&massimo=" + shift.GetMassimo();

                    URL url = new URL(command.replace(" ", "%20"));
                    response = update(url);
                    Log.i(TAG, "response=" + response);
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
                }

            }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                // A reply without the marker leaves result false, and onPostExecute shows that
                // reply to the user.
                if (response.contains("nessun errore"))
                    result = true;
            }
            return result;
        }

        /**
         * Same GET helper as in ListNamesTask, with 5-second timeouts and the same handling of a
         * non-200 status.
         */
        private String update(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = null;
                if(is != null)
                    contentAsString = readListResponse(is, 500000);

                return contentAsString;

            } finally {

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

        /**
         * Same bounded UTF-8 read as in ListNamesTask.
         */
        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            int counter = maxLength;
            char[] rawBuffer = new char[maxLength];
            StringBuffer buffer = new StringBuffer();
            int readSize = reader.read(rawBuffer);
            while (readSize != -1 && counter > 0) {
                if (readSize > counter)
                    readSize = counter;
                buffer.append(rawBuffer, 0, readSize);
                counter -= readSize;
                readSize = reader.read(rawBuffer);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mUpdateShiftTask = null;

            if (success) {
                for (int i = list2.size() - 1; i >= 0; i--) // the edited shift, whatever row is selected now
                    if (list2.get(i).GetID() == shift.GetID()) list2.remove(i);
                // The updated shift is appended, so after an edit it is drawn as the last row.
                list2.add(shift);
                myview.invalidate();
                myListview.invalidateViews();
                // The selection is cleared because row positions may have changed.
                SelectedItem = -1;
            } else {
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mUpdateShiftTask = null;
        }
    }

    /**
     * Sends a new shift to create_shift.php and reads the server-assigned ID from the reply. When
     * update is true, it also adds the shift to list2.
     */
    public class CreateShiftTask extends AsyncTask<Void, Void, Boolean> {

        String response="";
        Shift shift = null;
        /**
         * true for a shift created on the displayed day; false for repeat copies, which fall on
         * other days.
         */
        boolean update;

        CreateShiftTask(Shift n, boolean update){
            shift = new Shift(n);
            this.update = update;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result=false;

            // String Array state normalization
            for(int i = 0; i < 9; i++)
                for(int j = 9; j > i; j--)
                    if (shift.GetVolontario(j-1).equals("")) {
                        shift.volontario[j-1] = shift.volontario[j];
                        shift.volontario[j] = "";
                    }

            // The date comes from GetData, and only the hour and minute of the start and end
            // calendars are sent, so repeat copies keep the original times while their date
            // changes.
            Calendar d = shift.GetData();

            int y = d.get(Calendar.YEAR);
            int m = d.get(Calendar.MONTH);
            int dd = d.get(Calendar.DATE);

            String data = String.format("%04d-%02d-%02d",y,(m+1),dd);

            int h = shift.GetInizio().get(Calendar.HOUR_OF_DAY);
            int mm = shift.GetInizio().get(Calendar.MINUTE);
            String inizio = String.format("%02d:%02d:00", h, mm);

            h = shift.GetFine().get(Calendar.HOUR_OF_DAY);
            mm = shift.GetFine().get(Calendar.MINUTE);
            String fine = String.format("%02d:%02d:00", h, mm);

            response="";
            int retries = MAX_RETRY;
            while (response.isEmpty() && retries-- > 0) {

                try {
                        String command = serverAddress + "create_shift.php?user=" + logged_in + "&place=" + encodeParam(shift.GetPlace()) + "&notes=" + encodeParam(shift.GetNotes()) + "&vehicle=" + encodeParam(shift.GetVehicle()) + "&data=" + data + "&inizio=" + inizio + "&fine=" + fine + "&volontario1=" + encodeParam(shift.GetVolontario(0)) + "&volontario2=" + encodeParam(shift.GetVolontario(1)) + "&volontario3=" + encodeParam(shift.GetVolontario(2)) + "&volontario4=" + encodeParam(shift.GetVolontario(3)) + "&volontario5=" + encodeParam(shift.GetVolontario(4)) + "&volontario6=" + encodeParam(shift.GetVolontario(5)) + "&volontario7=" + encodeParam(shift.GetVolontario(6)) + "&volontario8=" + encodeParam(shift.GetVolontario(7)) + "&volontario9=" + encodeParam(shift.GetVolontario(8)) + "&volontario10=" + encodeParam(shift.GetVolontario(9)) + "&minimo=" + shift.GetMinimo() + "&massimo=" + shift.GetMassimo();
                    URL url = new URL(command.replace(" ", "%20"));
                    response = create(url);
                    Log.i(TAG, "response=" + response);
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
                }

            }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                if (response.contains("nessun errore")) {

                    // set result flag
                    result = true;

                    //positioning to next <br>
                    int i = response.indexOf("<br>");
                    // The new ID is the text between the first and the second <br>: a reply
                    // "marker<br>57<br>" gives 57.
                    response = response.substring(i + 4);

                    int j = response.indexOf("<br>");
                    shift.ID = Integer.parseInt(response.substring(0, j));
                }
            }
            return result;
        }

        private String create(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = null;
                if(is != null)
                    contentAsString = readListResponse(is, 500000);

                return contentAsString;

            } finally {

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            int counter = maxLength;
            char[] rawBuffer = new char[maxLength];
            StringBuffer buffer = new StringBuffer();
            int readSize = reader.read(rawBuffer);
            while (readSize != -1 && counter > 0) {
                if (readSize > counter)
                    readSize = counter;
                buffer.append(rawBuffer, 0, readSize);
                counter -= readSize;
                readSize = reader.read(rawBuffer);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mCreateShiftTask = null;

            if (success) {
                // Repeat copies are not added, because list2 holds only the displayed day.
                if (update) {
                    list2.add(shift);
                }
                myview.invalidate();
                myListview.invalidateViews();
            } else {
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mCreateShiftTask = null;
        }
    }

    /**
     * Asks remove_volunteer_from_shift.php to take the user off the shift at a given list2
     * position. On success it blanks that nickname in the local copy.
     */
    public class DeleteMeFromShiftTask extends AsyncTask<Integer, Void, Boolean> {

        String response="";
        int Item;

        DeleteMeFromShiftTask(){
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result=false;
            // Item is the list2 position passed to execute. It is read here and again in
            // onPostExecute, so both steps use the same row index.
            Item = params[0];
            response="";

            int retries = MAX_RETRY;
            while (response.isEmpty() && retries-- > 0) {

                try {
                    // The shift's ID is read from list2 here, off the UI thread.
                    String command = serverAddress + "remove_volunteer_from_shift.php?user=" + logged_in + "&shiftID=" + list2.get(Item).GetID() + "&nickname=" + encodeParam(nickname);
                    URL url = new URL(command.replace(" ", "%20"));
                    response = delete(url);
                    Log.i(TAG, "response=" + response);
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
                }

            }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                if (response.contains("nessun errore")) {
                    result = true;
                }
            }
            return result;
        }

        private String delete(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = null;
                if(is != null)
                    contentAsString = readListResponse(is, 500000);

                return contentAsString;

            } finally {

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Read the stream, up to maxLength characters
            int counter = maxLength;
            char[] rawBuffer = new char[maxLength];
            StringBuffer buffer = new StringBuffer();
            int readSize = reader.read(rawBuffer);
            while (readSize != -1 && counter > 0) {
                if (readSize > counter)
                    readSize = counter;
                buffer.append(rawBuffer, 0, readSize);
                counter -= readSize;
                readSize = reader.read(rawBuffer);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDeleteMeFromShiftTask = null;

            if (success) {
                // Only the first slot that holds the nickname is cleared. The other names keep
                // their slots, so a gap may remain until the next reload.
                for(int i=0; i < 10; i++)
                    if(list2.get(Item).GetVolontario(i).equals(nickname)){
                        list2.get(Item).volontario[i] = "";
                        break;
                    }
                myview.invalidate();
                myListview.invalidateViews();

            } else {
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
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
     * Asks add_volunteer_to_shift.php to add the user to the shift at a given list2 position. On
     * success it writes the nickname into the local copy.
     */
    public class AddMeToShiftTask extends AsyncTask<Integer, Void, Boolean> {

        String response="";
        int Item;

        AddMeToShiftTask(){
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result=false;
            // As in DeleteMeFromShiftTask, the position passed to execute is kept for
            // onPostExecute.
            Item = params[0];
            response="";

            int retries = MAX_RETRY;
            while (response.isEmpty() && retries-- > 0) {

            try {
                String command = serverAddress + "add_volunteer_to_shift.php?user=" + logged_in + "&shiftID=" + list2.get(Item).GetID() + "&nickname=" + encodeParam(nickname);
                URL url = new URL(command.replace(" ", "%20"));
                response = add(url);
                Log.i(TAG, "response=" + response);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
            } catch (Exception e) {
                    Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
            }

        }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                if (response.contains("nessun errore")) {
                    result = true;
                }
            }
            return result;
        }

        private String add(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = null;
                if(is != null)
                    contentAsString = readListResponse(is, 500000);

                return contentAsString;

            } finally {

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Read the stream, up to maxLength characters
            int counter = maxLength;
            char[] rawBuffer = new char[maxLength];
            StringBuffer buffer = new StringBuffer();
            int readSize = reader.read(rawBuffer);
            while (readSize != -1 && counter > 0) {
                if (readSize > counter)
                    readSize = counter;
                buffer.append(rawBuffer, 0, readSize);
                counter -= readSize;
                readSize = reader.read(rawBuffer);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAddMeToShiftTask = null;

            if (success) {
                // The nickname goes into the first empty slot; a shift with no empty slot is left
                // unchanged locally. The menu offers joining only while the filled count is below
                // the maximum.
                for(int i=0; i < 10; i++)
                    if(list2.get(Item).GetVolontario(i).isEmpty()){
                        list2.get(Item).volontario[i] = nickname;
                        break;
                    }
                myview.invalidate();
                myListview.invalidateViews();

            } else {
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mAddMeToShiftTask = null;
        }
    }

    /**
     * Asks delete_shift.php to delete the shift at a list2 position, and removes that row on
     * success.
     */
    public class ShiftDeleteTask extends AsyncTask<Integer, Void, Boolean> {

        String response="";
        int Item;

        ShiftDeleteTask(){
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean result=false;
            Item = params[0];
            response="";

            int retries = MAX_RETRY;
            while (response.isEmpty() && retries-- > 0) {

            try {
                // The server identifies the shift only by its ID, read from list2 at the given
                // position.
                String command = serverAddress + "delete_shift.php?user=" + logged_in + "&shiftID=" + list2.get(Item).GetID();
                URL url = new URL(command.replace(" ", "%20"));
                response = delete(url);
                Log.i(TAG, "response=" + response);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
            }

        }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                if (response.contains("nessun errore")) {
                    result = true;
                }
            }
            return result;
        }

        private String delete(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = null;
                if(is != null)
                    contentAsString = readListResponse(is, 500000);

                return contentAsString;

            } finally {

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Read the stream, up to maxLength characters
            int counter = maxLength;
            char[] rawBuffer = new char[maxLength];
            StringBuffer buffer = new StringBuffer();
            int readSize = reader.read(rawBuffer);
            while (readSize != -1 && counter > 0) {
                if (readSize > counter)
                    readSize = counter;
                buffer.append(rawBuffer, 0, readSize);
                counter -= readSize;
                readSize = reader.read(rawBuffer);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDeleteTask = null;

            if (success) {
                // Item is an int, so List.remove(int) removes by position, not by object.
                list2.remove(Item);
                myview.invalidate();
                myListview.invalidateViews();

            }
            else {
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mDeleteTask = null;
        }
    }

    /**
     * Loads the shifts of the requested day from list_shifts_in_day.php and parses the
     * <br>-separated reply into Shift objects in list3. On success those objects replace the
     * contents of list2.
     */
    public class DayListTask extends AsyncTask<Bundle, Void, Boolean> {

        /**
         * response is consumed while it is parsed. It is set to "no data" when the reply holds the
         * marker but no shifts, which onPostExecute uses to fail silently.
         */
        String response = "";
        List<Shift> list3 = new ArrayList<>();

        DayListTask(){
        }

        @Override
        protected Boolean doInBackground(Bundle... params) {
            boolean result=false;

            Bundle b = params[0];
            long user = b.getLong("logged_in");
            int dd = b.getInt("day",-1);
            // The month is sent one-based: a stored month of 0 goes out as 1.
            int mm = b.getInt("month",-1) + 1;
            int yyyy = b.getInt("year",-1);

            response="";
            int retries = MAX_RETRY;
            while (response.isEmpty() && retries-- > 0) {

            try {
                String command = serverAddress + "list_shifts_in_day.php?user=" + user + "&day=" + dd + "&month=" + mm + "&year=" + yyyy;
                URL url = new URL(command.replace(" ", "%20"));
                response = list(url);
                Log.i(TAG, "response=" + response);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "MalformedURLException");
            } catch (IOException e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "IOException");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage()!=null? e.getMessage() : "Exception");
            }

        }

            if (response.isEmpty()) {
                result = false;
            }
            else {
                if (response.contains("nessun errore")) {

                    // initializations
                    String[] volontario = { "","","","","","","","","","" };
                    int inizio_hh, inizio_mm, inizio_ss, fine_hh, fine_mm, fine_ss, minimo, massimo;
                    String data, inizio, fine, place, notes, vehicle;
                    int ID;
                    GregorianCalendar date, iniziocal, finecal;

                    // each shift is like id<br>data<br>place<br>notes<br>hh:mm:ss<br>hh:mm:ss<br>vehicle<br>minimo<br>massimo<br> followed by 10 nickname<br>
                    int pos = response.indexOf("<br>") + 4;
                    // pos skips the header before the first <br>. Each pass reads one shift. After
                    // the tenth name, response is cut at that name's <br> but keeps the <br>
                    // itself, so pos becomes 4 for the next shift; when only that final "<br>"
                    // remains, its length of 4 ends the loop.
                    while(response.length() > 4) {
                        for(int i=0;i<10;i++)
                            volontario[i] = "";
                        response = response.substring(pos);
                        // A reply with the marker and no shift data arrives here with nothing
                        // left. It is turned into "no data", which onPostExecute treats as a
                        // silent failure that leaves list2 as it was.
                        if(response.isEmpty()) {
                            response = "no data";
                            result = false;
                            return result;
                        }

                        //.........................................................................   id
                        int i = response.indexOf("<br>");
                        // A field with nothing before its <br> (i equal to 0) gets a default: ID
                        // 0, empty text, minimum 1, maximum 10, or an empty volunteer slot.
                        if(i > 0) ID = Integer.parseInt(response.substring(0, i));   else    ID = 0;

                        //....................................................................   date
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) data = response.substring(0, i); else data = "";

                        //.................................................................   place
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) place = response.substring(0, i);    else      place = "";

                        //.................................................................   notes
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) notes = response.substring(0, i);  else    notes = "";

                        //.......................................................................   inizio
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) inizio = response.substring(0, i);    else   inizio = "";

                        //........................................................................   fine
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) fine = response.substring(0, i);    else     fine = "";

                        //...................................................................   vehicle
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) vehicle = response.substring(0, i);    else  vehicle = "";

                        //................................................................   minimo
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) minimo = Integer.parseInt(response.substring(0, i));    else    minimo = 1;

                        //................................................................   massimo
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) massimo = Integer.parseInt(response.substring(0, i));    else    massimo = 10;

                        //.........................................................   volontario array
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        // The names fill slots 0 to 9 in order; an empty piece leaves its slot as
                        // the empty string set at the top of the pass.
                        if(i > 0) volontario[0] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[1] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[2] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[3] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[4] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[5] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[6] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[7] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[8] = response.substring(0, i);
                        response = response.substring(i+4);
                        i = response.indexOf("<br>");
                        if(i > 0) volontario[9] = response.substring(0, i);
                        response = response.substring(i);

                        // The shift's calendars are built from the requested day, not from the
                        // reply's data field.
                        date = new GregorianCalendar(yyyy, mm - 1, dd);

                        // Times are split at the colons: "08:30:00" gives hour 8, minute 30,
                        // second 0.
                        int j = inizio.indexOf(":");
                        inizio_hh = Integer.parseInt(inizio.substring(0,j));
                        inizio = inizio.substring(j+1);
                        j = inizio.indexOf(":");
                        inizio_mm =  Integer.parseInt(inizio.substring(0,j));
                        inizio =  inizio.substring(j+1);
                        inizio_ss = Integer.parseInt(inizio);
                        iniziocal = new GregorianCalendar(yyyy, mm - 1, dd, inizio_hh, inizio_mm, inizio_ss);

                        j = fine.indexOf(":");
                        fine_hh = Integer.parseInt(fine.substring(0,j));
                        fine = fine.substring(j+1);
                        j = fine.indexOf(":");
                        fine_mm =  Integer.parseInt(fine.substring(0,j));
                        fine =  fine.substring(j+1);
                        fine_ss = Integer.parseInt(fine);
                        finecal = new GregorianCalendar(yyyy, mm - 1, dd, fine_hh, fine_mm, fine_ss);

                        // The creator is left as an empty string for fetched shifts.
                        Shift s = new Shift( ID, place, notes, vehicle, date, iniziocal, finecal, "", minimo, massimo, volontario);
                        list3.add(s);

                        //positioning to next <id>
                        pos = response.indexOf("<br>") + 4;

                    }

                    // set result flag
                    result = true;
                }
            }
            return result;
        }

        private String list(URL url) throws IOException {
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // This request waits up to 3 seconds to connect and 3 seconds for data, shorter
                // than the 5 seconds used by the other tasks.
                conn.setReadTimeout(3000 /* milliseconds */);
                conn.setConnectTimeout(3000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int responseCode = conn.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = null;
                if(is != null)
                    contentAsString = readListResponse(is, 500000);

                return contentAsString;

            } finally {

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }

            }
        }

        public String readListResponse(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Read the stream, up to maxLength characters
            int counter = maxLength;
            char[] rawBuffer = new char[maxLength];
            StringBuffer buffer = new StringBuffer();
            int readSize = reader.read(rawBuffer);
            while (readSize != -1 && counter > 0) {
                if (readSize > counter)
                    readSize = counter;
                buffer.append(rawBuffer, 0, readSize);
                counter -= readSize;
                readSize = reader.read(rawBuffer);
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDayTask = null;

            if (success) {
                // The fetched shifts replace the whole of list2, so the rows always match the
                // latest successful reply.
                list2.clear();
                for(int i=0;i<list3.size();i++)
                    list2.add(list3.get(i));
                myview.invalidate();
                myListview.invalidateViews();
            } else {
                // "no data" ends here, with no message shown and list2 unchanged.
                if(response.equals("no data")) return;
                if(response.isEmpty()) {
                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                    finish();
                }
                else{
                    response = response.replace("<br>","");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneG.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneG.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mDayTask = null;
        }
    }

    /**
     * Draws list2 as rows. Each row shows the time span and place, the notes, the vehicle, the
     * names joined by " - ", a status icon, and a face that shows whether the minimum is met.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            Log.d(TAG, "list2.size() = " + list2.size());
            return list2.size();
        }

        @Override
        public Shift getItem(int position) {
            return list2.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids; clicks and tasks work with positions instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated from day_list_element on every call, through the static
            // context.
            View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.day_list_element, parent, false);

            if (list2.size() == 0) {
                return view;
            }

            TextView textView;
            ImageView icon, face;
            textView = (TextView) view.findViewById(R.id.textLine);
            TextView notes = (TextView) view.findViewById(R.id.notes);
            TextView vehicle = (TextView) view.findViewById(R.id.vehicle);
            icon = (ImageView) view.findViewById(R.id.icon);
            face = (ImageView) view.findViewById(R.id.face);

            String hour;

            String h1 = String.format("%d", getItem(position).GetInizio().get(Calendar.HOUR_OF_DAY));
            String m1 = String.format("%02d", getItem(position).GetInizio().get(Calendar.MINUTE));
            hour = h1 + ":" + m1;
            String h2 = String.format("%d",  getItem(position).GetFine().get(Calendar.HOUR_OF_DAY));
            String m2 = String.format("%02d", getItem(position).GetFine().get(Calendar.MINUTE));
            hour += " / " + h2 + ":" + m2;
            hour += "  -  " + getItem(position).GetPlace();

            int maxnumberofcharacters = hour.length();

            textView.setText(hour);

            notes.setText(getItem(position).GetNotes());

            vehicle.setText(getItem(position).GetVehicle());

            TextView volunteersbox = (TextView) view.findViewById(R.id.volunteers);

            int i;
            // Finds the first filled slot and joins it with the later filled ones: slots [A, "",
            // B] give "A - B", and all slots empty give "".
            for(i = 0;i<10;i++)
                if(!list2.get(position).GetVolontario(i).isEmpty())
                    break;
             String volunteerslist;
            if(i!=10) {
                volunteerslist = list2.get(position).GetVolontario(i);
                for(int j=i+1;j<10;j++){
                    if(!list2.get(position).GetVolontario(j).isEmpty())
                        volunteerslist+=(" - " + list2.get(position).GetVolontario(j));
                }
            }
            else{
                volunteerslist = "";
            }

            maxnumberofcharacters = volunteerslist.length();

            volunteersbox.setText(volunteerslist);

            // counting number of volunteers
            int n_volontari = 0;
            boolean vuoto = true;

            for(i = 0; i < 10; i++)
                if(!list2.get(position).GetVolontario(i).isEmpty()) {
                    n_volontari++;
                    vuoto = false;
                }

            boolean me_in_positive_shift = false;
            for (i = 0; i < 10; i++) {
                if (list2.get(position).GetVolontario(i).equals(nickname)) {
                    me_in_positive_shift = true;
                }
            }

            // Icon choice: green when no slot is filled. Otherwise red when the user is among the
            // names and yellow when not. The _cross variants mark a shift at or above its maximum,
            // and the _selected variants mark the selected row. With a maximum of 2 and names A
            // and the user, the icon is red_cross.
            if (vuoto ) {
                if(position == SelectedItem){
                    icon.setImageResource(R.drawable.green_selected);
                }
                else {
                    icon.setImageResource(R.drawable.green);
                }
            }
            else {
                if(me_in_positive_shift) {
                    if(position == SelectedItem){
                        if(n_volontari < list2.get(position).GetMassimo()) {
                            icon.setImageResource(R.drawable.red_selected);
                        }
                        else{
                            icon.setImageResource(R.drawable.red_selected_cross);
                        }
                    }
                    else {
                        if (n_volontari < list2.get(position).GetMassimo()) {
                            icon.setImageResource(R.drawable.red);
                        }
                        else {
                            icon.setImageResource(R.drawable.red_cross);
                        }
                    }
                }
                else{
                    if(position == SelectedItem){
                        if(n_volontari < list2.get(position).GetMassimo()) {
                            icon.setImageResource(R.drawable.yellow_selected);
                        }
                        else{
                            icon.setImageResource(R.drawable.yellow_selected_cross);
                        }
                    }
                    else {
                        if (n_volontari < list2.get(position).GetMassimo()) {
                            icon.setImageResource(R.drawable.yellow);
                        }
                        else {
                            icon.setImageResource(R.drawable.yellow_cross);
                        }
                    }
                }
            }


            // face
            if(n_volontari >= list2.get(position).GetMinimo()){
                // Smile once the filled count reaches the minimum. A minimum of 2 with one name
                // gives the angry face.
                face.setImageResource(R.drawable.smile);

            }
            else{
                face.setImageResource(R.drawable.angry);
            }


            // The selected row's time line is also drawn in bold.
            if(position==SelectedItem)
                textView.setTypeface(null, Typeface.BOLD);
            else
                textView.setTypeface(null, Typeface.NORMAL);

            return view;
        }

    }

}
