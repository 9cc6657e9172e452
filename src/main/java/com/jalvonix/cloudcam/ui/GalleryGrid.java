/*
 * Lays out adapter items as a grid of four square cells per row and creates child views only for
 * rows overlapping the visible area. onMeasure sizes the view to hold every row. onLayout reads
 * the visible part through getLocalVisibleRect, asks the adapter for missing views and removes
 * views of rows that have scrolled away. childViews maps each item index to its current view, and
 * setAdapter and clear discard all of them.
 */
package com.jalvonix.cloudcam.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.concurrent.ConcurrentHashMap;

public class GalleryGrid extends ViewGroup {
    
    private ArrayAdapter<?> adapter;
    private static final int itemsPerRow = 4;
    
    private Rect bounds = new Rect();
    public ConcurrentHashMap<Integer, View> childViews = new ConcurrentHashMap<Integer, View>();
    
    public GalleryGrid(Context context) {
        super(context);
    }
    
    public void setAdapter(ArrayAdapter<?> adapter) {
        clear();
        this.adapter = adapter;
        requestLayout();
    }
    
    public void clear() {
        this.removeAllViews();
        childViews = new ConcurrentHashMap<Integer, View>();
    }
    
    public int getRowCount() {
        if (this.adapter == null) {
            return 0;
        }
        int totalItems = this.adapter.getCount();
        // Ceiling division: for example, 10 items give 2 full rows plus a partial one, so 3.
        int rowRemainder = totalItems%itemsPerRow;
        int rowCount = totalItems/itemsPerRow;
        if (rowRemainder > 0) {
            rowCount++;
        }
        return rowCount;
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rows = getRowCount();
        int itemSize = width / itemsPerRow;
        // The height covers all rows even though only visible rows get views, so the full extent
        // is measured.
        int height = rows * itemSize;
        setMeasuredDimension(width, height);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.adapter == null) {
            return;
        }
        int width = r - l;
        int itemCount = this.adapter.getCount();
        int itemSize = width / itemsPerRow;
        int padding = 1;
        
        getLocalVisibleRect(bounds);
        
        // only keep child views for rows that are currently visible
        for (int i = 0; i < itemCount; ++i) {
            int x = (i % itemsPerRow) * itemSize;
            int y = (i / itemsPerRow) * itemSize;
            
            View childView = childViews.get(i);
            
            // A row is kept while any part of it overlaps the visible rect, meaning its top is
            // above the visible bottom and y + itemSize is below the visible top. For example,
            // with itemSize 100 and visible 250 to 650, rows at y 200 through 600 are kept.
            if (y < bounds.bottom && y > bounds.top - itemSize) {
                
                if (childView == null) {
                    // The adapter gets null as the view to reuse, so it is asked for a new view
                    // for this item.
                    childView = this.adapter.getView(i, null, this);
                    this.addView(childView);
                    childViews.put(i, childView);
                }
                // Cells are inset by 1 pixel at the top-left and 2 at the bottom-right, which
                // leaves gaps between neighbours.
                childView.layout(
                        x + padding,
                        y + padding,
                        x + itemSize - 2,
                        y + itemSize - 2);
                
            } else {
                
                if (childView != null) {
                    this.removeView(childView);
                    childViews.remove(i);
                }
            }
        }
    }
}
