/*
 * Builds a vertical action sheet for a set of selected assets, with Optimize, Restore to original,
 * Share, Delete and Cancel labels. Each label is a padded white TextView followed by a one-pixel
 * divider. The buttons are exposed as public fields, and the dialog itself attaches no click
 * handling.
 */
package com.jalvonix.cloudcam.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.Asset;

import java.util.List;

public class EditDialog extends LinearLayout {

    public TextView shareButton;
    public TextView cancelButton;
    public TextView deleteButton;
    public TextView optimizeButton;
    public TextView restoreButton;

    private List<Asset> assets;

    public EditDialog(Context context, List<Asset> assets) {
        super(context);
        setOrientation(VERTICAL);

        this.assets = assets;

        int nRestore = 0;
        int nOptimize = 0;

        // Assets flagged willOptimize count toward Restore and the rest toward Optimize; an empty
        // list leaves both counts at zero and hides both buttons.
        for (Asset asset : assets) {
            if(asset.willOptimize) {
                ++nRestore;
            } else {
                ++nOptimize;
            }
        }

        optimizeButton = addButton("Optimize");
        // A hidden button gets no divider, so no blank separator is left in its place.
        if (nOptimize > 0) {
            addDivider();
        } else {
            optimizeButton.setVisibility(View.GONE);
        }

        restoreButton = addButton("Restore to original");
        if (nRestore > 0) {
            addDivider();
        } else {
            restoreButton.setVisibility(View.GONE);
        }

        shareButton = addButton("Share");
        addDivider();

        deleteButton = addButton("Delete");
        addDivider();

        cancelButton = addButton("Cancel");
        addDivider();
    }

    private TextView addButton(String title) {
        // Padding is the 8-unit value converted by Formatting.pixels and applied on every side.
        int padding = Formatting.getInstance(getContext()).pixels(8);

        TextView button = new TextView(getContext());
        button.setTextColor(0xfff57d3c);
        button.setTextSize(18);
        button.setBackgroundColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, padding, padding, padding);
        button.setText(title);
        addView(button);

        return button;
    }

    private View addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(0xaa000000);
        // Full width and exactly 1 pixel tall in the vertical layout.
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(divider);
        return divider;
    }
}
