package com.welnotro.android_vcble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// The graph page's touch: a drag on the overview moves the detail window, a tap on the detail
// graph selects a reading, a pinch changes the detail graph's span. The graphs are drawn for real.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTouchTest {
	static void touch(View v, int action, float... xs) {
		int n = xs.length;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			at[i].y = 20;
		}
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static boolean paging(DataActivity data) {
		return ReflectionHelpers.getField(data.findViewById(R.id.pager), "pagingEnabled");
	}

	@Test
	public void dragTapAndPinch() {
		VCBLEApplication app = MeterLinkTest.bluetoothOn();
		app.addNewProject("Bench");
		// eleven readings a second apart, all in the detail graph's 100 s window
		String rows = "";
		for (int i = 0; i <= 10; i++) rows += "\n" + (1700000000 + i) + ",5,40," + i + ",,VC880";
		app.writeToFile("Bench.txt", rows);
		ActivityController<DataActivity> screen = Robolectric.buildActivity(DataActivity.class).setup();
		DataActivity data = screen.get();
		View page = data.viewPagerAdapter.getRegisteredFragment(0).getView();
		GraphView detail = (GraphView) page.findViewById(R.id.bigGraph);
		View overview = page.findViewById(R.id.smallGraph);

		touch(overview, MotionEvent.ACTION_DOWN, 1);
		assertEquals(false, paging(data));
		touch(overview, MotionEvent.ACTION_MOVE, 40);
		assertEquals(40, data.dp.centerLoc, 0);
		touch(overview, MotionEvent.ACTION_UP, 40);
		assertEquals(true, paging(data));

		// a tap at the right edge selects the newest reading
		touch(detail, MotionEvent.ACTION_DOWN, detail.getWidth() - 1);
		touch(detail, MotionEvent.ACTION_UP, detail.getWidth() - 1);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		detail.draw(new Canvas(Bitmap.createBitmap(detail.getWidth(), detail.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(10, data.dp.selectedIndex);

		// two fingers spread apart: a shorter span
		touch(detail, MotionEvent.ACTION_DOWN, 100);
		touch(detail, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 140);
		touch(detail, MotionEvent.ACTION_MOVE, 10, 300);
		touch(detail, MotionEvent.ACTION_MOVE, 0, 318);
		assertTrue(String.valueOf(data.dp.count), data.dp.count < 100);
		screen.pause().stop().destroy();
	}
}
