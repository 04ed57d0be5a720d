/*
 * Shows a swipeable pager of four theme scene images with a row of indicator dots, and hands the
 * settings of the selected scene to a separate locker app. Each page change rewrites shared fields
 * for unlock style, background, pattern images, digit shape and calendar color, and the download
 * button passes their current values to startDIYLocker. If the locker package is not installed, a
 * dialog offers its market page instead. A full-size preview image overlays the pager and is
 * hidden by a tap or the back key.
 */
package com.bribetix.scene.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bribetix.scene.pink.love.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own buttons, the preview image and the download button inside
 * the recommendation dialog.
 */
public class MainActivity extends Activity implements View.OnClickListener {


    private static final String TAG = "MainActivity";

    /**
     * Sent as the PACKAGE_NAME extra by the download button.
     */
    public static final String SELF_PACKAGE_NAME = "com.bribetix.scene.pink.love";

    /**
     * Package checked by isAppInstalled and launched by startDIYLocker.
     */
    public static final String DIY_LOCKER = "com.ztapps.bribetix";
    /**
     * Market URI opened by recommendDIYLocker; the query names the package and carries a
     * URL-encoded referrer parameter.
     */
    public static final String DIY_LOCKER_GOOGLE_ADDRESS = "market://details?id="
            + DIY_LOCKER + "&referrer=utm_source%3DTheme_PinkLove%26utm_medium%3Dcpc";

    /**
     * Keys under which startDIYLocker stores each setting in the launch intent.
     */
    public static final String EXTRA_INTENT_FROM = "EXTRA_INTENT_FROM";
    public static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String EXTRA_PATTERN_BITMAP_NORMAL_PATH = "PATTERN_BITMAP_NORMAL_PATH";
    public static final String EXTRA_PATTERN_BITMAP_PRESSED_PATH = "PATTERN_BITMAP_PRESSED_PATH";
    public static final String EXTRA_PICTURE_BITMAP_PATH_ONE = "PICTURE_BITMAP_PATH_ONE";
    public static final String EXTRA_PICTURE_BITMAP_PATH_TWO = "PICTURE_BITMAP_PATH_TWO";
    public static final String EXTRA_PICTURE_BITMAP_PATH_THREE = "PICTURE_BITMAP_PATH_THREE";
    public static final String EXTRA_PICTURE_BITMAP_PATH_FOUR = "PICTURE_BITMAP_PATH_FOUR";
    public static final String EXTRA_PICTURE_BITMAP_PATH_FIVE = "PICTURE_BITMAP_PATH_FIVE";
    public static final String EXTRA_PICTURE_BITMAP_PATH_SIX = "PICTURE_BITMAP_PATH_SIX";
    public static final String EXTRA_PICTURE_BITMAP_PATH_SEVEN = "PICTURE_BITMAP_PATH_SEVEN";
    public static final String EXTRA_PICTURE_BITMAP_PATH_EIGHT = "PICTURE_BITMAP_PATH_EIGHT";
    public static final String EXTRA_PICTURE_BITMAP_PATH_NINE = "PICTURE_BITMAP_PATH_NINE";
    public static final String EXTRA_PICTURE_BITMAP_PATH_ZERO = "PICTURE_BITMAP_PATH_ZERO";
    public static final String EXTRA_BACKGROUND_BITMAP_PATH = "BACKGROUND_BITMAP_PATH";
    public static final String EXTRA_DIGIT_SHAPE_RESID = "DIGIT_SHAPE_RESID";
    public static final String EXTRA_CALENDAR_COLOR = "CALENDAR_COLOR";
    public static final String EXTRA_DIGIT_COLOR = "DIGIT_COLOR";
    public static final String EXTRA_UNLOCK_STYLE = "UNLOCK_STYLE";


    /**
     * Digit shape ids sent as the DIGIT_SHAPE_RESID extra; in this class only the love shape is
     * ever chosen, as the default and on page 2.
     */
    public static final int DIGIT_SHAPE_LOVE_ID = 0;
    public static final int DIGIT_SHAPE_CIRCLE_ID = 1;
    public static final int DIGIT_SHAPE_STAR_ID = 2;
    public static final int DIGIT_SHAPE_DIAMOND_ID = 3;
    public static final int DIGIT_SHAPE_TRIANGLE_ID = 4;
    public static final int DIGIT_SHAPE_HEXAGON_ID = 5;
    public static final int DIGIT_SHAPE_APPLE_ID = 6;
    public static final int DIGIT_SHAPE_STRAWBERRY_ID = 7;
    public static final int DIGIT_SHAPE_PEAR_ID = 8;
    public static final int DIGIT_SHAPE_MIKI_ID = 9;
    public static final int DIGIT_SHAPE_STARFISH_ID = 10;
    public static final int DIGIT_SHAPE_SPADES_ID = 11;

    /**
     * Unlock style codes sent as the UNLOCK_STYLE extra; pages 0 and 1 pick pattern, page 2 digit
     * and page 3 slide.
     */
    public static final int UNLOCK_STYLE_SLIDE = 0x0000;
    public static final int UNLOCK_STYLE_PATTERN = 0x0001;
    public static final int UNLOCK_STYLE_DIGIT = 0x0002;
    public static final int UNLOCK_STYLE_DPICTURE = 0x0003;
    public static final int UNLOCK_STYLE_PPICTURE = 0x0004;

