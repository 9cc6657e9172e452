/*
 * A list row for one asset that shows its thumbnail, its creation time and a status line with
 * either an icon or a progress wheel. setData stores the asset and starts a polling loop on a
 * Handler. Each run reposts itself and then calls refresh, which maps the asset's flags to the
 * status text and stops the loop once a final state is reached. Attaching to a window restarts the
 * loop and detaching stops it, while onAssetEvent calls setData again for the same asset object. A
 * click passes the asset and its thumbnail to MainView.instance.showFullView.
 */
package com.jalvonix.cloudcam.details;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.gallery.AssetCell;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.ProgressWheel;

/**
 * List row for one asset's processing state. It re-reads the asset every refreshInterval on its
 * handler, until the asset reaches a final state or the row leaves its window.
 */
public class ItemRow extends ViewGroup implements AssetEventListener
{
  /**
   * Public so that DetailsView.getAssetView and the click handler can pass this view on as the
   * asset's on-screen image.
   */
  public AssetCell thumbnail;
  private TextView text1;
  private TextView text2;
  private ImageView caret;
  private ImageView icon;
  private ProgressWheel progressWheel;
  private View line;
  private Asset asset;
  /**
   * Created with no Looper argument, so it binds to the thread that builds the row, and the
   * polling runs there.
   */
  private Handler handler;
  private Runnable runnable;
  /**
   * Delay in milliseconds passed to postDelayed between two polls.
   */
  private int refreshInterval = 250;
  
