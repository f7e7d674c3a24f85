/*
 * Shows volunteer records fetched from a web server in a ViewPager, one record per page, with
 * menu-driven dialogs to search, create, edit and delete them. On creation, UserListTask asks
 * who_am_i.php for the logged-in user's nickname, then lists the names and fetches each record
 * into the static list2, which SectionsPagerAdapter and PlaceholderFragment read. ListNamesTask
 * runs on every resume and refills the nickname list used by search, delete and update. The level
 * from the launching Intent, and whether a record is the user's own, decide DUMMY masking, enabled
 * fields and menu items. Tasks retry empty replies, parse "<br>"-separated text, update list2 and
 * rebuild every page.
 */
package gian.volontariato.VolontariaMente;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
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
import java.util.List;

/**
 * This is the definition of Activity permitting to list, search, create, delete and update volunteer info
 * the schema is composed of these main classes:
 *  - SectionsPagerAdapter: the pages PagerAdapter
 *  - PlaceholderFragment: the placeholder with all volunteer's fields
 *  - VolunteersList: the main activity implementing all CRUD operations
 *
 * The layout functionalities are implemented in volunteers_list_menu.xml file
 * The layout content is implemented on fragment_volunteers.xml for the page and edit_volunteer,
 * search_volunteer for dialogs
 *
 */

public class VolunteersList extends AppCompatActivity {

    /**
     * Its page count is list2.size(). Every task that changes list2 sets it on the ViewPager
     * again, so all pages are rebuilt from the new data.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The pager position is used directly as an index into list2, both by the menu logic and by
     * the edit dialog.
     */
    private ViewPager mViewPager;

    /**
     * Records shown by the pager, in the order the server listed the names. The list is static so
     * the static PlaceholderFragment can read it. onCreate clears it, so records left by an
     * earlier instance of the activity are not shown again or appended to.
     */
    static List<Volunteer> list2 = new ArrayList<Volunteer>();
    /**
     * Nicknames from the latest name list. Delete finds a record's position here by name and
     * removes the same position from list2, and update writes the same index in both lists.
     * Callers therefore rely on both lists having the same order.
     */
    static List<String> listOfVolunteers = new ArrayList<String>();

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once per id, and onPrepareDialog
     * refills it before every show.
     */
    private static final int EDIT_VOLUNTEER_DIALOG = 1;
    private static final int CREATE_VOLUNTEER_DIALOG = 2;
    private static final int SEARCH_VOLUNTEER_DIALOG = 3;
    /**
     * These widget fields are rebound by onCreateDialog and onPrepareDialog every time a create or
     * edit dialog is built or prepared. They point at the widgets of whichever of those dialogs
     * was handled last, and the OK listeners read them through these fields.
     */
    AutoCompleteTextView nickname;
    AutoCompleteTextView name;
    AutoCompleteTextView lastname;
    AutoCompleteTextView age;
    AutoCompleteTextView via;
    AutoCompleteTextView citta;
    AutoCompleteTextView cap;
    AutoCompleteTextView telefono;
    AutoCompleteTextView email;
    AutoCompleteTextView password;
    Spinner liv;

    /**
     * Session value from the launching Intent, sent as the user parameter of every request. It is
     * 0 when the extra is absent.
     */
    private long logged_in ;
    /**
     * Compared against each record's nickname to give the user access to their own record. Their
     * own data is never masked and their own record stays editable, but it cannot be deleted from
     * the menu.
     */
    private static String soprannome = ""; // username dell'utente corrente restituito dal server
    /**
     * Static so PlaceholderFragment can read it. The code uses two thresholds: below
     * MIN_LEVEL_FOR_READING (30) other people's data is masked, and below 40 other people's
     * records are read-only. At 40 or above, create, delete and level changes are enabled.
     */
    private static int livello ; // User and Level (0-30 hidden 30-40 readable 40-50 writable)
    /**
     * Each request is attempted at most twice, and a second attempt is made only while the reply
     * is still empty, that is, after an exception or an empty body.
     */
    final int MAX_RETRY = 2;
    /**
     * Base address from the Intent. Script names such as list_names.php are appended to it
     * directly, so it has to end with the path separator.
     */
    private String serverAddress = "";
    /**
     * Shown instead of a field's value wherever the viewer may not read it.
     */
    static final String DUMMY = "***"; // stringa dummy da far vedere per i dati personali non visibili
    static final int MIN_LEVEL_FOR_READING = 30;
    private static int userID;

    //Task in esecuzione asincrona
    private UserListTask mListTask = null;
    /**
     * Each task reference is set when the task is started and cleared in its onPostExecute or
     * onCancelled.
     */
    private UserUpdateTask mUpdateTask = null;
    private UserDeleteTask mDeleteTask = null;
    private UserCreateTask mCreateTask = null;
    private ListNamesTask mListNamesTask = null;

    /**
     * Nickname of the record under edit, captured when OK is pressed, before the form can
     * overwrite v.Nickname. UserUpdateTask sends it as oldnickname so the server can find the row
     * even when the nickname itself is being changed.
     */
    String OldNickname;
    /**
     * Pager position of the record being edited. onPrepareDialog sets it, the edit OK listener
     * uses it to read OldNickname from list2, and it is handed to UserUpdateTask. SaveState and
     * retrieveState persist it, with -1 meaning none.
     */
    int index = -1;
    /**
     * Working record filled by the create and edit forms. onPrepareDialog replaces it with a copy
     * of the current page's record before editing. The create and update tasks copy it again on
     * construction, so later form input cannot change a request already sent.
     */
    Volunteer v = new Volunteer(); // volunteer messo nelle azioni di crud
    /**
     * Spinner of the search dialog. Its selected item id is turned into a pager position.
     */
    Spinner volunteers;
    /**
     * Private copy of listOfVolunteers that the search spinner's adapter is built on. It is
     * refilled before each dialog is built or shown, so a name list refreshed by ListNamesTask
     * reaches the spinner.
     */
    List<String> tempList = new ArrayList<String>();

    /**
     * Reads the session data from the Intent, sets up the toolbar, and attaches the adapter while
     * list2 is still empty. It then starts UserListTask, whose onPostExecute fills list2 and makes
     * the pages appear.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volunteers);

        // Clears records kept in the static list from an earlier instance. UserListTask only
        // appends, so without this every relaunch would duplicate all pages.
        list2.clear();

        // Fallback version text shown in the title if the package lookup fails.
        String version = "x.x";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("activity create", e.getMessage());
        }

        // The title is the app name resource followed by a space and the version name.
        setTitle(getResources().getString(R.string.app_name) + " " + version);

        Intent i = getIntent();
        // Defaults of 0 mean a missing extra gives no valid session and the lowest level. At level
        // 0 every other person's data is masked and every editing item stays disabled.
        logged_in = i.getLongExtra("logged_in",0L);
        livello = i.getIntExtra("livello",0);
        serverAddress = i.getStringExtra("serverAddress");

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow is routed through onSupportNavigateUp, which behaves like the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll away with
        // the content.
        params.setScrollFlags(0);

        // Create the adapter that will return a fragment for each volunteer.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Excludes the pager from the activity's saved view hierarchy. After recreation it starts
        // from the adapter, which rebuilds pages from list2, instead of restoring an old page
        // state.
        mViewPager.setSaveFromParentEnabled(false);

        // Loads the current user and all records in the background. Until it finishes, getCount
        // returns 0 and no page is shown.
        mListTask = new UserListTask();
        mListTask.execute((Void) null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate on first start and on every return to the activity. It repeats the title
     * and toolbar setup and refreshes only the nickname list, not list2.
     */
    public void onResume() {
        super.onResume();

        // Same version lookup and title as in onCreate, so the title is set again each time the
        // activity resumes.
        String version = "x.x";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("activity create", e.getMessage());
        }

