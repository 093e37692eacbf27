/*
 * Draws outlined text in two passes. The first pass draws the text thick and bold in the outer
 * color, and the second draws the normal text in the inner color on top. Within onDraw the text
 * color is swapped through super.setTextColor. isInSetColor blocks the invalidate calls those
 * swaps trigger, which would otherwise queue another frame after every frame.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evlelor.fly.R;

public class ShadowTextView extends TypeFaceTextView {
    /**
     * This is the TextView's own paint, so the settings below change how super.onDraw draws.
     */
    TextPaint m_TextPaint;

    private boolean m_bDrawSideLine = true;
    private boolean isInSetColor = false;

    /**
     * The outline color; without the attribute it comes from the text_review_report_border color
     * resource.
     */
    int mOuterColor;
    int mInnerColor;


    public ShadowTextView(@NonNull Context context) {
        this(context, null);
    }

    public ShadowTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColor(context, attrs, defStyleAttr);
    }

    public void initColor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.
                obtainStyledAttributes(attrs, R.styleable.ShadowTextView);
        mOuterColor = typedArray.getColor(R.styleable.ShadowTextView_stv_out_color, ContextCompat.getColor(context, R.color.text_review_report_border));
        // The inner color is captured once here. A later setTextColor is overridden by this value
        // at the next outlined draw.
        mInnerColor = getTextColors().getDefaultColor();
        typedArray.recycle();
        m_TextPaint = this.getPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_bDrawSideLine) {
            // TextView.setTextColor calls invalidate; the flag makes the override below swallow
            // that call while the color is swapped during drawing.
            isInSetColor = true;
            super.setTextColor(mOuterColor);
            isInSetColor = false;
            m_TextPaint.setColor(mOuterColor);//最外层文字颜色
            // A 5px fill-and-stroke pass in bold widens each glyph, and that widened shape shows
            // as the outline around the normal pass.
            m_TextPaint.setStrokeWidth(5);//设置画笔宽度
            m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);//设置画笔模式
            m_TextPaint.setFakeBoldText(true);//设置字体为粗体
            m_TextPaint.setShadowLayer(0, 0, 0, 0);//去掉外发光
            super.onDraw(canvas);

            isInSetColor = true;
            super.setTextColor(mInnerColor);
            isInSetColor = false;
            m_TextPaint.setColor(mOuterColor);
            // Thin, non-bold glyphs are restored for the second pass, so the inner-color text sits
            // inside the outline.
            m_TextPaint.setStrokeWidth(0);//设置画笔宽度
            m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);//设置画笔模式
            m_TextPaint.setFakeBoldText(false);//设置字体不为粗体
            m_TextPaint.setShadowLayer(0, 0, 0, 0);//去掉外发光
        }
        // Runs every time. When the outline is on, this is the second, inner-color pass drawn over
        // the first.
        super.onDraw(canvas);
    }

    public void setOuterColor(int outColor) {
        mOuterColor = outColor;
        // The flag is false here, so this invalidate is not blocked and the new outline color
        // appears on the next draw.
        invalidate();
    }

    @Override
    public void invalidate() {
        // Blocked only while the flag is set during a color swap; other invalidate calls go
        // through.
        if (!isInSetColor) {
            super.invalidate();
        }
    }


}
