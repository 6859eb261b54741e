/*
 * Rescales the children of a FrameLayout from a design size to the current screen as they are
 * inflated. Each constructor writes the screen metrics into static fields that FrameParams reads.
 * Each constructor also reads autoBaseWidth, autoBaseHeight and autoKeepAspect from the layout.
 * generateLayoutParams(AttributeSet) hands those values to FrameParams, whose constructor converts
 * the screen to dp, picks a scale factor and multiplies the child's declared width, height and
 * margins by it. Default params and params converted from other LayoutParams are not scaled.
 */
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

public class AutoSizeFrameLayout extends FrameLayout
{

    /**
     * Design width in dp that the children were laid out for; the default of 0 turns scaling off
     * for every child.
     */
    private int baseWidth;
    /**
     * Design height; when it is 0, only the width ratio sets the scale.
     */
    private int baseHeight;
    /**
     * Default for children that do not set autoKeepAspect themselves.
     */
    private boolean keepAspect;
    
    /** The screen dpi. */
    private static int screenDensity;
    
    /** The screen width. */
    private static int screenWidth;
    
    /** The screen height. */
    private static int screenHeight;

    public AutoSizeFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The static screen fields are overwritten here, so FrameParams sees the metrics of the
        // most recently constructed AutoSizeFrameLayout; children's params are generated only
        // after this constructor returns.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenDensity = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Missing attributes fall back to 0, 0 and false, which leaves children unscaled.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
        baseWidth = array.getInteger(R.styleable.AutoResizeLayout_autoBaseWidth, 0);
        baseHeight = array.getInteger(R.styleable.AutoResizeLayout_autoBaseHeight, 0);
        keepAspect = array.getBoolean(R.styleable.AutoResizeLayout_autoKeepAspect, false);
        array.recycle();
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        // Repeats the two-argument constructor step for step, so a change to one must be copied to
        // the other.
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
     * Params of any other type fail this check, and ViewGroup then replaces them through
     * generateLayoutParams(LayoutParams), which does not scale.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof FrameParams;
    }

    @Override
    protected FrameParams generateDefaultLayoutParams()
    {
        return new FrameParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Called for each child inflated from XML; this is the only path that applies the scale.
     */
    @Override
    public FrameParams generateLayoutParams(AttributeSet attrs)
    {
        return new FrameParams(getContext(), attrs, baseWidth, baseHeight, keepAspect);
    }
    
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The source size, margins and gravity are copied without scaling.
        return defaultParamsFor(p);
    }

    /**
     * Margins are copied only from MarginLayoutParams sources and gravity only from FrameLayout
     * params; everything else keeps the defaults.
     */
    protected FrameParams defaultParamsFor(ViewGroup.LayoutParams source)
    {
        FrameParams params = new FrameParams(source.width, source.height);
        if (source instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) source;
            params.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        if (source instanceof FrameLayout.LayoutParams)
            params.gravity = ((FrameLayout.LayoutParams) source).gravity;
        return params;
    }

    public static class FrameParams extends FrameLayout.LayoutParams
    {

        private int baseWidth;
        private int baseHeight;
        
        /**
         * MATCH_PARENT and FILL_PARENT share the value -1 and WRAP_CONTENT is -2; sizes equal to
         * these are never multiplied.
         */
        private int[] specialSizes = new int []
        { LayoutParams.FILL_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT };
        
        /**
         * Screen widths in dp, in ascending order; floorBreakpoint depends on that order to end on
         * the largest one reached.
         */
        private int[] breakpoints = new int [] { 320, 360, 480, 600, 800 };

        public FrameParams(int w, int h)
        {
            super(w, h);
        }

        public FrameParams(Context context, AttributeSet attrs, int baseWidth, int baseHeight, boolean keepAspect)
        {
            // super reads layout_width, layout_height and the margins already converted to pixels,
            // so the scaling below works on pixel values.
            super(context, attrs);
            
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
            boolean keepAspectOverride = a.getBoolean(R.styleable.AutoResizeLayout_autoKeepAspect, keepAspect);
            // Either branch yields keepAspectOverride, which already falls back to the parent's
            // value, so a child's own autoKeepAspect wins.
            keepAspect = (keepAspect == keepAspectOverride) ? keepAspect : keepAspectOverride;
            a.recycle();

            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
  
            // A base width of 0 leaves the params exactly as inflated.
            if (this.baseWidth == 0)
                return;
          
            // Pixels to dp: 1080 px at 420 dpi is 1080 / 2.625 = 411 dp, which floorBreakpoint
            // lowers to 360 unless keepAspect keeps 411.
            int dpWidth = (int) (screenWidth / (screenDensity / 160.0f));
            dpWidth = (keepAspect) ? dpWidth : floorBreakpoint(dpWidth);
                    
            // For example, a base width of 320 on a 360 dp screen gives scale = 1.125.
            float scale = dpWidth / (float) this.baseWidth;
            
            if (this.baseHeight != 0)
            {          
                // A 1080 x 1920 px screen at 480 dpi gives dpHeight = 1920 / 3 = 640, which
                // floorScaledBreakpoint keeps; with baseHeight 640, hScale = 1.0 is below a width
                // scale of 1.125, so 1.0 is used.
                int dpHeight = (int) (screenHeight / (screenDensity / 160.0f));
                dpHeight = (keepAspect) ? dpHeight : floorScaledBreakpoint(dpHeight);
          
                float hScale = dpHeight / (float) this.baseHeight;

                // use the smaller of the width and height scale
                if (!(scale < hScale)) {
                    scale = hScale;
                }
            }
            
            // Stops on a zero, negative or NaN scale, since !(scale > 0) is true for each; a
            // negative base size gives a negative scale.
            if (!(scale > 0.0f)) {
                return;
            }
            
            // Pixel sizes are multiplied and rounded: 100 px at scale 1.125 is 112.5, which rounds
            // to 113.
            this.width = (isSpecialSize(this.width)) ? this.width : resolveSize(this.width, Math.round(this.width * scale));
            this.height = (isSpecialSize(this.height)) ? this.height : resolveSize(this.height, Math.round(this.height * scale));

            // Margins get no special-size check; resolveSize keeps a 1 px margin at scale 0.4 from
            // rounding to 0.
            this.leftMargin = resolveSize(this.leftMargin, Math.round(this.leftMargin * scale));
            this.topMargin = resolveSize(this.topMargin, Math.round(this.topMargin * scale));
            this.rightMargin = resolveSize(this.rightMargin, Math.round(this.rightMargin * scale));
            this.bottomMargin = resolveSize(this.bottomMargin, Math.round(this.bottomMargin * scale));
        }
        
        private boolean isSpecialSize(int size)
        {
            boolean result = false;
            
            // The result turns true once any constant size matches and stays true.
            for(int i=0;i<specialSizes.length;++i)
            {
                if(size == specialSizes[i])
                    result |= true;
            }
            
            return result;
        }
        
        /**
         * Returns the largest breakpoint not above dpWidth: 411 gives 360, 900 gives 800, and any
         * width under 320 still gives 320, so small screens scale up.
         */
        private int floorBreakpoint(int dpWidth)
        {
            int closest = breakpoints[0];
            
            for(int i=0;i<breakpoints.length;++i)
            {
                if(dpWidth >= breakpoints[i])
                    closest = breakpoints[i];
            }
            return closest;
        }
        
        /**
         * Runs the same floor search against breakpoints stretched by the screen's pixel aspect
         * ratio; below the smallest stretched value it returns the plain, unstretched 320.
         */
        private int floorScaledBreakpoint(int dpHeight)
        {
            int closest = breakpoints[0];
            
            for(int i=0;i<breakpoints.length;++i)
            {
                // Each breakpoint is scaled by the screen's height-to-width ratio, rounded to
                // whole dp.
                int scaledBreakPoint = Math.round(breakpoints[i] * (screenHeight / (float) screenWidth));
                
                if(dpHeight >= scaledBreakPoint)
                    closest = scaledBreakPoint;
            }
            
            return closest;
        }
        
        // keeps a non-zero size from being scaled down to zero
        private int resolveSize(int dp, int calcedDp)
        {
            // Used only when rounding gave 0: a positive input becomes 1 and a negative one -1,
            // keeping the sign, while an input of 0 stays 0.
            int init = dp > 0 ? 1 : -1;
            
            // Any nonzero rounded value is returned unchanged.
            return calcedDp == 0 ? (dp == 0 ? dp : init) : calcedDp;
        }
    }
}
