/*
 * A full-screen list of the assets that AssetStore reports as going to be optimized, under a top
 * bar titled Optimizing. The adapter is filled once in the constructor, in the order the store
 * returns, and nothing here rebuilds it later. Each row then polls its own asset for status
 * updates.
 */
package com.jalvonix.cloudcam.details;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;

import java.util.ArrayList;
import java.util.List;

public class OptimizingView extends ViewGroup
{
  private TopBar topBar;
  private ListView listView;
  
  public OptimizingView(Context context)
  {
    super(context);
    setBackgroundColor(0xffffffff);
    
    topBar = new TopBar(context);
    topBar.setTitle("Optimizing");
    addView(topBar);    
    
    listView = new ListView(context);
    listView.setDividerHeight(0);
    addView(listView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
      }     
    });  
    
    AssetStore store = AssetStore.getInstance(context);
    // Kept in the order the store returns, whereas DetailsView sorts the same set by date.
    ArrayList<Asset> assets = store.getWillOptimize();
    Adapter adapter = new Adapter(context, assets);
    listView.setAdapter(adapter);    
  }
  
  /**
   * The top bar takes pixels(48) at the top, and the list fills the rest of the height with no gap
   * between them.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int width = right - left;
    int height = bottom - top;
    Formatting formatting = Formatting.getInstance(getContext());
    int topBarHeight = formatting.pixels(48);
    
    Formatting.measureView(topBar, width, topBarHeight);
    topBar.layout(0, 0, width, topBarHeight);
    Formatting.measureView(listView, width, height - topBarHeight);
    listView.layout(0, topBarHeight, width, height);
  }
  
  /**
   * Makes a fresh ItemRow on every call and ignores convertView, so every row shown runs its own
   * polling loop.
   */
  public static class Adapter extends ArrayAdapter<Asset>
  {
    public Adapter(Context context, List<Asset> list)
    {
      super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Asset a = getItem(position);
      ItemRow row = new ItemRow(getContext());
      row.setData(a);
      return row;
    }
  }
}
