package com.zalvaria.wnotify.util.materialishprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A circular progress bar: an arc for the fraction done (0 to 1), or a turning arc while it
 * spins with no known progress.
 */
public class ProgressWheel extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int circleRadius = 40;
	private int barWidth = 4;
	private boolean linearProgress;
	private boolean spinning;
	private float progress;
	private float spinAngle;

	public ProgressWheel(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
	}

	public void setLinearProgress(boolean linearProgress) {
		this.linearProgress = linearProgress;
	}

	public void setBarColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setCircleRadius(int circleRadius) {
		this.circleRadius = circleRadius;
		invalidate();
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		invalidate();
	}

	/** Turns until a progress is set. */
	public void spin() {
		spinning = true;
		invalidate();
	}

	/** Stops spinning and shows the given fraction, 0 to 1. */
	public void setProgress(float progress) {
		spinning = false;
		this.progress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStrokeWidth(barWidth);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		RectF oval = new RectF(cx - circleRadius, cy - circleRadius, cx + circleRadius, cy + circleRadius);
		if (spinning) {
			canvas.drawArc(oval, spinAngle, 90, false, paint);
			spinAngle = (spinAngle + 10) % 360;
			postInvalidateDelayed(40);
		} else {
			// a linear bar grows steadily; otherwise the arc eases out towards the end
			float sweep = linearProgress ? progress : (float) Math.sqrt(progress);
			canvas.drawArc(oval, -90, sweep * 360, false, paint);
		}
	}
}
