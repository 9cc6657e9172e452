/*
 * An ImageView that draws its image center-cropped, then covers everything outside a circle in the
 * padded area with backgroundColor. It then paints two mirrored ear shapes in earColor2 with a
 * darker earColor1 triangle in each, and finally a thin earColor1 band arching over the top of the
 * circle. One Path, Paint and RectF are reused on every draw, and the path is reset before each
 * shape.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Shows a photo thumbnail masked to a circle, with two ears drawn on top.
 */

public class OptimizedThumbnail extends ImageView {

    public int borderColor = 0x33323C46;
    public int backgroundColor = 0xffffffff;

    private int earColor1 = 0xFFF57D3C;
    private int earColor2 = 0xFFF6ECDF;

    RectF rectF;
    Path path;
    Paint paint;

    public OptimizedThumbnail(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);

        rectF = new RectF();
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        float r = w / 8;

        super.onDraw(canvas);

        paint.setColor(backgroundColor);
        path.reset();
        // Even-odd fill of a rectangle plus a circle paints only the area between them, so the
        // photo stays visible inside the circle.
        path.setFillType(Path.FillType.EVEN_ODD);
        rectF.set(pl, pt, w - pr, h - pb);
        path.addRect(rectF, Path.Direction.CW);
        // The circle's diameter is the padded width, so in a padded area taller than wide it
        // touches only the left and right edges.
        path.addCircle(rectF.centerX(), rectF.centerY(), rectF.width() / 2, Path.Direction.CW);
        canvas.drawPath(path, paint);

        float x0, x1, x2, x3, x4, y0, y1, y2, y3, y4;
        x0 = 0;
        x1 = 0;
        x2 = rectF.width() * 2 / 6;
        x3 = rectF.width() / 6;
        x4 = 0;
        y0 = rectF.centerY();
        // Ear offsets scale with the padded width: for width 120, the ear tip sits 30 above the
        // top edge at the side, x2=40 and x3=20 along the top, and y3 is 20 below the top. The
        // left ear adds the offsets to rectF.left and the right ear subtracts them from
        // rectF.right.
        y1 = rectF.top - rectF.width() / 4;
        y2 = rectF.top;
        y3 = rectF.top + rectF.width() / 6;
        y4 = rectF.top + rectF.width() / 6;

        paint.setColor(earColor2);
        path.reset();
        path.moveTo(rectF.left + x0, y0);
        path.lineTo(rectF.left + x1, y1);
        path.lineTo(rectF.left + x2, y2);
        // The curve runs back to the midpoint of the side, closing the outer ear shape.
        path.quadTo(rectF.left + x4, y4, rectF.left + x0, y0);
        path.moveTo(rectF.right - x0, y0);
        path.lineTo(rectF.right - x1, y1);
        path.lineTo(rectF.right - x2, y2);
        path.quadTo(rectF.right - x4, y4, rectF.right - x0, y0);
        canvas.drawPath(path, paint);

        paint.setColor(earColor1);
        path.reset();
        // Inner triangle from the ear tip to the top edge at x2 and down to x3, y3.
        path.moveTo(rectF.left + x1, y1);
        path.lineTo(rectF.left + x2, y2);
        path.lineTo(rectF.left + x3, y3);
        path.lineTo(rectF.left + x1, y1);
        path.moveTo(rectF.right - x1, y1);
        path.lineTo(rectF.right - x2, y2);
        path.lineTo(rectF.right - x3, y3);
        path.lineTo(rectF.right - x1, y1);
        canvas.drawPath(path, paint);

        path.reset();
        // d is the Bezier circle constant 4/3(√2−1) times the width, e.g. width 120 gives about
        // 66.3; a cubic with both control points d above the centre peaks 0.75·d above it.
        float d = (float) (rectF.width() * 4 / 3 * (Math.sqrt(2) - 1));
        path.moveTo(rectF.left, rectF.centerY());
        path.cubicTo(rectF.left, rectF.centerY() - d, rectF.right, rectF.centerY() - d, rectF.right, rectF.centerY());
        // The return curve is raised by a further half of the top padding (integer division),
        // making a thin crescent between the two arches.
        path.cubicTo(rectF.right, rectF.centerY() - d - pt/2, rectF.left, rectF.centerY() - d - pt/2, rectF.left, rectF.centerY());
        canvas.drawPath(path, paint);
    }
}
