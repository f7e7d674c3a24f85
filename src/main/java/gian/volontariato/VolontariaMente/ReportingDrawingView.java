/*
 * Draws a vertically scrollable yearly table of hours: a title with the year, a header of month
 * names plus a total, one row per entry of the list stored in map under index with its twelve
 * monthly values and row total, then a row of per-month sums and the grand total. year, map, index
 * and toolbar are read by onDraw, and toolbar must be assigned before the first draw with a
 * nonzero size because its height is taken off the drawing area. The touch listener changes
 * yOffset, which onDraw adds to every y coordinate, and onDraw records lastY, which the listener
 * uses to bound the scrolling.
 */
package gian.volontariato.VolontariaMente;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class ReportingDrawingView extends View {

	private final static String TAG = "Volontari@Mente";
	Context final_context;
	long logged_in;
	int id;		// user id del volontario
	int livello;// livello del volontario
	String nickname;
	String connectionError;

	Toolbar toolbar;
    public int toolbarHeight;

	Calendar rightNow;
	int year;
	int month;
	int day;
	/**
	 * onDraw shows only the list stored under the key equal to index; with index still at -1, only
	 * the title is drawn unless a list was put under -1.
	 */
	HashMap<Integer,List<TotalHoursInYear>> map = new HashMap<>();
	public int index = -1;      // index nella list<year> dell'oggetto totalHours*
	static int localIndex = -1;

	float yMargin;				// y posizione iniziale
	float xMargin;				// x posizione iniziale
	float dx = 0;				// dimensione x view
	float dy = 0;				// dimensione y view
	/**
	 * Content-space y of the totals row from the last full draw. The listener keeps yOffset within
	 * [dy - lastY, 0]: with dy 1000 and lastY 1600 it ranges from -600 to 0, while if lastY is
	 * below dy both bounds end at 0 and the table cannot scroll.
	 */
	float lastY = 0;			// posizione estremo inferiore della vista

    PointF pTopLeft = new PointF();
    PointF pBottomRight = new PointF();
    PointF pScreenCenter = new PointF();

    float StartPosX;			// posizione x al touch down
    float StartPosY;            // posizione y al touch down
    float xOffset = 0;          // offset da aggiungere su x
    float yOffset = 0;          // offset da aggiungere su y

	float cellWidth;
	float cellWidthHalf;
	float rectHalfWidth;

	long actionDownTime = 0;
	String serverAddress = "";

	// paints with associated properties
	private Paint paintTitle;
    private Paint paintHours;
    private Paint paintZeros;
    private Paint paintMonths;
    private final Rect textBounds = new Rect();

	public ReportingDrawingView(Context context) {
		super(context);
		final_context = context;
		initReportingDrawingView();
	}

	public ReportingDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final_context = context;
		initReportingDrawingView();
	}

	public ReportingDrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final_context = context;
		initReportingDrawingView();
	}

	/**
	 * Text sizes are not set here because they depend on the view size and are recomputed on every
	 * onDraw.
	 */
	protected void initReportingDrawingView() {
        paintTitle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintTitle.setColor(Color.BLACK);
        paintTitle.setStrokeWidth(1.0f);
        paintTitle.setStyle(Paint.Style.FILL_AND_STROKE);
        paintTitle.setTextAlign(Paint.Align.CENTER);

        paintHours = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHours.setColor(Color.BLACK);
        paintHours.setStrokeWidth(1.0f);
        paintHours.setStyle(Paint.Style.FILL_AND_STROKE);
        paintHours.setTextAlign(Paint.Align.LEFT);

        paintZeros = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintZeros.setColor(Color.rgb(100, 100, 100));
        paintZeros.setStrokeWidth(1.0f);
        paintZeros.setStyle(Paint.Style.FILL_AND_STROKE);
        paintZeros.setTextAlign(Paint.Align.LEFT);

        paintMonths = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintMonths.setColor(Color.rgb(127, 127, 127));
        paintMonths.setStrokeWidth(1.0f);
        paintMonths.setStyle(Paint.Style.FILL_AND_STROKE);
        paintMonths.setTextAlign(Paint.Align.LEFT);
        paintMonths.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

		this.setFocusable(true);

		// vertical scrolling; a double tap resets the offsets
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						// Two ACTION_DOWN events less than 500 ms apart by event time count as a
						// double tap. actionDownTime is updated in both branches, so each further
						// quick tap also resets.
						if (event.getEventTime() - actionDownTime < 500) {
							// this is a double click: reset offsets
							xOffset = 0;
							yOffset = 0;
							actionDownTime = event.getEventTime();
							invalidate();
							return true;
						} else {
							actionDownTime = event.getEventTime();
						}

						// The touch-down point is the reference from which ACTION_MOVE measures
						// its first delta.
						float X = event.getX();
						float Y = event.getY();
						StartPosX = X;
						StartPosY = Y;

						return true;
					}

					case MotionEvent.ACTION_MOVE:
						// Samples batched into this move event are replayed in order. Each adds
						// its delta from the previous point, so the total shift equals the
						// distance travelled since the last recorded position.
						final int historySize = event.getHistorySize();
						for (int i = 0; i < historySize; i++) {
							float rawX = event.getHistoricalX(i);
							float rawY = event.getHistoricalY(i);
							// A sample that moved more horizontally than vertically ends the
							// handling with false; offsets already applied from earlier samples
							// are kept, and the start point is not advanced.
							if (Math.abs(rawY - StartPosY) < Math.abs(rawX - StartPosX)) {
								return false;
							}
							xOffset = xOffset + (rawX - StartPosX);
							yOffset = yOffset + (rawY - StartPosY);

							// consistency checks on yOffset
							yOffset = Math.max(-lastY + dy, yOffset);
							yOffset = Math.min(0, yOffset);

							StartPosX = rawX;
							StartPosY = rawY;

							invalidate();
						}

						// The event's current position is handled after its history, with the same
						// direction test and clamping.
						float rawX = event.getX();
						float rawY = event.getY();
						if (Math.abs(rawY - StartPosY) < Math.abs(rawX - StartPosX)) {
							return false;
						}
						xOffset = xOffset + (rawX - StartPosX);
						yOffset = yOffset + (rawY - StartPosY);

						// consistency checks on yOffset
						yOffset = Math.max(-lastY + dy, yOffset);
						yOffset = Math.min(0, yOffset);

						StartPosX = rawX;
						StartPosY = rawY;

						invalidate();
						return true;

					default:
						break;
				}
				return false;

			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
	}

	/**
	 * UNSPECIFIED yields 200 px; AT_MOST and EXACTLY both yield the full size offered by the
	 * parent.
	 */
	private int measure(int measureSpec) {
		int result;
		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.UNSPECIFIED) {
			// Return a default size of 200 if no bounds are specified.
			result = 200;
		} else {
			// As you want to fill the available space
			// always return the full available bounds.
			result = specSize;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		dx = canvas.getWidth();
		dy = canvas.getHeight();
		// A zero width or height skips drawing, so lastY keeps its previous value.
		if ((dx == 0) || (dy == 0))
			return;

        toolbarHeight = toolbar.getHeight();
        dy = dy - toolbarHeight;
        pTopLeft.set(0, 0);
        pBottomRight.set(dx, dy);
        pScreenCenter.set((pTopLeft.x + pBottomRight.x) / 2, (pTopLeft.y + pBottomRight.y) / 2);

		// yMargin is both the title's y and the row spacing. Portrait example: dx 900, dy 1600
		// gives cellWidth 100 and yMargin (1600 - 700) / 2 = 450. Landscape example: dx 1600, dy
		// 900 gives cellWidth 100 and yMargin 100.
		if (dy >= dx) {
            // suppongo di avere a disposizione uno schermo piu' alto che largo
			cellWidth = dx / 9;
			cellWidthHalf = cellWidth / 2;
			xMargin = dx / 9;
			yMargin = (dy - 7 * cellWidth) / 2;
        } else {
            // suppongo di avere a disposizione uno schermo piu' largo che alto
			cellWidth = dy / 9;
			cellWidthHalf = cellWidth / 2;
			yMargin = dy / 9;
			xMargin = (dx - 7 * cellWidth) / 2;
		}

        // Text scales with the shorter side: with 900 it is 45 for title and hours, 27 for zeros
        // and 36 for month names.
        paintTitle.setTextSize(Math.min(dx,dy) * 0.05f);
        paintHours.setTextSize(Math.min(dx, dy) * 0.05f);
        paintZeros.setTextSize(Math.min(dx, dy) * 0.03f);
        paintMonths.setTextSize(Math.min(dx, dy) * 0.04f);

        // draw Title
		canvas.drawText(getResources().getString(R.string.ore_effettuate) + Integer.toString(year), pScreenCenter.x, yMargin + yOffset, paintTitle);

		// check the index
		List<TotalHoursInYear> lhy = map.get(index);
		// Without a list for index, only the title is drawn and lastY is not updated.
		if (lhy == null) {
			return;
		}

		// The name column starts at dx/20 and is 3dx/20 wide, each month column is dx/20 wide, and
		// the total column sits a further dx/40 to the right. With dx 1000, months start at x 200,
		// 250 and so on up to 750, and the total is at 825.
		float yPos = 2*yMargin;          // position y for lines
        final String[] mesi = getResources().getStringArray(R.array.mesi);
        float xPos = dx/20 + 3.0f*dx/20;
        // draw months
        for (int mese = 0; mese < 12; mese++) {
            canvas.drawText(mesi[mese], xPos, yPos + yOffset, paintMonths);
            xPos = xPos + dx / 20.0f;
        }
        // draw Totale
        xPos = xPos + (dx / 40);
        canvas.drawText(getResources().getString(R.string.totale), xPos, yPos + yOffset, paintMonths);

        yPos = yPos + yMargin;
		// draw users' names, hours and totals
		float[] hoursMonth = new float[12];
        // hoursMonth accumulates the column sums over all rows for the final totals row.
        for (int mese = 0; mese < 12; mese++) {
            hoursMonth[mese] = 0.0f;
        }
		ListIterator<TotalHoursInYear> hit = lhy.listIterator();
		while (hit.hasNext()) {
			TotalHoursInYear h = hit.next();

			// draw the name
			xPos = dx / 20;
            canvas.drawText(h.GetName(), xPos, yPos + yOffset, paintHours);
            xPos = xPos + 3.0f*dx/20;

			// init
			float total = 0.0f;
            // Zero values use the smaller grey paintZeros so non-zero hours stand out; "%.0f"
            // rounds each value to whole hours for display, while the sums keep the unrounded
            // values.
            for (int mese = 0; mese < 12; mese++) {
                // draw hours for each month
                if (h.GetHours(mese) == 0) {
                    canvas.drawText(String.format("%.0f", h.GetHours(mese)), xPos, yPos + yOffset, paintZeros);
                } else {
                    canvas.drawText(String.format("%.0f", h.GetHours(mese)), xPos, yPos + yOffset, paintHours);
                }

				// row total and monthly totals
				total = (float) (total + h.GetHours(mese));
				hoursMonth[mese] = (float) (hoursMonth[mese] + h.GetHours(mese));

                xPos = xPos + dx / 20.0f;
			}

			// draw row totals
            xPos = xPos + (dx / 40);
			if (total == 0.0f) {
                canvas.drawText(String.format("%.0f", total), xPos, yPos + yOffset, paintZeros);
            } else {
                canvas.drawText(String.format("%.0f", total), xPos, yPos + yOffset, paintHours);
            }

			// Each row moves down by one yMargin; the totals row is drawn at the y reached after
			// the last row.
			yPos = yPos + yMargin;
		}
        // draw Totale string
        xPos = dx / 20;
        canvas.drawText(getResources().getString(R.string.totale), xPos, yPos + yOffset, paintHours);
        xPos = xPos + 3.0f*dx/20;

        // draw totals for each month
		float yearTotal = 0.0f;
        // The year total is summed from the column sums, so it equals the sum of all row totals.
        for (int mese = 0; mese < 12; mese++) {
            if (hoursMonth[mese] == 0) {
                canvas.drawText(String.format("%.0f", hoursMonth[mese]), xPos, yPos + yOffset, paintZeros);
            } else {
                canvas.drawText(String.format("%.0f", hoursMonth[mese]), xPos, yPos + yOffset, paintHours);
            }

			yearTotal = yearTotal + hoursMonth[mese];
            xPos = xPos + dx / 20.0f;
		}

        xPos = xPos + (dx / 40);
		if (yearTotal == 0.0f) {
            canvas.drawText(String.format("%.0f", yearTotal), xPos, yPos + yOffset, paintZeros);
        } else {
            canvas.drawText(String.format("%.0f", yearTotal), xPos, yPos + yOffset, paintHours);
        }

		// Stored without yOffset so the listener's bound is independent of the current scroll.
		lastY = yPos;
	}

	/**
	 * getTextBounds measures the glyphs relative to the baseline, so subtracting the bounds' exact
	 * centre places the text's visual centre at (cx, cy) on both axes.
	 */
	public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
		paint.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
	}

}
