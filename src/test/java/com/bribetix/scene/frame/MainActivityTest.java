package com.bribetix.scene.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bribetix.scene.pink.love.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: from its package's launch intent. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(main, intent).setup().get();
    }

    /** Drags the pager one page to the left with the finger, as a user swipes to the next page. */
    private static void swipe(ViewPager pager) {
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void assertDotSelected(Activity activity, int page) {
        LinearLayout dots = activity.findViewById(R.id.guide_dots);
        assertEquals(4, dots.getChildCount());
        for (int i = 0; i < dots.getChildCount(); i++) {
            assertEquals("dot " + i, i == page, dots.getChildAt(i).isSelected());
        }
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsFourPagesWithTheirDotsAndLabelledButtons() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.jazzy_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertDotSelected(activity, 0);
        for (int id : new int[]{R.id.like, R.id.preview_button, R.id.download_button}) {
            assertFalse(((Button) activity.findViewById(id)).getText().toString().trim().isEmpty());
        }
    }

    @Test
    public void swipeSelectsTheShownPagesDotAlone() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.jazzy_pager);
        swipe(pager);
        swipe(pager);
        assertEquals(2, pager.getCurrentItem());
        assertDotSelected(activity, 2);
    }

    @Test
    public void previewShowsTheCurrentSceneUntilTappedOrBack() throws Exception {
        MainActivity activity = launch();
        ImageView preview = activity.findViewById(R.id.preview);
        tap(activity.findViewById(R.id.jazzy_pager));
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(R.drawable.scene_one, shadowOf(preview.getBackground()).getCreatedFromResId());
        tap(preview);
        assertEquals(View.GONE, preview.getVisibility());

        swipe(activity.findViewById(R.id.jazzy_pager));
        activity.findViewById(R.id.preview_button).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(R.drawable.scene_two, shadowOf(preview.getBackground()).getCreatedFromResId());
        pressBack(activity);
        assertEquals(View.GONE, preview.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
