/*
 * Draws and caches bitmaps that show an angle as a dashed arc from the top of a circle. Each has a
 * dot at the start and, for larger angles, a solid arrowhead at the end. init must run before
 * getAngleBitmap, since it sets the size, draw rectangle and paints. Later init calls are ignored,
 * so the first color stays. Each 10-degree step is drawn once and kept in a map that is never
 * emptied here.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorrevex.android.core.R;

import java.util.HashMap;
import java.util.Map;

public class AngleVisualizer {

	private static final int GRANULARITY = 10;
	
	private boolean inited = false;				 // Is common params inited?
	private int width = 0, height = 0;			 // Bitmap sizes in px
	private int radius = 0;
	private int delta;							 // How much pixels to skip top, left, bottom and right
	private RectF drawRect = null;
	private int thickness;
	private Paint paint = null;
	private Paint arrowPaint = null;
	private int color;

	private Map<Integer, Bitmap> cacheMap = new HashMap<Integer, Bitmap>();
	private Matrix rotateMat = new Matrix();
	private float[] linePts = new float[4];
	private float[] linePts2 = new float[4];
	
	public Bitmap getAngleBitmap(double angleRad) {
		// Round up to the granularity step so similar angles share a cached bitmap
		int angleDegree = (int)(angleRad * (180d / Math.PI) + GRANULARITY - 1);
		// Example: 0.5 rad is about 28.65 degrees; adding 9 and casting gives 37, and this
		// division and multiplication give 30.
		angleDegree /= GRANULARITY;
		angleDegree *= GRANULARITY;
		
		Bitmap res = cacheMap.get(angleDegree);
		if(res == null) {
			res = createAngleBitmap(angleDegree);
			cacheMap.put(angleDegree, res);
		}
		
		return res;
	}
	
	public void init(Context context, int color) {
		if(inited) return;
		
		width = height = context.getResources().getDimensionPixelSize(R.dimen.angle_image_size);
		delta = width / 10;
		thickness = context.getResources().getDimensionPixelSize(R.dimen.angle_line_width);
		this.color = color;
		// Example: a 100 px image gives delta 10, radius 40 and a draw rectangle from 10 to 90 on
		// both axes.
		radius = (width - delta * 2) / 2;
		
		drawRect = new RectF(delta, delta, width - delta, height - delta);
		paint = new Paint();
		paint.setColor(this.color);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(thickness);
		paint.setStyle(Paint.Style.STROKE);
		
		// Copied before the dash effect is set, so the arrowhead is solid while the arc is dashed.
		arrowPaint = new Paint(paint);
		paint.setPathEffect(new DashPathEffect(new float[]{thickness * 2, thickness * 2}, 0));
		
		inited = true;
	}
	
	private Bitmap createAngleBitmap(int angleDegree) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		
		Bitmap bmp = Bitmap.createBitmap(width, height, conf);
		Canvas canvas = new Canvas(bmp);
		
		// Android measures angles clockwise from three o'clock, so -90 starts the arc at the top.
		canvas.drawArc(drawRect, -90, angleDegree, false, paint);
		paint.setStrokeWidth(thickness * 2);
		canvas.drawPoint(drawRect.centerX(), drawRect.top, paint);

		// Angles of 10 degrees or less either way get no arrowhead. At 90 degrees the tip lies
		// radius px right of the center.
		if(angleDegree > GRANULARITY || angleDegree < -GRANULARITY) {
			float rangle = angleDegree / (180f / (float)Math.PI);
			float x = drawRect.centerX() + (float)Math.sin(rangle) * radius;
			float y = drawRect.centerY() - (float)Math.cos(rangle) * radius;
			
			drawArrow(arrowPaint, canvas, x, y, angleDegree);
		}
		
		// Restores the width that was doubled for the start dot, because later bitmaps reuse this
		// paint.
		paint.setStrokeWidth(thickness);
		
		return bmp;
	}
	
	private void drawArrow(Paint paint, Canvas canvas, float x, float y, float degAngle) {
		
		paint.setStyle(Paint.Style.STROKE);
		
		final int arrowHeadLength = thickness * 3;
		final float arrowHeadAngle = 30;
		final float cosA = 0.866f;
		final float sinA = 0.5f;
		
		float sign = (degAngle < 0) ? -1.0f : 1.0f;
		
		// With thickness 4 the head is 12 px. Before rotation, one stroke starts about (-10.4, +6)
		// from the tip and the other ends about (-6, +10.4).
		linePts[0] = x - arrowHeadLength * cosA * sign;
		linePts[1] = y + arrowHeadLength * sinA * sign;
		linePts[2] = x;
		linePts[3] = y;
		
		linePts2[0] = x;
		linePts2[1] = y;
		linePts2[2] = x - arrowHeadLength * sinA * sign;
		linePts2[3] = y + arrowHeadLength * cosA * sign;
		
		float centerX = x;
		float centerY = y;
		
		degAngle += (degAngle < 0) ? arrowHeadAngle * 2 : arrowHeadAngle;
		
		// Rotates both strokes around the tip by the angle plus 30, or plus 60 when negative.
		rotateMat.setRotate(degAngle, centerX, centerY);
		rotateMat.mapPoints(linePts);
		rotateMat.mapPoints(linePts2);
		
		canvas.drawLine(linePts[0], linePts[1], linePts[2], linePts[3], paint);
		canvas.drawLine(linePts2[0], linePts2[1], linePts2[2], linePts2[3], paint);
	}
}
