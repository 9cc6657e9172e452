/*
 * Lays out one horizontal row of AssetCells left to right, each a square of width w / nPerRow, and
 * measures the row as tall as one square.
 */
package com.jalvonix.cloudcam.compressed;

import android.content.Context;
import android.view.ViewGroup;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.Asset;

import java.util.ArrayList;
import java.util.List;

public class AssetRow extends ViewGroup
{
    private Formatting formatting;
    private int nPerRow = 3;
    private ArrayList<AssetCell> cells = new ArrayList<>();

    public AssetRow(Context context)
    {
        super(context);
        formatting = Formatting.getInstance(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = w / nPerRow;
        setMeasuredDimension(w, h);
    }

    /**
     * Appends one cell per asset; two across makes large-format cells. nAcross must not be zero
     * because measuring and layout divide the width by it.
     */
    public void setData(List<Asset> data, int nAcross)
    {
        nPerRow = nAcross;
        for (Asset obj : data) {
            AssetCell cell = new AssetCell(getContext(), (nAcross==2));
            addView(cell);
            cell.setData(obj);
            cells.add(cell);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int x, y, ww, hh, w = r - l, h = b - t;
        // For w = 900 and three across, cells are 300 by 300 at x = 0, 300 and 600. A row with
        // fewer assets leaves its right side empty.
        ww = w/nPerRow;
        hh = ww; // height is same as width
        x = y = 0;
        for (AssetCell cell : cells) {
            Formatting.measureView(cell, ww, hh);
            cell.layout(x, y, x + ww, y + hh);
            x += ww;
        }
    }
}
