/*
 * Builds the info page: a coloured top bar with a centred title and a camera button, and below it
 * a ScrollView. The ScrollView holds a vertical LinearLayout with the working, overview and
 * settings sections in that order. onLayout places everything by hand, and the scroll area takes
 * whatever height is left under the bar. Tapping the camera button asks MainActivity.instance's
 * mainView to show page 1.
 */
package com.jalvonix.cloudcam.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.main.MainActivity;

public class InfoView extends ViewGroup {
    private View barBackground;
    private ImageView cameraButton;
    private TextView headerText;
    private ScrollView scrollView;
    private LinearLayout content;

    private WorkingSection workingSection;
    private OverviewSection overviewSection;
    private SettingsSection settingsSection;

    private int clickPadding;

    public InfoView(Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        // clickPadding enlarges the camera button's tap area: the same amount is added as view
        // padding and to the layout bounds, so the icon itself stays where the asset size puts it.
        clickPadding = Formatting.getInstance(context).pixels(10);

        barBackground = new View(context);
        barBackground.setBackgroundColor(0xFFF57D3C);
        addView(barBackground);

        cameraButton = new ImageView(context);
        cameraButton.setPadding(clickPadding, clickPadding, clickPadding, clickPadding);
        cameraButton.setImageResource(R.drawable.bt_camera);
        addView(cameraButton);
        cameraButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MainActivity.instance.mainView.showPage(1, true);
            }
        });

        headerText = new TextView(context);
        headerText.setText("Info");
        headerText.setTextColor(0xFFFFFFFF);
        headerText.setTextSize(18);
        addView(headerText);

        // The sections stack top to bottom in the order they are added to this vertical layout.
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        workingSection = new WorkingSection(context);
        content.addView(workingSection);

        overviewSection = new OverviewSection(context);
        content.addView(overviewSection);

        settingsSection = new SettingsSection(context);
        content.addView(settingsSection);

        scrollView = new ScrollView(context);
        addView(scrollView);
        scrollView.addView(content);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;

        Formatting f = Formatting.getInstance(getContext());
        int barHeight = f.pixels(48);
        f.measureView(barBackground, w, barHeight);
        barBackground.layout(0, 0, w, barHeight);

        int[] wh = f.getViewSize(headerText);
        l = (w-wh[0])/2;
        t = (barHeight-wh[1])/2;
        r = l+wh[0];
        b = t+wh[1];
        headerText.layout(l, t, r, b);

        wh = f.dim3xAsset(R.drawable.bt_camera);
        // The icon is inset from the left by the same margin that centres it vertically. For a 144
        // px bar, a 60x60 icon and clickPadding 10, x=y=42 and the bounds are (32,32)-(112,112).
        int x = (barHeight-wh[1])/2;
        int y = x;
        l = x-clickPadding;
        t = y-clickPadding;
        r = x+wh[0]+clickPadding;
        b = y+wh[1]+clickPadding;
        cameraButton.layout(l, t, r, b);

        // The scroll area starts f.pixels(2) below the bar and reaches the bottom of this view.
        t = f.pixels(2) + barHeight;
        l = 0;
        r = w;
        b = h;
        f.measureView(scrollView, r-l, b-t);
        scrollView.layout(l, t, r, b);
    }
}
