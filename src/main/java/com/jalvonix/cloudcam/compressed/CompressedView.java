/*
 * Shows AssetStore's gallery assets as a scrolling list between a top bar and a bottom bar. The
 * inner Adapter turns the flat asset list into rows: the first two rows hold two large cells each,
 * every later row holds three, and a blank row ends the list. Events for created, deleted or
 * imported assets reload the adapter from the store. Badge changes only update the top bar.
 */
package com.jalvonix.cloudcam.compressed;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.main.BottomBar;

import java.util.ArrayList;
import java.util.List;

public class CompressedView extends ViewGroup implements AssetEventListener
{
    private ListView listView;
    public TopBar topBar;
    private BottomBar bottomBar;
    private AssetStore assetStore;
    private Formatting formatting;
    private Adapter adapter;

    public CompressedView(Context context)
    {
        super(context);

        formatting = Formatting.getInstance(context);
        assetStore = AssetStore.getInstance(context);
        setBackgroundColor(0xffffffff);

        listView = new ListView(context);
        listView.setDividerHeight(0); // no divider between groups
        addView(listView);

        topBar = new TopBar(context);
        addView(topBar);

        bottomBar = new BottomBar(context, false);
        addView(bottomBar);

        adapter = new Adapter(context, assetStore.getGalleryAssets());
        listView.setAdapter(adapter);

        AssetEventDispatcher.getInstance(context).addListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The list ends barH above the bottom, while the bottom bar is 2 * barH tall. The list's
        // lowest barH pixels therefore lie under the bottom bar, which draws on top because it was
        // added after the list.
        int x, y, w = r - l, h = b - t, barH, bottomBarH, ww, hh;

        // top bar
        barH = formatting.pixels(48);
        bottomBarH = barH*2;
        Formatting.measureView(topBar, w, barH);
        topBar.layout(0, 0, w, barH);

        // bottom bar
        Formatting.measureView(bottomBar, w, bottomBarH);
        bottomBar.layout(0, h-bottomBarH, w, h);

        // list view
        x = 0;
        y = barH;
        ww = w;
        hh = h - y - barH;
        Formatting.measureView(listView, ww, hh);
        listView.layout(x, y, x + ww, y + hh);
    }

    @Override
    public void onAssetEvent(AssetEvent evt)
    {
        if (evt.type == AssetEvent.Type.created || evt.type == AssetEvent.Type.deleted ||evt.type == AssetEvent.Type.imported) {
            refresh();
        } else if (evt.type == AssetEvent.Type.badge_changed) {
            topBar.refreshAssetBadge();
        }
    }

    private void refresh()
    {
        // The whole list is reloaded from the store on each event, so row contents follow the
        // order getGalleryAssets returns.
        ArrayList<Asset> listItems = AssetStore.getInstance(getContext()).getGalleryAssets();
        adapter.clear();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.addAll(listItems); // only available HONEYCOMB up
        } else {
            for (Asset a : listItems) {
                adapter.add(a);
            }
        }
        // Makes the ListView query getCount and getView again so rows are rebuilt for the new
        // assets.
        adapter.notifyDataSetChanged();
    }

    /**
     * Items stay individual assets inside the ArrayAdapter, but getCount and getView work in list
     * rows, so positions here are row numbers, not asset indices.
     */
    private class Adapter extends ArrayAdapter<Asset>
    {
        public Adapter(Context context, List<Asset> data)
        {
            // Resource id 0 is passed because getView builds every view itself.
            super(context, 0, data);
        }

        @Override
        public int getCount()
        {
            // From 5 assets on, the first four fill the two pair rows and the rest take (n - 4) /
            // 3 rows rounded up. For 11 assets, 7 remain and 7 / 3 = 2. Since 2 * 3 + 4 = 10 is
            // below 11, that becomes 3, and adding 3 gives 6 rows.
            int rows = 0, n = super.getCount();
            if (n < 3) {
                rows = 2;
            }
            else if (n < 5) {
                rows = 3; // two rows of two items, then the empty row
            }
            else {
                n -= 4;
                rows = n / 3;
                if (rows * 3 + 4 < super.getCount()) { // one more row if not divisible by 3
                    rows++;
                }
                rows += 3; // bottom row empty
            }
            return(rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            // The last position is always a blank spacer 48 scaled units tall, the same as barH.
            // It lets the final asset row scroll up out from under the bottom bar.
            if (position == getCount()-1) {
                view = new View(getContext())
                {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        int w = MeasureSpec.getSize(widthMeasureSpec);
                        int h = formatting.pixels(48);
                        setMeasuredDimension(w, h);
                    }
                };
            }
            else {
                // Row 0 covers assets 0 to 1 and row 1 covers 2 to 3. Row p from 2 on starts at (p
                // - 2) * 3 + 4, so row 3 covers assets 7 to 9.
                int index, indexEnd;
                if (position == 0) {
                    index = 0;
                    indexEnd = 2;
                }
                else if (position == 1) {
                    index = 2;
                    indexEnd = 4;
                }
                else {
                    index = (position - 2)*3 + 4;
                    indexEnd = index + 3;
                }
                ArrayList<Asset> data = new ArrayList<>();
                // Bounded by the real item count, so the last row can be partial, and with an
                // empty store the first row has no cells.
                while (index < indexEnd && index < super.getCount()) {
                    Asset obj = getItem(index);
                    data.add(obj);
                    index++;
                }
                AssetRow row = new AssetRow(getContext());
                view = row;
                // The first two rows use two across, which makes AssetRow create large-format
                // cells.
                row.setData(data, position >= 2 ? 3 : 2);
            }
            return(view);
        }
    }
}
