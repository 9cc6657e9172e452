/*
 * A full-screen gallery stacks a top bar, a scrolling grid of asset cells and a bottom bar. Assets
 * come from AssetStore and are wrapped in a new adapter on each refresh. The view registers with
 * AssetEventDispatcher, so created or deleted events reload the grid. Taps and long presses move
 * it into edit mode and toggle assets in the shared selected list, whose count is pushed to both
 * bars; the bottom bar then opens a dialog to optimize, restore, delete or share that selection.
 * Each dialog action ends with setEditMode(false), which clears the selection, the visible
 * highlights and any open dialog.
 */
package com.jalvonix.cloudcam.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetEvent;
import com.jalvonix.cloudcam.data.AssetEventDispatcher;
import com.jalvonix.cloudcam.data.AssetEventListener;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.GalleryGrid;
import com.jalvonix.cloudcam.ui.ScrollableGalleryGrid;

import java.util.ArrayList;
import java.util.List;

public class GalleryView extends ViewGroup implements AssetEventListener {

    private TopBar topBar;
    private ScrollableGalleryGrid grid;
    private BottomBar bottomBar;

    /**
     * When true, cell taps toggle selection instead of opening the full view, and the bottom bar
     * opens the edit dialog.
     */
    private boolean editMode = false;
    /**
     * Selected assets in the order they were picked, with no duplicates because selectItem checks
     * contains first; every setEditMode call swaps in a new empty list.
     */
    private ArrayList<Asset> selected = new ArrayList<>();

    /**
     * The edit dialog currently on screen, kept so setEditMode can dismiss it; null when none is
     * open.
     */
    private Dialog dialog;

    public GalleryView(Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);
        