  public ItemRow(Context context)
  {
    super(context);

    Formatting formatting = Formatting.getInstance(context);
    
    icon = new ImageView(context);
    addView(icon);
    
    progressWheel = new ProgressWheel(context);
    addView(progressWheel);
    
    thumbnail = new AssetCell(context);
    addView(thumbnail);
    
    text1 = new TextView(context);
    text1.setTextSize(16);
    text1.setTypeface(formatting.light);
    text1.setTextColor(0xfff57d3c);
    addView(text1);
    
    text2 = new TextView(context);
    text2.setTextSize(12);
    text2.setTypeface(formatting.light);
    text2.setTextColor(0xff323c46);
    addView(text2);
    
    caret = new ImageView(context);
    caret.setImageResource(R.drawable.caret_right_grey);
    addView(caret);
    
    line = new View(context);
    line.setBackgroundColor(0x7F323C46);
    addView(line);    
    
    handler = new Handler();
    // re-polls the asset state until a final state stops the loop
    runnable = new Runnable()
    {
      public void run()
      {
        // The next run is posted before refresh, so a stopRefresh inside refresh removes it.
        // Posting after refresh would re-arm the loop even after a final state.
        handler.postDelayed(ItemRow.this.runnable, refreshInterval);
        ItemRow.this.refresh();
      }
    };
    
    setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Does nothing when the row has no asset or no MainView instance exists.
        if(ItemRow.this.asset != null && MainView.instance != null)
        {
          MainView.instance.showFullView(ItemRow.this.asset, ItemRow.this.thumbnail);
        }
      }
    });
  }
  
  public Asset getData()
  {
    return asset;
  }
  
  /**
   * With a null asset, the thumbnail and texts keep showing the previous asset, and refresh finds
   * nothing to draw.
   */
  public void setData(Asset a)
  {
    asset = a;
    
    if(asset != null)
    {
      thumbnail.setData(a);
      
      text2.setText(Formatting.formatItemTimestamp(a.createdTs));
      startRefresh();
    }
  }
    
  /**
   * The first refresh runs at once on the calling thread, with no wait of one interval. A loop
   * already running is replaced, not doubled.
   */
  private void startRefresh()
  {
    stopRefresh();
    runnable.run();
  }
  
  private void stopRefresh()
  {
    handler.removeCallbacks(runnable);
  }
  
  /**
   * The checks run in a fixed order. An error outranks every other flag. With willOptimize,
   * optimized means done and not optimized means in progress. Without willOptimize, not optimized
   * means restored and optimized means restoring in progress. Only the error, optimized and
   * restored states stop the loop.
   */
  private void refresh()
  {
    if(asset != null)
    {
      if(asset.error)
      {
        icon.setImageResource(R.drawable.ic_processing_failure);
        icon.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
        text1.setTextColor(0xffff4100);
        text1.setText("Failed to process");    
        stopRefresh();
      }
      else if(asset.willOptimize)
      {
        if(asset.optimized)
        {
          icon.setImageResource(R.drawable.ic_optimized);
          icon.setVisibility(View.VISIBLE);
          progressWheel.setVisibility(View.GONE);
          long original = asset.originalFileSize;
          long compressed = asset.transcodedFileSize;
          // Example: an original of 10,000,000 bytes and a transcoded size of 700,000 bytes give
          // savings of 9,300,000 bytes.
          long savings = original - compressed;
          text1.setTextColor(0xfff57d3c);
          text1.setText("Saved " + Formatting.formatSavingsPercent(original, compressed) + " (" + Formatting.formatMemory(savings) + " freed)");
          stopRefresh();
          // Returns early so that the progress wheel below is not made visible again for an asset
          // that is already done.
          return;
        }

        float progress = asset.getProgress(getContext());
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.setProgress(progress);
        
        // Progress below 0.001 counts as not started, so a value of 0.0005 still shows the faded
        // waiting text.
        if(progress < 0.001f)
        {
          text1.setTextColor(0x33323c46);
          text1.setText("Waiting... target:save 93%");
        }
        else
        {
          text1.setTextColor(0xfff57d3c);
          // The amount freed shown here is a fixed 93% of the original size, not the real result:
          // 10,000,000 bytes shows 9,300,000, and the cast to long drops any fraction.
          text1.setText("Optimizing, freeing " + Formatting.formatMemory((long)(asset.originalFileSize * 0.93)));
        }
      }
      else if(!asset.optimized)
      {
        icon.setImageResource(R.drawable.ic_restored);
        icon.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.GONE);
        text1.setTextColor(0xfff57d3c);
        text1.setText("Restored");    
        stopRefresh();
      }
      else
      {
        float progress = asset.getProgress(getContext());
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.setProgress(progress);
        
        if(progress < 0.001f)
        {
          text1.setTextColor(0x33323c46);
          text1.setText("Waiting to restore");
        }
        else
        {
          text1.setTextColor(0xfff57d3c);
          text1.setText("Restoring to original");
        }
      }
      
    }
  }
  
  /**
   * A row that the ListView detaches and later reattaches resumes polling with the asset it
   * already holds.
   */
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if(asset != null)
    {
      startRefresh();
    }
  }
  
  @Override
  protected void onDetachedFromWindow()
  {
    stopRefresh();
    super.onDetachedFromWindow();
  }
  
  /**
   * Ignores the height spec: every row is pixels(74) high and takes the full size given by the
   * width spec.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int w = MeasureSpec.getSize(widthMeasureSpec);
    Formatting formatting = Formatting.getInstance(getContext());
    int h = formatting.pixels(74);
    setMeasuredDimension(w, h);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int w = right - left;
    int h = bottom - top;
    
    Formatting formatting = Formatting.getInstance(getContext());
    int em = formatting.pixels(12);
    int x;
    int y;
    int ww;
    int hh;

    // The icon slot is a square on the larger side of the optimized icon. Both the icon and the
    // wheel use the same square, so they occupy one spot.
    int[] dimensions = formatting.dim3xAsset(R.drawable.ic_optimized);
    int iconSize = Math.max(dimensions[0], dimensions[1]);
    
    // The thumbnail is placed at y = em / 2, so this size leaves about em / 2 free above it and
    // below it.
    int cellSize = h - em;
    
    dimensions = formatting.dim3xAsset(R.drawable.caret_right_grey);
    
    Formatting.measureView(caret, dimensions[0], dimensions[1]);
    x = w - dimensions[0] - em;
    y = (h - dimensions[1]) / 2;
    caret.layout(x, y, x + dimensions[0], y + dimensions[1]);
 
    x = em;
    y = (h - iconSize) / 2;
    icon.layout(x, y, x + iconSize, y + iconSize);
    Formatting.measureView(progressWheel, iconSize, iconSize);
    progressWheel.layout(x, y, x + iconSize, y + iconSize);
    
    x = em * 2 + iconSize;
    y = em / 2;
    Formatting.measureView(thumbnail, cellSize, cellSize);
    thumbnail.layout(x, y, x + cellSize, y + cellSize);
    
    x = thumbnail.getRight() + em;
    // The text column runs from one em right of the thumbnail to one em left of the caret, so the
    // caret must be laid out first.
    ww = caret.getLeft() - em - x;
    hh = Formatting.getViewHeight(text1, ww);
    int hh2 = Formatting.getViewHeight(text2, ww);
    // Centers both text lines together as one block in the row's height.
    y = (h - hh - hh2) / 2;
    text1.layout(x, y, x + ww, y + hh);  
    
    y = text1.getBottom();
    text2.layout(x, y, x + ww, y + hh2);
    
    // The divider starts at the text column's left edge, runs to the row's right edge and sits on
    // its last pixel row.
    x = thumbnail.getRight() + em;
    ww = w - x;
    y = h - 1;
    hh = 1;
    Formatting.measureView(line, ww, hh);
    line.layout(x, y, x + ww, y + hh);    
  }
  
  /**
   * Reacts only when the event carries this row's exact asset object. setData then restarts
   * polling, even if it had stopped at a final state.
   */
  @Override
  public void onAssetEvent(AssetEvent event)
  {
    if(event.asset == asset)
    {
      setData(asset);
    }
  }
}
