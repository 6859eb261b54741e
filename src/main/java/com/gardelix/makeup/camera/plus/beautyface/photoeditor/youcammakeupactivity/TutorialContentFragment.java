/*
 * Pairs a page fragment with its pager adapter through argument Bundles. Tutorial is a small
 * builder whose toArguments turns its settings into a Bundle; TutorialPagerAdapter keeps one
 * Bundle per page in add order, and getItem hands a copy to each new fragment. onCreateView builds
 * the page in code from those arguments alone, with no layout file. Because a page needs nothing
 * beyond its arguments, FragmentStatePagerAdapter can recreate it after state is restored.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the opening tutorial: a picture (or a plain colour) with a title and an optional
 * subtitle. The last page of the pager can be the store page, which is left empty so the web
 * store of the tutorial screen shows through.
 */
public class TutorialContentFragment extends Fragment {

    /**
     * Keys shared by toArguments, addStorePage and onCreateView; a key must match between the put
     * and the get.
     */
    private static final String ARG_BACKGROUND = "background";
    private static final String ARG_COLOR_BACKGROUND = "colorBackground";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DARK_THEME = "darkTheme";
    private static final String ARG_TEXT_COLOR = "textColor";
    private static final String ARG_STORE_PAGE = "storePage";

    /** What a page shows; resources are ids, the subtitle may be null. */
    public static final class Tutorial {
        final int backgroundRes;
        /**
         * null means no subtitle; toArguments stores it as 0, which addText skips.
         */
        final Integer subtitleRes;
        final int titleRes;
        boolean colorBackground;
        /**
         * True by default, and onCreateView also reads true when the key is absent.
         */
        boolean darkTheme = true;
        /**
         * 0 means unset; onCreateView then chooses white or black from darkTheme.
         */
        int textColorRes;

        public Tutorial(int backgroundRes, Integer subtitleRes, int titleRes) {
            this.backgroundRes = backgroundRes;
            this.subtitleRes = subtitleRes;
            this.titleRes = titleRes;
        }

        /** backgroundRes is a colour, not a picture. */
        public Tutorial useColorBackground() {
            colorBackground = true;
            return this;
        }

        /** Dark theme: light text over a dark picture (the default). */
        public Tutorial setDarkTheme(boolean darkTheme) {
            this.darkTheme = darkTheme;
            return this;
        }

        public Tutorial setTextColor(int colorRes) {
            this.textColorRes = colorRes;
            return this;
        }

        /**
         * Example: new Tutorial(bg, null, title) with no setters gives background bg, colour
         * background false, subtitle 0, dark theme true and text colour 0: a picture page with a
         * white title only.
         */
        Bundle toArguments() {
            Bundle args = new Bundle();
            args.putInt(ARG_BACKGROUND, backgroundRes);
            args.putBoolean(ARG_COLOR_BACKGROUND, colorBackground);
            args.putInt(ARG_SUBTITLE, subtitleRes == null ? 0 : subtitleRes);
            args.putInt(ARG_TITLE, titleRes);
            args.putBoolean(ARG_DARK_THEME, darkTheme);
            args.putInt(ARG_TEXT_COLOR, textColorRes);
            return args;
        }
    }

    /** The tutorial pages, in the order they were added. */
    public static final class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Stored as Bundles, so a store page carries only its flag and every other key reads back
         * as a default.
         */
        private final List<Bundle> pages = new ArrayList<>();
        /**
         * Used only by setOnPageChangeListener, which does nothing until setViewPager has been
         * called.
         */
        private ViewPager viewPager;

        public TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void setViewPager(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
            if (viewPager != null) {
                // addOnPageChangeListener adds rather than replaces, so each call registers one
                // more listener.
                viewPager.addOnPageChangeListener(listener);
            }
        }

        public void addTutorial(Tutorial tutorial) {
            pages.add(tutorial.toArguments());
            // Tells the pager the count changed so the new page appears at once.
            notifyDataSetChanged();
        }

        /** Adds the closing page, through which the web store shows. */
        public void addStorePage() {
            Bundle args = new Bundle();
            args.putBoolean(ARG_STORE_PAGE, true);
            pages.add(args);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            TutorialContentFragment fragment = new TutorialContentFragment();
            // The copy keeps a fragment's arguments apart from the adapter's Bundle; position must
            // lie in 0..getCount()-1.
            fragment.setArguments(new Bundle(pages.get(position)));
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments become an empty Bundle: every int reads 0, so the page has no picture
        // and no text.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        FrameLayout page = new FrameLayout(inflater.getContext());
        // Returns before any child is added, leaving the page empty.
        if (args.getBoolean(ARG_STORE_PAGE)) {
            return page;
        }
        ImageView background = new ImageView(inflater.getContext());
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int backgroundRes = args.getInt(ARG_BACKGROUND);
        // A colour background is painted on the view itself, and backgroundRes must then be a
        // colour resource for ContextCompat.getColor to resolve it.
        if (args.getBoolean(ARG_COLOR_BACKGROUND)) {
            background.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), backgroundRes));
        } else if (backgroundRes != 0) {
            background.setImageResource(backgroundRes);
        }
        page.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // An explicit text colour wins; otherwise dark theme gives white and light gives black, so
        // setDarkTheme(false) without setTextColor gives black text.
        int textColor = args.getInt(ARG_TEXT_COLOR) != 0
                ? ContextCompat.getColor(inflater.getContext(), args.getInt(ARG_TEXT_COLOR))
                : args.getBoolean(ARG_DARK_THEME, true) ? Color.WHITE : Color.BLACK;
        LinearLayout texts = new LinearLayout(inflater.getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        // Title at 22 sp and subtitle at 16 sp; an id of 0 skips that line, so a page without a
        // subtitle shows only the title.
        addText(texts, args.getInt(ARG_TITLE), textColor, 22);
        addText(texts, args.getInt(ARG_SUBTITLE), textColor, 16);
        page.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return page;
    }

    /**
     * sizeSp goes to TextView.setTextSize(float), which reads it as scaled pixels; a textRes of 0
     * adds nothing.
     */
    private static void addText(LinearLayout parent, int textRes, int color, float sizeSp) {
        if (textRes == 0) {
            return;
        }
        TextView text = new TextView(parent.getContext());
        text.setText(textRes);
        text.setTextColor(color);
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER);
        parent.addView(text);
    }
}
