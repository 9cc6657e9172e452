/*
 * An ImageView that loads an asset's thumbnail through ImageUtils.showThumbnail and masks it to a
 * rounded rectangle. onDraw draws the image, then a video overlay for video assets, then fills the
 * corners outside the rounded rectangle with backgroundColor, then draws a 2-pixel rounded border
 * ring in borderColor. rectF and path are rebuilt on each draw.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;

/**
 * Shows a photo or video thumbnail mask as a rounded rectangle.
 */

public class OriginalThumbnail extends ImageView {

    public int borderColor = 0x33323C46;
    public int backgroundColor = 0xffffffff;

    RectF rectF;
    Path path;
    Paint paint;
    private Asset asset;
    private Drawable videoLeft;

    public OriginalThumbnail(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);

        rectF = new RectF();
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setData(Asset asset) {
        this.asset = asset;
        Formatting formatting = Formatting.getInstance(getContext());
        // Thumbnail size is 100 units less two 8-unit margins, all converted through pixels; if
        // pixels returned its argument unchanged this would be 84.
        int dim = formatting.pixels(100) - formatting.pixels(8)*2;
        ImageUtils.showThumbnail(asset, this, dim, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        // w / 8 is integer division before widening, so w=100 gives a corner radius of 12, not
        // 12.5.
        float r = w / 8;

        super.onDraw(canvas);

        // Reads asset, so setData must be called before the first draw.
        if (asset.isVideo) {
            // The overlay is loaded once and its bounds fixed at the first draw, so later size or
            // padding changes do not move it.
            if (videoLeft == null) {
                videoLeft = getResources().getDrawable(R.drawable.vid_square);
                videoLeft.setBounds(pl, pt, w - pr, h - pb);
            }
            videoLeft.draw(canvas);
        }

        paint.setColor(backgroundColor);
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        rectF.set(pl, pt, w - pr, h - pb);
        path.addRect(rectF, Path.Direction.CW);
        // Even-odd rectangle minus rounded rectangle paints only the four corners, hiding the
        // image outside the rounded shape.
        path.addRoundRect(rectF, r, r, Path.Direction.CW);
        canvas.drawPath(path, paint);

        paint.setColor(borderColor);
        int bw = 2; // border width
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRoundRect(rectF, r, r, Path.Direction.CW);
        // rectF is redefined only after the outer shape was added, so the same object describes
        // the inset inner edge; it keeps this value until the next draw resets it.
        rectF.set(pl+bw, pt+bw, w - pr-bw, h - pb-bw);
        // Shrinking the radius by the border width keeps the ring about the same thickness around
        // the corners.
        path.addRoundRect(rectF, r - bw, r - bw, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
