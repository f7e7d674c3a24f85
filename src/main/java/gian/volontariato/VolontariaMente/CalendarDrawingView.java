/*
 * Draws one month as a Monday-first 7x7 grid, with weekday names in the top row and day numbers
 * below, and opens a day list when a day cell is tapped. onDraw works out the cell size and
 * margins from the view size minus the toolbar height. The touch handler reuses those same
 * cellWidth, xMargin and yMargin fields to map a tap back to a row and column, so a tap only lands
 * correctly after at least one draw. The month shown is rightNow moved by index − 500 months, and
 * map supplies, per page index, the shifts used to colour each day. toolbar and rightNow must be
 * assigned before the view is drawn or touched, since both are dereferenced here without checks.
 */
package gian.volontariato.VolontariaMente;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarDrawingView extends View {

    private static final String TAG = "Volontari@Mente";

    static final int NUMBER_OF_PAGES = 1000;
    static int localIndex = -1;

    boolean scaleInProgress = false;
    
    private Paint paintGrid;
    private Paint paintBox;
    private Paint paintWeekDays;
    private Paint paintWeekDaysSunday;
    private Paint paintDays;
    private Paint paintDaysSunday;
    private Paint paintToday;

    /**
     * Page position: 500 shows rightNow's own month, 501 the next and 499 the previous, in both
     * onDraw and the touch handler.
     */
    public int index = -1;
    Toolbar toolbar;
    public int toolbarHeight;
    /**
     * Keyed by the same page index; onDraw reads only the list under the current index, using each
     * entry's day, status and full flag.
     */
    HashMap<Integer, List<ShiftInMonth>> map = new HashMap<>();

    PointF pTopLeft = new PointF();
    PointF pBottomRight = new PointF();

    PointF pScreenCenter = new PointF();

    /**
     * xMargin and yMargin are the left and top offsets of the grid's first cell, written by onDraw
     * and read back by the touch handler.
     */
    float StartPosX,StartPosY,xMargin,yMargin;
    Context final_context;
    Calendar rightNow;

    /**
     * Set by the touch handler to the tapped date and sent as extras; month is zero-based, as
     * Calendar.MONTH returns it.
     */
    int day;
    int month;
    int year;

    /**
     * Forwarded unchanged into every DayList intent; this class does not read them otherwise.
     */
    long logged_in;
    int livello;
    int id;
    String nickname;
    String connectionError;
    String serverAddress = "";

    float xOffset = 0.0F;
    float yOffset = 0.0F;
    /**
     * cellWidth is the side of one square cell; rectHalfWidth is reset for each day and shrunk
     * while nesting the coloured boxes.
     */
    float cellWidth,rectHalfWidth,cellWidthHalf;

    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.0F;
    long actionDownTime = 0;

    private final Rect textBounds = new Rect();

    public CalendarDrawingView(Context context) {
        super(context);
        final_context = context;
        initCalendarDrawingView();
    }

    public CalendarDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final_context = context;
        initCalendarDrawingView();
    }

    public CalendarDrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final_context = context;
        initCalendarDrawingView();
    }

    protected void initCalendarDrawingView(){

        paintGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGrid.setColor(Color.BLACK);
        paintGrid.setStrokeWidth(1);
        paintGrid.setStyle(Paint.Style.FILL_AND_STROKE);
        paintGrid.setTextAlign(Paint.Align.CENTER);

        paintBox = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBox.setColor(Color.RED);
        paintBox.setStrokeWidth(1);
        paintBox.setStyle(Paint.Style.FILL_AND_STROKE);
        paintBox.setTextAlign(Paint.Align.CENTER);

        paintWeekDays = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintWeekDays.setColor(Color.rgb(127,127,127));
        paintWeekDays.setStrokeWidth(1);
        paintWeekDays.setStyle(Paint.Style.FILL_AND_STROKE);
        paintWeekDays.setTextAlign(Paint.Align.CENTER);
        paintWeekDays.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.ITALIC));

        paintWeekDaysSunday= new Paint(Paint.ANTI_ALIAS_FLAG);
        paintWeekDaysSunday.setColor(Color.rgb(127,0,0));
        paintWeekDaysSunday.setStrokeWidth(1);
        paintWeekDaysSunday.setStyle(Paint.Style.FILL_AND_STROKE);
        paintWeekDaysSunday.setTextAlign(Paint.Align.CENTER);
        paintWeekDaysSunday.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.ITALIC));

        paintDays = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDays.setColor(Color.BLACK);
        paintDays.setStrokeWidth(1);
        paintDays.setStyle(Paint.Style.FILL_AND_STROKE);
        paintDays.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.ITALIC));

        paintDaysSunday = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDaysSunday.setColor(Color.RED);
        paintDaysSunday.setStrokeWidth(1);
        paintDaysSunday.setStyle(Paint.Style.FILL_AND_STROKE);
        paintDaysSunday.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.ITALIC));

        paintToday = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintToday.setColor(Color.BLUE);
        paintToday.setStrokeWidth(4);
        paintToday.setStyle(Paint.Style.STROKE);
        paintToday.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.ITALIC));

        setFocusable(true);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch( e.getAction() ) { //switch on the type of action that was performed on gui
                    case MotionEvent.ACTION_DOWN:
                        // Returning true for the press keeps the gesture on this view, so the
                        // matching ACTION_UP is delivered here.
                        return true;

                    case MotionEvent.ACTION_UP:
                        float x = e.getX();
                        float y = e.getY();

                        if(x >= xMargin) {
                            // Dividing the offsets by the cell side gives the column and row; row
                            // 0 is the weekday header, and any tap there yields a day of zero or
                            // less, which the range test below rejects.
                            int clickedColumn = (int) ((x - xMargin) / cellWidth);
                            int clickedRow = (int) ((y - yMargin) / cellWidth);

                            if ((clickedRow >= 0) && (clickedRow <= 6) && (clickedColumn >= 0) && (clickedColumn <= 6)) {
                                // offset in months from rightNow for this page
                                int difference = index - 500;
                                Calendar calendar = (Calendar) rightNow.clone();
                                calendar.add(Calendar.MONTH, difference);

                                month = calendar.get(Calendar.MONTH);
                                year = calendar.get(Calendar.YEAR);
                                calendar.set(Calendar.DAY_OF_MONTH, 1); // the grid is laid out from the 1st, as in onDraw

                                int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
                                // Inverse of the placement in onDraw. Example: a month starting
                                // Wednesday (DAY_OF_WEEK 4), row 1, column 2 gives 2+2+0−3 = 1; a
                                // Sunday-start month (1) is pushed down one row, so row 1, column
                                // 6 gives 8−7−0 = 1.
                                day = clickedColumn+2 + ((clickedRow - 1 - (dayOfTheWeek == 1 ? 1 : 0))*7) - (dayOfTheWeek-1);
                                int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                                // Blank cells before the 1st or after the last day fall outside
                                // 1..lastDayOfMonth and return false without opening anything.
                                if((day > 0) && (day <= lastDayOfMonth)) {
                                    Log.d(TAG, "row=" + Integer.toString(clickedRow) + " column=" + Integer.toString(clickedColumn) + " day=" + Integer.toString(day) + " month=" + Integer.toString(month) + " year=" + Integer.toString(year));

                                    Intent intent = new Intent(final_context, DayList.class);
                                    intent.putExtra("logged_in", logged_in);
                                    intent.putExtra("livello", livello);
                                    intent.putExtra("id", id);
                                    intent.putExtra("nickname", nickname);
                                    intent.putExtra("day", day);
                                    intent.putExtra("month", month);
                                    intent.putExtra("year", year);
                                    intent.putExtra("serverAddress", serverAddress);
                                    final_context.startActivity(intent);
                                    return true;
                                }
                            }
                        }
                        return false;

                    default:
                        return false; //other actions are not handled
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height follow the same rule, so the view fills whatever its parent offers.
        setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
    }

    private int measure(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // UNSPECIFIED gets a fixed 200 px. Both EXACTLY and AT_MOST take the full offered size.
        if(specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String[] dayNames = {"lunedì","martedì","mercoledì","giovedì","venerdì","sabato","domenica"};
    	PointF[][] rect = new PointF[7][7];

		int width = canvas.getWidth();
		int height = canvas.getHeight();
        
        // An empty canvas draws nothing and skips the toolbar read and all layout.
        if(0 == width) return;
		if(0 == height) return;
        
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
 
        // Records the toolbar height in toolbarHeight and subtracts it in one step; all vertical
        // layout below uses the reduced height.
        height -= toolbarHeight = toolbar.getHeight();

        pTopLeft.set(0.0f,0.0f);
        pBottomRight.set((float) width, (float) height);
        pScreenCenter.set((pTopLeft.x + pBottomRight.x) / 2.0f, (pTopLeft.y + pBottomRight.y) / 2.0f);

        // The shorter side holds nine cells: seven for the grid and one margin on each side, with
        // the longer side centring the grid. Example: 900 by 1600 gives cellWidth 100, xMargin 100
        // and yMargin (1600 − 700) / 2 = 450, so rows 0–6 span y 450 to 1150.
        if(width<=height) {
            cellWidth = ((float) width) / 9.0f;
            float sectionHeight = cellWidth * 7;
            yMargin = (height - sectionHeight) / 2.0f;
            xMargin = cellWidth;
        }
        else {
            cellWidth = ((float) height) / 9.0f;
            float sectionWidth = cellWidth * 7;
            xMargin = (width - sectionWidth) / 2.0f;
            yMargin = cellWidth;
        }
        cellWidthHalf = cellWidth/2.0f;

        // centres of the 7x7 cells: row 0 holds the week day names
        for(int i=0;i<7;i++)
            for(int j=0;j<7;j++)
                rect[i][j] = new PointF(xMargin+cellWidthHalf+j*cellWidth, yMargin+cellWidthHalf+i*cellWidth);

        // Frame inset 5 px from the edges of the area left after the toolbar.
        canvas.drawLine(5,5,width-5,                5, paintGrid);
        canvas.drawLine(width-5,5,                  width-5,height-5, paintGrid);
        canvas.drawLine(width-5,height-5,5,         height-5, paintGrid);
        canvas.drawLine(5,height-5,5,               5, paintGrid);

        // Horizontal lines at the top of rows 1–6 and vertical lines at the left of columns 0–6
        // cover only the day rows; the two lines after close the bottom and right sides, leaving
        // the header row unboxed.
        for(int i=1;i<7;i++)
            canvas.drawLine(rect[i][0].x-cellWidthHalf,       rect[i][0].y-cellWidthHalf,   rect[i][6].x+cellWidthHalf,  rect[i][6].y-cellWidthHalf, paintGrid);
        for(int i=0;i<7;i++)
            canvas.drawLine(rect[1][i].x-cellWidthHalf,         rect[1][i].y-cellWidthHalf,     rect[6][i].x-cellWidthHalf,     rect[6][i].y+cellWidthHalf, paintGrid);

        canvas.drawLine(rect[6][0].x-cellWidthHalf,   rect[6][0].y+cellWidthHalf,    rect[6][6].x+cellWidthHalf,     rect[6][0].y+cellWidthHalf,    paintGrid);
        canvas.drawLine(rect[1][6].x+cellWidthHalf,   rect[1][6].y-cellWidthHalf,    rect[6][6].x+cellWidthHalf,     rect[6][6].y+cellWidthHalf, paintGrid);

        int difference = index - 500;

        // Cloning keeps rightNow untouched while the page offset and the later day-by-day steps
        // are applied.
        cal = (Calendar) rightNow.clone();
        cal.add(Calendar.MONTH, difference);

        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        String currentMonthString = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        paintGrid.setTextSize(Math.min(width,height)*0.05f);
        // Title baseline sits at 90% of yMargin, just above the header row, centred horizontally.
        canvas.drawText(currentMonthString + " " + year, pScreenCenter.x, yMargin*0.9f, paintGrid);

        paintWeekDays.setTextSize(cellWidth*0.3f);
        paintWeekDaysSunday.setTextSize(cellWidth*0.3f);
        paintDays.setTextSize(cellWidth*0.3f);
        paintDaysSunday.setTextSize(cellWidth*0.3f);
        paintToday.setTextSize(cellWidth*0.3f);

        // Moving to the 1st makes DAY_OF_WEEK give the weekday the month starts on, which drives
        // all cell placement below.
        cal.set(year, month, 1);

        int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK); // ottengo il giorno della settimana (lun, mar, mer...)
        int firstDayOfTheWeek = Calendar.MONDAY; // the grid is Monday-first in every locale
        int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        for(int labelN=1;labelN<=lastDayOfMonth;labelN++){
            // Turns the day number into a cell. Example, Wednesday start (4): day 1 has bias 3, so
            // row 1, column 2; day 5 has bias 7, row 1, column 6 (Sunday); day 6 has bias 8, row
            // 2, column 0. A Sunday start (1) gives day 1 bias 0, floor(−1/7) = −1, plus the extra
            // row, so row 1.
            int bias = labelN + dayOfTheWeek - 2;
            int grid_y = (int)(Math.floor((((double)bias)-1.0)/7.0))+1 + ((dayOfTheWeek == 1)?1:0);
            int grid_x = (bias-1)%7;
            // Java's remainder keeps the sign of the dividend, so bias 0 gives −1, folded here to
            // column 6.
            if(grid_x < 0) grid_x = 7 + grid_x;

            // A page with no entry in map draws plain day numbers only.
            List<ShiftInMonth> actualMonth = map.get(index);

            if(actualMonth != null) {
                int todayStatus = -1;
                int tomorrowStatus = -1;
                int afterTomorrowStatus = -1;
                // Stays true only while every shift on this day reports full; it matters only when
                // at least one status flag gets set.
                boolean full = true;
                // Repeated statuses collapse into one flag each, and statuses other than 0, 1 and
                // 2 are ignored.
                for(int ii=0;ii<actualMonth.size();ii++) {
                    if(actualMonth.get(ii).GetDay() == labelN) {
                        if(!actualMonth.get(ii).GetFull()) full = false;

                        int status = actualMonth.get(ii).GetStatus();
                        switch(status) {
                            case 0: todayStatus = 0; break;
                            case 1: tomorrowStatus = 1; break;
                            case 2: afterTomorrowStatus = 2; break;
                        }
                    }
                }
                // Reset for each day because the previous day's boxes shrank it. Example with
                // half-width 45: all three statuses give green 45, yellow 30, red 15; green with
                // just one other gives 45 then 22.5; yellow and red alone give 45 and 22.5.
                rectHalfWidth = cellWidthHalf;

                // nested boxes: green, then yellow, then red, each smaller than the previous one
                if(todayStatus == 0) {
                    paintBox.setColor(Color.GREEN);
                    canvas.drawRect(rect[grid_y][grid_x].x - rectHalfWidth, rect[grid_y][grid_x].y - rectHalfWidth, rect[grid_y][grid_x].x + rectHalfWidth, rect[grid_y][grid_x].y + rectHalfWidth, paintBox);

                    if((tomorrowStatus == 1) && (afterTomorrowStatus == 2))
                        rectHalfWidth *= 2.0f/3.0f;
                    else {
                        if((tomorrowStatus == 1) || (afterTomorrowStatus == 2))
                            rectHalfWidth *= 0.5;
                    }
                }
                if(tomorrowStatus == 1) {
                    paintBox.setColor(Color.YELLOW);
                    canvas.drawRect(rect[grid_y][grid_x].x - rectHalfWidth, rect[grid_y][grid_x].y - rectHalfWidth, rect[grid_y][grid_x].x + rectHalfWidth, rect[grid_y][grid_x].y + rectHalfWidth, paintBox);
                    rectHalfWidth *= 0.5;
                }
                if(afterTomorrowStatus == 2) {
                    paintBox.setColor(Color.RED);
                    canvas.drawRect(rect[grid_y][grid_x].x - rectHalfWidth, rect[grid_y][grid_x].y - rectHalfWidth, rect[grid_y][grid_x].x + rectHalfWidth, rect[grid_y][grid_x].y + rectHalfWidth, paintBox);
                }
                // A blue cross from corner to corner over the whole cell marks a day that has at
                // least one box and only full shifts.
                if(((todayStatus == 0) || (tomorrowStatus == 1) || (afterTomorrowStatus == 2)) && full) {
                    canvas.drawLine(rect[grid_y][grid_x].x - cellWidthHalf, rect[grid_y][grid_x].y - cellWidthHalf, rect[grid_y][grid_x].x + cellWidthHalf, rect[grid_y][grid_x].y + cellWidthHalf, paintToday);
                    canvas.drawLine(rect[grid_y][grid_x].x - cellWidthHalf, rect[grid_y][grid_x].y + cellWidthHalf, rect[grid_y][grid_x].x + cellWidthHalf, rect[grid_y][grid_x].y - cellWidthHalf, paintToday);
                }
            }

            // Compares the system date with the fields year and month, which only the touch
            // handler assigns, and with the loop's day number.
            if((currentYear == this.year) && (currentMonth == this.month) && (currentDay == labelN))
                canvas.drawCircle(rect[grid_y][grid_x].x,rect[grid_y][grid_x].y,cellWidthHalf,paintToday);

            // Column 6 is Sunday in this Monday-first grid, so its number is drawn in red.
            if(grid_x == 6)
                drawTextCentred(canvas, paintDaysSunday, Integer.toString(labelN), rect[grid_y][grid_x].x, rect[grid_y][grid_x].y);
            else
                drawTextCentred(canvas, paintDays, Integer.toString(labelN), rect[grid_y][grid_x].x, rect[grid_y][grid_x].y);
        }

        for(int i=0;i<7;i++) {
            // Slot for this weekday, counted from the grid's first day, Monday, and wrapped
            // into 0..6. Example: with Monday as first day (2), a month starting Wednesday (4)
            // puts its first name in slot 2. The loop walks seven consecutive days from the 1st,
            // so every slot gets a localized short name.
            int n = i + dayOfTheWeek - firstDayOfTheWeek;
            if(n >= 7) n -= 7;
            if(n < 0) n += 7;

            dayNames[n] = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            cal.add(Calendar.DATE, 1);
        }
        // Slots 0–5 are drawn in grey and slot 6, Sunday, in dark red, each lowered a quarter cell
        // below the header cell's centre.
        for(int i=0;i<6;i++)
            canvas.drawText(dayNames[i], rect[0][i].x,rect[0][i].y+ cellWidthHalf*0.5f,paintWeekDays);

        canvas.drawText(dayNames[6],rect[0][6].x,rect[0][6].y+ cellWidthHalf*0.5f,paintWeekDaysSunday);

        canvas.save();
    }

    public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
        // The bounds are measured from the baseline origin with the top negative, so subtracting
        // their centre puts the visual centre of the text at (cx, cy) whatever its width or
        // height.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            scaleInProgress = true;
            // The factor accumulates multiplicatively and is clamped to 0.1–5.0; for example 4.0
            // followed by a pinch of 2.0 gives 8, held at 5.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            invalidate();
            return true;
        }
    }
}
