/*
 * Draws a line chart of up to a week of report sums, with a value ruler on the left and day labels
 * along the bottom. setReportItems parses each item's sum text into its sumFloat, takes the
 * largest value as the top of the scale and asks for a redraw. onDraw then reads that list and
 * maxValue to place the points. All offsets are fixed pixel numbers and are not scaled to the
 * screen.
 */
package com.zennelio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zennelio.app.data.ReportValue;

import java.util.ArrayList;
import java.util.List;

public class WeeklyReportingView extends View {

	public static final int[] COLORS = { Color.GREEN, Color.BLACK, Color.BLUE, Color.RED, Color.YELLOW, Color.MAGENTA, Color.CYAN };
	/**
	 * These are fallback x-axis labels: slot i shows DAYS[i] only when fewer than i+1 items were
	 * given, and otherwise shows that item's date.
	 */
	public static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat" };

	private float maxValue = 100;	// Top value in the graph
	private int steps = 10;			// Ruler steps
	private Paint linePaint;

	private TextPaint textPaint;
	private float mTextWidth;
	private float mTextHeight;

	/**
	 * Starts empty, so a draw before setReportItems shows only the axes and the DAYS labels.
	 */
	private List<ReportValue> items = new ArrayList<ReportValue>();

	public WeeklyReportingView(Context context) {
		super(context);
		init(null, 0);
	}

	public WeeklyReportingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public WeeklyReportingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.blue));
		linePaint.setStrokeWidth(2);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setPathEffect(new CornerPathEffect(50));
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
	}

	/**
	 * Keeps the given list itself, so later changes to it show on the next draw. An item whose sum
	 * fails to parse keeps its previous sumFloat and does not count toward the maximum. For
	 * example, sums "20", "abc" and "50" give maxValue 50.
	 */
	public void setReportItems(List<ReportValue> items) {
		this.items = items;
		float max = 0;
		for (ReportValue report : items) {
			try {
				float sum = Float.parseFloat(report.sum);
				if (sum > max)
					max = sum;
				report.sumFloat = sum;
			} catch (Exception e) {
			}
		}
		// Replaces the default of 100 even when the result is 0, as it is for an empty list.
		maxValue = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		float w = getWidth();
		float h = getHeight();

		// Adjust for the labels
		float graphWidth = w - 130;
		// The bottom 40 px are left for the day labels, and graphWidth leaves 130 px for the ruler
		// and margins.
		float graphHeight = h - 40;

		linePaint.setColor(getResources().getColor(R.color.blue));
		Path path = new Path();
		// The path starts at the foot of the ruler (x 70) on the baseline, so the line rises from
		// the axis to the first point.
		path.moveTo(70, graphHeight);
		for (int i = 0; i < items.size(); i++) {
			// Values are scaled against 110% of the largest sum, so the highest point sits below
			// the top edge; if every sum is 0 or none parsed, maxValue is 0 and the line stays on
			// the baseline.
			float newY = maxValue > 0 ? graphHeight - (items.get(i).sumFloat / (maxValue * 1.1f)) * graphHeight : graphHeight;
			// Each item sits in the middle of an equal slot, with slots starting at x 100. For
			// example, with graphWidth 700 and 7 items each slot is 100 px wide, so item 0 is at x
			// 150 and item 6 at x 750.
			float newX = 100 + (graphWidth / items.size()) * (i + .5f);
			path.lineTo(newX, newY);
		}
		// The line ends on the baseline at the right edge of the view.
		path.lineTo(w, graphHeight);
		canvas.drawPath(path, linePaint);

		// Draw the left vertical line
		linePaint.setColor(getResources().getColor(R.color.blue));
		canvas.drawLine(70, 0, 70, graphHeight, linePaint);

		// Draw the Y labels
		textPaint.setColor(getResources().getColor(R.color.text_grey));
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setTextSize(18);
		for (int i = 0; i < steps; i++) {
			// Ticks are spread over the full view height in steps+1 gaps. With h 440 and 10 steps
			// they fall every 40 px, from 40 down to 400.
			float place = ((h / (steps + 1)) * (i + 1));
			// Labels count down from maxValue in steps of maxValue/steps, cut to an int. For
			// maxValue 50 they read R50, R45, ... R5, so 0 is never labelled.
			String text = "R" + (int) (maxValue - (maxValue / steps) * i);
			canvas.drawLine(60, place, 70, place, linePaint);
			Rect rect = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), rect);
			// rect.top minus rect.bottom is the negative text height, so subtracting half of it
			// moves the baseline down to centre the text on the tick. The text is then raised 5
			// px. It is right-aligned at x 58, just left of the tick, which starts at 60.
			canvas.drawText(text, 58, place - ((rect.top - rect.bottom) / 2) - 5, textPaint);
		}

		// Draw the X labels
		linePaint.setColor(getResources().getColor(R.color.text_grey));
		canvas.drawLine(40, graphHeight, w, graphHeight, linePaint);
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < DAYS.length; i++) {
			// Slots are based on DAYS.length (7), not on items.size(), so labels sit under the
			// points only when there are exactly seven items.
			float place = 100 + (graphWidth / DAYS.length) * (i + .5f);
			String text = DAYS[i];
			if (items.size() > i)
				text = items.get(i).date;
			canvas.drawLine(place, graphHeight, place, graphHeight + 5, linePaint);
			canvas.drawText(text, place, graphHeight + 15, textPaint);
		}

	}

}
