/*
 * Draws a TextView on a GradientDrawable background built from styled attributes: a solid fill or
 * a two-color gradient, a shape, corner radii and an optionally dashed border. The attributes can
 * also add a strike-through or an underline, and an image placed before, after or above a string
 * resource. The inline image comes from PlaceholderImageSpan, which centers it on the text's
 * vertical middle. The public setters change that one drawable and then set it as the background
 * again, so all of them edit the same background.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.evlelor.fly.R;

import java.lang.ref.WeakReference;

public class EasyTextView extends AppCompatTextView {
    private static final String HOLD_TAG = "占位";
    private GradientDrawable mGradientDrawable;
    /**
     * Last solid color, taken from the attribute or from setViewBackgroundColor; a gradient from
     * the start/end attributes does not change it.
     */
    private int mColors;
    /**
     * Starts empty so that setRightDrawText still works when no text_draw attribute was given.
     */
    private String mDrawText = "";

    public EasyTextView(Context context) {
        this(context, null);
    }

    public EasyTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGradientDrawable = new GradientDrawable();
        TypedArray typedArray = context.
                obtainStyledAttributes(attrs, R.styleable.EasyTextView, 0, 0);
        // Only 1 and 2 change the orientation; other values keep the GradientDrawable default, top
        // to bottom.
        int gradientLinearOrientation = typedArray.getInteger(R.styleable.EasyTextView_gradientLinearOrientation, 0);
        switch (gradientLinearOrientation) {
            case 1:
                mGradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
                break;
            case 2:
                mGradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                break;
            default:
                break;
        }
        int bothLine = typedArray.getInteger(R.styleable.EasyTextView_bothLine, -1);
        if (bothLine > -1) {
            switch (bothLine) {
                case 0:
                    //中划线
                    getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    break;
                case 1:
                    //下划线
                    getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    break;
                default:
                    break;
            }
        }
        // The value goes straight into setShape, so attribute values must equal the
        // GradientDrawable shape constants; corner radii below are read only for 0, the rectangle.
        int shapeMode = typedArray.getInteger(R.styleable.EasyTextView_shapeMode, 0);
        mGradientDrawable.setShape(shapeMode);
        mColors = typedArray.getColor(R.styleable.EasyTextView_solidColor, 0);
        mGradientDrawable.setColor(mColors);
        int startColor = typedArray.getColor(R.styleable.EasyTextView_gradientStartColor, 0);
        int endColor = typedArray.getColor(R.styleable.EasyTextView_gradientEndColor, 0);
        // 0 (fully transparent) counts as unset, so the gradient needs both colors; with only a
        // start color the solid color above stays. When both are set, setColors replaces the solid
        // fill.
        if (startColor != 0 && endColor != 0) {
            mGradientDrawable.setColors(new int[]{startColor, endColor});
        }
        if (shapeMode == 0) {
            int cornerRadius = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_cornerRadius, 0);
            // A uniform radius wins; the per-corner attributes are read only when it is absent or
            // 0.
            if (cornerRadius > 0) {
                mGradientDrawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
            } else {
                int topLeftCorner = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_topLeftCorner, 0);
                int topRightCorner = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_topRightCorner, 0);
                int bottomLeftCorner = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_bottomLeftCorner, 0);
                int bottomRightCorner = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_bottomRightCorner, 0);
                // The radii array holds x,y pairs clockwise from top-left, so each corner value
                // appears twice: top-left, top-right, bottom-right, bottom-left.
                mGradientDrawable.setCornerRadii(new float[]{topLeftCorner, topLeftCorner, topRightCorner, topRightCorner, bottomRightCorner, bottomRightCorner, bottomLeftCorner, bottomLeftCorner});
            }
        }
        int strokeWidth = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_strokeWidth, 0);
        int strokeColor = typedArray.getColor(R.styleable.EasyTextView_strokeColor, 0);
        int dashGap = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_dashGap, 0);
        int dashWidth = typedArray.getDimensionPixelSize(R.styleable.EasyTextView_dashWidth, 0);
        // -1 marks an unset resource; the checks below treat only positive ids as set.
        int textDrawableId = typedArray.getResourceId(R.styleable.EasyTextView_drawable_hold, -1);
        int ltrTextDrawableId = typedArray.getResourceId(R.styleable.EasyTextView_ltr_drawable_hold, -1);
        int ttbTextDrawableId = typedArray.getResourceId(R.styleable.EasyTextView_ttb_drawable_hold, -1);
        int drawTextId = typedArray.getResourceId(R.styleable.EasyTextView_text_draw, -1);
        // A dashWidth of 0 gives a solid line, and a strokeWidth of 0 gives no visible border.
        mGradientDrawable.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
        // All attribute reads must come before this; the array cannot be read once recycled.
        typedArray.recycle();
        setBackground(mGradientDrawable);
        // The image is added only together with text_draw, and only one placement applies, in this
        // order: before the text, after it, then above it.
        if (drawTextId > 0) {
            mDrawText = context.getResources().getString(drawTextId);
            if (textDrawableId > 0) {
                // Example: text "Go" becomes placeholder + "Go", and the span covers indices 0 to
                // 2, so the image is drawn before the text.
                SpannableStringBuilder builder = new SpannableStringBuilder(HOLD_TAG + mDrawText);
                ImageSpan span = new PlaceholderImageSpan(context, textDrawableId, DynamicDrawableSpan.ALIGN_BASELINE);
                builder.setSpan(span, 0, HOLD_TAG.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                setText(builder);
            } else if (ltrTextDrawableId > 0) {
                SpannableStringBuilder builder = new SpannableStringBuilder(mDrawText + HOLD_TAG);
                ImageSpan span = new PlaceholderImageSpan(context, ltrTextDrawableId, DynamicDrawableSpan.ALIGN_BASELINE);
                // The span starts where the text ends: for "Go" it covers 2 to 4, putting the
                // image after the text.
                builder.setSpan(span, mDrawText.length(), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                setText(builder);
            } else if (ttbTextDrawableId > 0) {
                // The newline puts the image on its own first line, above the text.
                SpannableStringBuilder builder = new SpannableStringBuilder(HOLD_TAG + '\n' + mDrawText);
                ImageSpan span = new PlaceholderImageSpan(context, ttbTextDrawableId, DynamicDrawableSpan.ALIGN_BASELINE);
                builder.setSpan(span, 0, HOLD_TAG.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                setText(builder);
            }
        }
    }

    /**
     * Reserves width and line height for its drawable in getSize and draws it centered on the
     * text's vertical middle in draw.
     */
    private class PlaceholderImageSpan extends ImageSpan {
        /**
         * Held weakly so the drawable can be collected and reloaded; only draw uses this cache,
         * while getSize calls getDrawable directly.
         */
        private WeakReference<Drawable> cachedDrawableRef;

        PlaceholderImageSpan(Context context, int resourceId, int verticalAlignment) {
            super(context, resourceId, verticalAlignment);
        }

        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = cachedDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                // Loads the drawable from the resource id given to the constructor and caches it
                // for later draws while it stays reachable.
                d = getDrawable();
                cachedDrawableRef = new WeakReference<>(d);
            }

            return d;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, @NonNull Paint paint) {
            Drawable b = getCachedDrawable();
            if (b == null)
                return;

            canvas.save();

            // y is the baseline of the line being drawn.
            int transY = y;

            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int textHeight = fm.descent - fm.ascent;

            // Baseline plus descent is the text bottom, and half the text height above that is its
            // middle. Example: y 100, ascent -40, descent 10 gives height 50 and centerY 85; a
            // 30px image then gets drawableY 70, spanning 70 to 100.
            int centerY = transY + fm.descent - textHeight / 2;
            int drawableY = centerY - (b.getBounds().bottom - b.getBounds().top) / 2;

            // The drawable draws inside its own bounds, so moving the canvas places it at the
            // span's x and the centered top.
            canvas.translate(x, drawableY);
            b.draw(canvas);
            // Restores the original state.
            canvas.restore();
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            // Line metrics are adjusted so the line is tall enough for the image centered on the
            // text.
            Drawable d = getDrawable();
            if (d == null)
                return 0;

            Rect rect = d.getBounds();

            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                int textHeight = pfm.descent - pfm.ascent;

                // Centered with text height
                fm.ascent = pfm.ascent + (textHeight / 2 - (rect.bottom - rect.top) / 2);
                fm.top = fm.ascent;
                // Bottom is the text middle plus half the image height. Example: ascent -40,
                // descent 10, image 30 tall gives bottom -40 + 25 + 15 = 0, so the image is
                // centered at -15, the text middle.
                fm.bottom = pfm.ascent + textHeight / 2 + (rect.bottom - rect.top) / 2;
                fm.descent = fm.bottom;
                // This overwrites the top and ascent set above, putting them exactly one image
                // height above bottom. With odd heights this avoids losing a pixel in the two
                // halvings: a 31px image gets top -31, not -30.
                fm.top = -rect.height() + fm.bottom;
                fm.ascent = fm.top;// FontMetricsInt 项非常规，否则不居中
                fm.descent = fm.bottom;
            }

            // The width reserved in the line; this equals the drawable width when its bounds start
            // at 0.
            return rect.right;
        }
    }

    /**
     * Returns the stored solid color, even while a gradient fill is shown.
     */
    public int getViewBackgroundColor() {
        return mColors;
    }

    /**
     * Corner radii already set on the drawable stay in place after the change.
     */
    public void setViewBackgroundRectangleShape() {
        mGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        setBackground(mGradientDrawable);
    }

    public void setViewBackgroundColor(@ColorInt int bgColor) {
        mColors = bgColor;
        mGradientDrawable.setColor(mColors);
        setBackground(mGradientDrawable);
    }

    /**
     * Sets the same uniform radius on all four corners as setViewCorner(int) does.
     */
    public void setCornerPixel(int px) {
        mGradientDrawable.setCornerRadii(new float[]{px, px, px, px, px, px, px, px});
        setBackground(mGradientDrawable);
    }

    /**
     * Replaces any border from the attributes with a solid 1dp line, using the system display
     * metrics. The cast truncates: density 3 gives 3px, and density 1.5 gives 1px.
     */
    public void setViewLineColor(@ColorInt int lineColor) {
        mGradientDrawable.setStroke(// 边框
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, Resources.getSystem().getDisplayMetrics()),
                lineColor,
                0,
                0);//设置边框间隔
        setBackground(mGradientDrawable);
    }

    public void setViewCorner(int radiusPixel) {
        mGradientDrawable.setCornerRadii(new float[]{radiusPixel, radiusPixel, radiusPixel, radiusPixel, radiusPixel, radiusPixel, radiusPixel, radiusPixel});
        setBackground(mGradientDrawable);
    }

    /**
     * Arguments go clockwise from top-left; each is used for both the x and y radius of its
     * corner.
     */
    public void setViewCorner(int topLeftCorner, int topRightCorner, int bottomRightCorner, int bottomLeftCorner) {
        mGradientDrawable.setCornerRadii(new float[]{topLeftCorner, topLeftCorner, topRightCorner, topRightCorner, bottomRightCorner, bottomRightCorner, bottomLeftCorner, bottomLeftCorner});
        setBackground(mGradientDrawable);
    }

    public String getDrawText() {
        return mDrawText;
    }

    /**
     * Only stores the text; nothing on screen changes until setRightDrawText builds the spanned
     * text.
     */
    public void setDrawText(String drawText) {
        mDrawText = drawText;
    }

    /**
     * Replaces the whole shown text with the stored text followed by a new image span. Example:
     * "Go" gives a span over 2 to 4.
     */
    public void setRightDrawText(@DrawableRes int drawableId) {
        SpannableStringBuilder builder = new SpannableStringBuilder(mDrawText + HOLD_TAG);
        ImageSpan span = new PlaceholderImageSpan(getContext(), drawableId, DynamicDrawableSpan.ALIGN_BASELINE);
        builder.setSpan(span, mDrawText.length(), builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        setText(builder);
    }
}