    private final static String FACEBOOK_HOMEPAGE = "https://www.facebook.com/example.page";

    private JazzyViewPager mJazzy;
    private LinearLayout mDotsLayout;

    private ArrayList<View> mViewList = new ArrayList<View>();

    /**
     * Index i is both the page i image and the preview image shown while page i is current, so
     * this order must match the cases in onPageSelected.
     */
    private int mImages[] = new int[]{
            R.drawable.scene_one,
            R.drawable.scene_two,
            R.drawable.scene_three,
            R.drawable.scene_four,
    };
    private ImageView mPreview;

    /**
     * The defaults below describe page 0, because the pager does not call onPageSelected for the
     * page shown first.
     */
    private int mCurrentPage;
    private int mUnlockStyle = UNLOCK_STYLE_PATTERN;
    private int mCalendarColor;
    private int mDigitColor;
    private String mPatternNormal = "scene_one_pnormal";
    private String mPatternPressed = "scene_one_ppressed";
    private int mDigitShape = DIGIT_SHAPE_LOVE_ID;
    private String mBgPath = "scene_one_bg";
    private LayoutInflater mInflater;
    private Dialog mRecommendDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, since window features cannot be requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_main);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set here because resources are not available in field initializers; red matches page 0.
        mCalendarColor = getResources().getColor(R.color.calendar_font_red);
        mDigitColor = getResources().getColor(R.color.calendar_font_red);
        mPreview = (ImageView) findViewById(R.id.preview);
        mPreview.setOnClickListener(this);
        findViewById(R.id.like).setOnClickListener(this);
        findViewById(R.id.download_button).setOnClickListener(this);
        findViewById(R.id.preview_button).setOnClickListener(this);

        mDotsLayout = (LinearLayout) findViewById(R.id.guide_dots);

        mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
        mJazzy.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
        // Gap of 30 pixels between adjacent pages.
        mJazzy.setPageMargin(30);

        // Builds mViewList and the dots before the adapter takes the list; setting the adapter
        // first would bind the empty list from the field initializer, which initPager replaces.
        initPager();
        mJazzy.setAdapter(new ViewPagerAdapter(mViewList));
        mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Selects only the dot at the new position; dot count equals page count since both
                // come from mImages.
                for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                    if (i == position) {
                        mDotsLayout.getChildAt(i).setSelected(true);
                    } else {
                        mDotsLayout.getChildAt(i).setSelected(false);
                    }
                }
                mCurrentPage = position;
                // Each case sets only the fields its unlock style uses, and the rest keep earlier
                // values: after visiting page 1 then page 3, mPatternNormal is still
                // scene_two_pnormal and is still sent as an extra.
                switch (position) {
                    case 0:
                        mUnlockStyle = UNLOCK_STYLE_PATTERN;
                        mBgPath = "scene_one_bg";

                        mPatternNormal = "scene_one_pnormal";
                        mPatternPressed = "scene_one_ppressed";

                        mCalendarColor = getResources().getColor(R.color.calendar_font_red);

                        break;
                    case 1:
                        mUnlockStyle = UNLOCK_STYLE_PATTERN;
                        mBgPath = "scene_two_bg";

                        mPatternNormal = "scene_two_pnormal";
                        mPatternPressed = "scene_two_ppressed";
                        mCalendarColor = getResources().getColor(R.color.calendar_font_red);

                        break;
                    case 2:
                        mUnlockStyle = UNLOCK_STYLE_DIGIT;
                        mBgPath = "scene_three_bg";
                        mDigitShape = DIGIT_SHAPE_LOVE_ID;
                        mCalendarColor = getResources().getColor(R.color.calendar_font_red);
                        break;
                    case 3:
                        mUnlockStyle = UNLOCK_STYLE_SLIDE;
                        mBgPath = "scene_four_bg";

                        mCalendarColor = getResources().getColor(R.color.calendar_font_white);

                        break;

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open preview and only finishes the activity when the preview is
        // already gone; returning true consumes the key in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPreview.getVisibility() == View.GONE) {
                finish();
            } else {
                mPreview.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initPager() {
        // Replaces the list from the field initializer, so the adapter must be created after this
        // call.
        mViewList = new ArrayList<View>();
        int len = mImages.length;
        for (int i = 0; i < len; i++) {
            mViewList.add(initView(mImages[i]));
        }
        initDots(mImages.length);
    }

    private View initView(int id) {
        // Pages are plain image views with the scene drawn as background; no layout is inflated.
        ImageView view = new ImageView(this);
        view.setBackgroundResource(id);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preview uses mImages[mCurrentPage], not id; a tap on an already open preview
                // is handled by onClick, which hides it.
                if (mPreview.getVisibility() == View.GONE) {
                    mPreview.setVisibility(View.VISIBLE);
                    mPreview.setBackgroundResource(mImages[mCurrentPage]);
                }
            }
        });
        return view;
    }

    private View initDot() {
        // Inflated with no parent, so the dot layout's root layout params are not applied; addView
        // then gives it default params.
        return LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.layout_dot, null);
    }

    private void initDots(int count) {
        for (int i = 0; i < count; i++) {
            mDotsLayout.addView(initDot());
        }
        // Marks page 0 as selected at start; requires count of at least 1, since getChildAt(0)
        // returns null on an empty layout.
        mDotsLayout.getChildAt(0).setSelected(true);
    }

    @Override
    public void onClick(View v) {

        // R.id.download belongs to the recommendation dialog's view, which registers this activity
        // as its listener.
        switch (v.getId()) {
            case R.id.like:
                openFaceBook(this);
                break;
            case R.id.preview_button:
                // Unlike a page tap, this sets the image even if the preview is already visible,
                // refreshing it to the current page.
                mPreview.setBackgroundResource(mImages[mCurrentPage]);
                mPreview.setVisibility(View.VISIBLE);
                break;
            case R.id.download_button:
                // Without the locker installed, the dialog replaces the launch; with it, the
                // current page's fields are passed as they stand.
                if (!isAppInstalled(this, DIY_LOCKER)) {
                    recommendDIYLockerDialog();
                } else {
                    startDIYLocker(this, SELF_PACKAGE_NAME, mUnlockStyle,mDigitShape,mPatternNormal,mPatternPressed, mBgPath,mCalendarColor,mDigitColor);
                }
                break;

            case R.id.preview:
                mPreview.setVisibility(View.GONE);
                break;
            case R.id.download:
                recommendDIYLocker(this);
                break;
        }
    }

    private void recommendDIYLockerDialog() {
        // Inflated without a parent because the dialog supplies the container through setView.
        View chooseView = mInflater.inflate(R.layout.view_recommend_diy_locker, null);

        chooseView.findViewById(R.id.download).setOnClickListener(this);

        mRecommendDialog = new AlertDialog.Builder(this)
                .setView(chooseView)
                .create();
        // Requested before show, while the dialog's content is not yet installed.
        mRecommendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRecommendDialog.show();
    }

    /**
     * Any failure to start the view intent, such as no app handling market links, shows the
     * no_market toast instead.
     */
    public static void recommendDIYLocker(Context ctx) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(DIY_LOCKER_GOOGLE_ADDRESS));
            ctx.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(ctx, R.string.no_market, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any exception from startActivity is ignored, so nothing is shown when no app can open the
     * page.
     */
    public static void openFaceBook(Context ctx) {
        try {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(FACEBOOK_HOMEPAGE));
            ctx.startActivity(it);
        } catch (Exception e) {

        }
    }

    /**
     * Serves prebuilt views from a fixed list: each page's key object is its view, so
     * isViewFromObject is an identity check, and views are attached and detached rather than
     * created.
     */
    class ViewPagerAdapter extends PagerAdapter {

        private List<View> data;

        public ViewPagerAdapter(List<View> datalist) {
            this.data = datalist;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view instance is re-added when a page comes back into range, which works
            // because destroyItem removed it and a view can have only one parent.
            container.addView(data.get(position));
            return data.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(data.get(position));
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; any
     * exception counts as not installed.
     */
    public static boolean isAppInstalled(Context ctx, String packagename) {
        boolean installed = false;
        try {
            PackageManager pm = ctx.getPackageManager();
            pm.getPackageInfo(packagename, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }


    /**
     * Launches the locker's launcher activity with the scene settings as extras; any exception,
     * including the null launch intent case, falls back to the market page.
     */
    public static void startDIYLocker(Activity ctx,
                                      String pkgName,
                                      int unlockStyle,
                                      int digitShape,
                                      String patternNormal,
                                      String patternPressed,
                                      String background,
                                      int calendarColor,
                                      int digitColor) {
        try {
            // Returns null when the package has no launcher activity. setFlags then throws, and the
            // catch opens the locker's market page instead.
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(DIY_LOCKER);

            // setFlags replaces whatever flags the returned launch intent carried.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The key is also used as the value, so this extra is a fixed marker string.
            intent.putExtra(EXTRA_INTENT_FROM, EXTRA_INTENT_FROM);

            intent.putExtra(EXTRA_PACKAGE_NAME, pkgName);
            intent.putExtra(EXTRA_UNLOCK_STYLE, unlockStyle);
            intent.putExtra(EXTRA_BACKGROUND_BITMAP_PATH, background);
            intent.putExtra(EXTRA_CALENDAR_COLOR, calendarColor);
            intent.putExtra(EXTRA_DIGIT_COLOR, digitColor);

            // Pattern names and digit shape are sent for every style, so they carry leftover
            // values when the style does not use them.
            intent.putExtra(EXTRA_PATTERN_BITMAP_NORMAL_PATH, patternNormal);
            intent.putExtra(EXTRA_PATTERN_BITMAP_PRESSED_PATH, patternPressed);
            intent.putExtra(EXTRA_DIGIT_SHAPE_RESID, digitShape);

			ctx.startActivity(intent);
        } catch (Exception e) {
            recommendDIYLocker(ctx);
        }
    }
}
