/*
 * Robolectric tests of shift work: the month calendar, the day list and its per-shift menu, the
 * create, modify and repeat dialogs, and the personal shift list. Before each test, setUp logs in
 * as admin and creates a second volunteer, bea, at level 20 on the server. Tests create shifts
 * directly on the server through shift() and check the results both in the views and by reading
 * the server's pages back with get(). tap() finds a calendar cell from the drawn grid's margins
 * and cell width, and menuEnabled rebuilds an options menu to see which items the current
 * selection and level allow.
 */
package gian.volontariato.VolontariaMente;

import static gian.volontariato.VolontariaMente.AppHarness.follow;
import static gian.volontariato.VolontariaMente.AppHarness.get;
import static gian.volontariato.VolontariaMente.AppHarness.idle;
import static gian.volontariato.VolontariaMente.AppHarness.logIn;
import static gian.volontariato.VolontariaMente.AppHarness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShiftJobsTest {
    AppHarness app;
    MenuActivity menu;
    /**
     * The admin's saved session, sent with every server request the tests make.
     */
    long session;
    // a day of next month, never in the past
    final LocalDate day = LocalDate.now().plusMonths(1).withDayOfMonth(10);

    /**
     * Runs before every test, so any shift may name admin or bea.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        menu = logIn("admin", "admin2024");
        session = MenuJobsTest.preferences().getLong("logged_in", 0);
        get("create_volunteer.php?user=" + session + "&nickname=bea&nome=Bea&cognome=Verdi&eta=30&via=&citta=&cap=0"
                + "&telefono=0&email=bea@example.org&password=bea1&livello=20");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Creates a shift on the server as the app's create_shift does; returns its id. */
    String shift(LocalDate date, String place, String start, String end, int max, String... volunteers) throws Exception {
        // Builds the query like the app's create_shift request: times get ":00" seconds appended,
        // notes and vehicle are fixed to note and Ambulanza, and all ten volunteer slots are sent,
        // empty past the given names.
        StringBuilder query = new StringBuilder("create_shift.php?user=" + session + "&place=" + place
                + "&notes=note&vehicle=Ambulanza&data=" + date + "&inizio=" + start + ":00&fine=" + end + ":00");
        for (int i = 0; i < 10; i++) query.append("&volontario").append(i + 1).append('=').append(i < volunteers.length ? volunteers[i] : "");
        // The minimum is always 1; the reply's field after the first <br> is taken as the new
        // shift's id.
        String reply = get(query + "&minimo=1&massimo=" + max);
        return reply.split("<br>")[1];
    }

    /** The server's shifts of the test day, as the day list reads them. */
    String storedDay() throws Exception {
        // Asks for day 10 of the test month, the day the day field always holds.
        return get("list_shifts_in_day.php?user=" + session + "&day=10&month=" + day.getMonthValue() + "&year=" + day.getYear());
    }

    CalendarList calendar() {
        menu.findViewById(R.id.button1).performClick();
        return follow(menu, CalendarList.class).get();
    }

    /**
     * Maps a month to its ViewPager page, with September 2017 on page 501: October 2017 is page
     * 502, and January 2026 is 501 + 100 = 601.
     */
    static int page(LocalDate date) {
        return 501 + (int) ChronoUnit.MONTHS.between(LocalDate.of(2017, 9, 1), date.withDayOfMonth(1));
    }

    static CalendarDrawingView monthView(CalendarList calendar, LocalDate date) {
        ViewPager pager = calendar.findViewById(R.id.container);
        pager.setCurrentItem(page(date), false);
        idle();
        // The month view sought has index page - 1, so the view numbering runs one below the pager
        // numbering.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof CalendarDrawingView && ((CalendarDrawingView) child).index == page(date) - 1) {
                // Draws the page once onto a bitmap of its own size before callers read its marker
                // map and geometry.
                child.draw(new Canvas(Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888)));
                return (CalendarDrawingView) child;
            }
        }
        // Fails the test when no attached page view matches the month.
        throw new AssertionError("no page for " + date);
    }

    /** Taps the cell of the date in a Monday-first grid whose row 0 holds the week day names. */
    static DayList tap(CalendarList calendar, LocalDate date) {
        CalendarDrawingView view = monthView(calendar, date);
        // Column 0 is Monday: getDayOfWeek gives 1 for Monday up to 7 for Sunday, so subtracting 1
        // yields 0 to 6.
        int firstColumn = date.withDayOfMonth(1).getDayOfWeek().getValue() - 1;
        int column = date.getDayOfWeek().getValue() - 1;
        // Row 0 holds the header, so the 1st is in row 1. In a month starting on Sunday
        // (firstColumn 6), the 2nd falls in row 1 + (1 + 6) / 7 = 2, column 0.
        int row = 1 + (date.getDayOfMonth() - 1 + firstColumn) / 7;
        // Aims at the middle of the cell; rows use cellWidth as well, so cells are treated as
        // square.
        float x = view.xMargin + (column + 0.5f) * view.cellWidth;
        float y = view.yMargin + (row + 0.5f) * view.cellWidth;
        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point form the tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap has to start DayList, which follow asserts.
        return follow(calendar, DayList.class).get();
    }

    DayList openDay(LocalDate date) {
        return tap(calendar(), date);
    }

    static View row(DayList dayList, int position) {
        ListView list = dayList.findViewById(R.id.daylistview);
        // Builds the row straight from the adapter, so its texts can be read without a layout
        // pass.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void select(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.daylistview);
        // performItemClick runs the list's click listener as a user tap would, which is how a
        // shift becomes selected.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    static boolean menuEnabled(Activity activity, int item) {
        // A new menu is created and prepared on each call, so its states reflect the current
        // selection and level.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isEnabled();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The message of the warning the app shows last. */
    static String warning() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Three shifts of the test month get distinct markers: status 2 for the one with admin, 1 for
     * the one with only bea, 0 for the empty one. Markers follow the order of the days.
     */
    @Test
    public void calendarShowsMarkersAndOpensTheTappedDay() throws Exception {
        shift(day, "Sede", "08:00", "12:00", 2, "admin");
        shift(day.withDayOfMonth(12), "Sede", "08:00", "12:00", 2, "bea");
        shift(day.withDayOfMonth(14), "Sede", "08:00", "12:00", 1);
        CalendarList calendar = calendar();
        ViewPager pager = calendar.findViewById(R.id.container);
        // The calendar opens on the current month's page, and the fab brings it back there after
        // the view moved away.
        assertEquals(page(LocalDate.now()), pager.getCurrentItem());
        CalendarDrawingView view = monthView(calendar, day);
        java.util.List<ShiftInMonth> marks = view.map.get(page(day) - 1);
        assertEquals(3, marks.size());
        assertEquals(10, marks.get(0).GetDay());
        assertEquals(2, marks.get(0).GetStatus());
        assertEquals(1, marks.get(1).GetStatus());
        assertEquals(0, marks.get(2).GetStatus());
        calendar.findViewById(R.id.fab).performClick();
        assertEquals(page(LocalDate.now()), pager.getCurrentItem());
        DayList dayList = tap(calendar, day);
        Intent opened = dayList.getIntent();
        // The day list receives the tapped date with a 0-based month, as java.util.Calendar counts
        // months.
        assertEquals(10, opened.getIntExtra("day", 0));
        assertEquals(day.getMonthValue() - 1, opened.getIntExtra("month", 0));
        assertEquals(day.getYear(), opened.getIntExtra("year", 0));
    }

    /**
     * Opening the reports screen in between must not reset the calendar: a newly opened calendar
     * shows the page the earlier one was left on.
     */
    @Test
    public void calendarKeepsItsMonthAfterTheReports() {
        menu.findViewById(R.id.button1).performClick();
        ActivityController<CalendarList> calendar = follow(menu, CalendarList.class);
        ((ViewPager) calendar.get().findViewById(R.id.container)).setCurrentItem(page(day), false);
        calendar.pause();
        menu.findViewById(R.id.button3).performClick();
        follow(menu, ReportingList.class).pause();
        assertEquals(page(day), ((ViewPager) calendar().findViewById(R.id.container)).getCurrentItem());
    }

    /**
     * Covers the first and last days of November 2026, which starts on a Sunday, and June 2026,
     * which starts on a Monday. These are the cells where the row and column arithmetic is most
     * easily off.
     */
    @Test
    public void tapOpensTheRightDayInMonthsStartingOnSundayAndMonday() {
        CalendarList calendar = calendar();
        for (LocalDate date : new LocalDate[]{LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 2),
                LocalDate.of(2026, 11, 30), LocalDate.of(2026, 6, 1), LocalDate.of(2026, 6, 7), LocalDate.of(2026, 6, 8)}) {
            DayList dayList = tap(calendar, date);
            assertEquals(date.toString(), date.getDayOfMonth(), dayList.getIntent().getIntExtra("day", 0));
            assertEquals(date.getMonthValue() - 1, dayList.getIntent().getIntExtra("month", 0));
        }
    }

    /**
     * Under US English, where weeks start on Sunday, the calendar still draws Monday first. The
     * overridden canvas records every text drawn, and the last seven must be the day names.
     */
    @Test
    @Config(qualifiers = "en-rUS")
    public void weekHeaderStartsOnMondayWhereWeeksStartOnSunday() {
        CalendarList.rightNow = new GregorianCalendar(); // as made when the app starts in this locale
        CalendarDrawingView view = monthView(calendar(), day);
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertEquals(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), texts.subList(texts.size() - 7, texts.size()));
    }

    /**
     * Once the day list has loaded the volunteer names, an error reply on resume from the server
     * that answerWith installs must leave the static name list as it was.
     */
    @Test
    public void dayListKeepsTheNamesWhenTheServerAnswersAnError() throws Exception {
        // Restarts DayList with the intent the tap produced, to get a controller that can pause
        // and resume it.
        ActivityController<DayList> dayList = start(DayList.class, openDay(day).getIntent());
        assertEquals(Arrays.asList("admin", "bea"), DayList.listOfVolunteers);
        dayList.pause();
        app.answerWith(request -> "errore del database<br>");
        dayList.resume();
        idle();
        assertEquals(Arrays.asList("admin", "bea"), DayList.listOfVolunteers);
    }

    /**
     * A row shows the place and start time, the notes, the vehicle and all volunteers of the
     * shift.
     */
    @Test
    public void dayListShowsTheShiftsOwnFields() throws Exception {
        shift(day, "Sede centrale", "08:30", "12:00", 2, "admin", "bea");
        DayList dayList = openDay(day);
        View row = row(dayList, 0);
        assertTrue(text(row, R.id.textLine).contains("Sede centrale"));
        assertTrue(text(row, R.id.textLine).contains("8:30"));
        assertEquals("note", text(row, R.id.notes));
        assertEquals("Ambulanza", text(row, R.id.vehicle));
        assertTrue(text(row, R.id.volunteers).contains("admin") && text(row, R.id.volunteers).contains("bea"));
    }

    /**
     * With bea already on a shift of at most 2, admin may add himself but not remove himself. Once
     * added, the shift is full, so only removal stays enabled. Removal asks for confirmation and
     * then updates both the row and the server.
     */
    @Test
    public void addMeAndRemoveMe() throws Exception {
        String id = shift(day, "Sede", "08:00", "12:00", 2, "bea");
        DayList dayList = openDay(day);
        select(dayList, 0);
        assertTrue(menuEnabled(dayList, R.id.add_me));
        assertFalse(menuEnabled(dayList, R.id.delete_me));
        shadowOf(dayList).clickMenuItem(R.id.add_me);
        idle();
        assertTrue(text(row(dayList, 0), R.id.volunteers).contains("admin"));
        // The server keeps volunteers in the order they joined, so admin follows bea.
        assertTrue(storedDay().contains("<br>bea<br>admin<br>"));
        select(dayList, 0);
        assertTrue(menuEnabled(dayList, R.id.delete_me));
        assertFalse("full", menuEnabled(dayList, R.id.add_me));
        shadowOf(dayList).clickMenuItem(R.id.delete_me);
        confirm();
        assertFalse(text(row(dayList, 0), R.id.volunteers).contains("admin"));
        // After removal, the future list must not show this shift with admin as its volunteer.
        assertFalse(get("list_future_shifts.php?user=" + session).contains(id + "<br>Sede<br>note<br>admin<br>" + day + "<br>08:00:00<br>12:00:00<br>Ambulanza<br>2<br>2<br>1<br>"));
    }

    Dialog openShiftDialog(DayList dayList, int item) {
        shadowOf(dayList).clickMenuItem(item);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the shift dialog; volunteerPositions gives, in order, the positions to select in up to
     * three volunteer spinners.
     */
    static void fill(Dialog dialog, String place, String minimum, String maximum, int... volunteerPositions) {
        ((EditText) dialog.findViewById(R.id.place)).setText(place);
        ((EditText) dialog.findViewById(R.id.minimum)).setText(minimum);
        ((EditText) dialog.findViewById(R.id.maximum)).setText(maximum);
        int[] spinners = {R.id.volunteer1, R.id.volunteer2, R.id.volunteer3};
        for (int i = 0; i < volunteerPositions.length; i++)
            ((Spinner) dialog.findViewById(spinners[i])).setSelection(volunteerPositions[i]);
    }

    /**
     * A shift created through the dialog keeps the default times, stored as 08:00 to 09:00, with
     * no notes, vehicle Auto 2, minimum 1, maximum 3 and admin as volunteer. It appears both in
     * the list and on the server.
     */
    @Test
    public void createShiftStoresAndListsIt() throws Exception {
        DayList dayList = openDay(day);
        Dialog dialog = openShiftDialog(dayList, R.id.create_shift);
        fill(dialog, "Ospedale", "1", "3", 0);
        ((EditText) dialog.findViewById(R.id.vehicle)).setText("Auto 2");
        dialog.findViewById(R.id.ok).performClick();
        idle();
        View row = row(dayList, 0);
        assertTrue(text(row, R.id.textLine).contains("Ospedale"));
        assertEquals("Auto 2", text(row, R.id.vehicle));
        String stored = storedDay();
        assertTrue(stored, stored.contains("<br>" + day + "<br>Ospedale<br><br>08:00:00<br>09:00:00<br>Auto 2<br>1<br>3<br>admin<br>"));
    }

    @Test
    public void shiftDialogReportsTheFirstErrorFound() throws Exception {
        DayList dayList = openDay(day);
        // Each case holds minimum, maximum, expected warning and volunteer positions. Only the
        // first failing check is reported, so the first case, with both bounds out of range,
        // expects just the minimum warning.
        Object[][] cases = {
                {"0", "12", R.string.n_min_vol_error, new int[0]},
                {"1", "11", R.string.n_max_vol_error, new int[0]},
                {"3", "2", R.string.min_greater_max, new int[0]},
                {"1", "1", R.string.n_of_vol_greater_than_max, new int[]{0, 1}},
                {"1", "3", R.string.too_many_volunteers, new int[]{1, 1}},
        };
        for (Object[] c : cases) {
            Dialog dialog = openShiftDialog(dayList, R.id.create_shift);
            fill(dialog, "X", (String) c[0], (String) c[1], (int[]) c[3]);
            dialog.findViewById(R.id.ok).performClick();
            idle();
            assertEquals(RuntimeEnvironment.getApplication().getString((Integer) c[2]), warning());
            // Dismisses the warning and cancels the shift dialog, so the next case opens a fresh
            // one.
            ShadowDialog.getLatestDialog().dismiss();
            dialog.cancel();
        }
        Dialog dialog = openShiftDialog(dayList, R.id.create_shift);
        fill(dialog, "X", "1", "2");
        ((TimePicker) dialog.findViewById(R.id.end)).setCurrentHour(7);
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.end_less_than_init), warning());
        assertEquals(0, ((ListView) dayList.findViewById(R.id.daylistview)).getAdapter().getCount());
        assertEquals("nessun errore<br>", storedDay());
    }

    /**
     * A change with an end before the start is refused and the server keeps the old shift; after
     * the hour is fixed, the change is saved. Selecting another row while the request runs must
     * not move the update to that row.
     */
    @Test
    public void modifyShiftStoresTheChanges() throws Exception {
        shift(day, "Sede", "08:00", "12:00", 2, "bea");
        shift(day, "Centro", "14:00", "18:00", 2);
        DayList dayList = openDay(day);
        select(dayList, 0);
        Dialog dialog = openShiftDialog(dayList, R.id.modify_shift);
        assertEquals("Sede", ((EditText) dialog.findViewById(R.id.place)).getText().toString());
        ((EditText) dialog.findViewById(R.id.place)).setText("Palestra");
        ((EditText) dialog.findViewById(R.id.notes)).setText("portare guanti");
        ((TimePicker) dialog.findViewById(R.id.end)).setCurrentHour(7);
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.end_less_than_init), warning());
        assertTrue(storedDay().contains("<br>Sede<br>note<br>08:00:00<br>12:00:00<br>"));
        ShadowDialog.getLatestDialog().dismiss();
        ((TimePicker) dialog.findViewById(R.id.end)).setCurrentHour(12);
        dialog.findViewById(R.id.ok).performClick();
        select(dayList, 1); // the selection changes while the change is on its way
        idle();
        View row = row(dayList, 1);
        assertTrue(text(row, R.id.textLine).contains("Palestra"));
        assertEquals("portare guanti", text(row, R.id.notes));
        assertTrue(text(row(dayList, 0), R.id.textLine).contains("Centro"));
        String stored = storedDay();
        assertTrue(stored, stored.contains("<br>Palestra<br>portare guanti<br>08:00:00<br>12:00:00<br>Ambulanza<br>1<br>2<br>bea<br>"));
    }

    /**
     * Opens the repeat dialog for the first shift. when is the interval's spinner position, and
     * these tests use 0 for daily, 1 for weekly and 2 for monthly. times is the number of copies,
     * and keep says whether copies keep the volunteers.
     */
    void repeat(DayList dayList, int when, String times, boolean keep) {
        select(dayList, 0);
        Dialog dialog = openShiftDialog(dayList, R.id.repeat_shift);
        ((Spinner) dialog.findViewById(R.id.when)).setSelection(when);
        ((EditText) dialog.findViewById(R.id.rep)).setText(times);
        ((CheckBox) dialog.findViewById(R.id.keep_volunteers)).setChecked(keep);
        dialog.findViewById(R.id.ok).performClick();
        idle();
    }

    String dates() throws Exception {
        // Splits with limit -1 to keep empty fields. After the status field, each shift takes 19
        // fields, with its date at field 5 and its first volunteer five fields later, so each
        // shift gives its date and v or - for whether it has a volunteer.
        String[] fields = get("list_future_shifts.php?user=" + session).split("<br>", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 5; i < fields.length; i += 19) out.append(fields[i]).append(' ').append(fields[i + 5].isEmpty() ? "-" : "v").append(' ');
        return out.toString().trim();
    }

    /**
     * Two daily copies of a shift on the month's second-to-last day run past the month's end into
     * the next one, keeping bea.
     */
    @Test
    public void repeatShiftCreatesCopiesOnTheRightDays() throws Exception {
        LocalDate last = day.withDayOfMonth(day.lengthOfMonth());
        shift(last.minusDays(1), "Sede", "08:00", "12:00", 2, "bea");
        repeat(openDay(last.minusDays(1)), 0, "2", true);
        assertEquals(last.minusDays(1) + " v " + last + " v " + last.plusDays(1) + " v", dates());
    }

    @Test
    public void repeatShiftWeeklyAndMonthly() throws Exception {
        // 31 December of next year, so the monthly copies fall in the following year and hit
        // months without a 31st.
        LocalDate first = LocalDate.now().plusYears(1).withMonth(12).withDayOfMonth(31);
        shift(first, "Sede", "08:00", "12:00", 2, "bea");
        repeat(openDay(first), 2, "3", false);
        // months without a 31st are skipped, also after the year's end
        assertEquals(first + " v " + first.plusMonths(1) + " - " + first.plusMonths(3) + " -", dates());
        get("delete_shift.php?user=" + session + "&shiftID=2");
        get("delete_shift.php?user=" + session + "&shiftID=3");
        // Ids 2 and 3, the two monthly copies, were just deleted. Nine weekly copies with
        // volunteers then give ten shifts with a volunteer, the last one nine weeks after the
        // first.
        repeat(openDay(first), 1, "9", true);
        String dates = dates();
        assertTrue(dates, dates.endsWith(first.plusWeeks(9) + " v"));
        assertEquals(dates, 10, dates.split(" v").length);
    }

    /**
     * A count that is not a number and a count of zero each bring up their own warning.
     */
    @Test
    public void repeatRefusesBadCounts() {
        DayList dayList;
        // shift() throws a checked exception, which is wrapped here because the test declares
        // none.
        try {
            shift(day, "Sede", "08:00", "12:00", 2);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        dayList = openDay(day);
        repeat(dayList, 0, "x", true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rep_error), warning());
        repeat(dayList, 0, "0", true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rep_negative_error), warning());
    }

    /**
     * After confirmation the shift leaves the list, and the server reports no future shifts.
     */
    @Test
    public void deleteShiftAfterConfirmation() throws Exception {
        shift(day, "Sede", "08:00", "12:00", 2);
        DayList dayList = openDay(day);
        select(dayList, 0);
        shadowOf(dayList).clickMenuItem(R.id.delete_shift);
        confirm();
        assertEquals(0, ((ListView) dayList.findViewById(R.id.daylistview)).getAdapter().getCount());
        assertEquals("nessun errore<br>", get("list_future_shifts.php?user=" + session));
    }

    /**
     * On a past day only modify stays enabled. For a future shift with admin on it, level 20 may
     * only remove itself, while level 30 may also create and modify but not delete. The level is
     * read from the intent's livello extra.
     */
    @Test
    public void menuItemsFollowLevelAndPastDates() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        shift(yesterday, "Sede", "08:00", "12:00", 2, "admin");
        DayList past = openDay(yesterday);
        select(past, 0);
        assertFalse(menuEnabled(past, R.id.create_shift) || menuEnabled(past, R.id.delete_me)
                || menuEnabled(past, R.id.delete_shift) || menuEnabled(past, R.id.repeat_shift));
        assertTrue(menuEnabled(past, R.id.modify_shift));

        shift(day, "Sede", "08:00", "12:00", 2, "admin");
        // Copies the intent of the tapped day and overrides livello.
        Intent asJunior = new Intent(openDay(day).getIntent()).putExtra("livello", 20);
        DayList junior = start(DayList.class, asJunior).get();
        select(junior, 0);
        assertTrue(menuEnabled(junior, R.id.delete_me));
        assertFalse(menuEnabled(junior, R.id.create_shift) || menuEnabled(junior, R.id.modify_shift)
                || menuEnabled(junior, R.id.delete_shift));
        DayList senior = start(DayList.class, new Intent(asJunior).putExtra("livello", 30)).get();
        select(senior, 0);
        assertTrue(menuEnabled(senior, R.id.create_shift) && menuEnabled(senior, R.id.modify_shift));
        assertFalse(menuEnabled(senior, R.id.delete_shift));
    }

    /**
     * My shifts lists only the two shifts with admin, showing the place after a dash, the notes
     * and the vehicle. Removing admin from the second one needs confirmation and reaches the
     * server. Opened from the calendar, the list shows the one shift left. When admin is removed
     * on the server, resuming reloads it empty and clears the selection.
     */
    @Test
    public void myShiftsListsOnlyMineAndRemovesMe() throws Exception {
        shift(day, "Sede", "08:00", "12:00", 3, "admin");
        shift(day.plusDays(1), "Altrove", "14:00", "18:00", 3, "bea");
        shift(day.plusDays(2), "Palestra", "09:00", "10:00", 3, "bea", "admin");
        menu.findViewById(R.id.fab).performClick();
        MyList mine = follow(menu, MyList.class).get();
        ListView list = mine.findViewById(R.id.daylistview);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(text(first, R.id.text1).endsWith(" - Sede"));
        assertEquals("note", text(first, R.id.notes));
        assertEquals("Ambulanza", text(first, R.id.vehicle));
        select(mine, 1);
        shadowOf(mine).clickMenuItem(R.id.delete_me);
        confirm();
        // day.plusDays(2) is the 12th, since day is always the 10th.
        assertFalse(get("list_shifts_in_day.php?user=" + session + "&day=12&month=" + day.plusDays(2).getMonthValue()
                + "&year=" + day.getYear()).contains("admin"));

        CalendarList calendar = calendar();
        shadowOf(calendar).clickMenuItem(R.id.show_my_tasks);
        ActivityController<MyList> fromCalendar = follow(calendar, MyList.class);
        assertEquals(1, ((ListView) fromCalendar.get().findViewById(R.id.daylistview)).getAdapter().getCount());
        select(fromCalendar.get(), 0);
        get("remove_volunteer_from_shift.php?user=" + session + "&shiftID=1&nickname=admin");
        fromCalendar.pause().resume();
        idle();
        assertEquals(0, ((ListView) fromCalendar.get().findViewById(R.id.daylistview)).getAdapter().getCount());
        assertFalse("a refresh leaves nothing selected", menuEnabled(fromCalendar.get(), R.id.delete_me));
    }
}
