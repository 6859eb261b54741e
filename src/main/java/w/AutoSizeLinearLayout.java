/*
 * Scales the children of a LinearLayout from a design size to the current screen as they are
 * inflated. It uses static screen metrics that the constructor refreshes, plus autoBaseWidth,
 * autoBaseHeight and autoKeepAspect read from the layout. generateLayoutParams(AttributeSet)
 * passes these to LinearParams, which converts the screen size to dp, snaps it to breakpoints
 * unless aspect is kept, derives a scale and multiplies the declared width, height and margins. A
 * child can keep its width or height unscaled with autoWrapWidth or autoWrapHeight. Params
 * converted from other LayoutParams keep their values unscaled.
 */
package w;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

public class AutoSizeLinearLayout extends LinearLayout
{
    /**
     * Design width in dp; the default of 0 disables scaling for all children.
     */
    private int baseWidth;
    /**
     * Design height; 0 means the width ratio alone sets the scale.
     */
    private int baseHeight;
    /**
     * Parent default for keepAspect; a child's own attribute overrides it.
     */
    private boolean keepAspect;
    
    /** The screen dpi. */
    private static int screenDensity;
    
    /** The screen width. */
    private static int screenWidth;
    
    /** The screen height. */
    private static int screenHeight;
    public AutoSizeLinearLayout(Context context, AttributeSet attrs)
    {
        // Passes defStyle 0, so both constructors share one body.
        this(context, attrs, 0);
    }

