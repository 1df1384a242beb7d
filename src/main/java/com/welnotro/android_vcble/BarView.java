/*
 * Draws a horizontal bar as a dark grey rectangle that starts at the left edge, spans the fraction
 * of the view width held in percentage, and covers the full height. Nothing in this class calls
 * invalidate, so whoever changes the field must trigger the redraw.
 */
package com.welnotro.android_vcble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BarView extends View {

    /**
     * Fraction of the width to fill, where 1 means full width; at the default 0 the rectangle has
     * no width.
     */
    double percentage=0;

    public BarView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
    
	@Override
	protected void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		Path path = new Path();
		path.moveTo(0, 0);
		// Example: a width of 400 and a percentage of 0.25 put the right edge at x=100.
		path.lineTo((float)(width*percentage), 0);
		path.lineTo((float)(width*percentage), height);
		path.lineTo(0,height);
		path.lineTo(0, 0);
		 
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setARGB(255,64,64,64);
		paint.setStrokeWidth(1.0f);
		
		canvas.drawPath(path, paint);	    
}
}
