/*
 * Robolectric tests that drive the main activity with injected touches, clicks and back presses,
 * then check the pager, page dots, preview image, started intents, dialogs and toasts. Every test
 * first calls launch, so each one starts from a fresh activity on page 0. swipe and tap inject
 * MotionEvents and then run the main looper, so posted clicks and page settling finish before any
 * assertion. installLocker and the shadow package manager entries decide which branch the apply
 * button takes: a dialog, the market page, or the locker itself.
 */
package com.bribetix.scene.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: from its package's launch intent. */
    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves this from the manifest's MAIN/LAUNCHER activity and returns
        // null when there is none, which would fail on the next line.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the resolved component, so the cast on the next line fails if the
        // launcher activity is not MainActivity.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible, so the views are attached and
        // measured before the tests read sizes or dispatch touches.
        return (MainActivity) Robolectric.buildActivity(main, intent).setup().get();
    }

    /** Drags the pager one page to the left with the finger, as a user swipes to the next page. */
    private static void swipe(ViewPager pager) {
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The finger starts at 90% of the width, and eight moves of 10% each end it at 10%. That
        // covers 80% of the width in 80 ms, far enough that the pager settles on the next page
        // instead of snapping back.
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            x -= pager.getWidth() * 0.1f;
            // The 10 ms steps between events give the pager a velocity to measure.
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the paused main looper one second lets the settle scroll and the page-change
        // callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void assertDotSelected(Activity activity, int page) {
        LinearLayout dots = activity.findViewById(R.id.guide_dots);
        // There are four dots, matching the adapter's four pages checked in the first test; the
        // loop then requires only the dot at index page to be selected.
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
        // The up comes 50 ms after the down at the same point, well within a click rather than a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A view posts its click on ACTION_UP, so the looper must run before the click's effects
        // are visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity activity) {
        // Only a key-down is dispatched, with no key-up; the assertions after each call show how
        // the activity responds to that alone.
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
            // trim makes a label made only of spaces count as empty.
            assertFalse(((Button) activity.findViewById(id)).getText().toString().trim().isEmpty());
        }
    }

    @Test
    public void swipeSelectsTheShownPagesDotAlone() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.jazzy_pager);
        swipe(pager);
        swipe(pager);
        // Each swipe moves exactly one page, so two swipes from page 0 land on index 2.
        assertEquals(2, pager.getCurrentItem());
        assertDotSelected(activity, 2);
    }

    @Test
    public void previewShowsTheCurrentSceneUntilTappedOrBack() throws Exception {
        MainActivity activity = launch();
        ImageView preview = activity.findViewById(R.id.preview);
        // A tap on the pager itself, not on a button, opens the preview of page 0.
        tap(activity.findViewById(R.id.jazzy_pager));
        assertEquals(View.VISIBLE, preview.getVisibility());
        // getCreatedFromResId reports which drawable resource the preview's background was loaded
        // from.
        assertEquals(R.drawable.scene_one, shadowOf(preview.getBackground()).getCreatedFromResId());
        tap(preview);
        assertEquals(View.GONE, preview.getVisibility());

        swipe(activity.findViewById(R.id.jazzy_pager));
        activity.findViewById(R.id.preview_button).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(R.drawable.scene_two, shadowOf(preview.getBackground()).getCreatedFromResId());
        // The back presses must come in this order: the first only hides the preview and leaves
        // the activity running, and the second finishes it.
        pressBack(activity);
        assertEquals(View.GONE, preview.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void likeOpensTheFacebookPage() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.like).performClick();
        // getNextStartedActivity removes and returns the oldest intent the activity started, or
        // null if it started none.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.facebook.com/example.page", started.getDataString());
    }

    @Test
    public void applyWithoutTheLockerRecommendsItsMarketPage() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.download_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With no locker installed, apply only shows the dialog and starts nothing yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.findViewById(R.id.download).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MainActivity.DIY_LOCKER_GOOGLE_ADDRESS, market.getDataString());

        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. The same dialog button then starts nothing and shows the
        // no_market toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.download).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Registers the locker package with no activities; whether apply can start it depends on
     * whether a test also adds a launcher activity.
     */
    private static void installLocker(Activity activity) {
        PackageInfo locker = new PackageInfo();
        locker.packageName = MainActivity.DIY_LOCKER;
        locker.applicationInfo = new ApplicationInfo();
        locker.applicationInfo.packageName = MainActivity.DIY_LOCKER;
        shadowOf(activity.getPackageManager()).installPackage(locker);
    }

    @Test
    public void applyStartsTheLockerWithEachPagesTheme() throws Exception {
        MainActivity activity = launch();
        installLocker(activity);
        // The ".Main" class name is the test's own choice; any component registered with the
        // launcher filter below would do.
        ComponentName lockerMain = new ComponentName(MainActivity.DIY_LOCKER, MainActivity.DIY_LOCKER + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(lockerMain);
        // With MAIN/LAUNCHER attached, the locker now has a launch activity, which is the case
        // that makes apply start the locker instead of the market.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(lockerMain, launcher);

        int red = activity.getColor(R.color.calendar_font_red);
        int white = activity.getColor(R.color.calendar_font_white);
        // Unlock style, background, pattern images and calendar colour sent from each page; a page
        // that sets no pattern keeps the last one set.
        Object[][] pages = {
                {MainActivity.UNLOCK_STYLE_PATTERN, "scene_one_bg", "scene_one_pnormal", "scene_one_ppressed", red},
                {MainActivity.UNLOCK_STYLE_PATTERN, "scene_two_bg", "scene_two_pnormal", "scene_two_ppressed", red},
                {MainActivity.UNLOCK_STYLE_DIGIT, "scene_three_bg", "scene_two_pnormal", "scene_two_ppressed", red},
                {MainActivity.UNLOCK_STYLE_SLIDE, "scene_four_bg", "scene_two_pnormal", "scene_two_ppressed", white},
        };
        // Page 0 uses the start state, and every later page adds one swipe, so the loop index
        // always equals the pager's current item.
        for (int page = 0; page < pages.length; page++) {
            if (page > 0) {
                swipe(activity.findViewById(R.id.jazzy_pager));
            }
            activity.findViewById(R.id.download_button).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(lockerMain, started.getComponent());
            // The flags must equal NEW_TASK alone; any extra flag fails this check.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
            assertEquals(MainActivity.EXTRA_INTENT_FROM, started.getStringExtra(MainActivity.EXTRA_INTENT_FROM));
            assertEquals(activity.getPackageName(), started.getStringExtra(MainActivity.EXTRA_PACKAGE_NAME));
            // The -1 default makes a missing extra fail rather than match.
            assertEquals(pages[page][0], started.getIntExtra(MainActivity.EXTRA_UNLOCK_STYLE, -1));
            assertEquals(pages[page][1], started.getStringExtra(MainActivity.EXTRA_BACKGROUND_BITMAP_PATH));
            assertEquals(pages[page][2], started.getStringExtra(MainActivity.EXTRA_PATTERN_BITMAP_NORMAL_PATH));
            assertEquals(pages[page][3], started.getStringExtra(MainActivity.EXTRA_PATTERN_BITMAP_PRESSED_PATH));
            assertEquals(pages[page][4], started.getIntExtra(MainActivity.EXTRA_CALENDAR_COLOR, 0));
            // The digit colour stays red on every page, unlike the calendar colour, which is white
            // on the fourth page.
            assertEquals(red, started.getIntExtra(MainActivity.EXTRA_DIGIT_COLOR, 0));
            assertEquals(MainActivity.DIGIT_SHAPE_LOVE_ID, started.getIntExtra(MainActivity.EXTRA_DIGIT_SHAPE_RESID, -1));
            for (int name = 1; name <= 3; name++) {
                // Entries 1 to 3 must name drawables in this package. getIdentifier returns 0 for
                // an unknown name, and getDrawable(0) then throws before assertNotNull is reached.
                assertNotNull(activity.getDrawable(activity.getResources().getIdentifier(
                        (String) pages[page][name], "drawable", activity.getPackageName())));
            }
        }
    }

    @Test
    public void applyWithALockerWithoutLaunchActivityOpensItsMarketPage() throws Exception {
        MainActivity activity = launch();
        installLocker(activity);
        activity.findViewById(R.id.download_button).performClick();
        // The locker is installed but has no launch activity, so apply goes straight to the market
        // page without a dialog and leaves the activity running.
        assertEquals(MainActivity.DIY_LOCKER_GOOGLE_ADDRESS, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
