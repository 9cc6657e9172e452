/*
 * Draws a coloured header strip with centred white title text and a back caret on the left that
 * forwards taps to MainView's back handling when a MainView instance exists. Title text passes
 * through getShrunkText, which removes each pair of asterisks and renders the text between them at
 * 70% size with a raised baseline. onLayout centres the caret vertically at its natural size and
 * stretches the title over the whole bar.
 */
package com.jalvonix.cloudcam.register;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.main.MainView;
import com.jalvonix.cloudcam.ui.RoundedTextView;

import java.util.ArrayList;
import java.util.List;

public class TopBar extends ViewGroup {
  private TextView tv;
  private ImageView backButton;

  public TopBar(Context context) {
    super(context);
    Formatting formatting = Formatting.getInstance(context);
    int pad = formatting.pixels(12);
    // TODO: create borderColor variable
    setBackgroundColor(0xfff57d3c);

    // The asterisks mark the second line, so "View full-size online" appears smaller beneath "Sign
    // up".
    tv = RoundedTextView.textOnly(
        context,
        getShrunkText("Sign up*\nView full-size online*"),
        20,
        Color.WHITE,
        formatting.light,
        Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL
    );
    addView(tv);

    backButton = new ImageView(context);
    backButton.setImageResource(R.drawable.caret_left_white);
    backButton.setPadding(pad, pad, pad, pad);
    addView(backButton);

    backButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (MainView.instance != null) {
          MainView.instance.onBackPressed();
        }
      }
    });
  }

  /**
   * Any text set later gets the same asterisk handling as the initial title.
   */
  public void setText(String text) {
    tv.setText(getShrunkText(text));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int w = getWidth();
    int h = getHeight();

    Formatting.getInstance(getContext());
    int[] wh = Formatting.getViewSize(backButton);
    // Centres the caret vertically; for h 100 and a 40-high caret it spans y 30 to 70.
    backButton.layout(0, (h - wh[1]) / 2, wh[0], (wh[1] + h) / 2);

    Formatting.measureView(tv, w, h);
    tv.layout(0, 0, w, h);
  }

  /**
   * Searches for pairs of asterisks and shrinks the text between them.
   */
  private Spannable getShrunkText(String text) {
    // Collects span bounds in the coordinates of the text after all asterisks are removed. Each
    // earlier asterisk shifts later positions left by one, so a start subtracts two per earlier
    // pair and an end subtracts one more for its own opening asterisk. For the title, the
    // asterisks at 7 and 30 give start 7 and end 29.
    char DELIMITER = '*';
    List<Integer> starts = new ArrayList<Integer>();
    List<Integer> ends = new ArrayList<Integer>();
    int end;
    // end is declared outside the loop because the update clause needs the previous iteration's
    // closing index.
    for (
        int pos = 0;
        text.indexOf(DELIMITER, pos) != -1;
        pos = end + 1
    ) {
      int start = text.indexOf(DELIMITER, pos);
      end = text.indexOf(DELIMITER, start+1);
      // An unpaired final asterisk is left in the text and gets no span.
      if (end < 0) {
        // No matching end (odd number of asterisks). Just break.
        break;
      }
      starts.add(start - starts.size() - ends.size());
      ends.add(end - starts.size() - ends.size());
    }

    for (int i = 0; i < starts.size(); ++i) {
      // Removing the start first is what the end offset already allows for: after the opening
      // asterisk is cut, the closing one sits at ends.get(i).
      text = text.substring(0, starts.get(i)) + text.substring(starts.get(i) + 1);
      text = text.substring(0, ends.get(i)) + text.substring(ends.get(i) + 1);
    }

    Spannable spanText = new SpannableString(text);
    for (int i = 0; i < starts.size(); ++i) {
      spanText.setSpan(
          new BaselineAdjustedRelativeSizeSpan(.7f),
          starts.get(i),
          ends.get(i),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      );
    }
    return spanText;
  }

  /**
   * Scales the text by the given factor and lifts its baseline so shrunk text does not sit on the
   * full-size baseline.
   */
  private static class BaselineAdjustedRelativeSizeSpan extends RelativeSizeSpan {
    public BaselineAdjustedRelativeSizeSpan(float proportion) {
      super(proportion);
    }

    public BaselineAdjustedRelativeSizeSpan(Parcel src) {
      super(src);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      // ascent() is negative and already reflects the scaled size; at 0.7 with ascent -40, (−0.3 ×
      // −40) / 5 is 2.4, truncated to 2, so the baseline shift drops by 2 pixels and the text
      // rises.
      ds.baselineShift -= (int) ((getSizeChange() - 1) * ds.ascent() / 5);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
      super.updateMeasureState(ds);
      ds.baselineShift -= (int) ((getSizeChange() - 1) * ds.ascent() / 5);
    }
  }
}