        setTitle(getResources().getString(R.string.app_name) + " " + version);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);

        // Refresh the list of volunteer names.
        mListNamesTask = new ListNamesTask();
        // On first start this runs alongside UserListTask, so list_names.php is requested by both
        // tasks. listOfVolunteers is filled only here, independently of list2.
        mListNamesTask.execute((Void) null);

    }

    /**
     * Stores index under the key "index" in the private "VolontariaMente" preferences. commit
     * writes synchronously before returning.
     */
    public void SaveState() {
        SharedPreferences pref = getSharedPreferences("VolontariaMente", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("index", index);
        editor.commit();
    }

    /**
     * Restores index from the same preferences, giving -1 when nothing was saved.
     */
    public void retrieveState() {
        SharedPreferences prefs = getSharedPreferences("VolontariaMente", MODE_PRIVATE);

        index = prefs.getInt("index", -1);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /*
     *  options menu of the activity
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu defines the create, modify, search and delete items that onPrepareOptionsMenu
        // enables or disables.
        getMenuInflater().inflate(R.menu.volunteers_list_menu, menu);
        return true;
    }

    /*
     *  enable/disable widget in menu as function of level
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (v == null)
            return true;

        // Pager positions map one-to-one onto list2 indexes, because SectionsPagerAdapter builds
        // page p from list2.get(p).
        int i = mViewPager.getCurrentItem();
        // When list2 is empty, getCurrentItem is 0 and size - 1 is -1, so this branch disables
        // delete and modify. The create item keeps whatever state it had before.
        if (i < 0 || i > list2.size() - 1) { // no volunteer shown (empty or still loading)
            menu.findItem(R.id.delete_profile).setEnabled(false);
            menu.findItem(R.id.modify_profile).setEnabled(false);
            return true;
        }

        MenuItem item = menu.findItem(R.id.delete_profile); // abilito cancellazioni solo agli administrator e non posso cancellare me stesso
        // Worked cases: an admin (level 40) on someone else's page gets delete enabled. The same
        // admin on their own page gets it disabled. A level 30 user never gets it.
        if (livello < 40 || soprannome.equals(list2.get(i).GetNickname()))
            item.setEnabled(false);
        else
            item.setEnabled(true);

        item = menu.findItem(R.id.modify_profile); // abilito modifiche solo agli administrator o se sono me stesso
        // Worked cases: a level 30 user on their own page can modify but cannot on anyone else's
        // page. An admin can modify on every page.
        if (livello < 40 && !soprannome.equals(list2.get(i).GetNickname()))
            item.setEnabled(false);
        else
            item.setEnabled(true);

        item = menu.findItem(R.id.create_profile); // abilito aggiunta solo agli administrator
        if (livello < 40)
            item.setEnabled(false);
        else
            item.setEnabled(true);

        return true;
    }

    /**
     * Create, modify and search open managed dialogs through showDialog. Delete first shows a
     * confirmation, and only the OK button starts UserDeleteTask.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.create_profile) {
            showDialog(CREATE_VOLUNTEER_DIALOG);
            return true;
        }

        if (id == R.id.modify_profile) {
            showDialog(EDIT_VOLUNTEER_DIALOG);
            return true;
        }

        if (id == R.id.search_profile) {
            showDialog(SEARCH_VOLUNTEER_DIALOG);
            return true;
        }

        if (id == R.id.delete_profile) {

            // The nickname is read when the item is chosen, so the confirmation and the delete
            // request refer to that record even if the pager moves. The item is enabled only when
            // the current page lies within list2.
            final String profile = list2.get(mViewPager.getCurrentItem()).GetNickname();

            AlertDialog.Builder builder = new AlertDialog.Builder(VolunteersList.this);
            builder.setTitle(R.string.warning);
            // The message is the delete_warning text followed by the nickname, a closing quote and
            // a question mark.
            builder.setMessage(getString(R.string.delete_warning) + profile + "\" ?");

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDeleteTask = new UserDeleteTask();
                    // The task receives the nickname, not a position. Its onPostExecute finds the
                    // position in listOfVolunteers by name.
                    mDeleteTask.execute(profile);
                }
            });
            // Cancel only dismisses the confirmation. Nothing is sent.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once per dialog id. It builds the layout and attaches the button listeners, while
     * onPrepareDialog puts the current values in before each show. It returns null for unknown
     * ids.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        // tempList is refilled here and again in onPrepareDialog, so the adapter built below
        // starts from the current names.
        tempList.clear(); // modify the copy of the list
        for (int j=0; j < listOfVolunteers.size(); j++)
            tempList.add(listOfVolunteers.get(j));

        switch (id) {
            case EDIT_VOLUNTEER_DIALOG: {

                final Dialog dialog = new Dialog(this);
                // Blurs whatever is behind the dialog.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                // Edit and create share the edit_volunteer layout and differ only in how the
                // listeners and onPrepareDialog fill and read it.
                dialog.setContentView(R.layout.edit_volunteer);

                nickname = (AutoCompleteTextView) dialog.findViewById(R.id.nickname);
                name = (AutoCompleteTextView) dialog.findViewById(R.id.name);
                lastname = (AutoCompleteTextView) dialog.findViewById(R.id.lastname);
                age = (AutoCompleteTextView) dialog.findViewById(R.id.age);
                via = (AutoCompleteTextView) dialog.findViewById(R.id.via);
                cap = (AutoCompleteTextView) dialog.findViewById(R.id.cap);
                citta = (AutoCompleteTextView) dialog.findViewById(R.id.citta);
                telefono = (AutoCompleteTextView) dialog.findViewById(R.id.telefono);
                email = (AutoCompleteTextView) dialog.findViewById(R.id.email);
                password = (AutoCompleteTextView) dialog.findViewById(R.id.password);
                liv = (Spinner) dialog.findViewById(R.id.livello);

                // Spinner entries come from the livelli array. The OK listeners map positions 0 to
                // 3 onto levels 40, 30, 20 and 10.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                        R.array.livelli, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                liv.setAdapter(adapter);

                Button button = (Button) dialog.findViewById(R.id.ok);

                Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Set up the button to commit the changes of the volunteer
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Clears an email error from an earlier attempt, so a corrected address is
                        // no longer flagged.
                        email.setError(null);

                        View focusView = null;
                        boolean cancel = false;

                        // Read from list2 at the index set by onPrepareDialog, before the form can
                        // change the nickname in v.
                        OldNickname = list2.get(index).GetNickname();

                        // Only admins take the nickname from the form. Everyone else keeps the
                        // nickname copied into v by onPrepareDialog.
                        if (livello >= 40) { // solo gli administrator possono cambiare il nickname
                            v.Nickname = nickname.getText().toString();
                            if (v.GetNickname().isEmpty()) {
                                nickname.setError(getString(R.string.error_field_required));
                                // An empty nickname marks the field and returns with the dialog
                                // still open. Nothing is sent.
                                return;
                            }
                        }

                        // For someone else's record below level 40, the personal fields are not
                        // read back. v keeps the values copied from list2, so masked DUMMY text
                        // shown in the form is never sent.
                        if (livello >= 40 || soprannome.equals(v.GetNickname())) { // solo se modificabile o sono me stesso
                            v.nome = name.getText().toString();
                            v.cognome = lastname.getText().toString();
                            try {
                                // Blank or non-numeric input becomes 0, which the pages then show
                                // as an empty field. For example, " 25 " is trimmed and gives 25,
                                // while "abc" gives 0.
                                v.eta = Integer.parseInt(age.getText().toString().trim());
                            } catch (NumberFormatException e) {
                                v.eta = 0;
                            }
                            v.via = via.getText().toString();
                            v.citta = citta.getText().toString();
                            try {
                                // Postal code uses the same rule: unparsable text is stored as 0.
                                v.cap = Integer.parseInt(cap.getText().toString().trim());
                            } catch (NumberFormatException e) {
                                v.cap = 0;
                            }
                            try {
                                // Parsed as a long because a ten-digit number such as 3331234567
                                // exceeds the int maximum of 2147483647. Unparsable text becomes
                                // 0.
                                v.telefono = Long.parseLong(telefono.getText().toString().trim());
                            } catch (NumberFormatException e) {
                                v.telefono = 0;
                            }

                            v.email = email.getText().toString();
                            // An empty email is accepted, and any other value must contain "@":
                            // "a@b" passes, "ab" fails. A failure only sets cancel, so the
                            // password is still checked before anything is decided.
                            if (!v.email.contains("@") && !v.email.isEmpty()) {
                                email.setError(getString(R.string.email_error));
                                focusView = email;
                                cancel = true;
                            }
                            v.password = password.getText().toString();
                            // The pattern matches any text containing a character outside ASCII
                            // letters and digits. So "abc123" and an empty password pass, while
                            // "abc 123" or "àbc" fail. A failure returns at once and keeps the
                            // dialog open.
                            if (v.password.matches("^.*[^a-zA-Z0-9].*$")) { // se contiene un carattere non alfanumerico
                                password.setError(getString(R.string.password_error));
                                return;
                            }
                        }

                        // Position to level mapping: 0 gives 40, 1 gives 30, 2 gives 20 and 3
                        // gives 10. Any other position leaves the level copied from the record.
                        if (livello >= 40) { // solo gli administrator possono cambiare il livello
                            int i = liv.getSelectedItemPosition();
                            switch (i) {
                                case 0:
                                    v.livello = 40;
                                    break;
                                case 1:
                                    v.livello = 30;
                                    break;
                                case 2:
                                    v.livello = 20;
                                    break;
                                case 3:
                                    v.livello = 10;
                                    break;
                            }
                        }

                        // focusView is set only together with cancel, by the email check, so focus
                        // goes back to the email field.
                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            // The task copies v and receives index. The dialog closes at once, and
                            // the task's onPostExecute reports success or failure.
                            mUpdateTask = new UserUpdateTask(v);
                            mUpdateTask.execute(index);
                            dialog.cancel();
                        }
                    }
                });
                return dialog;
            }

            // Built for admins, because onPrepareOptionsMenu enables the create item only from
            // level 40. Every field is therefore read from the form.
            case CREATE_VOLUNTEER_DIALOG: {
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setContentView(R.layout.edit_volunteer);

                nickname = (AutoCompleteTextView) dialog.findViewById(R.id.nickname);
                name = (AutoCompleteTextView) dialog.findViewById(R.id.name);
                lastname = (AutoCompleteTextView) dialog.findViewById(R.id.lastname);
                age = (AutoCompleteTextView) dialog.findViewById(R.id.age);
                via = (AutoCompleteTextView) dialog.findViewById(R.id.via);
                cap = (AutoCompleteTextView) dialog.findViewById(R.id.cap);
                citta = (AutoCompleteTextView) dialog.findViewById(R.id.citta);
                telefono = (AutoCompleteTextView) dialog.findViewById(R.id.telefono);
                email = (AutoCompleteTextView) dialog.findViewById(R.id.email);
                password = (AutoCompleteTextView) dialog.findViewById(R.id.password);
                liv = (Spinner) dialog.findViewById(R.id.livello);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                        R.array.livelli, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                liv.setAdapter(adapter);
                // Position 2 preselects level 20.
                liv.setSelection(2);

                Button button = (Button) dialog.findViewById(R.id.ok);

                Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Set up the button to commit the changes of the volunteer
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        boolean cancel = false;
                        View focusView = null;

                        email.setError(null);

                        // Unlike edit, the nickname is always taken from the form and must not be
                        // empty.
                        v.Nickname = nickname.getText().toString();
                        if (v.GetNickname().isEmpty()) {
                            nickname.setError(getString(R.string.error_field_required));
                            return;
                        }

                        v.nome = name.getText().toString();
                        v.cognome = lastname.getText().toString();
                        try {
                            v.eta = Integer.parseInt(age.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            v.eta = 0;
                        }

                        v.via = via.getText().toString();
                        v.citta = citta.getText().toString();
                        try {
                            v.cap = Integer.parseInt(cap.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            v.cap = 0;
                        }
                        try {
                            v.telefono = Long.parseLong(telefono.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            v.telefono = 0;
                        }

                        v.email = email.getText().toString();
                        if (!v.email.contains("@") && !v.email.isEmpty()) {
                            email.setError(getString(R.string.email_error));
                            focusView = email;
                            cancel = true;
                        }
                        v.password = password.getText().toString();
                        if (v.password.matches("^.*[^a-zA-Z0-9].*$")) { // se contiene un carattere non alfanumerico
                            password.setError(getString(R.string.password_error));
                            return;
                        }

                        // Same position to level mapping as in the edit dialog.
                        int i = liv.getSelectedItemPosition();
                        switch (i) {
                            case 0:
                                v.livello = 40;
                                break;
                            case 1:
                                v.livello = 30;
                                break;
                            case 2:
                                v.livello = 20;
                                break;
                            case 3:
                                v.livello = 10;
                                break;
                        }

                        if (cancel) {
                            focusView.requestFocus();
                        } else {
                            // The new record is sent with its fields in the query and its password
                            // in the body. The task appends it to the lists only after the server
                            // reports success.
                            mCreateTask = new UserCreateTask(v);
                            mCreateTask.execute((Void) null);
                            dialog.cancel();
                        }
                    }
                });
                return dialog;
            }

            // Lets the user jump to a volunteer's page by picking a nickname.
            case SEARCH_VOLUNTEER_DIALOG: {
                final Dialog dialog = new Dialog(this);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setContentView(R.layout.search_volunteer);

                // riempio le spinner con la copia della lista corrente dei volontari
                ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, tempList);

                // The spinner lists tempList, the copy of listOfVolunteers made just above.
                volunteers = (Spinner) dialog.findViewById(R.id.volunteers);
                volunteers.setAdapter(adapter3);

                Button button = (Button) dialog.findViewById(R.id.ok);

                Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Set up the button to move to the selected volunteer's page
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // ArrayAdapter reports an item's position as its id, so the chosen name's
                        // index in tempList is used directly as the pager position. For example,
                        // choosing the third name opens page 2. This depends on the name list
                        // having the same order as list2.
                        long p = volunteers.getSelectedItemId();
                        mViewPager.setCurrentItem((int) p);
                        dialog.cancel();
                    }
                });
                return dialog;
            }

        }
        // Unknown ids get no dialog.
        return null;
    }

    /**
     * Called before every show of a managed dialog. It refreshes tempList, rebinds the widget
     * fields to this dialog, and fills them for the current page (edit), with blanks (create) or
     * with the latest names (search).
     */
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {

        tempList.clear(); // aggiornare la copia della lista degli username
        for (int i = 0; i < listOfVolunteers.size(); i++)
            tempList.add(listOfVolunteers.get(i));

        switch (id) {

            case EDIT_VOLUNTEER_DIALOG:

                // Rebinding is needed because the shared widget fields may still point at the
                // other dialog built from the same layout.
                nickname = (AutoCompleteTextView) dialog.findViewById(R.id.nickname);
                name = (AutoCompleteTextView) dialog.findViewById(R.id.name);
                lastname = (AutoCompleteTextView) dialog.findViewById(R.id.lastname);
                age = (AutoCompleteTextView) dialog.findViewById(R.id.age);
                via = (AutoCompleteTextView) dialog.findViewById(R.id.via);
                cap = (AutoCompleteTextView) dialog.findViewById(R.id.cap);
                citta = (AutoCompleteTextView) dialog.findViewById(R.id.citta);
                telefono = (AutoCompleteTextView) dialog.findViewById(R.id.telefono);
                email = (AutoCompleteTextView) dialog.findViewById(R.id.email);
                password = (AutoCompleteTextView) dialog.findViewById(R.id.password);
                liv = (Spinner) dialog.findViewById(R.id.livello);

                // A new adapter on every show resets the spinner to position 0 before the record's
                // level is selected below.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                        R.array.livelli, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                liv.setAdapter(adapter);

                // With no records, the widgets are bound but keep their old contents, and index is
                // not updated.
                if (list2.isEmpty())
                    return;

                int i = mViewPager.getCurrentItem();

                // Edits work on a copy, so list2 changes only when UserUpdateTask reports success.
                v = new Volunteer(list2.get(i));
                nickname.setText(v.GetNickname());
                // The nickname field can be edited only by admins, matching the OK listener, which
                // reads it only at level 40 or above.
                if (livello >= 40)
                    nickname.setEnabled(true);
                else
                    nickname.setEnabled(false);

                // Masking rule for text fields: another person's data is replaced by DUMMY below
                // level 30. A user's own record is always shown in full, so a level 20 user sees
                // their own name.
                if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    name.setText(DUMMY); //  (in se sono me stesso visualizzo i mei dati anche se nascosti)
                else
                    name.setText(v.GetName());
                // Editing rule for each field: enabled for admins and for the user's own record,
                // disabled otherwise.
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    name.setEnabled(false);
                else
                    name.setEnabled(true);

                if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    lastname.setText(DUMMY);
                else
                    lastname.setText(v.GetLastname());
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    lastname.setEnabled(false);
                else
                    lastname.setEnabled(true);

                // Numeric fields are shown only when positive and readable, shown as DUMMY when
                // masked, and left blank otherwise. So an admin viewing an age of 0 sees an empty
                // field rather than 0.
                if (v.GetAge() > 0 && (livello >= MIN_LEVEL_FOR_READING || soprannome.equals(v.GetNickname())))
                    age.setText(String.format("%d", v.GetAge()));
                else if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    age.setText(DUMMY);
                else
                    age.setText("");
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    age.setEnabled(false);
                else
                    age.setEnabled(true);

                if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    via.setText(DUMMY);
                else
                    via.setText(v.GetStreet());
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    via.setEnabled(false);
                else
                    via.setEnabled(true);

                if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    citta.setText(DUMMY);
                else
                    citta.setText(v.GetCity());
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    citta.setEnabled(false);
                else
                    citta.setEnabled(true);

                // Postal code follows the same three-way rule as age.
                if (v.GetCap() > 0 && (livello >= MIN_LEVEL_FOR_READING || soprannome.equals(v.GetNickname())))
                    cap.setText(String.format("%d", v.GetCap()));
                else if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    cap.setText(DUMMY);
                else
                    cap.setText("");
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    cap.setEnabled(false);
                else
                    cap.setEnabled(true);

                // Telephone follows the same rule. It is formatted from a long, so ten-digit
                // numbers print in full.
                if (v.GetTelephone() > 0 && (livello >= MIN_LEVEL_FOR_READING || soprannome.equals(v.GetNickname())))
                    telefono.setText(String.format("%d", v.GetTelephone()));
                else if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    telefono.setText(DUMMY);
                else
                    telefono.setText("");
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    telefono.setEnabled(false);
                else
                    telefono.setEnabled(true);

                if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    email.setText(DUMMY);
                else
                    email.setText(v.GetEmail());
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    email.setEnabled(false);
                else
                    email.setEnabled(true);

                // The password uses the stricter 40 threshold: a level 30 user sees another
                // person's name but gets DUMMY as the password.
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    password.setText(DUMMY);
                else
                    password.setText(v.GetPassword());
                if (livello < 40 && !soprannome.equals(v.GetNickname())) // solo se non modificabile e non sono me stesso
                    password.setEnabled(false);
                else
                    password.setEnabled(true);

                // Masked viewers always see position 0. Otherwise the record's level selects the
                // matching position, and an unmatched level keeps position 0 from the new adapter.
                if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                    liv.setSelection(0);
                else
                    switch (v.GetLevel()) {
                        case 10:
                            liv.setSelection(3);
                            break;
                        case 20:
                            liv.setSelection(2);
                            break;
                        case 30:
                            liv.setSelection(1);
                            break;
                        case 40:
                            liv.setSelection(0);
                            break;
                    }
                // Only admins can change a level, and never their own, so an admin cannot lower
                // their own rights from this form.
                if (livello >= 40 && !soprannome.equals(v.GetNickname())) // solo se modificabile e non sono me stesso
                    liv.setEnabled(true);
                else
                    liv.setEnabled(false);

                // Recorded here so the OK listener and UserUpdateTask address the page that was
                // shown when the dialog opened.
                index = mViewPager.getCurrentItem();

                break;

            case SEARCH_VOLUNTEER_DIALOG:

                // Rebuilt over the refreshed tempList so names added or removed since the last
                // show appear in the spinner.
                ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, tempList);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                volunteers = (Spinner) dialog.findViewById(R.id.volunteers);
                volunteers.setAdapter(adapter3);

                break;

            case CREATE_VOLUNTEER_DIALOG:

                // Rebinds the shared widget fields to the create dialog, which may differ from the
                // edit dialog bound last.
                nickname = (AutoCompleteTextView) dialog.findViewById(R.id.nickname);
                name = (AutoCompleteTextView) dialog.findViewById(R.id.name);
                lastname = (AutoCompleteTextView) dialog.findViewById(R.id.lastname);
                age = (AutoCompleteTextView) dialog.findViewById(R.id.age);
                via = (AutoCompleteTextView) dialog.findViewById(R.id.via);
                cap = (AutoCompleteTextView) dialog.findViewById(R.id.cap);
                citta = (AutoCompleteTextView) dialog.findViewById(R.id.citta);
                telefono = (AutoCompleteTextView) dialog.findViewById(R.id.telefono);
                email = (AutoCompleteTextView) dialog.findViewById(R.id.email);
                password = (AutoCompleteTextView) dialog.findViewById(R.id.password);
                liv = (Spinner) dialog.findViewById(R.id.livello);

                adapter = ArrayAdapter.createFromResource(this,
                        R.array.livelli, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                liv.setAdapter(adapter);

                // Every field is reset so values from a previous create or edit do not carry over.
                nickname.setText("");
                name.setText("");
                lastname.setText("");
                // Numeric fields start at "0" so untouched input parses to 0, the value the pages
                // treat as unset.
                age.setText(String.format("%d", 0));
                via.setText("");
                citta.setText("");
                cap.setText(String.format("%d", 0));
                telefono.setText(String.format("%d", 0));
                email.setText("");
                password.setText("");
                // New volunteers default to position 2, which maps to level 20.
                liv.setSelection(2);
                break;
        }
    }

    /**
     * Loads everything in three steps: who_am_i.php for the user id and nickname, list_names.php
     * for the names, then one get_volunteer.php request per name. Records collect in list3 off the
     * UI thread and are moved into list2 in onPostExecute.
     */
    public class UserListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Kept apart from list2 so the list read by the pager changes only on the UI thread.
         */
        List<Volunteer> list3 = new ArrayList<Volunteer>();
        /**
         * Kept as a field so onPostExecute can tell a connection failure (empty) from a server
         * message (non-empty).
         */
        String response = "";

        UserListTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Loop condition: a new attempt is made only while the reply is empty. Each exception
            // is logged and swallowed, leaving the reply empty. For example, a timeout on the
            // first try leads to a second try, and two failures return false.
            response = "";
            for (int i = 0;response.isEmpty() && i < MAX_RETRY; i++)
                try {

                    // vedo chi sono...
                    String address = serverAddress + "who_am_i.php?user=" + logged_in;
                    // Spaces in the base address are written as %20 before the URL is built.
                    URL url = new URL(address.replace(" ", "%20")); // url.openConnection() does not handle white spaces
                    response = list(url);

                    Log.i("Volontari@Mente", "response=" + response);

                } catch (MalformedURLException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                }

            if (response.isEmpty())
                return false;

            // The reply holds a header, the user id and the nickname, each ended by "<br>". For
            // example, "header<br>12<br>vol1<br>" gives userID 12 and soprannome "vol1".
            if (response.contains("nessun errore")) { // se non ci sono errori

                // Adding 4 skips the "<br>" separator itself.
                int j = response.indexOf("<br>") + 4; // parse dell'id utente
                response = response.substring(j);
                j = response.indexOf("<br>");
                userID = Integer.parseInt(response.substring(0, j));
                j += 4;
                response = response.substring(j);
                j = response.indexOf("<br>"); // parse del nickname utente
                soprannome = response.substring(0, j);
                // Reset so the retry loop below starts with an empty reply.
                response = "";

                // poi recupero l'elenco dei volontari
                for (int i = 0; response.isEmpty() && i < MAX_RETRY; i++)
                    try {

                        String address = serverAddress + "list_names.php";
                        URL url = new URL(address.replace(" ", "%20")); // url.openConnection() does not handle white spaces
                        response = list(url);

                        Log.i("Volontari@Mente", "response=" + response);

                    } catch (MalformedURLException e) {
                        Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                    } catch (IOException e) {
                        Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                    } catch (Exception e) {
                        Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                    }

                if (response.isEmpty())
                    return false;

                // The reply is a header followed by nicknames, each ended by "<br>". Any text
                // after the last separator is ignored.
                if (response.contains("nessun errore")) { // se non ci sono errori

                    j = response.indexOf("<br>") + 4; // parse del primo username e avanzo del punt iniziale del prossimo
                    response = response.substring(j);
                    j = response.indexOf("<br>");
                    // Worked trace: "H<br>a<br>b<br>" becomes "a<br>b<br>" after the header. The
                    // loop takes "a", then "b", then finds no separator in "" (j is -1) and stops.
                    while (j >= 0) {

                        // ora per ogni username raccolgo il volontario associato...
                        if (j != 0) {

                            String nickname = response.substring(0, j);
                            String answer = "";
                            for (int i = 0; answer.isEmpty() && i < MAX_RETRY; i++)
                                try {

                                    // The nickname is URL-encoded, which turns spaces into "+", so
                                    // the later space replacement affects only the base address.
                                    String address = serverAddress + "get_volunteer.php?user=" + logged_in + "&nickname=" + URLEncoder.encode(nickname, "UTF-8");
                                    URL url = new URL(address.replace(" ", "%20"));  // url.openConnection() does not handle white spaces
                                    answer = list(url);

                                } catch (MalformedURLException e) {
                                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                                } catch (IOException e) {
                                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                                } catch (Exception e) {
                                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                                }

                            // A name whose reply lacks the success text, or stays empty after the
                            // retries, is left out of list3.
                            if (answer.contains("nessun errore")) { // se non ci sono errori

                                // These locals shadow the activity's widget fields and the static
                                // level of the same names, within this block only.
                                String n = "", c = "", via = "", citta = "", email = "", password = "";
                                int cap = 0, livello = 0, eta = 0;
                                long telefono = 0;

                                // Record layout after the header: name, last name, age, street,
                                // city, postal code, telephone, email, password and level, each
                                // ended by "<br>". A field is read only when k > 0, so an empty
                                // field keeps the default "" or 0.
                                int k = answer.indexOf("<br>") + 4; // avanzo del punt iniziale del prossimo elemento
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    n = answer.substring(0, k);
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    c = answer.substring(0, k);
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                // Numeric fields are parsed only when non-empty. An empty age
                                // field leaves eta at 0.
                                if (k > 0)
                                    eta = Integer.parseInt(answer.substring(0, k));
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    via = answer.substring(0, k);
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    citta = answer.substring(0, k);
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    cap = Integer.parseInt(answer.substring(0, k));
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    telefono = Long.parseLong(answer.substring(0, k));
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    email = answer.substring(0, k);
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    password = answer.substring(0, k);
                                k += 4;
                                answer = answer.substring(k);
                                k = answer.indexOf("<br>");
                                if (k > 0)
                                    livello = Integer.parseInt(answer.substring(0, k));

                                // aggiungo alla lista....
                                Volunteer v = new Volunteer(nickname, n, c, eta, via, citta, cap, telefono, email, password, livello);
                                // The record gets the nickname used in the request, not one from
                                // the reply.
                                list3.add(v);
                            }
                        }

                        // Moves past the current nickname and its separator to the next one.
                        j += 4;
                        response = response.substring(j);
                        j = response.indexOf("<br>"); // avanzo del punt iniziale del prossimo username
                    }
                } else
                    return false;
            } else
                return false;

            // Reached only when both the who_am_i and list_names replies contained the success
            // text. Individual records may still have been left out.
            return true;
        }

        /**
         * Sends a GET with 5-second connect and read timeouts. Any status other than 200 is turned
         * into an IOException, which the caller logs before retrying. The body is read as UTF-8,
         * up to 500000 characters.
         */
        private String list(URL url) throws IOException {

            InputStream is = null;
            String response = null;
            HttpURLConnection httpConn = null;

            // Read at most 500000 characters of the retrieved web page content.
            int len = 500000;
            try {

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(5000);
                httpConn.setConnectTimeout(5000);
                httpConn.setRequestMethod("GET");

                httpConn.setDoInput(true);

                httpConn.connect();
                int responseCode = httpConn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // Retrieve the response body as an InputStream.
                is = httpConn.getInputStream();

                // Convert the InputStream into a string
                if (is != null)
                    response = readListResponse(is, len);

            } finally {
                // Runs on success and on failure alike, so the stream is closed and the connection
                // released after every attempt.
                if (is != null)
                    is.close();
                if (httpConn != null)
                    httpConn.disconnect();
            }

            return response;
        }

        /**
         * Reads an InputStream into a String.
         *
         * @param stream The InputStream to read from.
         * @param len    The maximum number of characters read from the InputStream
         * @return The InputStream as a String.
         */
        public String readListResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {

            // Decodes the body as UTF-8 characters.
            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Copy the InputStream to an array of char.
            char[] buffer = new char[len];
            StringBuffer response = new StringBuffer();
            int read;
            // Reads until end of stream or until the limit is used up. For example, with a limit
            // of 500000, a first read of 300000 leaves 200000; a second read of 250000 is clamped
            // to 200000, the limit reaches 0 and the loop stops.
            while ((read = reader.read(buffer)) != -1 && len > 0) {
                // next line required if len < buffer.length
                read = (read < len) ? read : len;
                response.append(buffer, 0, read);
                len -= read;
            }

            return response.toString();
        }

        /**
         * Runs on the UI thread with the result of doInBackground.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            mListTask = null;

            // termino l'operazione e ne segnalo l'esito.
            if (success) {

                // Appends to list2, which onCreate cleared, so the pages hold exactly the records
                // loaded by this task.
                for (int i = 0; i < list3.size(); i++)
                    list2.add(list3.get(i));

                // Setting the adapter again, together with POSITION_NONE in getItemPosition, makes
                // every page be recreated from list2. The view then returns to the first page.
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mSectionsPagerAdapter.notifyDataSetChanged();// Notify any registered observers that the data set has changed.
                mViewPager.setCurrentItem(0);

            } else {

                // An empty reply means nothing came back after the retries: a connection error
                // toast and a tone are shown and the activity closes. A non-empty reply is the
                // server's message, shown with its "<br>" separators removed while the activity
                // stays open.
                if (response.isEmpty()) {

                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    // A tone generator is created on the notification stream at volume 100 for
                    // each failure and released after the tone is started.
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();

                    finish();
                } else {
                    response = response.replace("<br>", "");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference when the task is cancelled instead of completing.
            mListTask = null;
        }
    }

    /**
     * Sends an edited record. The pager index comes in as the parameter, and on success the same
     * index is overwritten in list2 and listOfVolunteers.
     */
    public class UserUpdateTask extends AsyncTask<Integer, Void, Boolean> {

        int index = -1;
        String response = "";
        Volunteer vol;

        UserUpdateTask(Volunteer v) {

            // Copied so later form input into the shared v cannot change this request.
            vol = new Volunteer(v);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            // Saved in the task so onPostExecute writes back to the page that was edited.
            index = params[0];

            response = "";
            for (int i = 0;response.isEmpty() && i < MAX_RETRY; i++)
                try {

                    // Every field except the password goes in the query. Text is URL-encoded and
                    // numbers are appended as they are. OldNickname is read from the activity
                    // field when the request is built.
                    String address = serverAddress + "update_volunteer.php?user=" + logged_in + "&oldnickname=" + URLEncoder.encode(OldNickname, "UTF-8") + "&nickname=" + URLEncoder.encode(vol.GetNickname(), "UTF-8") + "&nome=" + URLEncoder.encode(vol.GetName(), "UTF-8") + "&cognome=" + URLEncoder.encode(vol.GetLastname(), "UTF-8")
                            + "&eta=" + vol.GetAge() + "&via=" + URLEncoder.encode(vol.GetStreet(), "UTF-8") + "&citta=" + URLEncoder.encode(vol.GetCity(), "UTF-8") + "&cap=" + vol.GetCap()
                            + "&telefono=" + vol.GetTelephone() + "&email=" + URLEncoder.encode(vol.GetEmail(), "UTF-8")
                            + "&livello=" + vol.GetLevel();
                    URL url = new URL(address.replace(" ", "%20")); // url.openConnection() does not handle white spaces
                    // The password is sent URL-encoded in a form body.
                    response = update(url, "password=" + URLEncoder.encode(vol.GetPassword(), "UTF-8"));

                    Log.i("Volontari@Mente", "response=" + response);

                } catch (MalformedURLException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                }

            if (response.isEmpty())
                return false;

            // Only a reply containing the success text counts as success, so a non-empty error
            // message returns false and is shown by onPostExecute.
            if (response.contains("nessun errore")) { // se non ci sono errori
                return true;
            }

            return false;
        }

        /**
         * Works like the GET helper, but sends a form-encoded POST. The body is written after
         * connect, and getResponseCode then waits for the server's answer.
         */
        private String update(URL url, String body) throws IOException {

            InputStream is = null;
            String response = null;
            HttpURLConnection httpConn = null;

            // Read at most 500000 characters of the retrieved web page content.
            int len = 500000;
            try {

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(5000);
                httpConn.setConnectTimeout(5000);
                httpConn.setRequestMethod("POST"); // the password goes in the body, out of the address that servers and proxies log
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.connect();
                // The body is written as UTF-8 bytes, matching the encoding used by URLEncoder.
                httpConn.getOutputStream().write(body.getBytes("UTF-8"));
                int responseCode = httpConn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // Retrieve the response body as an InputStream.
                is = httpConn.getInputStream();

                // Convert the InputStream into a string
                if (is != null)
                    response = readListResponse(is, len);

            } finally {
                if (is != null)
                    is.close();
                if (httpConn != null)
                    httpConn.disconnect();
            }

            return response;
        }

        /**
         * Reads an InputStream into a String.
         *
         * @param stream The InputStream to read from.
         * @param len    The maximum number of characters read from the InputStream
         * @return The InputStream as a String.
         */
        public String readListResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {

            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Copy the InputStream to an array of char.
            char[] buffer = new char[len];
            StringBuffer response = new StringBuffer();
            int read;
            // Same bounded read as in the list helper: at most len characters are kept in total.
            while ((read = reader.read(buffer)) != -1 && len > 0) {
                // next line required if len < buffer.length
                read = (read < len) ? read : len;
                response.append(buffer, 0, read);
                len -= read;
            }

            return response.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The reference is cleared first, so a new update can be started from the result
            // handling on.
            mUpdateTask = null;

            // termino l'operazione e ne segnalo l'esito.
            if (success) {

                // aggiorno l'elemento della lista...
                int i = mViewPager.getCurrentItem();

                // The fields are copied into the object already in list2 instead of replacing it.
                // The same index in listOfVolunteers gets the new nickname, so the search spinner
                // shows it next time.
                list2.get(index).Nickname = vol.GetNickname();
                listOfVolunteers.set(index, vol.GetNickname());
                list2.get(index).nome = vol.GetName();
                list2.get(index).cognome = vol.GetLastname();
                list2.get(index).eta = vol.GetAge();
                list2.get(index).via = vol.GetStreet();
                list2.get(index).citta = vol.GetCity();
                list2.get(index).cap = vol.GetCap();
                list2.get(index).telefono = vol.GetTelephone();
                list2.get(index).email = vol.GetEmail();
                list2.get(index).password = vol.GetPassword();
                list2.get(index).livello = vol.GetLevel();

                // Rebuilds every page from the updated list and returns to the edited page.
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mSectionsPagerAdapter.notifyDataSetChanged();// Notify any registered observers that the data set has changed.
                mViewPager.setCurrentItem(index);

            } else {

                // Same failure handling as the list task: an empty reply closes the activity, and
                // a server message is shown as a toast.
                if (response.isEmpty()) {

                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();

                    finish();
                } else {
                    response = response.replace("<br>", "");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mUpdateTask = null;
        }
    }

    /**
     * Deletes one volunteer by nickname. The local lists are changed only after the server
     * confirms.
     */
    public class UserDeleteTask extends AsyncTask<String, Void, Boolean> {

        String NickName = "";
        String response = "";

        UserDeleteTask() {
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // The nickname captured when the delete item was chosen.
            NickName = params[0];

            response = "";
            for (int i = 0;response.isEmpty() && i < MAX_RETRY; i++)
                try {

                    // The nickname is URL-encoded into the query of a GET request.
                    String address = serverAddress + "delete_volunteer.php?user=" + logged_in + "&nickname=" + URLEncoder.encode(NickName, "UTF-8");
                    URL url = new URL(address.replace(" ", "%20")); // url.openConnection() does not handle white spaces
                    response = delete(url);

                    Log.i("Volontari@Mente", "response=" + response);

                } catch (MalformedURLException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                }

            if (response.isEmpty())
                return false;

            if (response.contains("nessun errore")) { // se non ci sono errori
                return true;
            }

            return false;
        }

        /**
         * Same GET helper as the list task's: 5-second timeouts, non-200 status thrown as
         * IOException, body read up to 500000 characters.
         */
        private String delete(URL url) throws IOException {

            InputStream is = null;
            String response = null;
            HttpURLConnection httpConn = null;

            // Read at most 500000 characters of the retrieved web page content.
            int len = 500000;
            try {

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(5000);
                httpConn.setConnectTimeout(5000);
                httpConn.setRequestMethod("GET");

                httpConn.setDoInput(true);

                httpConn.connect();
                int responseCode = httpConn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // Retrieve the response body as an InputStream.
                is = httpConn.getInputStream();

                // Convert the InputStream into a string
                if (is != null)
                    response = readListResponse(is, len);

            } finally {
                if (is != null)
                    is.close();
                if (httpConn != null)
                    httpConn.disconnect();
            }

            return response;
        }

        /**
         * Reads an InputStream into a String.
         *
         * @param stream The InputStream to read from.
         * @param len    The maximum number of characters read from the InputStream
         * @return The InputStream as a String.
         */
        public String readListResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {

            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Copy the InputStream to an array of char.
            char[] buffer = new char[len];
            StringBuffer response = new StringBuffer();
            int read;
            // Same bounded read as in the other tasks.
            while ((read = reader.read(buffer)) != -1 && len > 0) {
                // next line required if len < buffer.length
                read = (read < len) ? read : len;
                response.append(buffer, 0, read);
                len -= read;
            }

            return response.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so another delete can be started once the result is handled.
            mDeleteTask = null;

            // rinfresco la lista con l'elemento eliminato
            if (success) {

                // The position is found by nickname in listOfVolunteers and then removed from both
                // lists. This relies on the two lists sharing the same order.
                int i = listOfVolunteers.indexOf(NickName);
                list2.remove(i);
                listOfVolunteers.remove(i);

                // Rebuilds the pages without the removed record and goes back to the first page.
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mSectionsPagerAdapter.notifyDataSetChanged();// Notify any registered observers that the data set has changed.
                mViewPager.setCurrentItem(0);

            } else {

                // Same failure handling: an empty reply closes the activity, and a server message
                // is shown as a toast.
                if (response.isEmpty()) {

                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();

                    finish();
                } else {
                    response = response.replace("<br>", "");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mDeleteTask = null;
        }
    }

    /**
     * Creates one volunteer on the server. On success the same copy is appended locally, so the
     * new page shows exactly what was sent.
     */
    public class UserCreateTask extends AsyncTask<Void, Void, Boolean> {

        String response = "";
        Volunteer vol;

        UserCreateTask(Volunteer v) {

            // Copied so the shared v can be reused by the form without changing this request.
            vol = new Volunteer(v);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            response = "";
            for (int i = 0;response.isEmpty() && i < MAX_RETRY; i++)
                try {

                    // Same query layout as the update request, but without oldnickname, since
                    // there is no existing row to find.
                    String address = serverAddress + "create_volunteer.php?user=" + logged_in + "&nickname=" + URLEncoder.encode(vol.GetNickname(), "UTF-8") + "&nome=" + URLEncoder.encode(vol.GetName(), "UTF-8") + "&cognome=" + URLEncoder.encode(vol.GetLastname(), "UTF-8")
                            + "&eta=" + vol.GetAge() + "&via=" + URLEncoder.encode(vol.GetStreet(), "UTF-8") + "&citta=" + URLEncoder.encode(vol.GetCity(), "UTF-8") + "&cap=" + vol.GetCap()
                            + "&telefono=" + vol.GetTelephone() + "&email=" + URLEncoder.encode(vol.GetEmail(), "UTF-8")
                            + "&livello=" + vol.GetLevel();
                    URL url = new URL(address.replace(" ", "%20")); // url.openConnection() does not handle white spaces
                    // The password again goes in the form body instead of the query.
                    response = create(url, "password=" + URLEncoder.encode(vol.GetPassword(), "UTF-8"));

                    Log.i("Volontari@Mente", "response=" + response);

                } catch (MalformedURLException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                }

            if (response.isEmpty())
                return false;

            if (response.contains("nessun errore")) { // se non ci sono errori
                return true;
            }

            return false;
        }

        /**
         * Same POST helper as the update task: a form-encoded body written after connect and a 200
         * status required.
         */
        private String create(URL url, String body) throws IOException {

            InputStream is = null;
            String response = null;
            HttpURLConnection httpConn = null;

            // Read at most 500000 characters of the retrieved web page content.
            int len = 500000;
            try {

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(5000);
                httpConn.setConnectTimeout(5000);
                httpConn.setRequestMethod("POST"); // the password goes in the body, out of the address that servers and proxies log
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.connect();
                httpConn.getOutputStream().write(body.getBytes("UTF-8"));
                int responseCode = httpConn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // Retrieve the response body as an InputStream.
                is = httpConn.getInputStream();

                // Convert the InputStream into a string
                if (is != null)
                    response = readListResponse(is, len);

            } finally {
                if (is != null)
                    is.close();
                if (httpConn != null)
                    httpConn.disconnect();
            }

            return response;
        }

        /**
         * Reads an InputStream into a String.
         *
         * @param stream The InputStream to read from.
         * @param len    The maximum number of characters read from the InputStream
         * @return The InputStream as a String.
         */
        public String readListResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {

            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Copy the InputStream to an array of char.
            char[] buffer = new char[len];
            StringBuffer response = new StringBuffer();
            int read;
            // Same bounded read as in the other tasks.
            while ((read = reader.read(buffer)) != -1 && len > 0) {
                // next line required if len < buffer.length
                read = (read < len) ? read : len;
                response.append(buffer, 0, read);
                len -= read;
            }

            return response.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mUpdateTask = null;

            // termino l'operazione e ne segnalo l'esito.
            if (success) {

                // aggiungo il nuovo elemento alla lista...
                list2.add(vol);
                listOfVolunteers.add(vol.GetNickname()); // la tempList a lui collegata si aggiorna alla prossima creazione dei dialogs
                // The new record is appended at the end of both lists, keeping their positions
                // aligned. The view returns to the first page, so the new record sits on the last
                // one.
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mSectionsPagerAdapter.notifyDataSetChanged();// Notify any registered observers that the data set has changed.
                mViewPager.setCurrentItem(0);

            } else {

                // Same failure handling: an empty reply closes the activity, and a server message
                // is shown as a toast.
                if (response.isEmpty()) {

                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();

                    finish();
                } else {
                    response = response.replace("<br>", "");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mUpdateTask = null;
        }
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * FragmentStatePagerAdapter keeps only the state of pages away from the current one, and
         * recreates their fragments from getItem when needed.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page positions start at 0, but the stored section number starts at 1.
         * PlaceholderFragment subtracts 1, so position 0 shows list2.get(0).
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Create a new fragment and return an instance of the fragment
            // class PlaceholderFragment that represents the contents of the section.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // One page per loaded record, so nothing is shown until UserListTask has filled list2.
            return list2.size();
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged drop every existing fragment. Together with
         * setting the adapter again, this makes each page reflect edits, inserts and deletes in
         * list2.
         */
        @Override
        public int getItemPosition(Object object)
        {
            // radicale refresh of all pages: every page is recreated on each data change
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no title.
            return null; // no page title
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     * with the complete volunteer information
     */
    public static class PlaceholderFragment extends android.support.v4.app.Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        // la mia view...
        View rootView = null;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {

            // The section number is stored in the arguments bundle rather than a field, so it is
            // still available when the framework recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * A public no-argument constructor is required so the framework can recreate the fragment,
         * with newInstance supplying the arguments.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Inflated without attaching, since the pager adds the view itself. It is kept so
            // onResume can fill it.
            rootView = inflater.inflate(R.layout.fragment_volunteers, container, false);

            return rootView;
        }

        /**
         * Fills the page on every resume, so it shows list2's current data whenever the page comes
         * back into view.
         */
        @Override
        public void onResume() {
            super.onResume();

            // With no records, the inflated layout is shown unchanged.
            if (list2.isEmpty())
                return;

            // The 1-based section number from newInstance; subtracting 1 gives the list2 index.
            int i=getArguments().getInt(ARG_SECTION_NUMBER);
            // Works on a copy, so displaying the page never changes the stored record.
            Volunteer v = new Volunteer(list2.get((i-1)));

            TextView text = (TextView) rootView.findViewById(R.id.nickname);
            text.setText(v.GetNickname());
            // Pages are read-only. Disabling each view blocks input, and setting the text colour
            // to opaque black afterwards keeps the text from taking the disabled colour.
            text.setEnabled(false);
            text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.name);
            // Same masking rule as the edit dialog: DUMMY below level 30 for someone else's
            // record, real data for the user's own.
            if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText(v.GetName());
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.lastname);
            if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText(v.GetLastname());
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.age);
            // Positive values are shown when readable, DUMMY when masked, and blank otherwise, so
            // an age stored as 0 appears empty.
            if (v.GetAge() > 0 && (livello >= MIN_LEVEL_FOR_READING || soprannome.equals(v.GetNickname())))
                text.setText(String.format("%d", v.GetAge()));
            else if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname()))// solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText("");
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.via);
            if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname()))// solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText(v.GetStreet());
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.citta);
            if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText(v.GetCity());
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.cap);
            // Postal code uses the same three-way rule as age.
            if (v.GetCap() > 0 && (livello >= MIN_LEVEL_FOR_READING || soprannome.equals(v.GetNickname())))
                text.setText(String.format("%d", v.GetCap()));
            else if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText("");
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.telefono);
            // Telephone uses the same rule, formatted from a long.
            if (v.GetTelephone() > 0 && (livello >= MIN_LEVEL_FOR_READING || soprannome.equals(v.GetNickname())))
                text.setText(String.format("%d", v.GetTelephone()));
            else if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText("");
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.email);
            if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                text.setText(v.GetEmail());
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.password);
            // As in the dialog, the password uses the 40 threshold, so only admins and the owner
            // see it.
            if (livello < 40 && !soprannome.equals(v.GetNickname()))
                text.setText(DUMMY);
            else
                text.setText(v.GetPassword());
            text.setEnabled(false);
            text.setTextColor(0xff000000);

            text = (TextView) rootView.findViewById(R.id.livello);
            // Levels 10, 20, 30 and 40 are shown as named string resources. Any other value leaves
            // the text from the layout.
            if (livello < MIN_LEVEL_FOR_READING && !soprannome.equals(v.GetNickname())) // solo se sono nascosto e non sono me stesso
                text.setText(DUMMY);
            else
                switch (v.GetLevel()) {
                    case 10:
                        text.setText(R.string.sospeso);
                        break;
                    case 20:
                        text.setText(R.string.junior);
                        break;
                    case 30:
                        text.setText(R.string.senior);
                        break;
                    case 40:
                        text.setText(R.string.amministratore);
                        break;
                }
            text.setEnabled(false);
            text.setTextColor(0xff000000);

        }
    }

    /**
     * Fetches only the nickname list and, on success, replaces listOfVolunteers with it. list2 and
     * the pages are not touched.
     */
    public class ListNamesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the parsed names off the UI thread until onPostExecute copies them.
         */
        List<String> list3 = new ArrayList<String>();
        String response = "";

        ListNamesTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            response = "";
            // Same retry rule as the other tasks: a second attempt only if the first left the
            // reply empty.
            for (int i = 0;response.isEmpty() && i < MAX_RETRY; i++)
                try {

                    // recupero l'elenco dei volontari
                    String address = serverAddress + "list_names.php";
                    URL url = new URL(address.replace(" ", "%20")); // url.openConnection() does not handle white spaces
                    response = list(url);

                    Log.i("Volontari@Mente", "response=" + response);

                } catch (MalformedURLException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "MalformedURLException");
                } catch (IOException e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "IOException");
                } catch (Exception e) {
                    Log.e("Volontari@Mente", (e.getMessage() != null) ? e.getMessage() : "Exception");
                }

            if (response.isEmpty())
                return false;

            if (response.contains("nessun errore")) { // se non ci sono errori

                // Same layout as the name list in UserListTask: a header, then names each ended by
                // "<br>". Here an empty segment is kept as an empty name, so "H<br>a<br><br>b<br>"
                // gives "a", "" and "b".
                int j = response.indexOf("<br>") + 4; // parse del primo username e avanzo del punt iniziale del prossimo
                response = response.substring(j);
                j = response.indexOf("<br>");
                while (j >= 0) {

                    // raccolgo ogni username...
                    list3.add(response.substring(0, j));
                    j += 4;
                    response = response.substring(j);
                    j = response.indexOf("<br>"); // avanzo del punt iniziale del prossimo username
                }
                // Success here means only that the reply contained the success text. Zero names is
                // a valid result.
                return true;
            }

            return false;
        }

        /**
         * Same GET helper as the other tasks: 5-second timeouts, non-200 status thrown as
         * IOException, body read up to 500000 characters.
         */
        private String list(URL url) throws IOException {

            InputStream is = null;
            String response = null;
            HttpURLConnection httpConn = null;

            // Read at most 500000 characters of the retrieved web page content.
            int len = 500000;
            try {

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setReadTimeout(5000);
                httpConn.setConnectTimeout(5000);
                httpConn.setRequestMethod("GET");

                httpConn.setDoInput(true);

                httpConn.connect();
                int responseCode = httpConn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // Retrieve the response body as an InputStream.
                is = httpConn.getInputStream();

                // Convert the InputStream into a string
                if (is != null)
                    response = readListResponse(is, len);

            } finally {
                if (is != null)
                    is.close();
                if (httpConn != null)
                    httpConn.disconnect();
            }

            return response;
        }

        /**
         * Reads an InputStream into a String.
         *
         * @param stream The InputStream to read from.
         * @param len    The maximum number of characters read from the InputStream
         * @return The InputStream as a String.
         */
        public String readListResponse(InputStream stream, int len) throws IOException, UnsupportedEncodingException {

            Reader reader = null;
            reader = new InputStreamReader(stream, "UTF-8");

            // Copy the InputStream to an array of char.
            char[] buffer = new char[len];
            StringBuffer response = new StringBuffer();
            int read;
            // Same bounded read: at most len characters are kept in total.
            while ((read = reader.read(buffer)) != -1 && len > 0) {
                // next line required if len < buffer.length
                read = (read < len) ? read : len;
                response.append(buffer, 0, read);
                len -= read;
            }

            return response.toString();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mListNamesTask = null;

            // rinfresco la lista dei volontari...
            if (success) {

                // Replaced only on success, so a reply with a server message keeps the previous
                // names. An empty reply closes the activity instead.
                listOfVolunteers.clear();
                for (int i = 0; i < list3.size(); i++)
                    listOfVolunteers.add(list3.get(i));

            } else {

                // Same failure handling as the other tasks: a connection error closes the
                // activity, and a server message is shown as a toast.
                if (response.isEmpty()) {

                    response = getString(R.string.connection_error);
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();

                    finish();
                } else {
                    response = response.replace("<br>", "");
                    Toast.makeText(getBaseContext(), response, Toast.LENGTH_SHORT).show();
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    toneGen.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
                    toneGen.release();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference when the task is cancelled.
            mListNamesTask = null;
        }
    }
}
