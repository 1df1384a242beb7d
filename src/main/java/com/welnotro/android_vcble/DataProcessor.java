/*
 * Buffers incoming readings, each a string map with "measurement", "display1" and "time" entries,
 * and draws them on Android canvases. addValueToArray throttles samples by wall-clock seconds,
 * resets or rejects when the measurement kind changes, caps the buffer at 1000 entries and keeps a
 * running min, max and sum of the parsed display1 values. drawGraphToView plots the whole buffer,
 * drawBoxToView outlines the window set by centerLoc and count, and drawDetailToView plots that
 * window with scaled axes, time labels and a highlighted point. setSelectedIndex only records a
 * tap position; the point is picked during the next drawDetailToView.
 */
package com.welnotro.android_vcble;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class DataProcessor {
    /**
     * Lower bound of the plotted values; starts at 0 and is only lowered, so it is never above 0.
     */
    double minValue = 0;
    /**
     * Starts at 1 and only rises, so maxValue - minValue is at least 1 even when every value is 0.
     */
    double maxValue = 1;
    double totalValue = 0;
    /**
     * Minimum whole seconds between accepted samples; a value below 1 is raised to 1 when checked.
     */
    int samplingRate = 1;
    /**
     * Largest parsed value, starting at 0 rather than 1, so unlike maxValue it is not held at 1 or
     * more.
     */
    double realMaxValue = 0;
    int minValueIndex = 0;
    int maxValueIndex = 0;
    /**
     * Wall-clock time of the last accepted sample; null lets the next sample through without
     * throttling.
     */
    GregorianCalendar lastValueTime;
    /**
     * Upper bound on points drawn per path; beyond it the draw loops skip entries.
     */
    static int maxSteps = 1000;
    /**
     * X pixel of the window centre, compared against the width of whichever canvas is being drawn.
     */
    double centerLoc;
    int selectedIndex = -1;
    /**
     * Window width in the units of the "time" field, which the drawing code treats as seconds (it
     * multiplies by 1000 for the calendar).
     */
    public int count = 100;
    /**
     * Set by setSelectedIndex and cleared at the end of drawDetailToView, so the nearest point is
     * searched once per tap.
     */
    boolean recalc = false;
    float clickedLocation = 0;

    /**
     * Entries read "measurement" as an int, "time" as a double and "display1" as a double or text
     * such as "OL".
     */
    ArrayList<HashMap<String,String>> valueArray = new ArrayList<HashMap<String,String>>();

	public DataProcessor(){
		maxValue = 1;
		realMaxValue = 0;
		minValue = 0;
		totalValue = 0;
		lastValueTime = null;
		selectedIndex = -1;
	}
	
    public boolean addValueToArray(HashMap<String,String> dict){
    	return addValueToArray(dict,false,false,false);
    }
    
	/**
	 * overrideTime skips the throttle; overrideMeasurement with nolimit false rejects a different
	 * measurement, and with nolimit true appends it without a reset; nolimit also lifts the
	 * 1000-entry cap. Returns true only when the sample was stored.
	 */
	public boolean addValueToArray(HashMap<String,String> dict,boolean overrideTime,boolean overrideMeasurement,boolean nolimit){
		GregorianCalendar tmpDate = new GregorianCalendar();
		
		if(overrideTime == false && lastValueTime != null)
		{
			if (samplingRate < 1)
			{
				samplingRate = 1;
			}
			// Both times are truncated to whole seconds, e.g. last at 10.9 s and now at 11.1 s
			// gives 11 - 10 = 1, which passes a rate of 1 after only 0.2 s.
			long tmpTsec = lastValueTime.getTimeInMillis() / 1000;
			long uptime = tmpDate.getTimeInMillis() / 1000;
			
			if (uptime - tmpTsec < samplingRate)
			{
				return false;
			}
		}
		
		if (valueArray.size() > 0)
		{
			// Only the first stored entry is compared; Integer.parseInt throws if either
			// "measurement" is missing or not an integer.
			int tmpMeas = Integer.parseInt(valueArray.get(0).get("measurement"));
			int newMeas = Integer.parseInt(dict.get("measurement"));
			if (tmpMeas != newMeas)
			{
				if(overrideMeasurement == true)
				{
					if (nolimit == false)
					{
						return false;
					}
				}
				else
				{
					// A different measurement drops every stored sample and restores the initial
					// statistics, matching clear().
					valueArray.clear();
					maxValue = 1;
					realMaxValue = 0;
					minValue = 0;
					totalValue = 0;
					maxValueIndex = 0;
					minValueIndex = 0;
					selectedIndex = -1;
				}
				
			}
			
		}
		
		valueArray.add( dict );
		// The timestamp comes from the start of the call, so a rejected call leaves the throttle
		// reference unchanged.
		lastValueTime = tmpDate;
		
		double newValue = 0;
		
		// Removing the oldest entry shifts every index down by one, so selectedIndex follows its
		// sample (0 becomes -1, meaning none), and the extremes are rebuilt because the removed
		// entry may have held them.
		if(valueArray.size() > 1000 && nolimit == false)
		{
			valueArray.remove(0);
			
			maxValue = 1;
			realMaxValue = 0;
			minValue = 0;
			totalValue = 0;
			maxValueIndex = 0;
			minValueIndex = 0;
			if (selectedIndex >= 0)
			{
				selectedIndex--;
			}
			// Stops before the last entry, the new sample, which the code below adds once;
			// including it would count it twice in totalValue.
			for(int i = 0; i < valueArray.size()-1; i++)
			{
				newValue = 0;
				try
				{
					newValue = Double.parseDouble( valueArray.get(i).get("display1") );
				}
				catch (Exception e)
				{
					newValue = 0;
				}
				
				totalValue += newValue;
				if( newValue > maxValue )
				{
					maxValue = newValue;
					maxValueIndex = i;
				}
				if( newValue > realMaxValue)
				{
					realMaxValue = newValue;
				}
				if( newValue < minValue )
				{
					minValue = newValue;
					minValueIndex = i;
				}
			}
		}
		
		int i = valueArray.size() - 1;
		
		newValue = 0;
		try
		{
			// A display1 that does not parse, such as "OL", counts as 0 in the statistics.
			newValue = Double.parseDouble( dict.get("display1") );
		}
		catch (Exception e)
		{
			newValue = 0;
		}
		
		totalValue += newValue;
		if( newValue > maxValue)
		{
			maxValue = newValue;
			maxValueIndex = i;
		}
		if( newValue > realMaxValue)
		{
			realMaxValue = newValue;
		}
		if( newValue < minValue)
		{
			minValue = newValue;
			minValueIndex = i;
		}
        return true;
	}
	
	/**
	 * Steps run in order: find the visible index range, choose a vertical scale, draw grid labels,
	 * time labels, the data path, then the selection marker.
	 */
	public void drawDetailToView(Canvas c,Resources res)
    {
        // With fewer than two samples there is no time span, so ten gridlines labelled 0, 0.10 up
        // to 0.90 and the left axis are drawn instead.
        if (valueArray.size() == 0 || 1 == valueArray.size())
        {
            // Not enough data: draw an empty grid with a 0..1 scale
            double selectedMinBen = 0;
            Rect r = c.getClipBounds();
            double _r = r.height()-res.getInteger(R.integer.marginBottomWords);
            int point = 10;
            double selectedMaxLen = 1.0;
            double bend = (_r/point);
            int marginWords = res.getInteger(R.integer.marginWords);
            double width = r.width()-marginWords;
            for(int i=0;i<point;i++)
            {
                PointF m_textPoint = new PointF(2,(float)(_r - i*bend - 8));
                Paint p = new Paint();
                p.setARGB(255, 128, 128, 128);
                p.setStrokeWidth(res.getInteger(R.integer.graph_box_width));
                p.setTextSize(res.getInteger(R.integer.graph_text_size));
                if((i*selectedMaxLen/point+selectedMinBen < 1) && (i*selectedMaxLen/point+selectedMinBen > 0))
                {
                    String disp = String.format("%.2f", i*selectedMaxLen/point+selectedMinBen);
                    c.drawText(disp, m_textPoint.x, m_textPoint.y, p);
                }
                else if(i*selectedMaxLen/point+selectedMinBen == 0)
                {
                    c.drawText("0", m_textPoint.x, m_textPoint.y, p);
                }
                else
                {
                    String disp = String.format("%.2f", i*selectedMaxLen/point+selectedMinBen);
                    c.drawText(disp, m_textPoint.x, m_textPoint.y, p);
                }

                Path tftPath = new Path();

                tftPath.moveTo(marginWords, m_textPoint.y+8);
                tftPath.lineTo((float)(marginWords+width), m_textPoint.y+8);

                p.setStyle(Paint.Style.STROKE);
                c.drawPath(tftPath, p);
            }
            Path tftPath = new Path();
            tftPath.moveTo(marginWords, 0);
            tftPath.lineTo(marginWords, (float)_r);
            Paint mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            c.drawPath(tftPath, mPaint);
            return;
        }

        // The index scans below treat the "time" values as ascending.
        double viewStartTime = Double.parseDouble(valueArray.get(0).get("time"));
        double viewEndTime = Double.parseDouble(valueArray.get(valueArray.size()-1).get("time"));
        
        double totalTime = viewEndTime - viewStartTime;
        
        double viewRatio;
        
        // Fraction of the whole span shown; e.g. count 100 over a 400 s span gives 0.25, and a
        // span shorter than count shows everything.
        if(count > totalTime)
            viewRatio = 1;
        else
            viewRatio = count/totalTime;
        
        Rect r = c.getClipBounds();
        
        double viewWidth = viewRatio*r.width();
        
        int startIndex=0;
        
        // Three cases: the window touches the left edge, the right edge, or sits in the middle;
        // drawBoxToView uses the same tests so the box matches this view.
        if(0 > centerLoc-viewWidth/2)
        {
            startIndex = 0;
        }
        else if(r.width()<= centerLoc+viewWidth/2)
        {
            // Right edge: the window is the last count seconds; the backward scan leaves
            // startIndex at the lowest index whose time is above that start.
            viewStartTime = Double.parseDouble(valueArray.get(valueArray.size()-1).get("time")) - count;
            for(int i = valueArray.size() - 1; i>=0;i--)
            {
                if(Double.parseDouble(valueArray.get(i).get("time")) <= viewStartTime)
                    break;
                startIndex = i;
            }
            // Keeps at least two points when only the last sample is inside the window.
            if(startIndex==valueArray.size()-1)
                startIndex--;
        }
        else
        {
            // Middle: centerLoc maps proportionally onto the full span, minus half the window;
            // e.g. first time 1000, span 400, width 800, centerLoc 400, count 100 gives 1000 + 200
            // - 50 = 1150. The loop takes the first index later than that, or size-2 if none is.
            viewStartTime = viewStartTime + centerLoc/r.width()*totalTime - count/2;
            for(int i = startIndex; i<valueArray.size()-1;i++)
            {
                if(Double.parseDouble(valueArray.get(i).get("time")) > viewStartTime)
                {
                    startIndex = i;
                    break;
                }
                else
                {
                    startIndex = i;
                }
            }
            if(startIndex==valueArray.size()-1)
                startIndex--;
        }
        // endIndex becomes the last consecutive index whose time is under the start sample's time
        // plus count, and is at least startIndex + 1 even if that sample lies beyond.
        int endIndex = startIndex+1;
        
        viewEndTime = Double.parseDouble(valueArray.get(startIndex).get("time")) + count;
        for(int i = startIndex+1; i<valueArray.size();i++)
        {
            if(Double.parseDouble(valueArray.get(i).get("time")) < viewEndTime)
            {
                endIndex = i;
            }
            else
            {
                break;
            }
        }
        
        int indexMaxCount = (endIndex-startIndex+1);
        int marginWords = res.getInteger(R.integer.marginWords);

        
        double width = r.width()-marginWords;
        double skip = 1;
        if (indexMaxCount > maxSteps){
            // Integer division: 2500 points give a skip of 2, while 1999 points give 1.
            skip = indexMaxCount / maxSteps;
        }
        
        // Candidate full-scale spans; when data crosses zero the first twelve grow by 10% for
        // headroom, the last stays 10000.
        double maxLengthDef[] = {0.5, 1, 5, 25, 50, 75, 100, 250, 500, 1000, 2500, 5000, 10000};
        if (maxValue > 0 && minValue < 0)
        {
            for(int i=0;i<12;i++)
            {
                maxLengthDef[i] *= 1.1;
            }
        }
        double selectedMaxLen = maxLengthDef[12];
        double selectedMinBen = 0;

        // Picks the smallest candidate not below the range: a range of 1 gives 1, 3 gives 5, and
        // anything above 5000 keeps 10000 even if the range is larger.
        for(int i=11;i>=0;i--)
        {
            if(maxValue - minValue > maxLengthDef[i])
                break;
            
            selectedMaxLen = maxLengthDef[i];
        }
        
        if (minValue < 0)
        {
            // The baseline drops in steps of span/11 until at or below minValue; e.g. min -3, max
            // 20: range 23, span 27.5, step 2.5, baseline -5.
            double calcMinValue = selectedMaxLen/11.0;
        
            while(selectedMinBen> minValue)
                selectedMinBen -= calcMinValue;
        }
        // Display MinMax
        double _r = r.height()-res.getInteger(R.integer.marginBottomWords);
        
        int point = 10;
        
        // Eleven rows when negative values exist, so the span/11 baseline step lands on a
        // gridline.
        if(minValue<0)
            point = 11;
        // Row i is labelled i*span/point + baseline at y = _r - i*bend, the same mapping the plot
        // uses, so labels line up with data; the top edge itself gets no label.
        double bend = (_r/point);
        for(int i=0;i<point;i++)
        {
        	PointF m_textPoint = new PointF(2,(float)(_r - i*bend - 8));
            Paint p = new Paint();
            p.setARGB(255, 128, 128, 128);
            p.setStrokeWidth(res.getInteger(R.integer.graph_box_width));
            p.setTextSize(res.getInteger(R.integer.graph_text_size));
            // Only an exact zero is printed as "0"; every other value uses two decimals in the
            // default locale.
            if((i*selectedMaxLen/point+selectedMinBen < 1) && (i*selectedMaxLen/point+selectedMinBen > 0))
            {
                String disp = String.format("%.2f", i*selectedMaxLen/point+selectedMinBen);
                c.drawText(disp, m_textPoint.x, m_textPoint.y, p);
            }
            else if(i*selectedMaxLen/point+selectedMinBen == 0)
            {
                String disp = String.format("0");
                c.drawText(disp, m_textPoint.x, m_textPoint.y, p);
            }
            else
            {
                String disp = String.format("%.2f", i*selectedMaxLen/point+selectedMinBen);
                c.drawText(disp, m_textPoint.x, m_textPoint.y, p);
            }
            
            Path tftPath = new Path();

            tftPath.moveTo(marginWords, m_textPoint.y+8);
            tftPath.lineTo((float)(marginWords+width), m_textPoint.y+8);

            p.setStyle(Paint.Style.STROKE);
            c.drawPath(tftPath, p);
        }

        // display Time.
        double timeFrontPoint = Double.parseDouble(valueArray.get(startIndex).get("time"));
        // Three labels show the times of the window start, its midpoint and its end at the left,
        // centre and right of the plot area.
        double timeEndPoint = Double.parseDouble(valueArray.get(endIndex).get("time"));
        double handleTime = timeEndPoint-timeFrontPoint;
        double spaceTime = handleTime*0.5;
        for(int i=0;i<3;i++)
        {
            Paint p = new Paint();
            p.setARGB(255, 128, 128, 128);
            p.setStrokeWidth(res.getInteger(R.integer.graph_box_width));
            p.setTextSize(res.getInteger(R.integer.graph_text_size));
            int marginsidemore = res.getInteger(R.integer.marginBottomWords)*2/3;
            PointF m_textPoint = new PointF((float)(marginWords+i*width*(1.0/2)-20), (float)(marginsidemore+_r));
            if(i==2)
            	m_textPoint.x -= res.getInteger(R.integer.timeLineLastXDifference);
            
            GregorianCalendar cal = new GregorianCalendar();
            // Seconds become milliseconds; the calendar reads hour, minute and second in the
            // default time zone.
            cal.setTimeInMillis((long)(i*spaceTime+timeFrontPoint)*1000);

            String temp = String.format("%02d:%02d:%02d",
                    cal.get(GregorianCalendar.HOUR_OF_DAY),
                    cal.get(GregorianCalendar.MINUTE),
                    cal.get(GregorianCalendar.SECOND));

            c.drawText(temp, m_textPoint.x, m_textPoint.y, p);

            int topTimeLine = (int)_r;
            
            // The first line spans the full height as the left axis; the other two are short ticks
            // below the plot.
            if(i==0)
            	topTimeLine=0;
            Path tftPathTime = new Path();
            tftPathTime.moveTo((float)(marginWords+i*width*(1.0/2)), topTimeLine);
            tftPathTime.lineTo((float)(marginWords+i*width*(1.0/2)), (float)(marginsidemore/3+_r));

            p.setStyle(Paint.Style.STROKE);
            c.drawPath(tftPathTime, p);
        }
            
        // Pixels per value unit, so baseline maps to _r and baseline + span maps to 0.
        double timeWidth = _r / selectedMaxLen;
        timeFrontPoint = Double.parseDouble(valueArray.get(startIndex).get("time"));
        timeEndPoint = Double.parseDouble(valueArray.get(endIndex).get("time"));
        handleTime = timeEndPoint-timeFrontPoint;
        Path tftPathGraph = new Path();
        float tempMinimum = 100000f;
        // i is an int, so the compound += casts the double skip back to a whole step.
        for(int i=startIndex;i<=endIndex;i+=skip)
        {
            double newValue = 0;
            boolean OL = false;
            try {
                newValue = Double.parseDouble(valueArray.get(i).get("display1"));
            } catch (Exception e) {
                OL = true;
            }

            double tx = Double.parseDouble(valueArray.get(i).get("time"));

            newValue -= selectedMinBen;
            PointF end = new PointF((float) (marginWords + (tx - timeFrontPoint) * width / handleTime), (float) (_r - newValue * timeWidth));
            // An unparseable value is drawn at the top edge of the canvas.
            if (OL) {
                end.y = 0;
            }

            if(i!=startIndex)
            {
                tftPathGraph.lineTo(end.x,end.y);
            }
            else
            {
                tftPathGraph.moveTo(end.x,end.y);
            }
            // Picks the drawn point whose x is nearest the tap; skipped entries are never chosen,
            // nor points more than 100000 pixels away.
            if(recalc)
            {
                float calc = Math.abs(clickedLocation-end.x);
                if(calc < tempMinimum)
                {
                    tempMinimum = calc;
                    selectedIndex = i;
                }
            }
        }
        
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setARGB(255, 42,196,255);
        mPaint.setStrokeWidth(res.getInteger(R.integer.graph_line_width));
        c.drawPath(tftPathGraph, mPaint);

        recalc = false;
        
        // A selection outside the visible index range is dropped.
        if (selectedIndex > endIndex || selectedIndex < startIndex)
        {
        	selectedIndex = -1;
        }

        if(selectedIndex>=0)
        {
        	double newValue = 0;
			try {
				// An unparseable value puts the marker at 0 on the scale, while the text below
				// shows it through trimmedString.
				newValue = Double.parseDouble(valueArray.get(selectedIndex).get("display1"));
			} catch (Exception e) {
				newValue = 0;
			}

            newValue -= selectedMinBen;
            double tx = Double.parseDouble(valueArray.get(selectedIndex).get("time"));

            PointF end = new PointF((float) (marginWords + (tx - timeFrontPoint) * width / handleTime), (float) (_r - newValue * timeWidth));
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawCircle(end.x, end.y, 4, mPaint);
            
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis((long)(tx) * 1000);
            
            String disp = String.format("%02d:%02d:%02d",
                    cal.get(GregorianCalendar.HOUR_OF_DAY),
                    cal.get(GregorianCalendar.MINUTE),
                    cal.get(GregorianCalendar.SECOND));
            
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.FILL);
            // Time and formatted value are printed at 45% of the width, 15 and 30 pixels from the
            // top.
            c.drawText(""+disp, (float)(r.width()*0.45), 15, mPaint);
            disp = trimmedString(valueArray.get(selectedIndex).get("display1"));
            c.drawText(""+disp, (float)(r.width()*0.45), 30, mPaint);
        }
    }
	
    /**
     * Plots the whole buffer scaled to the stored min and max across the full canvas, without
     * margins or labels.
     */
    public void drawGraphToView(Canvas c,Resources res)
    {
        if (valueArray.size() == 0)
            return;
        if (1 == valueArray.size())
            return;
        int indexMaxCount = valueArray.size();
        
        Rect r = c.getClipBounds();
        
        // The divisor is at least 1 because maxValue starts at 1 and minValue at 0.
        double timeWidth = r.height()/(maxValue-minValue);
        double width = r.width();
        
        double skip = 1;
        if (indexMaxCount > maxSteps){
            // A fractional skip spreads the drawn points evenly: 1500 entries give 1.5 and indexes
            // 0, 1, 3, 4, 6 and so on.
            skip = (double)(indexMaxCount) / maxSteps;
        }

        Path tftPathGraph = new Path();
        double timeFrontPoint = Double.parseDouble(valueArray.get(0).get("time"));
        double timeEndPoint = Double.parseDouble(valueArray.get(valueArray.size()-1).get("time"));
        double handleTime = timeEndPoint-timeFrontPoint;
        for(double i=0;i<indexMaxCount;i+=skip)
        {
            double newValue = 0;
            int nowi = (int) i;

            boolean OL = false;
            try {
                newValue = Double.parseDouble(valueArray.get(nowi).get("display1"));
            } catch (Exception e) {
                OL = true;
            }
            
            double tx = Double.parseDouble(valueArray.get(nowi).get("time"));
            newValue -= minValue;
            PointF end = new PointF();
            
            end.x = (float) ((tx - timeFrontPoint) * width / handleTime);
            end.y = (float) (r.height() - newValue * timeWidth);
            if (OL)
            {
                end.y = 0;
            }
           
            // nowi is 0 only on the first pass, which starts the path.
            if(nowi!=0)
            {
                tftPathGraph.lineTo(end.x,end.y);
            }
            else
            {
                tftPathGraph.moveTo(end.x,end.y);
            }
        }

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setARGB(255, 255,0,0);
        mPaint.setStrokeWidth(res.getInteger(R.integer.graph_line_width));
        c.drawPath(tftPathGraph, mPaint);
    }
	
	/**
	 * Outlines on the overview the window that drawDetailToView shows, using the same edge tests.
	 */
	public void drawBoxToView(Canvas c,Resources res)
    {
        if (valueArray.size() == 0)
            return;
        if (1 == valueArray.size())
            return;
        double viewStartTime = Double.parseDouble(valueArray.get(0).get("time"));
        double viewEndTime = Double.parseDouble(valueArray.get(valueArray.size()-1).get("time"));

        double totalTime = viewEndTime - viewStartTime;

        double viewRatio;

        if(count > totalTime)
            viewRatio = 1;
        else
            viewRatio = count/totalTime;

        Rect r = c.getClipBounds();

        double viewWidth = viewRatio*r.width();

        double startPercentage;
        // E.g. width 800, ratio 0.25 (box 200 wide): centerLoc 50 starts at 0, centerLoc 750
        // starts at 600, centerLoc 400 starts at 800*(0.5 - 0.125) = 300.
        if(0 > centerLoc-viewWidth/2)
        {
            startPercentage = 0;
        }
        else if(r.width()<= centerLoc+viewWidth/2)
        {
            startPercentage = 1-viewRatio;
        }
        else
        {
            startPercentage = centerLoc/r.width()-viewRatio/2;
        }

        int startWidth = (int) (r.width()*startPercentage);

        Path tftPath = new Path();
        tftPath.moveTo(startWidth, 0);
        // The -1 keeps the right and bottom edges inside the clip bounds.
        tftPath.lineTo((float)(startWidth+viewWidth-1), 0);
        tftPath.lineTo((float)(startWidth+viewWidth-1), r.height()-1);
        tftPath.lineTo(startWidth, r.height()-1);
        tftPath.lineTo(startWidth, 0);

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setARGB(255, 128, 128, 128);
        p.setStrokeWidth(res.getInteger(R.integer.graph_box_width));
        c.drawPath(tftPath, p);
    }
	
	public double[] getMinMax(){
		double[] ret = {minValue,maxValue};
		return ret;
	}
	public void clear(){
		valueArray.clear();
		maxValue = 1;
		realMaxValue = 0;
		minValue = 0;
		totalValue = 0;
		maxValueIndex = 0;
		minValueIndex = 0;
		selectedIndex = -1;
	}
	/**
	 * Stores only the tap x; the nearest point is chosen on the next drawDetailToView call.
	 */
	public void setSelectedIndex(float i){
		clickedLocation = i;
		recalc = true;
	}
	/**
	 * Strips leading then trailing characters found in chars, e.g. trim("0.5000", " 0") gives
	 * ".5".
	 */
	public String trim(String str, String chars)
    {
        int len = str.length();
        int st = 0;
        boolean state = true;
        char[] val = str.toCharArray();
        char[] matchList = chars.toCharArray();

        while ((st < len) && state) 
        {
            state = false;
            for (int i=0; i<matchList.length;i++)
            {
                if (val[st] == matchList[i])
                {
                    st++;
                    state = true;
                    break;
                }
            }
        }

        state = true;
        while ((st < len) && (len>st) && state) 
        {
            state = false;
            for (int i=0; i<matchList.length;i++)
            {
                if (val[len-1] == matchList[i])
                {
                    len--;
                    state = true;
                    break;
                }
            }
        }
        // Returns str unchanged when nothing was stripped, and "" when every character was.
        return ((st > 0) || (len < str.length())) ? ((st >= len) ? "" : str.substring(st, len)) : str;
    }
	/**
	 * Formats a value with up to four decimals and no trailing zeros; empty input gives "" and
	 * text containing "OL" gives "OL".
	 */
	public String trimmedString(String num) {
		String ret = "";
		if(num.contains("OL")){
			ret = "OL";
		}
		else if(num.length() != 0 ) {
            boolean OL = false;
            double newValue = 0;
            try {
                newValue = Double.parseDouble(num);
            } catch (Exception e) {
                OL = true;
            }
            if (OL)
            {
                ret = "OL";
            }
            else if( newValue < 1 && newValue > 0)
            {
                // E.g. 0.5 becomes "0.5000", then ".5", then "5", giving "0.5"; 0.00001 becomes
                // "0.0000", then ".", then "", giving "0".
                String gen = String.format(Locale.US, "%.04f", newValue);
                gen = trim(gen, " 0");
                gen = trim(gen, ".");
                if( gen.length() > 0 ) {
                    ret = "0." + gen;
                }
                else {
                    ret = "0";
                }
            }
            else if( newValue == 0 )
            {
                ret = "0";
            }
            else if( newValue < 0 && newValue > -1 )
            {
                String gen = String.format(Locale.US, "%.04f", newValue);
                // The minus sign is stripped with the zeros and put back, e.g. -0.25 gives
                // "-0.25".
                gen = trim(gen, "- 0");
                gen = trim(gen, ".");
                if( gen.length() > 0 ) {
                    ret = "-0." + gen;
                }
                else {
                    ret = "0";
                }
            }
            else
            {
                // E.g. 12.34 becomes "12.34", and 10 becomes "10.0000", then "10.", then "10"; the
                // zeros stop at the point, so integer digits survive.
                String gen = String.format(Locale.US, "%.04f", newValue);
                gen = trim(gen, " 0");
                gen = trim(gen, ".");
                ret = gen;
            }
        }
		
		return ret;
	}
}
