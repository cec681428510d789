// Stand-in for the apphi Android framework library: only the members this project calls.
package apphi.framework.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view over the camera preview: shades all but its frame rect and draws marks at the frame's
 * corners, which can blink.
 */
public class MaskView extends View {
	private Rect frameRect;
	private final Paint shadePaint = new Paint(), cornerPaint = new Paint();
	private boolean cornersShown = true;
	private Runnable twinkle;

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadePaint.setColor(0x99000000);
		cornerPaint.setColor(Color.GREEN);
		cornerPaint.setStrokeWidth(6);
	}

	public void setFrameRect(Rect rect) {
		frameRect = rect;
		invalidate();
	}

	public Rect getFrameRect() {
		return frameRect;
	}

	public void setCornerPaintColor(int color) {
		cornerPaint.setColor(color);
		invalidate();
	}

	/** Blinks the corner marks every ms milliseconds until stopTwinkleCorner. */
	public void twinkleCorner(final int ms) {
		stopTwinkleCorner();
		twinkle = new Runnable() {
			@Override
			public void run() {
				cornersShown = !cornersShown;
				invalidate();
				postDelayed(this, ms);
			}
		};
		postDelayed(twinkle, ms);
	}

	public void stopTwinkleCorner() {
		if (twinkle != null) {
			removeCallbacks(twinkle);
			twinkle = null;
		}
		cornersShown = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (frameRect == null) {
			return;
		}
		Rect r = frameRect;
		int w = getWidth(), h = getHeight();
		canvas.drawRect(0, 0, w, r.top, shadePaint);
		canvas.drawRect(0, r.bottom, w, h, shadePaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, shadePaint);
		if (cornersShown) {
			int l = Math.min(r.width(), r.height()) / 8;
			int[][] corners = {{r.left, r.top, 1, 1}, {r.right, r.top, -1, 1},
					{r.left, r.bottom, 1, -1}, {r.right, r.bottom, -1, -1}};
			for (int[] c : corners) {
				canvas.drawLine(c[0], c[1], c[0] + c[2] * l, c[1], cornerPaint);
				canvas.drawLine(c[0], c[1], c[0], c[1] + c[3] * l, cornerPaint);
			}
		}
	}
}