    public AutoSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Screen metrics are stored statically before any child is inflated, because LinearParams
        // reads them in its constructor.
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
     * Params that are not LinearParams fail this check and are converted by
     * generateLayoutParams(LayoutParams) without scaling.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LinearParams;
    }

    @Override
    protected LinearParams generateDefaultLayoutParams()
    {
        return new LinearParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Runs for each child inflated from XML and is the only path that scales.
     */
    @Override
    public LinearParams generateLayoutParams(AttributeSet attrs)
    {
        return new LinearParams(getContext(), attrs, baseWidth, baseHeight, keepAspect);
    }
    
    @Override
    protected LinearParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The source size is kept, along with its margins, weight and gravity where present.
        LinearParams lp = new LinearParams(p.width, p.height);
        if (p instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) p;
            lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        // Weight and gravity exist only on LinearLayout params, so params from any other source
        // keep LinearParams' defaults.
        if (p instanceof LinearLayout.LayoutParams) {
            lp.weight = ((LinearLayout.LayoutParams) p).weight;
            lp.gravity = ((LinearLayout.LayoutParams) p).gravity;
        }
        return lp;
    }

    public static class LinearParams extends LinearLayout.LayoutParams
    {

        private int baseWidth;
        private int baseHeight;
        
        /**
         * Values of -1 (MATCH_PARENT and FILL_PARENT) and -2 (WRAP_CONTENT) pass through unscaled.
         */
        private int[] specialSizes = new int [] 
        { LayoutParams.FILL_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT };
        
        /**
         * Ascending dp widths that the screen size snaps down to.
         */
        private int[] breakpoints = new int [] { 320, 360, 480, 600, 800 };

        public LinearParams(int w, int h)
        {
            super(w, h);
        }

        public LinearParams(Context context, AttributeSet attrs, int baseWidth, int baseHeight, boolean keepAspect)
        {
            super( context, attrs);
            
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout);
            boolean keepAspectOverride = a.getBoolean(R.styleable.AutoResizeLayout_autoKeepAspect, keepAspect);
            // Always ends equal to keepAspectOverride, which falls back to the parent value when
            // the child omits the attribute.
            keepAspect = (keepAspect == keepAspectOverride) ? keepAspect : keepAspectOverride;
            // autoWrapWidth and autoWrapHeight let a child keep its declared width or height unscaled. Margins
            // are still scaled.
            boolean widthWrap = a.getBoolean(R.styleable.AutoResizeLayout_autoWrapWidth, false);
            boolean heightWrap = a.getBoolean(R.styleable.AutoResizeLayout_autoWrapHeight, false);
            a.recycle();

            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
  
            // Returns before the screen fields are read, leaving the inflated sizes and margins as
            // declared.
            if (this.baseWidth == 0)
                return;
               
            // For example, 720 px at 320 dpi is 720 / 2 = 360 dp; floorBreakpoint keeps 360, and
            // with a base width of 360 the scale is 1.0.
            int dpWidth = (int) (screenWidth / (screenDensity / 160.0f));
            dpWidth = (keepAspect) ? dpWidth : floorBreakpoint(dpWidth);
                    
            float scale = dpWidth / (float) this.baseWidth;
            

            if (this.baseHeight != 0) {
                // A 720 x 1280 px screen at 320 dpi gives 640 dp; against a base height of 480,
                // hScale = 1.333 is larger than the width scale of 1.0, so 1.0 stays.
                int dpHeight = (int) (screenHeight / (screenDensity / 160.0f));
                dpHeight = (keepAspect) ? dpHeight : floorScaledBreakpoint(dpHeight);

                float hScale = dpHeight / (float) this.baseHeight;

                // use the smaller of the width and height scale
                if (!(scale < hScale)) {
                    scale = hScale;
                }
            }

            // Zero, negative and NaN scales all return here, since none of them is greater than 0.
            if (!(scale > 0.0f)) {
                return;
            }

            // At scale 0.75 a 50 px width becomes 37.5, which rounds to 38, while a width flagged
            // by autoWrapWidth keeps 50.
            this.width = (isSpecialSize(this.width) || widthWrap) ? this.width : resolveSize(this.width, Math.round(this.width * scale));
            this.height = (isSpecialSize(this.height) || heightWrap) ? this.height : resolveSize(this.height, Math.round(this.height * scale));
			
            // Each margin goes through resolveSize, so a nonzero margin never rounds down to 0.
            this.leftMargin = resolveSize(this.leftMargin, Math.round(this.leftMargin * scale));
            this.topMargin = resolveSize(this.topMargin, Math.round(this.topMargin * scale));
            this.rightMargin = resolveSize(this.rightMargin, Math.round(this.rightMargin * scale));
            this.bottomMargin = resolveSize(this.bottomMargin, Math.round(this.bottomMargin * scale));

        }
        
        private boolean isSpecialSize(int size)
        {
            boolean result = false;
            
            // Sets result when size equals any of the constant sizes.
            for(int i=0;i<specialSizes.length;++i)
            {
                if(size == specialSizes[i])
                    result |= true;
            }
            
            return result;
        }
        
        /**
         * Returns the largest breakpoint not above dpWidth: 599 snaps to 480, and anything below
         * 320 is raised to 320.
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

        private int floorScaledBreakpoint(int dpHeight)
        {
            // Starts from the unstretched 320, which is what is returned when dpHeight is below
            // every stretched breakpoint.
            int closest = breakpoints[0];
            
            for(int i=0;i<breakpoints.length;++i)
            {
                // Each breakpoint is scaled by the screen's height-to-width ratio.
                int scaledBreakPoint = Math.round(breakpoints[i] * (screenHeight / (float) screenWidth));
                
                // With a 1280 / 720 ratio, the stretched values are 569, 640, 853, 1067 and 1422,
                // and the last one reached is kept.
                if(dpHeight >= scaledBreakPoint)
                    closest = scaledBreakPoint;
            }
            
            return closest;
        }
        
        // keeps a non-zero size from being scaled down to zero
        private int resolveSize(int dp, int calcedDp)
        {
            // Reached only when rounding produced 0: returns 1 for a positive input, -1 for a
            // negative one and 0 for 0.
            int init = dp > 0 ? 1 : -1;
            
            // A nonzero calculated value is used as is.
            return calcedDp == 0 ? (dp == 0 ? dp : init) : calcedDp;
        }             
    }
}
