package com.zennelio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zennelio.app.data.ReportValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily report chart: each item's share of the day's total as a slice of a ring, in COLORS order,
 * so the daily list's swatches match the slices.
 */
public class ReportingView extends View {

	public static final int[] COLORS = { Color.GREEN, Color.BLACK, Color.BLUE, Color.RED, Color.YELLOW, Color.MAGENTA, Color.CYAN };

	private Paint slicePaint;
	private List<ReportValue> items = new ArrayList<ReportValue>();
	private float total = 0;

	public ReportingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slicePaint = new Paint();
		slicePaint.setAntiAlias(true);
		slicePaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Parses each sum into sumFloat and adds it to the total; a sum that fails to parse counts as 0.
	 */
	public void setReportItems(List<ReportValue> items) {
		this.items = items;
		total = 0;
		for (ReportValue report : items) {
			try {
				report.sumFloat = Float.parseFloat(report.sum);
			} catch (Exception e) {
				report.sumFloat = 0;
			}
			total += report.sumFloat;
		}
		invalidate();
	}

	/** The sweep angle of an item's slice: its share of the total, of 360 degrees. */
	private float getSweep(int position) {
		return total > 0 ? items.get(position).sumFloat / total * 360f : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight()) - 20;
		RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		float start = -90;
		for (int i = 0; i < items.size(); i++) {
			float sweep = getSweep(i);
			slicePaint.setColor(COLORS[i % COLORS.length]);
			canvas.drawArc(oval, start, sweep, true, slicePaint);
			start += sweep;
		}
	}
}
