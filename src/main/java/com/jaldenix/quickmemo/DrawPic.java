package com.jaldenix.quickmemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Finger-drawing surface. Each touch point is kept as a Vertex with the pen colour and width of
 * the moment; a stroke starts with a point that is not drawn (Draw false) and goes on with drawn
 * points, each joined to the one before it.
 */
public class DrawPic extends View {
    public ArrayList<Vertex> arVertex = new ArrayList<>();
    /**
     * Pen colour and width given to the next points.
     */
    public int color = Color.BLACK;
    public int stroke;
    int bgColor;
    Paint paint = new Paint();

    public DrawPic(Context context, int stroke, int bgColor) {
        super(context);
        this.stroke = stroke;
        this.bgColor = bgColor;
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        for (int i = 1; i < arVertex.size(); i++) {
            Vertex v = arVertex.get(i);
            if (v.getDraw()) {
                Vertex prev = arVertex.get(i - 1);
                paint.setColor(v.getColor());
                paint.setStrokeWidth(v.getStroke());
                canvas.drawLine(prev.getX(), prev.getY(), v.getX(), v.getY(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                arVertex.add(new Vertex(event.getX(), event.getY(), false, color, stroke));
                return true;
            case MotionEvent.ACTION_MOVE:
                arVertex.add(new Vertex(event.getX(), event.getY(), true, color, stroke));
                invalidate();
                return true;
        }
        return false;
    }
}
