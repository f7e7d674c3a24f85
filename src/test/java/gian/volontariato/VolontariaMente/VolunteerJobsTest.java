/*
 * Robolectric tests drive two screens against a harness server. One is the volunteer pager with
 * its create, modify, search and delete dialogs; the other is the yearly-hours report with its
 * text and CSV sharing. Each test gets a fresh harness and logs in as admin. It keeps the session
 * number from preferences and seeds bea (level 20) and carlo (level 30), and the harness is
 * stopped afterwards. Screens are opened from the menu buttons and followed with `follow`. Results
 * are checked both on screen and by querying the server's PHP endpoints with the session as
 * `user`.
 */
package gian.volontariato.VolontariaMente;

import static gian.volontariato.VolontariaMente.AppHarness.follow;
import static gian.volontariato.VolontariaMente.AppHarness.get;
import static gian.volontariato.VolontariaMente.AppHarness.idle;
import static gian.volontariato.VolontariaMente.AppHarness.logIn;
import static gian.volontariato.VolontariaMente.AppHarness.start;
import static gian.volontariato.VolontariaMente.ShiftJobsTest.confirm;
import static gian.volontariato.VolontariaMente.ShiftJobsTest.menuEnabled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolunteerJobsTest {
    AppHarness app;
    MenuActivity menu;
    /**
     * Session number that every server query below sends as `user`; it is read from the
     * "logged_in" preference, which falls back to 0 if the key is absent.
     */
    long session;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        menu = logIn("admin", "admin2024");
        session = MenuJobsTest.preferences().getLong("logged_in", 0);
        // Together with the admin account already held by the harness, the server now lists three
        // volunteers, and several tests count on exactly three.
        volunteer("bea", "Bea", 20);
        volunteer("carlo", "Carlo", 30);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    void volunteer(String nickname, String name, int level) throws Exception {
        get("create_volunteer.php?user=" + session + "&nickname=" + nickname + "&nome=" + name + "&cognome=Verdi&eta=30"
                + "&via=Via Roma 1&citta=Pisa&cap=56100&telefono=3331234567&email=" + nickname + "@example.org&password="
                + nickname + "1&livello=" + level);
    }

    VolunteersList volunteers() {
        // button2 starts the volunteer list, and `follow` builds the activity from the intent the
        // menu started.
        menu.findViewById(R.id.button2).performClick();
        return follow(menu, VolunteersList.class).get();
    }

    /** The page of the pager's current volunteer. */
    static View page(VolunteersList list) {
        // Fragment section numbers are one-based while pager items are zero-based, so item 1 (bea)
        // is found under section 2. An empty pager matches no fragment and ends in the
        // AssertionError below.
        int section = ((ViewPager) list.findViewById(R.id.container)).getCurrentItem() + 1;
        for (Fragment fragment : list.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("section_number") == section) return fragment.getView();
        throw new AssertionError("no page shown");
    }

    static String field(VolunteersList list, int id) {
        return ((TextView) page(list).findViewById(id)).getText().toString();
    }

    static Dialog dialog(VolunteersList list, int item) {
        // The Robolectric shadow clicks the options item, and the dialog that item shows must be
        // open at once for getLatestDialog to return it.
        shadowOf(list).clickMenuItem(item);
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void onePagePerVolunteer() {
        VolunteersList list = volunteers();
        // The admin page comes first with name Anna, and the level field shows the localized
        // administrator string rather than a number.
        assertEquals(3, ((ViewPager) list.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals("admin", field(list, R.id.nickname));
        assertEquals("Anna", field(list, R.id.name));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.amministratore), field(list, R.id.livello));
        ((ViewPager) list.findViewById(R.id.container)).setCurrentItem(1, false);
        // Switching pages without smooth scrolling still leaves work queued, so idle() runs it
        // before the new page is read.
        idle();
        assertEquals("bea", field(list, R.id.nickname));
        assertEquals("3331234567", field(list, R.id.telefono));
        assertEquals("bea@example.org", field(list, R.id.email));
    }

    @Test
    public void fieldsAreMaskedForAJuniorButNotForOneself() throws Exception {
        // Builds the intent by hand so the list runs as bea at level 20; the session is the second
        // "<br>"-separated field of the login.php reply.
        VolunteersList list = start(VolunteersList.class, new Intent(RuntimeEnvironment.getApplication(), VolunteersList.class)
                .putExtra("logged_in", Long.parseLong(get("login.php?nickname=bea&password=bea1").split("<br>")[1]))
                .putExtra("livello", 20).putExtra("serverAddress", AppHarness.SERVER)).get();
        assertEquals("admin", field(list, R.id.nickname));
        // On a senior's page a junior sees only the nickname, and every personal field shows
        // VolunteersList.DUMMY.
        for (int id : new int[]{R.id.name, R.id.lastname, R.id.age, R.id.via, R.id.citta, R.id.cap, R.id.telefono, R.id.email})
            assertEquals(VolunteersList.DUMMY, field(list, id));
        ViewPager pager = list.findViewById(R.id.container);
        pager.setCurrentItem(1, false);
        idle();
        assertEquals("Bea", field(list, R.id.name));
        assertEquals("bea@example.org", field(list, R.id.email));
        // On her own page bea may modify her profile but may neither delete nor create profiles.
        assertTrue(menuEnabled(list, R.id.modify_profile));
        assertFalse(menuEnabled(list, R.id.delete_profile) || menuEnabled(list, R.id.create_profile));
        pager.setCurrentItem(2, false);
        idle();
        assertFalse(menuEnabled(list, R.id.modify_profile));
    }

    @Test
    public void createModifySearchAndDeleteProfiles() throws Exception {
        VolunteersList list = volunteers();
        Dialog create = dialog(list, R.id.create_profile);
        type(create, R.id.nickname, "dario");
        type(create, R.id.name, "Dario");
        type(create, R.id.email, "dario@example.org");
        type(create, R.id.password, "dario1");
        ((Spinner) create.findViewById(R.id.livello)).setSelection(1);
        create.findViewById(R.id.ok).performClick();
        idle();
        // The reply lists name, surname, age, street, city, postcode, phone, email, password and
        // level. Fields left blank in the dialog come back empty or as 0, and spinner position 1
        // stored level 30.
        assertEquals("nessun errore<br>Dario<br><br>0<br><br><br>0<br>0<br>dario@example.org<br>dario1<br>30<br>",
                get("get_volunteer.php?user=" + session + "&nickname=dario"));

        ViewPager pager = list.findViewById(R.id.container);
        pager.setCurrentItem(1, false);
        idle();
        Dialog modify = dialog(list, R.id.modify_profile);
        // The modify dialog opens prefilled with the shown volunteer, so Verdi survives the rename
        // even though the surname is never typed.
        assertEquals("Bea", ((EditText) modify.findViewById(R.id.name)).getText().toString());
        type(modify, R.id.nickname, "beatrice");
        type(modify, R.id.name, "Beatrice");
        type(modify, R.id.password, "bea2");
        ((Spinner) modify.findViewById(R.id.livello)).setSelection(1);
        modify.findViewById(R.id.ok).performClick();
        idle();
        assertTrue(get("get_volunteer.php?user=" + session + "&nickname=beatrice").startsWith("nessun errore<br>Beatrice<br>Verdi<br>"));
        assertTrue(get("get_volunteer.php?user=" + session + "&nickname=beatrice").endsWith("<br>bea2<br>30<br>"));
        assertTrue("passwords stay out of logged addresses",
                app.server.requests.stream().noneMatch(r -> r.contains("dario1") || r.contains("bea2")));
        // The page is refreshed after the update and shows the new name.
        assertEquals("Beatrice", field(list, R.id.name));

        Dialog search = dialog(list, R.id.search_profile);
        // The search spinner holds the nicknames in server order: admin, beatrice, carlo, dario,
        // so position 3 jumps to dario.
        assertEquals("beatrice", ((Spinner) search.findViewById(R.id.volunteers)).getAdapter().getItem(1));
        ((Spinner) search.findViewById(R.id.volunteers)).setSelection(3);
        search.findViewById(R.id.ok).performClick();
        idle();
        assertEquals("dario", field(list, R.id.nickname));

        pager.setCurrentItem(2, false);
        idle();
        assertEquals("carlo", field(list, R.id.nickname));
        shadowOf(list).clickMenuItem(R.id.delete_profile);
        confirm();
        // After confirming, carlo is gone, and the pager drops from four pages to three.
        assertEquals("nessun errore<br>admin<br>beatrice<br>dario<br>", get("list_names.php"));
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(0, false);
        idle();
        // On the admin's own page delete stays disabled.
        assertFalse("nobody deletes oneself", menuEnabled(list, R.id.delete_profile));
    }

    @Test
    public void noProfileToModifyOrDeleteWhenNoneIsShown() throws Exception {
        get("logout.php?user=" + session);
        VolunteersList list = volunteers();
        assertEquals(0, ((ViewPager) list.findViewById(R.id.container)).getAdapter().getCount());
        assertFalse(menuEnabled(list, R.id.delete_profile) || menuEnabled(list, R.id.modify_profile));
    }

    @Test
    public void profileDialogRefusesBadInput() throws Exception {
        VolunteersList list = volunteers();
        Dialog create = dialog(list, R.id.create_profile);
        create.findViewById(R.id.ok).performClick();
        // An empty nickname is flagged first. An email without "@" is then flagged, and so is a
        // password with a space and "!".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_field_required),
                ((EditText) create.findViewById(R.id.nickname)).getError().toString());
        type(create, R.id.nickname, "eva");
        type(create, R.id.email, "eva.example.org");
        create.findViewById(R.id.ok).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_error),
                ((EditText) create.findViewById(R.id.email)).getError().toString());
        type(create, R.id.email, "eva@example.org");
        type(create, R.id.password, "eva 1!");
        create.findViewById(R.id.ok).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_error),
                ((EditText) create.findViewById(R.id.password)).getError().toString());
        // idle() lets any queued request finish, so the unchanged name list proves no failed
        // attempt reached the server.
        idle();
        assertEquals("nessun errore<br>admin<br>bea<br>carlo<br>", get("list_names.php"));
    }

    @Test
    public void levelSpinnerMapsToTheLevels() throws Exception {
        VolunteersList list = volunteers();
        // Spinner position maps to stored level: 0 to 40, 1 to 30, 2 to 20, 3 to 10.
        int[] levels = {40, 30, 20, 10};
        for (int position = 0; position < 4; position++) {
            Dialog create = dialog(list, R.id.create_profile);
            type(create, R.id.nickname, "v" + position);
            ((Spinner) create.findViewById(R.id.livello)).setSelection(position);
            create.findViewById(R.id.ok).performClick();
            idle();
            assertTrue(get("get_volunteer.php?user=" + session + "&nickname=v" + position).endsWith("<br>" + levels[position] + "<br>"));
        }
    }

    // ---- yearly hours (reports) ----

    String shift(LocalDate date, String start, String end, String... volunteers) throws Exception {
        // Times get ":00" appended, so "08:00" is sent as "08:00:00", and the date goes out in ISO
        // form.
        StringBuilder query = new StringBuilder("create_shift.php?user=" + session + "&place=Sede&notes=&vehicle=&data=" + date
                + "&inizio=" + start + ":00&fine=" + end + ":00");
        // Always sends ten volunteer slots, filling the leading ones with the names given and the
        // rest empty; names past the tenth are dropped.
        for (int i = 0; i < 10; i++) query.append("&volontario").append(i + 1).append('=').append(i < volunteers.length ? volunteers[i] : "");
        return get(query + "&minimo=1&massimo=5");
    }

    ReportingList reports() {
        menu.findViewById(R.id.button3).performClick();
        return follow(menu, ReportingList.class).get();
    }

    static int yearPage(int year) {
        // Page index of a year, with 2017 at page 501, so 2025 is page 509. The report map keeps a
        // year's rows under page minus one, 508 here.
        return 501 + year - 2017;
    }

    @Test
    public void yearlyHoursPerVolunteerAndMonth() throws Exception {
        int year = LocalDate.now().getYear();
        shift(LocalDate.of(year, 2, 3), "08:00", "12:30", "bea", "admin");
        shift(LocalDate.of(year, 2, 20), "20:00", "22:00", "bea");
        shift(LocalDate.of(year, 11, 5), "09:00", "10:00", "carlo");
        shift(LocalDate.of(year - 1, 5, 5), "09:00", "19:00", "carlo");
        ReportingList reports = reports();
        ViewPager pager = reports.findViewById(R.id.container);
        // The report opens on the current year's page.
        assertEquals(yearPage(year), pager.getCurrentItem());
        List<TotalHoursInYear> hours = ReportingList.map.get(yearPage(year) - 1);
        assertEquals("admin", hours.get(0).GetName());
        // Month indexes are zero-based, so February is 1. admin has 08:00 to 12:30, which is 4.5
        // hours, and bea adds 2 more for 6.5.
        assertEquals(4.5, hours.get(0).GetHours(1), 0.001);
        assertEquals("bea", hours.get(1).GetName());
        assertEquals(6.5, hours.get(1).GetHours(1), 0.001);
        assertEquals(1.0, hours.get(2).GetHours(10), 0.001);
        // carlo's current-year total is only November's hour; last year's shift stays on its own
        // page.
        assertEquals(1.0, hours.get(2).GetTotalHours(), 0.001);
        pager.setCurrentItem(yearPage(year - 1), false);
        idle();
        // Last year's May shift, 09:00 to 19:00, gives 10 hours at month index 4.
        assertEquals(10.0, ReportingList.map.get(yearPage(year - 1) - 1).get(2).GetHours(4), 0.001);
        // The floating button returns to the current year's page.
        reports.findViewById(R.id.fab).performClick();
        assertEquals(yearPage(year), pager.getCurrentItem());
    }

    @Test
    public void yearlyHoursTakeTrailingTextAndPeopleNewInLaterMonths() throws Exception {
        // Only month 1 matches "&month=1&"; months 10 to 12 do not, because a digit follows the 1.
        // The trailing newline after the final "<br>" must be ignored.
        app.answerWith(request -> request.contains("&month=1&") ? "nessun errore<br>admin<br>1.5<br>\n"
                : "nessun errore<br>admin<br>1.5<br>bea<br>2<br>\n");
        reports();
        List<TotalHoursInYear> hours = ReportingList.map.get(yearPage(LocalDate.now().getYear()) - 1);
        // admin gets 1.5 in each of twelve months, 18 in all. bea first appears in month 2 and
        // gets 2 in eleven months, 22 in all.
        assertEquals(18.0, hours.get(0).GetTotalHours(), 0.001);
        assertEquals("bea", hours.get(1).GetName());
        assertEquals(22.0, hours.get(1).GetTotalHours(), 0.001);
    }

    @Test
    public void shareWithoutTheYearsDataLeavesNewPagesOnTheirYears() throws Exception {
        int year = LocalDate.now().getYear();
        // Every reply is a database error, so the report pages hold no hours when the share is
        // tried.
        app.answerWith(request -> "errore del database<br>");
        ReportingList reports = reports();
        ViewPager pager = reports.findViewById(R.id.container);
        pager.setCurrentItem(yearPage(year + 5), false);
        idle();
        shadowOf(reports).clickMenuItem(R.id.share_txt_file);
        app.standIn();
        pager.setCurrentItem(yearPage(year + 7), false);
        idle();
        // Showing year+7's page also builds the neighbouring year+8 page, through the ViewPager's
        // default offscreen limit. That page must still request its own year, starting with
        // January.
        assertTrue(app.server.requests.contains("/volontariamente/list_hours_in_month.php?user=" + session + "&month=1&year=" + (year + 8)));
    }

    @Test
    public void reportsButtonNeedsLevelTwenty() throws Exception {
        get("update_volunteer.php?user=" + session + "&oldnickname=bea&nickname=bea&nome=Bea&cognome=&eta=0&via=&citta=&cap=0"
                + "&telefono=0&email=&password=bea1&livello=10");
        // Cleared preferences make logIn start a fresh session as the now level-10 bea.
        MenuJobsTest.preferences().edit().clear().commit();
        MenuActivity suspended = logIn("bea", "bea1");
        assertTrue(suspended.findViewById(R.id.button1).isEnabled());
        // Level 10 keeps button1 but not the reports button.
        assertFalse(suspended.findViewById(R.id.button3).isEnabled());
    }

    Intent share(ReportingList reports, int item) {
        shadowOf(reports).clickMenuItem(item);
        Intent share = shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The grant flag lets the receiving app read the file through its content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return share;
    }

    @Test
    public void shareTheYearAsTextAndCsv() throws Exception {
        int year = LocalDate.now().getYear();
        // bea works 2 hours in January and 1.5 in March, and carlo also works 1.5 in March.
        shift(LocalDate.of(year, 1, 3), "08:00", "10:00", "bea");
        shift(LocalDate.of(year, 3, 3), "08:00", "09:30", "bea", "carlo");
        ReportingList reports = reports();
        File dir = new File(reports.getExternalFilesDir(null), "SavedImages");

        Intent textShare = share(reports, R.id.share_txt_file);
        assertEquals("text/plain", textShare.getType());
        Uri txt = textShare.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://gian.volontariato.VolontariaMente.MyFileProvider/SavedImages/" + year + ".txt", txt.toString());
        List<String> text = Files.readAllLines(new File(dir, year + ".txt").toPath(), StandardCharsets.UTF_8);
        // The name column is padded to ten characters before each tab.
        assertEquals("          \t" + year, text.get(0));
        assertTrue(text.get(1).startsWith("          \tG\tF\tM\tA"));
        // Row 3 is bea's. String.format uses the default locale, like the app, so decimal
        // separators match.
        assertTrue(text.get(3).startsWith(String.format("bea       \t%.1f\t%.1f\t%.1f\t%.1f\t", 2.0, 0.0, 1.5, 0.0)));

        Intent csvShare = share(reports, R.id.share_csv_file);
        assertEquals("text/csv", csvShare.getType());
        Uri csv = csvShare.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(csv.toString().endsWith("/SavedImages/" + year + ".csv"));
        List<String> rows = Files.readAllLines(new File(dir, year + ".csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(";" + year, rows.get(0));
        assertEquals(";G;F;M;A;M;G;L;A;S;O;N;D;Totale", rows.get(1));
        // The zero is formatted the same locale-dependent way as the app's values.
        String z = String.format("%.1f", 0.0);
        // Monthly totals: January 2.0, March 1.5 + 1.5 = 3.0, and a grand total of 5.0.
        String totals = String.join(";", "Totale", String.format("%.1f", 2.0), z, String.format("%.1f", 3.0),
                z, z, z, z, z, z, z, z, z, String.format("%.1f", 5.0));
        assertEquals(totals, rows.get(rows.size() - 1));
    }
}
