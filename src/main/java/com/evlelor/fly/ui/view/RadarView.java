/*
 * Draws an eight-pointed colored star around the view's center. Each side of a regular octagon
 * becomes two triangles meeting at a tip, pushed outward from that side's midpoint by a rating
 * percentage. onSizeChanged sets the center and the radius. initData supplies the ratings and asks
 * for a redraw, and onDraw skips drawing while the list is empty. The list needs at least eight
 * values, one per side, and colorList gives each side its color pair.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

public class RadarView extends View {
    private float centerX;
    private float centerY;
    private float radius;
    /**
     * Values are percentages, and index i sets how far side i's tip sticks out.
     */
    ArrayList<Float> rating = new ArrayList<>();
    private Paint mainPaint;
    /**
     * One pair per side: the first color fills the triangle toward the side's start vertex, the
     * second the one toward the next vertex.
     */
    ArrayList<Pair<Integer, Integer>> colorList = new ArrayList<>(Arrays.asList(
            new Pair<>(Color.parseColor("#FA2EAA"), Color.parseColor("#FE27C3")),
            new Pair<>(Color.parseColor("#DB26FF"), Color.parseColor("#F12DFB")),
            new Pair<>(Color.parseColor("#C22DFB"), Color.parseColor("#A926FF")),
            new Pair<>(Color.parseColor("#2DB5FB"), Color.parseColor("#26CFFF")),
            new Pair<>(Color.parseColor("#A9E722"), Color.parseColor("#8DE226")),
            new Pair<>(Color.parseColor("#FFB426"), Color.parseColor("#FBCC2D")),
            new Pair<>(Color.parseColor("#FF8C26"), Color.parseColor("#FBA62D")),
            new Pair<>(Color.parseColor("#FF6426"), Color.parseColor("#FB802D"))
    ));

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        //初始化主画笔
        mainPaint = new Paint();
        mainPaint.setColor(Color.BLACK);
        mainPaint.setAntiAlias(true);
        mainPaint.setStrokeWidth(1);
        mainPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division runs before the float conversion: a width of 301 gives centerX 150.
        centerX = w / 2;
        centerY = h / 2;
        // Only the width is used. Integer division comes first: w 400 gives 400/2/2 = 100, then ×
        // 0.52 × 2 = 104.
        radius = (int) (w / 2 / 2 * 0.52 * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rating.size() > 0) {
            drawRadar(canvas);
        }
    }

    public void initData(ArrayList<Float> rating) {
        this.rating = rating;
        // postInvalidate lets this be called off the UI thread. The list is kept as given, so
        // later changes to it show on the next draw.
        postInvalidate();
    }

    private void drawRadar(Canvas canvas) {
        canvas.save();
        //计算每个角的弧度值 默认八边形
        double rad = Math.PI * 2 / 8;
        //路径
        Path path = new Path();
        ArrayList<Pair<Float, Float>> pointList = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Vertex 0 lies at (radius, 0). Screen y grows downward, so the vertices go clockwise
            // on screen.
            float x = (float) (0 + radius * (Math.cos(rad * i)));
            float y = (float) (0 + radius * (Math.sin(rad * i)));
            pointList.add(new Pair<>(x, y));
        }
        canvas.translate(centerX, centerY);
        // Turning back 22.5° puts side i's midpoint at 45°·i, so the tips point along the
        // horizontal, vertical and diagonal axes.
        canvas.rotate(-(float) Math.toDegrees(rad) / 2);
        for (int i = 0; i < pointList.size(); i++) {
            // The last vertex connects back to vertex 0 to close the octagon.
            int j = i + 1 >= pointList.size() ? 0 : i + 1;
            float x1 = pointList.get(i).first;
            float y1 = pointList.get(i).second;
            float x2 = pointList.get(j).first;
            float y2 = pointList.get(j).second;
            float x3 = (pointList.get(j).first + pointList.get(i).first) / 2;
            float y3 = (pointList.get(j).second + pointList.get(i).second) / 2;

            // The midpoint is scaled away from the center by 1 + rating/100. The midpoint lies
            // radius·cos 22.5° ≈ 0.924·radius out, so with radius 104 a rating of 100 puts the tip
            // about 192 out. A rating of 0 leaves the tip on the side, and negative values pull it
            // inward.
            float x4 = x3 * (rating.get(i) / 100 + 1);
            float y4 = y3 * (rating.get(i) / 100 + 1);

            int color1 = colorList.get(i).first;
            int color2 = colorList.get(i).second;

            // Triangle center, start vertex, tip; the second triangle below is center, tip, next
            // vertex.
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(x1, y1);
            path.lineTo(x4, y4);
            path.close();
            mainPaint.setColor(color1);
            mainPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, mainPaint);

            path.reset();
            path.moveTo(0, 0);
            path.lineTo(x4, y4);
            path.lineTo(x2, y2);
            path.close();
            mainPaint.setColor(color2);
            mainPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, mainPaint);
        }
        // Undoes the translate and rotate so later drawing is not shifted.
        canvas.restore();
    }
}