        topBar = new TopBar(context);
        addView(topBar);
        topBar.cancelButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                setEditMode(false);
            }
        });
        topBar.selectButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                setEditMode(true);
            }
        });

        bottomBar = new BottomBar(context);
        addView(bottomBar);
        bottomBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the dialog opens only when at least one asset is selected.
                if (editMode) {
                    if (selected.size() > 0) {
                        showEditDialog();
                    }
                } else {
                    // Outside edit mode the details page opens only when some asset is queued,
                    // e.g. 2 to optimize plus 0 to restore gives 2 and opens it; MainView.instance
                    // is checked because it can be null.
                    AssetStore assetStore = AssetStore.getInstance(getContext());
                    int nOptimizing = assetStore.getWillOptimizeCount();
                    int nRestoring = assetStore.getWillRestoreCount();
                    int nTotal = nOptimizing + nRestoring;
                    if (nTotal > 0 && MainView.instance != null) {
                        MainView.instance.showDetailsPage(-1);
                    }
                }
            }
        });
        
        grid = new ScrollableGalleryGrid(context);
        addView(grid);

        // Registering here means the deleted event sent by deleteSelectedItems comes back to
        // onAssetEvent and reloads the grid.
        AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(context);
        dispatcher.addListener(this);

        // This sets bar visibilities and zero counts first; refresh then passes the asset count,
        // which re-applies the mode and hides Select when there are no assets.
        setEditMode(false);
        refresh();
    }
    
    public void refresh() {
        setData(AssetStore.getInstance(getContext()).getGalleryAssets());
    }

    /**
     * A new adapter is built on every call, and the count reaches the top bar so its Select button
     * follows whether the list is empty.
     */
    public void setData(List<Asset> imageData) {
        topBar.setAssetCount(imageData.size());
        Adapter adapter = new Adapter(getContext(), imageData);
        grid.setAdapter(adapter);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both bars are a fixed 48dp tall and the grid fills the gap between them, e.g. h=1000px
        // with 48dp=96px puts the grid from y=96 to y=904, 808px tall.
        int w = (r - l);
        int h = (b - t);
        final Formatting formatting = Formatting.getInstance(getContext());
        int pad = formatting.pixels(8);
        int barH = formatting.pixels(48);
        int innerHeight = barH - 2 * pad;
        int topBarHeight = Formatting.getViewHeight(topBar, w);
        topBar.layout(0, 0, w, barH);
        Formatting.measureView(bottomBar, w, barH);
        bottomBar.layout(0, h - barH, w, h);
        int gridHeight = h - 2 * barH;
        Formatting.measureView(grid, w, gridHeight);
        grid.layout(0, barH, w, h - barH);
    }
    
    // Selection handling.
    
    public boolean getEditMode() {
    	return editMode;
    }
    
    /**
     * The selection is cleared on every call, whether entering or leaving, so a new edit session
     * always starts empty.
     */
    public void setEditMode(boolean value) {
    	editMode = value;
    	topBar.setEditMode(value);
    	bottomBar.setEditMode(value);
    	selected = new ArrayList<>();
        // The grid's first child is checked as the inner GalleryGrid, and only cells currently
        // attached are un-highlighted; cells built later take their highlight from the selected
        // list in getView.
        View view = grid.getChildAt(0);
        if (view instanceof GalleryGrid) {
            int n = ((GalleryGrid) view).getChildCount();
            for (int i = 0; i < n; ++i) {
                View cell = ((GalleryGrid) view).getChildAt(i);
                if (cell instanceof AssetCellHolder) {
                    ((AssetCellHolder) cell).highlight(false);
                }
            }
        }
        // Dismissing here lets any dialog action that ends edit mode also close the dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    	refreshSelection();
    }
    
    public void selectItem(Asset asset) {
    	if (!selected.contains(asset)) {
    		selected.add(asset);
    	}
    	refreshSelection();
    }
    
    public void deselectItem(Asset asset) {
    	selected.remove(asset);
    	refreshSelection();
    }
    
    /**
     * Returns the asset's new state, which the calling cell uses to set its own highlight.
     */
    public boolean toggleSelected(Asset asset) {
    	boolean isSelected;
    	if (selected.contains(asset)) {
    		deselectItem(asset);
    		isSelected = false;
    	} else {
	    	selectItem(asset);
    		isSelected = true;
	    }
    	return isSelected;
    }
    
    /**
     * Both bars show the same count, so every change to the selection goes through here.
     */
    private void refreshSelection() {
    	final int itemCount = selected.size();
    	topBar.setSelectedCount(itemCount);
    	bottomBar.setSelectedItemCount(itemCount);
    }

    // Popup menu.

    public void shareImages() {
        // Sends one URI per selected asset, in selection order, as image/jpeg attachments, then
        // leaves edit mode.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing from " + getContext().getString(R.string.app_name));
        intent.setType("image/jpeg");
        ArrayList<Uri> files = new ArrayList<>();  
        for (Asset data : selected) {
            final Uri uri = data.getUri();
            files.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        getContext().startActivity(intent);
        setEditMode(false);
    }
    
    /**
     * Each button except Delete runs its action and then calls setEditMode(false), which dismisses
     * this dialog. Delete only opens a confirmation, so the dialog stays open until deletion ends
     * edit mode.
     */
    private void showEditDialog() {

        dialog = new Dialog(getContext());
        if (selected.size() == 1) {
            dialog.setTitle("1 item selectedCount");
        } else {
            dialog.setTitle(selected.size() + " items selectedCount");
        }

        EditDialog editDialog = new EditDialog(getContext(), selected);

        editDialog.optimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optimizeSelectedItems();
                setEditMode(false);
            }
        });
        editDialog.restoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSelectedItems();
                setEditMode(false);
            }
        });

        editDialog.deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmation();
            }
        });

        editDialog.shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImages();
                setEditMode(false);
            }
        });

        editDialog.cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });

        dialog.setContentView(editDialog);
        dialog.show();
    }

    /**
     * The scan stops early once both kinds are found, e.g. one optimized and one unoptimized asset
     * shows both the Optimize and Restore buttons.
     */
    private void showOptimizeConfirmation() {

        boolean showOptimize = false;
        boolean showRestore = false;

        for (Asset asset : selected) {
            if (asset.optimized) {
                showRestore = true;
            } else {
                showOptimize = true;
            }
            if (showOptimize && showRestore) {
                break;
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
 
        // set title
        alertDialogBuilder.setTitle("Optimize / Restore");
 
        alertDialogBuilder
            .setCancelable(true)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
              }
        });
        if (selected.size() == 1) {
            alertDialogBuilder.setMessage("1 item selectedCount");
        } else {
            alertDialogBuilder.setMessage(selected.size() + " items selectedCount");
        }
        if (showOptimize) {
            alertDialogBuilder.setPositiveButton("Optimize", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                optimizeSelectedItems();
              }
            });
        }
        if (showRestore) {
            alertDialogBuilder.setNeutralButton("Restore", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                restoreSelectedItems();
              }
            });
        }
 
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only assets not yet optimized are sent, and n counts them, e.g. 3 selected with 1 already
     * optimized toasts "Optimizing 2 items"; with none eligible the toast reads "Optimizing 0
     * items".
     */
    private void optimizeSelectedItems() {
        int n = 0;
        for (Asset asset : selected) {
            if (!asset.optimized) {
                n += 1;
                asset.optimize(getContext());
            }
        }
        String text;
        if (n == 1) {
            text = "Optimizing 1 item";
        } else {
            text = "Optimizing " + n + " items";
        }
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        setEditMode(false);
    }

    /**
     * Mirrors optimizeSelectedItems: only optimized assets are restored, and the toast counts just
     * those.
     */
    private void restoreSelectedItems() {
        int n = 0;
        for (Asset asset : selected) {
            if (asset.optimized) {
                n += 1;
                asset.restore(getContext());
            }
        }
        String text;
        if (n == 1) {
            text = "Restoring 1 item";
        } else {
            text = "Restoring " + n + " items";
        }
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        setEditMode(false);
    }

    /**
     * Delete runs the deletion; Cancel or a back press leaves the selection and the edit dialog as
     * they were.
     */
    private void showDeleteConfirmation() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
 
        // set title
        alertDialogBuilder.setTitle("Delete?");
 
        alertDialogBuilder
            .setCancelable(true)
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                deleteSelectedItems();
              }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
              }
        });
        if (selected.size() == 1) {
            alertDialogBuilder.setMessage("1 item selectedCount");
        } else {
            alertDialogBuilder.setMessage(selected.size() + " items selectedCount");
        }
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();
    }

    private void deleteSelectedItems() {
        for (Asset asset : selected) {
            asset.delete(getContext());
        }
        // Refresh.
        AssetEventDispatcher dispatcher = AssetEventDispatcher.getInstance(getContext());
        // The event carries the current selected list and is sent before setEditMode swaps in a
        // new empty list.
        dispatcher.dispatch(new AssetEvent(selected, AssetEvent.Type.deleted));
        setEditMode(false);
    }

    @Override
    public void onAssetEvent(AssetEvent event) {
        // Other event types are ignored; these two change which assets exist, so the whole grid is
        // reloaded.
        if (event.type == AssetEvent.Type.deleted || event.type == AssetEvent.Type.created) {
            refresh();
        }
    }

    /**
     * Scans the inner grid's attached children and compares assets by identity. It returns the
     * holder's inner cell view, or null when that asset's cell is not currently a child.
     */
    public View getAssetView(Asset asset) {
        int n = grid.grid.getChildCount();
        for (int i = 0; i < n; ++i) {
            View child = grid.grid.getChildAt(i);
            if (child instanceof AssetCellHolder) {
                if (((AssetCellHolder)child).getData() == asset) {
                    return ((AssetCellHolder)child).cell;
                }
            }
        }
        return null;
    }

    // Adapter.

    private class Adapter extends ArrayAdapter<Asset> {

        public Adapter(Context context, List<Asset> data) {
            // The layout id is 0 because getView builds each view itself.
            super(context, 0, data);
        }

        @Override
        public View getView(int index, View recycleView, ViewGroup parent) {

            final Asset data = getItem(index);

            // A new holder is built on every call, and its highlight is taken from the selected
            // list so cells scrolled into view match the selection.
            AssetCellHolder cell = new AssetCellHolder(getContext());
            cell.setLongClickable(true);

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        ((AssetCellHolder)v).highlight(toggleSelected(data));
                    } else {
                        // Outside edit mode a tap opens the full view for this asset.
                        if (data != null) {
                            data.showFullView(v.getContext(), cell.cell);
                        }
                    }
                }
            });

            cell.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Entering edit mode clears the selection first, so a long press in normal
                    // mode starts a selection holding just this asset.
                    if (!editMode) {
                        setEditMode(true);
                    }
                    ((AssetCellHolder)v).highlight(toggleSelected(data));
                    // Returning true consumes the long press.
                    return true;
                }
            });

            cell.setData(data);
            cell.highlight(selected.contains(data));
                
            return cell;
        }
    }

}
