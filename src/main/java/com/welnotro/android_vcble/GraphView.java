/*
 * Draws the shared DataProcessor and turns touches into changes of it. In overview mode (1) a
 * press or drag moves the processor's centre location, broadcasts the change and locks the pager
 * until release. In detail mode (0) a pinch sets how many points are shown, a single tap selects a
 * point and a double tap clears the selection. dp must be assigned before touches arrive; drawing
 * skips a null dp.
 */
package com.welnotro.android_vcble;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class GraphView extends View {
	int width= 0;
	int height = 0;
	int graphMode = 1;   // 0=detail 1=overview
	public DataProcessor dp = null;
	
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Set up touch detector
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		    @Override
		    public boolean onScale(ScaleGestureDetector detector) {
		        // Dividing by the detector's factor makes spreading the fingers shrink
		        // scaleFactor. Clamped to 0.1–1.0, this gives dp.count from 10 to 100: for example
		        // 1.0 / 1.25 = 0.8 gives a count of 80.
		        scaleFactor /= detector.getScaleFactor();

		        // Don't let the object get too small or too large.
		        scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 1.0f));

		        Log.i("Scale", "Scale factor is: " + scaleFactor);
		        
		        dp.count = (int)(100*scaleFactor);
		        
				// Send a message so the fragment knows the processor has changed
		        DataActivity act = (DataActivity) (getContext());
				// Lets GraphFragment refresh its labels and redraw both graphs for the new count.
				Intent intent = new Intent("dataProcessorChangedNotification");
				LocalBroadcastManager.getInstance(act).sendBroadcast(intent);

			    return true;
		    }
		});
		
		tapDetector = new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {
			@Override
		    public boolean onDoubleTap(MotionEvent e) {
				// -1 clears the selection; invalidate redraws only this view.
				dp.selectedIndex = -1;
				invalidate();
				return true;
			}
			@Override
		    public boolean onSingleTapConfirmed(MotionEvent e) {
				float loc = e.getX();
				// The processor maps the tap's x position in pixels to a selected index.
				dp.setSelectedIndex(loc);
				invalidate();
				return true;
			}
		});
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (dp != null)
		{
			Resources res = getResources();
			switch(graphMode)
			{
			case 0:
				dp.drawDetailToView(canvas, res);
				break;
			case 1:
				// The box is drawn after the graph so it appears on top.
				dp.drawGraphToView(canvas, res);
				dp.drawBoxToView(canvas, res);
				break;
			}
			
		}
	}

	// Method called when the view is resized
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = true;
		
		// Overview mode: the touch x position becomes the centre of the detail range.
		if (graphMode == 1)
		{
			// Let the translation function inspect the events.
			
			int action = MotionEventCompat.getActionMasked(ev);
	         
		    DataActivity act = (DataActivity) (getContext());
		    Intent intent;
		    
		    switch(action) {
		        case (MotionEvent.ACTION_DOWN) :
		            dp.centerLoc = ev.getX();
		    		intent = new Intent("dataProcessorChangedNotification");
					LocalBroadcastManager.getInstance(act).sendBroadcast(intent);
					// Disabling the pager keeps a horizontal drag from turning the page. It is
					// re-enabled on up, cancel or outside.
					act.setPagerEnabled(false);
		            break;
		        case (MotionEvent.ACTION_MOVE) :
		            dp.centerLoc = ev.getX();
		    		intent = new Intent("dataProcessorChangedNotification");
					LocalBroadcastManager.getInstance(act).sendBroadcast(intent);
		            break;
		        case (MotionEvent.ACTION_UP) :
		        	act.setPagerEnabled(true);
		            break;
		        case (MotionEvent.ACTION_CANCEL) :
		        	act.setPagerEnabled(true);
		            break;
		        case (MotionEvent.ACTION_OUTSIDE) :
		        	act.setPagerEnabled(true);
		            break;
		        default :
		        	result = false;
		    }      
		}
		else
		{   // Detail view
			// The tap detector is asked first, and the scale detector sees the event only when tap
			// detection does not consume it.
			if (!tapDetector.onTouchEvent(ev))     // if the tap detector didn't consume it, then check with 
				result = scaleDetector.onTouchEvent(ev);   // scaleDetector
		}
	    return result;
	}
	


	/**
	 * Kept across gestures, so each pinch continues from the previous zoom.
	 */
	private float scaleFactor = 1.f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;
    
}
