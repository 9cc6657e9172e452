/*
 * Draws a text view on a colored rounded background with a pointer: either a triangular tab above
 * the body or, for a speech bubble, a round body with a tail tangent to it. The builder methods
 * return the view for chaining and set padding so the text sits inside the body while the view
 * still covers the pointer. onDraw paints the body, then the pointer path in the same paint, then
 * the text; with no background set it draws only the text.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class RoundedTextView extends TextView {
    /**
     * Where a top tab sits: LEFT draws only the right half of the triangle, RIGHT only the left
     * half, and CENTER both.
     */
    public enum Position {
        LEFT(false, true),
        CENTER(true, true),
        RIGHT(true, false);

        private boolean drawLeftTriangle;
        private boolean drawRightTriangle;

        Position(boolean drawLeftTriangle, boolean drawRightTriangle) {
            this.drawLeftTriangle = drawLeftTriangle;
            this.drawRightTriangle = drawRightTriangle;
        }

        private int getCenterX(int tooltipWidth, int totalWidth, int cornerRadius) {
            int centerX;
            switch (this) {
            case LEFT:
                // Keeps the tab's centre at least one corner radius in, clear of the rounded
                // corner; e.g. width 20 and radius 8 give x = 10.
                centerX = Math.max(cornerRadius, tooltipWidth / 2);
                break;
            case RIGHT:
                centerX = totalWidth - Math.max(cornerRadius, tooltipWidth / 2);
                break;
            default:
                centerX = totalWidth / 2;
                break;
            }
            return centerX;
        }
    }

    private Paint backgroundPaint = null;
    private int cornerRadius = 0;
    private int tooltipHeight = 0;
    private int tooltipWidth = 0;
    private float tooltipStartAngle = 0;
    private float tooltipIncidenceAngle = 0;
    private Position position;
    private int hPadding = 0;
    private int vPadding = 0;
    private boolean isSpeech = false;

    public RoundedTextView(Context context) {
        super(context);
    }

    /**
     * Builds a view with no background paint, so onDraw skips everything but the text.
     */
    public static RoundedTextView textOnly(Context context, CharSequence text,
            float size, int color, Typeface typeface, int gravity) {
        RoundedTextView r = new RoundedTextView(context);
        r.setText(text);
        r.setTextColor(color);
        r.setTextSize(size);
        r.setTypeface(typeface);
        r.setGravity(gravity);
        return r;
    }

    public RoundedTextView setBubble(int color, int rounding,
                                     int horizontalPadding, int verticalPadding) {
        Formatting f = Formatting.getInstance(getContext());
        cornerRadius = Formatting.getInstance(getContext()).pixels(rounding);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(color);
        hPadding = f.pixels(horizontalPadding);
        vPadding = f.pixels(verticalPadding);
        // Top padding includes tooltipHeight, and setTopTooltip applies the same formula, so the
        // two can be called in either order.
        setPadding(hPadding, tooltipHeight + vPadding, hPadding, vPadding);
        return this;
    }

    /**
     * Needs setBubble or setSpeechBubble first, because the paint is null until then.
     */
    public void setBackgroundPaintColor(int color) {
        this.backgroundPaint.setColor(color);
    }

    public RoundedTextView setTopTooltip(int width, int height, Position position) {
        Formatting f = Formatting.getInstance(getContext());
        tooltipHeight = f.pixels(height);
        tooltipWidth = f.pixels(width);
        setPadding(hPadding, tooltipHeight + vPadding, hPadding, vPadding);
        // Position is read only when tooltipHeight > 0 and the view is not a speech bubble.
        this.position = position == null ? Position.CENTER : position;
        return this;
    }

    public RoundedTextView setSpeechBubble(int color, int padding, int tooltipHeight,
                                           float startAngle, float incidenceAngle) {
        isSpeech = true;

        Formatting f = Formatting.getInstance(getContext());
        setPadding(0, 0, 0, 0); // avoid affecting intrinsic size
        int[] textSize = Formatting.getViewSize(this);
        padding = f.pixels(padding);
        // textSize[0] is used as width and [1] as height: text 100×40 with padding 10 gives
        // hPadding 10, vPadding 40, a 120×120 box and cornerRadius 60, so the body is a circle.
        hPadding = Math.max(0, textSize[1] - textSize[0]) / 2 + padding;
        vPadding = Math.max(0, textSize[0] - textSize[1]) / 2 + padding;
        cornerRadius = Math.max(textSize[0], textSize[1]) / 2 + padding;
        this.tooltipHeight = f.pixels(tooltipHeight);
        this.tooltipStartAngle = startAngle;
        this.tooltipIncidenceAngle = incidenceAngle;
        double[][] tri =
            computeTipTriangle(textSize[0] + hPadding * 2);
        // Extra bottom padding reaches from the square body down to the tip's y, so the measured
        // view includes the tail.
        int triHeight = (int) tri[1][1] - (textSize[1] + vPadding * 2);
        setPadding(hPadding, vPadding, hPadding, vPadding + triHeight);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(color);
        return this;
    }

    public int getTooltipHeight() {
        return tooltipHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isSpeech) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // returns [[x1, y1], [x2, y2], [x3, y3]]
    private double[][] computeTipTriangle(float totalWidth) {
        // Angles are radians measured from the bottom of a circle of radius R centred at (R, R),
        // with x = (1 − sin a)R; a start angle of 0 is the bottom point (R, 2R).
        double[][] coords = new double[3][];
        double R = totalWidth / 2;
        coords[0] = new double[] {
                (1 - Math.sin(tooltipStartAngle)) * R,
                (1 + Math.cos(tooltipStartAngle)) * R
        };
        // The tip lies tooltipHeight away in direction (−sin, cos) of the incidence angle; an
        // angle of 0 points straight down.
        coords[1] = new double[] {
                coords[0][0] - tooltipHeight * Math.sin(tooltipIncidenceAngle),
                coords[0][1] + tooltipHeight * Math.cos(tooltipIncidenceAngle)
        };
        // now solve for coords[2] given coords[1]
        // coords[1] is at point P, we search for point Q on our circle such
        // that a vector from P to Q is tangent.
        double d = Math.hypot(coords[1][0] - R, coords[1][1] - R);
        // h is the angle at the centre between the tip and a tangent point; it is defined only
        // while the tip is outside the circle (d ≥ R).
        double h = Math.acos(R / d);
        // −asin((Px − R)/d) is the tip's own angle when it lies below the centre, and adding h
        // picks one of the two tangent points.
        double angle = h - Math.asin((coords[1][0] - R) / d);
        coords[2] = new double[] {
                (1 - Math.sin(angle)) * R,
                (1 + Math.cos(angle)) * R
        };
        return coords;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (backgroundPaint != null) {
            float yOffset;
            if (isSpeech) {
                yOffset = 0;
            } else {
                yOffset = getTooltipHeight();
            }
            // A speech body is the top width×width square, which becomes a circle with
            // cornerRadius at half the side; a tab body starts below the tab.
            RectF rect = new RectF(
                    0, yOffset,
                    width, isSpeech ? width : height);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);

            if (tooltipHeight > 0) {
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                if (isSpeech) {
                    double[][] coords = computeTipTriangle(width);
                    path.moveTo((float) coords[0][0], (float) coords[0][1]);
                    path.lineTo((float) coords[1][0], (float) coords[1][1]);
                    path.lineTo((float) coords[2][0], (float) coords[2][1]);
                } else {
                    int centerX = position.getCenterX(tooltipWidth, width, cornerRadius);
                    // The path runs from the base centre out to each drawn base corner and up to
                    // the apex at y = 0, then back.
                    path.moveTo(centerX, tooltipHeight);
                    if (position.drawLeftTriangle) {
                        path.lineTo(centerX - (tooltipWidth / 2), tooltipHeight);
                    }
                    path.lineTo(centerX, 0);
                    if (position.drawRightTriangle) {
                        path.lineTo(centerX + (tooltipWidth / 2), tooltipHeight);
                    }
                    path.lineTo(centerX, tooltipHeight);
                }
                path.close();
                canvas.drawPath(path, backgroundPaint);
            }
        }
        super.onDraw(canvas);
    }
}
