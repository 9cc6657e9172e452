/*
 * Shows a QA card with an orange strip, a "QA" header and a text LOGOUT button. Tapping the button
 * opens a confirmation dialog that the user can cancel. Only its positive button reaches
 * logoutConfirmed, which calls User.resetUser with this view's context. Layout is manual, with a
 * fixed fallback height, like the other sections.
 */
package com.jalvonix.cloudcam.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.data.User;

public class QaSection extends ViewGroup {
    private View orangeBar;
    private SectionHeader header;
    private TextView logoutButton;

    public QaSection(Context context) {
        super(context);

        Formatting f = Formatting.getInstance(context);

        orangeBar = new View(context);
        orangeBar.setBackgroundColor(0xFFF57D3C);
        addView(orangeBar);

        header = new SectionHeader(context);
        header.setText("QA");
        addView(header);

        // The button's padding is applied equally on all sides and makes the tappable area larger
        // than the text.
        int logoutPadding = f.pixels(8);
        logoutButton = new TextView(context);
        logoutButton.setText("LOGOUT");
        logoutButton.setPadding(logoutPadding, logoutPadding, logoutPadding, logoutPadding);
        addView(logoutButton);
        logoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showLogoutConfirmation();
            }
        });
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        Formatting f = Formatting.getInstance(getContext());
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Falls back to a fixed f.pixels(140) height when the spec gives none.
        if (h <= 0) h = f.pixels(140);
        setMeasuredDimension(w, h);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r-l;
        int h = b-t;

        Formatting f = Formatting.getInstance(getContext());
        int pad = f.pixels(20);
        int orangeBarHeight = f.pixels(6);
        int headerHeight = f.pixels(44);

        f.measureView(orangeBar, w, orangeBarHeight);
        orangeBar.layout(0, 0, w, orangeBarHeight);

        f.measureView(header, w, headerHeight);
        l = 0;
        t = orangeBarHeight;
        r = w;
        b = t+headerHeight;
        header.layout(l, t, r, b);

        // The button sits pad in from the left and pad below the header, sized to its own measured
        // size.
        int[] wh = f.getViewSize(logoutButton);
        l = pad;
        t = header.getBottom()+pad;
        r = l+wh[0];
        b = t+wh[1];
        logoutButton.layout(l, t, r, b);
   }

    private void showLogoutConfirmation() {
        // An AlertDialog needs a context that can host a window, so the dialog is built from this
        // view's context.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Logout?");
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Logout",new DialogInterface.OnClickListener() {
                    // Only this button leads to the user reset.
                    public void onClick(DialogInterface dialog, int id) {
                        logoutConfirmed();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel just closes the dialog; cancelling by back or outside tap has the
                        // same effect, because the dialog is cancelable.
                        dialog.cancel();
                    }
                })
                .setMessage("Do you want to logout? You will be given a new identity when you restart the app.");

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * resetUser receives this view's context; the dialog text tells the user a new identity is
     * given on restart.
     */
    private void logoutConfirmed() {
        User.resetUser(getContext());
    }
}
