/*
 * Robolectric tests of the menu, login, options, help, logout, calendar-notification and token
 * flows, each run against the local AssociationServer that AppHarness starts in setUp and stops in
 * tearDown. Most tests start MenuActivity from the launcher intent, then either follow it to
 * LoginActivity or log in through AppHarness.logIn. They then check views, the "VolontariaMente"
 * SharedPreferences file, and the requests or state the server recorded. The harness runs
 * AsyncTasks inline, so calling idle() after a click is enough for the network work and its
 * callbacks to finish.
 */
package gian.volontariato.VolontariaMente;

import static gian.volontariato.VolontariaMente.AppHarness.follow;
import static gian.volontariato.VolontariaMente.AppHarness.idle;
import static gian.volontariato.VolontariaMente.AppHarness.launcherIntent;
import static gian.volontariato.VolontariaMente.AppHarness.logIn;
import static gian.volontariato.VolontariaMente.AppHarness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    AppHarness app;

    /**
     * A new harness per test gives each test its own server and request log.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The same file and mode as the saved session, read here to check what login, options and
     * logout stored.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("VolontariaMente", Context.MODE_PRIVATE);
    }

    static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * Before any login, the title shows the no-user text, the three job buttons are disabled and
     * only exit works. The menu then opens the login screen, whose spinner holds the two
     * association names it was given, in order.
     */
    @Test
    public void launcherReadsAssociationsAndOpensLogin() {
        MenuActivity menu = start(MenuActivity.class, launcherIntent()).get();
        assertEquals(getString(R.string.no_user), ((TextView) menu.findViewById(R.id.title)).getText().toString());
        // The toolbar title is the app name followed by the version name 3.12.
        assertEquals(getString(R.string.app_name) + " 3.12",
                ((android.support.v7.widget.Toolbar) menu.findViewById(R.id.toolbar)).getTitle().toString());
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
        int[] labels = {R.string.shifts, R.string.volunteers, R.string.reports, R.string.exit};
        for (int i = 0; i < 4; i++)
            assertEquals(getString(labels[i]), ((Button) menu.findViewById(buttons[i])).getText().toString());
        assertFalse(enabled(menu, R.id.button1) || enabled(menu, R.id.button2) || enabled(menu, R.id.button3));
        assertTrue(enabled(menu, R.id.button4));
        LoginActivity login = follow(menu, LoginActivity.class).get();
        Spinner associations = login.findViewById(R.id.association);
        assertEquals(2, associations.getCount());
        assertEquals("Croce Verde Esempio", associations.getItemAtPosition(0));
        assertEquals("Protezione Civile Esempio", associations.getItemAtPosition(1));
    }

    /**
     * A successful login lets the menu show the nickname and enable the job buttons, and it saves
     * session, level 40, association index 0 and the first server address. The app then registers
     * the Firebase token and reports its version for that session.
     */
    @Test
    public void loginReturnsSessionAndMenuShowsNickname() {
        MenuActivity menu = logIn("admin", "admin2024");
        assertEquals("admin", ((TextView) menu.findViewById(R.id.title)).getText().toString());
        assertTrue(enabled(menu, R.id.button1) && enabled(menu, R.id.button2) && enabled(menu, R.id.button3));
        SharedPreferences saved = preferences();
        long session = saved.getLong("logged_in", 0);
        assertTrue(session != 0);
        assertEquals(40, saved.getInt("livello", 0));
        assertEquals(0, saved.getInt("SPINNERSELECTION", -1));
        assertEquals(AppHarness.SERVER, saved.getString("serverAddress", ""));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(app.server.requests.contains("/volontariamente/register_FCM_token.php?user=" + session + "&FCMtoken=" + token));
        assertTrue(app.server.requests.stream().anyMatch(r -> r.startsWith("/volontariamente/update_app_ver.php?user=" + session + "&app_ver=3.12&date=")));
        // Each recorded request is a path plus query string, so a password sent only in the POST
        // body never appears in it.
        assertTrue("the password stays out of logged addresses", app.server.requests.stream().noneMatch(r -> r.contains("admin2024")));
    }

    /**
     * Empty fields are caught on the device before any request, nickname first and then password.
     * A wrong password does reach the server, whose error text appears as a toast with <br>
     * removed while the login screen stays open.
     */
    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() {
        MenuActivity menu = start(MenuActivity.class, launcherIntent()).get();
        LoginActivity login = follow(menu, LoginActivity.class).get();
        EditText nickname = login.findViewById(R.id.nickname);
        EditText password = login.findViewById(R.id.password);
        login.findViewById(R.id.sign_in).performClick();
        assertEquals(getString(R.string.error_field_required), nickname.getError().toString());
        nickname.setText("admin");
        login.findViewById(R.id.sign_in).performClick();
        assertEquals(getString(R.string.error_field_required), password.getError().toString());
        password.setText("wrong");
        login.findViewById(R.id.sign_in).performClick();
        idle();
        assertEquals("nickname o password errati", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No request address may carry an empty password parameter for this nickname.
        assertFalse(app.server.requests.stream().anyMatch(r -> r.contains("login.php?nickname=admin&password=&")));
    }

    /**
     * Backing out of login hands the menu a result that makes it finish; the test passes that
     * result on through the shadow by hand.
     */
    @Test
    public void backingOutOfLoginClosesTheApp() {
        MenuActivity menu = start(MenuActivity.class, launcherIntent()).get();
        LoginActivity login = follow(menu, LoginActivity.class).get();
        login.onBackPressed();
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(menu.isFinishing());
    }

    /**
     * After a login, the saved session lets a new launcher start skip the login screen and show
     * the nickname with the buttons enabled.
     */
    @Test
    public void savedSessionRestartsIntoTheMenu() {
        logIn("admin", "admin2024");
        MenuActivity again = start(MenuActivity.class, launcherIntent()).get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("admin", ((TextView) again.findViewById(R.id.title)).getText().toString());
        assertTrue(enabled(again, R.id.button1));
    }

    /**
     * A saved session the server does not know brings up the server's expiry message as a toast.
     * No login screen opens and the job buttons stay disabled.
     */
    @Test
    public void sessionUnknownToTheServerDisablesTheButtons() {
        // commit() writes synchronously, so the menu started next reads these values.
        preferences().edit().putLong("logged_in", 12345).putInt("livello", 40)
                .putString("serverAddress", AppHarness.SERVER).commit();
        MenuActivity menu = start(MenuActivity.class, launcherIntent()).get();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("sessione scaduta, accedi di nuovo", ShadowToast.getTextOfLatestToast());
        assertFalse(enabled(menu, R.id.button1) || enabled(menu, R.id.button2) || enabled(menu, R.id.button3));
    }

    /**
     * When the saved server address is no longer among the configured servers, the menu opens the
     * login screen again despite a stored session; follow fails the test otherwise.
     */
    @Test
    public void savedServerNoLongerListedForcesNewLogin() {
        logIn("admin", "admin2024");
        preferences().edit().putString("serverAddress", "http://www.volunteer-server.example/old/").commit();
        MenuActivity menu = start(MenuActivity.class, launcherIntent()).get();
        follow(menu, LoginActivity.class);
    }

    /**
     * The options dialog opens with the server's stored values: mail off, alarm on, 60 minutes.
     * Saving sends the new values to the server and also stores MAILCHECK and ALARMMINUTES
     * locally.
     */
    @Test
    public void optionsAreLoadedAndSaved() throws Exception {
        MenuActivity menu = logIn("admin", "admin2024");
        shadowOf(menu).clickMenuItem(R.id.action_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox mail = dialog.findViewById(R.id.optionsMailCheck);
        EditText minutes = dialog.findViewById(R.id.optionsMinute);
        assertFalse(mail.isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.optionsAlarmCheck)).isChecked());
        assertEquals("60", minutes.getText().toString());
        mail.setChecked(true);
        minutes.setText("30");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        long session = preferences().getLong("logged_in", 0);
        // The get_options reply lists the stored options after the status field, and its last
        // field is the 30 minutes just entered.
        assertEquals("nessun errore<br>1<br>1<br>1<br>30<br>", AppHarness.get("get_options.php?user=" + session));
        assertTrue(preferences().getBoolean("MAILCHECK", false));
        assertEquals(30, preferences().getInt("ALARMMINUTES", 0));

        shadowOf(menu).clickMenuItem(R.id.action_settings);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.optionsMinute)).setText("");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("emptied minutes keep the saved ones", "nessun errore<br>1<br>1<br>1<br>30<br>", AppHarness.get("get_options.php?user=" + session));
    }

    /**
     * Each help item of the menu opens VolontariaMenteHelp with its page's string loaded into the
     * WebView. The help screen's own menu then reloads that same WebView with another page.
     */
    @Test
    public void helpItemsOpenTheirPages() {
        MenuActivity menu = logIn("admin", "admin2024");
        int[] items = {R.id.mainMenu, R.id.Notifications, R.id.shiftsList, R.id.volunteersList, R.id.statistics, R.id.privacy};
        int[] pages = {R.string.mainMenu, R.string.Notifications, R.string.shiftsList, R.string.volunteersList, R.string.Statistics, R.string.Privacy};
        VolontariaMenteHelp help = null;
        for (int i = 0; i < items.length; i++) {
            shadowOf(menu).clickMenuItem(items[i]);
            help = follow(menu, VolontariaMenteHelp.class).get();
            assertEquals(getString(pages[i]), shownPage(help));
        }
        shadowOf(help).clickMenuItem(R.id.statistics);
        assertEquals(getString(R.string.Statistics), shownPage(help));
        shadowOf(help).clickMenuItem(R.id.mainMenu);
        assertEquals(getString(R.string.mainMenu), shownPage(help));
    }

    /**
     * The page text is the data of the last loadDataWithBaseURL call on the help WebView.
     */
    static String shownPage(VolontariaMenteHelp help) {
        WebView webview = help.findViewById(R.id.webview);
        return shadowOf(webview).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Logout finishes the menu and resets the saved session to 0. The server then answers who_am_i
     * for the old session with the expiry message.
     */
    @Test
    public void logoutEndsTheSessionAndClosesTheApp() throws Exception {
        MenuActivity menu = logIn("admin", "admin2024");
        long session = preferences().getLong("logged_in", 0);
        ((Button) menu.findViewById(R.id.button4)).performClick();
        idle();
        assertTrue(menu.isFinishing());
        assertEquals(0, preferences().getLong("logged_in", -1));
        assertEquals("sessione scaduta, accedi di nuovo<br>", AppHarness.get("who_am_i.php?user=" + session));
    }

    /**
     * An intent with alarm 1 makes the menu insert a calendar event and send its id to the server,
     * and a pause and resume must not insert it again. An intent with alarm 2 deletes the event
     * whose id it carries.
     */
    @Test
    public void notificationAddsAndDeletesTheCalendarEvent() {
        logIn("admin", "admin2024");
        Intent alarm = new Intent(launcherIntent()).putExtra("alarm", "1").putExtra("shiftID", "7")
                .putExtra("volunteer_index", "2").putExtra("place", "Sede").putExtra("date", "2026-12-24")
                .putExtra("start", "08:30").putExtra("end", "12:00");
        ActivityController<MenuActivity> menu = start(MenuActivity.class, alarm);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Counts the inserts so far, so the resume below can be shown to add none.
        int inserts = shadowOf(resolver).getInsertStatements().size();
        menu.pause().resume();
        assertEquals("the notification is acted on once", inserts, shadowOf(resolver).getInsertStatements().size());
        android.content.ContentValues event = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Sede", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        Uri inserted = shadowOf(resolver).getInsertStatements().get(0).getUri();
        assertEquals(CalendarContract.Events.CONTENT_URI, inserted);
        // The event id sent to the server must be a positive number without leading zeros.
        assertTrue(app.server.requests.stream().anyMatch(r -> r.matches("/volontariamente/add_eventID_to_shift.php\\?shiftID=7&eventIndex=2&eventID=[1-9][0-9]*")));

        Intent remove = new Intent(launcherIntent()).putExtra("alarm", "2").putExtra("eventID", "42");
        start(MenuActivity.class, remove);
        // The deleted URI is the events URI with the id 42 appended.
        assertEquals(Uri.parse(CalendarContract.Events.CONTENT_URI + "/42"), shadowOf(resolver).getDeletedUris().get(0));
    }

    /**
     * Starting the token service makes it log the refreshed token under the app's log tag; a token
     * of at least 16 characters shows one was obtained.
     */
    @Test
    public void tokenRefreshLogsTheToken() {
        Robolectric.buildService(VolontariaMenteFirebaseInstanceId.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(token.length() >= 16);
        assertTrue(ShadowLog.getLogsForTag("Volontari@Mente").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: " + token)));
    }

    /**
     * Resolves a string resource through the test application, for comparison with what the
     * screens show.
     */
    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
