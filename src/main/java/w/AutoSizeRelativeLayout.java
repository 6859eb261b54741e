/*
 * Scales the children of a RelativeLayout from a design size to the current screen as they are
 * inflated. Both constructors store the screen metrics in static fields and read autoBaseWidth,
 * autoBaseHeight and autoKeepAspect. generateLayoutParams(AttributeSet) gives these to
 * RelativeParams, which converts the screen to dp, snaps it to breakpoints unless aspect is kept,
 * takes the smaller of the width and height ratios and multiplies the declared width, height and
 * margins. Default params and params converted from other LayoutParams are built without scaling;
 * the converted ones keep the source's relative rules.
 */
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

public class AutoSizeRelativeLayout extends RelativeLayout
{
    /**
     * Design width in dp; 0, the default, leaves every child unscaled.
     */
    private int baseWidth;
    /**
     * Design height; 0 means only the width ratio counts.
     */
    private int baseHeight;
    /**
     * Parent default for keepAspect, which a child can override with its own attribute.
     */
    private boolean keepAspect;
    
    /** The screen dpi. */
    private static int screenDensity;
    
    /** The screen width. */
    private static int screenWidth;
    
    /** The screen height. */
    private static int screenHeight;
    public AutoSizeRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Refreshes the static metrics that RelativeParams reads, so they reflect the most
        // recently constructed AutoSizeRelativeLayout.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenDensity = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Missing attributes give 0, 0 and false, which disables scaling.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);

