/*
 * A full-screen list of the assets that AssetStore reports as going to be restored, shown under a
 * top bar titled Restoring. The constructor reads the set once and attaches it, unsorted, and no
 * method here replaces the adapter later. Status changes reach the screen only through each row's
 * own polling of its asset.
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

public class RestoringView extends ViewGroup
{
  private TopBar topBar;
  private ListView listView;
  
  public RestoringView(Context context)
  {
    super(context);
    setBackgroundColor(0xffffffff);
    
    topBar = new TopBar(context);
    topBar.setTitle("Restoring");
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
    // Taken in store order; DetailsView instead sorts this set by date before showing it.
    ArrayList<Asset> assets = store.getWillRestore();
    Adapter adapter = new Adapter(context, assets);
    listView.setAdapter(adapter);    
  }
  
  /**
   * The bar takes pixels(48) at the top, and the list is measured and laid out over all the
   * remaining height.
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
   * Creates a new ItemRow for every position without reusing convertView, so each visible row
   * keeps its own refresh handler.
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
