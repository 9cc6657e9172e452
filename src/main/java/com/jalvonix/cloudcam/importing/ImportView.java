/*
 * Lets the user pick assets to import and shows the space that compressing them would save.
 * Tapping a grid cell adds or removes its asset in the selected map after a free-space check, and
 * refreshCompressToSave then recomputes the savings text and the import button's look. The import
 * button hands the selection to AssetStore for scheduling, stores the import time, goes back and
 * adds the paths to the importing set, which keeps those cells highlighted and locked. refresh
 * empties both collections and installs a new adapter, so the grid is rebuilt from
 * NativeAssetStore.
 */
package com.jalvonix.cloudcam.importing;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.FileUtils;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.chathead.ChatHeadService;
import com.jalvonix.cloudcam.data.Asset;
import com.jalvonix.cloudcam.data.AssetStore;
import com.jalvonix.cloudcam.data.NativeAssetStore;
import com.jalvonix.cloudcam.data.Variables;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.settings.Settings;
import com.jalvonix.cloudcam.ui.ScrollableGalleryGrid;
import com.jalvonix.cloudcam.ui.TextButton;
import com.jalvonix.cloudcam.ui.ToggleHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ImportView extends ViewGroup{
    private ScrollableGalleryGrid   grid;
    private TextView                savingsText;
    private TextView                savingsMB;
    private TextButton              importButton;
    private ImageView               closeButton;
    private ToggleHeader            toggleChatHead;

    /**
     * Holds the selected assets keyed by originalPath, so each path can be selected at most once.
     */
    private HashMap<String,Asset>   selected = new HashMap<String,Asset>();
    /**
     * Holds the paths already handed to the import scheduler since the last refresh; cells with
     * these paths stay highlighted and ignore taps.
     */
    private HashSet<String>         importing = new HashSet<String>();

    /**
     * Shrinks text like RelativeSizeSpan and also lifts its baseline. ascent() is negative and is
     * read from the already shrunk paint: at size 0.6 with ascent -50, the shift is (0.6 - 1) *
     * -50 / 5 = 4, and baselineShift drops by 4, moving the text up 4 px.
     */
    private static class BaselineAdjustedRelativeSizeSpan extends RelativeSizeSpan {
        public BaselineAdjustedRelativeSizeSpan(float size) {
            super(size);
        }

        public BaselineAdjustedRelativeSizeSpan(Parcel src) {
            super(src);
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            super.updateDrawState(ds);
            ds.baselineShift -= (int) ((getSizeChange() - 1) * ds.ascent() / 5.f);
        }

        @Override
        public void updateMeasureState(final TextPaint ds) {
            // Applying the same shift when measuring keeps line measurement in step with drawing.
            super.updateMeasureState(ds);
            ds.baselineShift -= (int) ((getSizeChange() - 1) * ds.ascent() / 5.f);
        }
    }

    public ImportView( final Context context ){
        super( context );

        setBackgroundColor( 0xffffffff );

        // A Japanese locale gets a larger import button text here and a narrower button in
        // onLayout.
        boolean inJapan = context.getResources().getConfiguration().locale.getLanguage().equals( "ja" );
        Formatting formatting = Formatting.getInstance( context );

        //-- Grid.
        grid = new ScrollableGalleryGrid( context );
        addView( grid );

        //-- Savings text.
        TextView savingsText = new TextView(context);
        savingsText.setTextSize( 16 );
        savingsText.setTextColor( 0xfff57d3c );
        savingsText.setTypeface( formatting.normal );
        savingsText.setText(context.getString(R.string.import_text));
        savingsText.setGravity( Gravity.CENTER );
        addView( savingsText );
        this.savingsText = savingsText;

        //-- Savings MB
        TextView savingsMB = new TextView( context );
        savingsMB.setTextSize( 32 );
        savingsMB.setTextColor( 0xfff57d3c );
        savingsMB.setTypeface( formatting.normal );
        savingsMB.setText("");
        savingsMB.setGravity( Gravity.CENTER );
        addView( savingsMB );
        this.savingsMB = savingsMB;

        //-- Close button.
        int margin = formatting.pixels( 7 );
        ImageView closeButton = new ImageView( context );
        closeButton.setImageResource( R.drawable.x_grey );
        closeButton.setPadding( margin, margin, margin, margin );
        addView( closeButton );
        this.closeButton = closeButton;

        closeButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainView mainView = MainView.instance;

                // Closing acts only when MainView.instance exists: it goes back, resets the
                // selection through refresh and posts a cancel log.
                if (mainView != null) {
                    mainView.onBackPressed();
                    refresh();
                    
                    RestClient.getInstance(context).postLog(null, "cancel", "location", "import");
                }
            }
        } );

        //-- Import button.
        TextButton importButton = new TextButton( context );
        importButton.setInactive( context.getString( R.string.import_button ) );
        if ( inJapan ) importButton.setTextSize( 22 );
        addView( importButton );
        this.importButton = importButton;

        importButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View view ){
                // An empty selection does nothing; refreshCompressToSave shows the button as
                // inactive in that case.
                if ( selected.size() == 0 ){
                    return;
                }

                Collection<Asset> assets = selected.values();
                Trace.warn( "assets.size()", assets.size() );

                //-- Schedule.
                AssetStore assetStore = AssetStore.getInstance( context );
                assetStore.scheduleTasksForImport( assets );

                //Save last import time
                Variables vars = Variables.getInstance(context, Variables.PREFERENCES_STORE);
                vars.setValue(ChatHeadService.LAST_IMPORT_TIME, Formatting.getTime());

                if(MainView.instance != null) {
                    MainView.instance.onBackPressed();
                }

                for( Asset asset : assets ){
                    // The paths join importing, which keeps their cells highlighted and ignores
                    // taps on them; selected keeps its entries until refresh.
                    importing.add( asset.originalPath );
                }

                //-- Log.
                List<String> params = new ArrayList<String>(Arrays.asList("location", "import", "selected_count"));
                // The logged count is the size of importing, so it includes paths from any earlier
                // import since the last refresh.
                params.add(String.valueOf(importing.size()));
                RestClient.getInstance(context).postLog(null, "compress", params.toArray());

                if(ChatHeadService.instance != null) {
                    ChatHeadService.instance.refresh();
                }
            }
        } );

        // Chat head toggle.
        ToggleHeader toggleChatHead = new ToggleHeader( context );
        toggleChatHead.setData( Settings.ENABLE_CHAT_HEAD, context.getString( R.string.chat_head_toggle ), context.getString( R.string.chat_head_toggle_subtext ) );
        addView( toggleChatHead);
        this.toggleChatHead = toggleChatHead;

        // Shows the zero-savings text and the inactive button before anything is selected.
        refreshCompressToSave();
    }

    public void refresh(){
        // The collections are replaced, not cleared, and then a fresh Adapter recreates every cell
        // with no highlight.
        selected = new HashMap<String,Asset>();
        importing = new HashSet<String>();
        refreshCompressToSave();

        Adapter adapter = new Adapter( getContext() );
        grid.setAdapter( adapter );
    }

    public void refreshCompressToSave(){
        long savings = 0;
        Collection<Asset> assets = selected.values();

        for( Asset asset : assets ){
            // Assumes compression removes 90% of each file, so 200 MB of originals shows 180 MB
            // saved; the long literals keep the multiplication in long.
            savings += asset.originalFileSize * 9L / 10L;
        }

        // Fills the [size] placeholder of the localized string; getEnlargedText then shrinks any
        // part between '*' marks.
        String s = Formatting.internationalize( getContext(), R.string.import_space_counter, "[size]", Formatting.formatMB1( savings ) );
        savingsMB.setText(getEnlargedText(s));

        // With nothing selected the button looks inactive; with anything selected it turns orange.
        if ( assets.size() == 0 ){
            importButton.setInactive( null );
        }
        else{
            importButton.setOrange( null );
        }
    }

    //** Layout methods. **//

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ){
        int w = right - left;
        int h = bottom - top;

        Formatting formatting = Formatting.getInstance( getContext() );

        boolean inJapan = getContext().getResources().getConfiguration().locale.getLanguage().equals( "ja" );

        int buttonHeight = formatting.pixels( 48 );
        int buttonWidth = formatting.pixels( inJapan ? 90 : 190 );
        // Matches the close button's 16-unit image plus the 7-unit padding on each side set in the
        // constructor.
        int closeButtonHeight = formatting.pixels(16) + formatting.pixels(7)*2;
        int chatHeadToggleHeight = formatting.pixels( 48 );

        int margin = formatting.pixels( 4 );

        // Stacks the views from the top: the savings text, then the MB text, which overlaps it by
        // one margin, then the centered import button. The grid fills down to the toggle pinned at
        // the bottom, and the close button sits over the top-right corner.
        int y = margin * 2;
        int hw = w;
        int hh = Formatting.getViewHeight( savingsText, hw );
        savingsText.layout( 0, y, 0 + hw, y + hh );
        y += hh - margin;

        int ww = w;
        hh = Formatting.getViewHeight( savingsMB, ww );
        savingsMB.layout( 0, y, 0 + ww, y + hh );
        y += hh + margin;

        ww = buttonWidth;
        hh = buttonHeight - margin * 2;
        int x = ( w - ww ) / 2;
        Formatting.measureView( importButton, ww, hh );
        importButton.layout( x, y, x + ww, y + hh );
        y += margin * 2 + hh;

        // The grid takes whatever height is left above the toggle; for h = 1600, y = 400 and a 144
        // px toggle it gets 1056 px.
        hh = h - y - chatHeadToggleHeight;
        Formatting.measureView( grid, w, hh );
        grid.layout( 0, y, w, y + hh );

        Formatting.measureView( toggleChatHead, w, chatHeadToggleHeight );
        toggleChatHead.layout( 0, h - chatHeadToggleHeight, w, h );

        int iw = closeButtonHeight;
        int ih = closeButtonHeight;

        closeButton.layout( w - iw - margin, margin, w - iw - margin + iw, margin + ih );

    }

    // Removes the "*" delimiters and shrinks the text between them.
    private Spannable getEnlargedText(String source){
        Spannable result;
        char DELIMITER = '*';
        // Uses the first and last '*' as the pair of delimiters.
        int smallBeg = source.indexOf(DELIMITER);
        int smallEnd = source.lastIndexOf(DELIMITER);
        if (smallBeg != -1) {
            result = new SpannableString(source.substring(0, smallBeg) + source.substring(smallBeg + 1, smallEnd) + source.substring(smallEnd + 1));
            // The span ends at smallEnd - 1 because removing the first '*' shifts the inner text
            // left by one. For "a*bc*d", smallBeg = 1 and smallEnd = 4, the text becomes "abcd"
            // and the span covers [1,3), that is "bc".
            result.setSpan(new BaselineAdjustedRelativeSizeSpan(0.6f), smallBeg, smallEnd-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        else {
            result = new SpannableString(source);
        }

        return result;
    }

    //** Adapter class. **//

    private class Adapter extends ArrayAdapter<Asset> {
        /**
         * Supplies the count and the asset at each position, so the adapter's own item list stays
         * empty.
         */
        private NativeAssetStore assetStore;

        public Adapter( Context context ){
            // Resource id 0 is never used, because getView builds each cell itself.
            super( context, 0 );

            assetStore = new NativeAssetStore( context );
        }

        @Override
        public int getCount(){
            return assetStore.getCount();
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ){
            Asset asset = assetStore.getAsset( position );

            // A new AssetCell is built on every call; convertView is not reused.
            final AssetCell view = new AssetCell( getContext() );
            view.setData( asset );
            // A cell is highlighted if its path is in the current selection or already importing.
            view.setHighlighted( selected.containsKey( asset.originalPath ) || importing.contains( asset.originalPath ) );

            view.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ){
                    final Asset asset = view.getData();

                    // Cells being imported ignore taps, so they cannot be deselected here.
                    if( importing.contains( asset.originalPath ) ) return;

                    String key = asset.originalPath;

                    // Deselecting needs no space check; only adding one does.
                    if ( selected.containsKey( key ) ){
                        selected.remove( key );
                        view.setHighlighted( false );
                    }
                    else{
                        // The space check covers the assets already selected and the one tapped,
                        // each with 30% headroom: 100 MB in all needs 130 MB free.
                        long freeSpace = FileUtils.getAvailableImportStorage(getContext());
                        // Integer division truncates, so a 1,000,001-byte file counts as 1,300,001
                        // bytes.
                        long totalSelectedSize = asset.originalFileSize*13 / 10;
                        for (Asset aSelected : selected.values()) {
                            // Assume 30% of overhead
                            totalSelectedSize += aSelected.originalFileSize*13 / 10;
                        }
                        if (freeSpace < totalSelectedSize) {
                            // The alert's item count is selected.size() + 1, which includes the
                            // tapped asset even though it is not added.
                            AlertDialog importNoSpaceAlert = new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.import_no_space_alert_title)
                                    .setMessage(Formatting.internationalize(getContext(), R.string.import_no_space_alert_body, "[item count]", selected.size() + 1))
                                    .setPositiveButton(R.string.import_no_space_alert_ok, null)
                                    .create();
                            importNoSpaceAlert.show();
                        } else {
                            selected.put(key, asset);
                            view.setHighlighted(true);
                        }
                    }
                    // Runs after every branch, including a refused selection, so the savings text
                    // and button state always follow selected.
                    refreshCompressToSave();
                }
            } );

            return view;
        }
    }

}