        baseWidth = array.getInteger(R.styleable.AutoResizeLayout_autoBaseWidth, 0);
        baseHeight = array.getInteger(R.styleable.AutoResizeLayout_autoBaseHeight, 0);
        keepAspect = array.getBoolean(R.styleable.AutoResizeLayout_autoKeepAspect, false);
        array.recycle();
    }

    public AutoSizeRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        // Same steps as the two-argument constructor; a change to one must be repeated in the
        // other.
        super(context, attrs, defStyle);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenDensity = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);

        baseWidth = array.getInteger(R.styleable.AutoResizeLayout_autoBaseWidth, 0);
        baseHeight = array.getInteger(R.styleable.AutoResizeLayout_autoBaseHeight, 0);
        keepAspect = array.getBoolean(R.styleable.AutoResizeLayout_autoKeepAspect, false);
        array.recycle();
    }

    /**
     * Any other params type fails here and is replaced through generateLayoutParams(LayoutParams),
     * which does not scale.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof RelativeParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Produces WRAP_CONTENT in both directions, unscaled.
        return createDefaultParams();
    }

    @Override
    public RelativeParams generateLayoutParams(AttributeSet attrs)
    {
        // Only path that applies the scale; it runs for each child inflated from XML.
        return new RelativeParams(getContext(), attrs, baseWidth, baseHeight, keepAspect);
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The source size, margins and relative rules are carried over, unscaled.
        RelativeParams params = new RelativeParams(p.width, p.height);
        if (p instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) p;
            params.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        // getRules is indexed by verb constant and a 0 entry means the verb is unset, so only set
        // rules are copied, each with its anchor id or RelativeLayout.TRUE.
        if (p instanceof RelativeLayout.LayoutParams) {
            int[] rules = ((RelativeLayout.LayoutParams) p).getRules();
            for (int i = 0; i < rules.length; ++i) {
                if (rules[i] != 0)
                    params.addRule(i, rules[i]);
            }
            params.alignWithParent = ((RelativeLayout.LayoutParams) p).alignWithParent;
        }
        return params;
    }

    protected RelativeParams createDefaultParams()
    {
        return new RelativeParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Ignores source entirely and returns fresh WRAP_CONTENT params, so nothing of the source is
     * kept.
     */
    protected RelativeParams defaultParamsFor(ViewGroup.LayoutParams source)
    {
        return createDefaultParams();
    }

    public static class RelativeParams extends RelativeLayout.LayoutParams
    {

        private int baseWidth;
        private int baseHeight;
        
        /**
         * -1 (MATCH_PARENT, FILL_PARENT) and -2 (WRAP_CONTENT) are left as they are.
         */
        private int[] specialSizes = new int [] 
        { LayoutParams.FILL_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT };
        
        /**
         * Ascending dp widths; the floor searches depend on this order.
         */
        private int[] breakpoints = new int [] { 320, 360, 480, 600, 800 };

        public RelativeParams(int w, int h)
        {
            super(w, h);
        }

        public RelativeParams(Context context, AttributeSet attrs, int baseWidth, int baseHeight, boolean keepAspect)
        {
            // super reads the sizes and margins already converted to pixels, so everything below
            // scales pixel values.
            super(context, attrs);
            
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
            boolean keepAspectOverride = a.getBoolean(R.styleable.AutoResizeLayout_autoKeepAspect, keepAspect);
            // Always yields keepAspectOverride, whose default is the parent value, so the child's
            // attribute wins when present.
            keepAspect = (keepAspect == keepAspectOverride) ? keepAspect : keepAspectOverride;
            
            a.recycle();
            
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
            
          
            // With no base width the params stay as inflated.
            if (this.baseWidth == 0)
                return;
            
            // For example, 1440 px at 560 dpi is 1440 / 3.5 = 411 dp, which snaps to 360; against
            // a base width of 360 the scale is 1.0.
            int dpWidth = (int) (screenWidth / (screenDensity / 160.0f));
            dpWidth = (keepAspect) ? dpWidth : floorBreakpoint(dpWidth);
                    
            float scale = dpWidth / (float) this.baseWidth;
            
            if (this.baseHeight != 0) {
                // A 2960 px height at 560 dpi is 845 dp; with a 2960 / 1440 ratio the stretched
                // breakpoints are 658, 740 and 987, so 845 snaps to 740, and against a base height
                // of 640 hScale = 1.156 exceeds 1.0, so the width scale stays.
                int dpHeight = (int) (screenHeight / (screenDensity / 160.0f));
                dpHeight = (keepAspect) ? dpHeight : floorScaledBreakpoint(dpHeight);

                float hScale = dpHeight / (float) this.baseHeight;

                // use the smaller of the width and height scale
                if (!(scale < hScale)) {
                    scale = hScale;
                }
            }
            
            // Zero, negative or NaN scale leaves the params untouched.
            if (!(scale > 0.0f))
                return;

            // Special sizes skip the multiply; at scale 1.5 a 20 px height becomes 30.
            this.width = (isSpecialSize(this.width)) ? this.width : resolveSize(this.width, Math.round(this.width * scale));
            this.height = (isSpecialSize(this.height)) ? this.height : resolveSize(this.height, Math.round(this.height * scale));

            // Margins always scale, with resolveSize keeping nonzero margins nonzero.
            this.leftMargin = resolveSize(this.leftMargin, Math.round(this.leftMargin * scale));
            this.topMargin = resolveSize(this.topMargin, Math.round(this.topMargin * scale));
            this.rightMargin = resolveSize(this.rightMargin, Math.round(this.rightMargin * scale));
            this.bottomMargin = resolveSize(this.bottomMargin, Math.round(this.bottomMargin * scale));

        }
        
        private boolean isSpecialSize(int size)
        {
            boolean result = false;
            
            // True as soon as size matches any constant size.
            for(int i=0;i<specialSizes.length;++i)
            {
                if(size == specialSizes[i])
                    result |= true;
            }
            
            return result;
        }
        
        private int floorBreakpoint(int dpWidth)
        {
            // Returns the largest breakpoint not above dpWidth, or 320 for any width below 320, so
            // small screens are scaled against 320.
            int closest = breakpoints[0];
            
            for(int i=0;i<breakpoints.length;++i)
            {
                if(dpWidth >= breakpoints[i])
                    closest = breakpoints[i];
            }
            return closest;
        }
        
        /**
         * The breakpoints are multiplied by the ratio screenHeight / screenWidth and rounded to
         * whole dp.
         */
        private int floorScaledBreakpoint(int dpHeight)
        {
            // When dpHeight is below every scaled breakpoint, this unscaled 320 is returned.
            int closest = breakpoints[0];
            
            for(int i=0;i<breakpoints.length;++i)
            {
                int scaledBreakPoint = Math.round(breakpoints[i] * (screenHeight / (float) screenWidth));
                
                if(dpHeight >= scaledBreakPoint)
                    closest = scaledBreakPoint;
            }
            
            return closest;
        }
        
        // keeps a non-zero size from being scaled down to zero
        private int resolveSize(int dp, int calcedDp)
        {
            // Only used when rounding gave 0: the result is 1 for positive input, -1 for negative
            // input and 0 for 0.
            int init = dp > 0 ? 1 : -1;
            
            // Any nonzero rounded value passes through unchanged.
            return calcedDp == 0 ? (dp == 0 ? dp : init) : calcedDp;
        }
    }
}
