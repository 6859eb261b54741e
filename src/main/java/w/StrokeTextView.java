/*
 * Draws its text as one line centred both ways, as an outline pass in the stroke color followed by
 * a fill pass in the fill color. Text size and stroke width are derived from the current height on
 * each draw, so the text scales with the view and needs no separate size setting.
 */
package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one line of text centred in the view, filled with one color and stroked with another.
 * The text height is a ratio of the view's height.
 */
public class StrokeTextView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null, because setText turns null into empty text, and empty text draws nothing.
     */
    private CharSequence text = "";
    private float heightRatio = 0.5f;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setColor(Color.BLACK);
    }

    public void setText(CharSequence text) {
        this.text = text != null ? text : "";
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setTextStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    /** Text height as a share of the view's height, e.g. 0.5 for half. */
    public void setTextHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text size scales with the height; for example, a view 120 px high with ratio 0.5
        // gets 60 px text. Zero height or empty text draws nothing.
        float textSize = getHeight() * heightRatio;
        if (textSize <= 0 || text.length() == 0) {
            return;
        }
        fillPaint.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
        // The stroke is a twelfth of the text size but at least 1 px, so 60 px text gets a 5 px
        // stroke.
        strokePaint.setStrokeWidth(Math.max(1f, textSize / 12f));
        Paint.FontMetrics metrics = fillPaint.getFontMetrics();
        float x = getWidth() / 2f;
        // ascent is negative and descent positive, so subtracting their mean shifts the baseline
        // until the glyph box is centred on the middle of the view.
        float y = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
        String value = text.toString();
        // The stroke straddles the glyph edges and is drawn first. The fill on top then covers the
        // inner half, so only an outer rim shows in the stroke color.
        canvas.drawText(value, x, y, strokePaint);
        canvas.drawText(value, x, y, fillPaint);
    }
}
