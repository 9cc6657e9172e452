/*
 * Shows one asset as a gallery tile: a cropped thumbnail filling the cell, a gradient strip along
 * the bottom, a video icon at bottom left, the file size at bottom right and a check mark at top
 * right. The constructor builds and adds the child views once. setData fills them from an Asset,
 * setHighlighted swaps the check mark image, and onLayout places every child from the cell's own
 * size.
 */
package com.jalvonix.cloudcam.importing;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.ImageUtils;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.Asset;

public class AssetCell extends ViewGroup{
    private ImageView       thumbnail;
    private View            gradient;
    private ImageView       videoIcon;
    private TextView        sizeText;
    private ImageView       checkMark;

    private Asset       asset;
    private boolean     highlighted = false;

    public AssetCell(Context context){
        super(context);

        Formatting formatting = Formatting.getInstance( context );

        //-- Image thumbnail.
        thumbnail = new ImageView( context );
        thumbnail.setScaleType( ImageView.ScaleType.CENTER_CROP );
        addView( thumbnail );

        //-- Gradient.
        gradient = new View( context );
        gradient.setBackgroundResource( R.drawable.gradient_b );
        addView( gradient );

        //-- Video icon.
        videoIcon = new ImageView( context );
        videoIcon.setImageResource( R.drawable.ic_vid );
        addView( videoIcon );

        //-- Size text.
        sizeText = new TextView( context );
        sizeText.setTextSize( 14 );
        sizeText.setTextColor( 0xffffffff );
        sizeText.setTypeface( formatting.light );
        sizeText.setGravity( Gravity.RIGHT );
        addView( sizeText );

        //-- Checkmark.
        checkMark = new ImageView( context );
        checkMark.setImageResource( R.drawable.ic_checkmark );
        addView( checkMark );

        // Every cell starts with the gray check mark, so the image is set before any selection
        // state is applied.
        setHighlighted( false );
    }

    public void setData( Asset asset ){
        this.asset = asset;

        // On null the asset field is still set to null, but the child views keep whatever they
        // showed before.
        if ( asset == null ){
            Trace.warn( "ImageCell.setData asset == null" );
            return;
        }

        Formatting formatting = Formatting.getInstance( getContext() );

        // Requests a thumbnail one quarter of the screen width, less a small margin; on a 1080 px
        // screen with pixels(4) returning 12 that is 270 - 12 = 258.
        int size = formatting.screenWidth / 4 - formatting.pixels(4);
        ImageUtils.showThumbnail( asset, thumbnail, size, 0 );

        videoIcon.setVisibility( asset.isVideo ? View.VISIBLE : View.GONE );

        sizeText.setText( Formatting.formatMB1( asset.originalFileSize ) );
    }

    public Asset getData(){
        return asset;
    }

    public void setHighlighted( boolean value ){
        checkMark.setImageResource( value ? R.drawable.ic_checkmark_orange : R.drawable.ic_checkmark_gray );
        highlighted = value;
    }

    public boolean getHighlighted(){
        return highlighted;
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ){
        int w = right - left;
        int h = bottom - top;

        Formatting formatting = Formatting.getInstance( getContext() );

        // The icon and check mark are squares a quarter of the cell width, so a 240 px cell gets
        // 60 px icons.
        int iw = w / 4;
        int margin = formatting.pixels( 4 );

        thumbnail.layout( 0, 0, w, h );

        // The gradient starts one icon height plus two margins above the bottom, so it lies behind
        // both the video icon and the size text.
        gradient.layout( 0, h - iw - margin * 2, w, h );

        videoIcon.layout( margin, h - iw, margin + iw, h );

        int sw = w - margin * 2;
        int sh = Formatting.getViewHeight( sizeText, sw );
        // The text spans the width inside the side margins, and its bottom edge sits one margin
        // above the cell bottom; its height is measured at that width.
        sizeText.layout( margin, h - sh - margin, margin + sw, h - sh - margin + sh );

        checkMark.layout( w - iw - margin, margin, w - iw - margin + iw, margin + iw );
    }

}
