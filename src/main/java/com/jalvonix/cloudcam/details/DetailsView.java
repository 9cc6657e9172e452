/*
 * Shows a top bar, two text tabs and one list that holds either the assets queued to optimize or
 * those queued to restore. refresh reads both sets from AssetStore, sorts each by date, wraps each
 * in a new Adapter and picks one to show. A tab click flips to the other list, and
 * showOptimizingRestoring keeps the optimizingShown flag, the tab selection and the attached
 * adapter in step. Until refresh has run, both adapters are null, so refresh is what fills the
 * list. onLayout stacks the bar, the tabs and the list from top to bottom.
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
import com.jalvonix.cloudcam.ui.TextTabs;

import java.util.ArrayList;
import java.util.List;

public class DetailsView extends ViewGroup
{
  private TopBar topBar;
  private ListView listView;
  private TextTabs tabs;
  /**
   * Both adapters are replaced on every refresh; showOptimizingRestoring attaches one of them to
   * listView.
   */
  private Adapter optimizingAdapter;
  private Adapter restoringAdapter;
  /**
   * True when the optimizing list is attached; toggleOptimizingRestoring reads it to choose the
   * other list.
   */
  private boolean optimizingShown = true;
  
  public DetailsView(Context context)
  {
    super(context);
    setBackgroundColor(0xffffffff);
    
    topBar = new TopBar(context);
    topBar.setTitle("Activity");
    addView(topBar);
    
    tabs = new TextTabs(context);
    tabs.textColor = 0xff323c46;
    tabs.highlightColor = 0xfff57d3c;
    ArrayList<String> tabLabels = new ArrayList<String>();
    tabLabels.add("OPTIMIZING");
    tabLabels.add("RESTORING");
    tabs.setTabs(tabLabels);
    addView(tabs);
    // The handler does not look at which label was hit, so each click on the strip switches to the
    // other list.
    tabs.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        toggleOptimizingRestoring();
      }
    });
    
    listView = new ListView(context);
    listView.setDividerHeight(0);
    addView(listView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
      }     
    }); 
  }
  
  /**
   * Searches only the rows the ListView currently holds as children and matches the asset by
   * identity, not equality. It returns that row's thumbnail, or null if the asset is scrolled out
   * of view or belongs to the list that is not shown.
   */
  public View getAssetView(Asset a)
  {
    int count = listView.getChildCount();
    for(int i = 0; i < count; i++)
    {
      View child = listView.getChildAt(i);
      if(child instanceof ItemRow && ((ItemRow)child).getData() == a)
      {
        return ((ItemRow)child).thumbnail;
      }
    }
    
    return null;
  }
  
  /**
   * showPage 0 picks optimizing and any other non-negative value picks restoring. A negative value
   * picks the longer list, with ties going to optimizing: 3 and 3 shows optimizing, while 2 and 5
   * shows restoring.
   */
  public void refresh(int showPage)
  {
    AssetStore store = AssetStore.getInstance(getContext());
    
    List<Asset> optimizingAssets = store.sortByDate(store.getWillOptimize());
    List<Asset> restoringAssets = store.sortByDate(store.getWillRestore());

    optimizingAdapter = new Adapter(getContext(), optimizingAssets);
    restoringAdapter = new Adapter(getContext(), restoringAssets);
    
    if(showPage < 0)
    {
      boolean showOptimizing = optimizingAssets.size() >= restoringAssets.size();
      showOptimizingRestoring(showOptimizing);
    }
    else
    {
      showOptimizingRestoring(showPage == 0);      
    }
  }  
  
  private void toggleOptimizingRestoring()
  {
    showOptimizingRestoring(!optimizingShown);
  }
  
  private void showOptimizingRestoring(boolean optimizing)
  {
    optimizingShown = optimizing;
    tabs.setSelection(optimizing ? 0 : 1, false);
    listView.setAdapter(optimizing ? optimizingAdapter : restoringAdapter);
  }
  
  /**
   * Each gap is pixels(8). With the tabs visible, the list starts at pixels(48) + pixels(8) +
   * pixels(32) + pixels(8) and fills the rest of the height. With the tabs hidden, it starts right
   * after the first gap.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int width = right - left;
    int height = bottom - top;
    Formatting formatting = Formatting.getInstance(getContext());
    int y = 0;
    int topBarHeight = formatting.pixels(48);
    int tabHeight = formatting.pixels(32);
    int padding = formatting.pixels(8);
    
    Formatting.measureView(topBar, width, topBarHeight);
    topBar.layout(0, y, width, y + topBarHeight);
    
    y = topBar.getBottom() + padding;
    
    if(tabs != null && tabs.getVisibility() == View.VISIBLE)
    {
      Formatting.measureView(tabs, width, tabHeight);
      tabs.layout(0, y, width, y + tabHeight);
      
      y = tabs.getBottom() + padding;
    }
    
    Formatting.measureView(listView, width, height - y);
    listView.layout(0, y, width, height);
  }
  
  /**
   * Builds a new ItemRow for every position and ignores convertView, so each row shown starts its
   * own polling loop through setData.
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
