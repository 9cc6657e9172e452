/*
 * Renders one FAQ entry as a vertical stack of question text, answer text and picture, adding each
 * part only when its id in the QuestionItem is not -1.
 */
package com.jalvonix.cloudcam.faq;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonix.cloudcam.Formatting;

public class QuestionView extends LinearLayout {
	private TextView questionText;
	private TextView answerText;
	private ImageView imageView;

	Formatting formatting;

	public QuestionView(Context context, QuestionItem data) {
		super(context);
		formatting = Formatting.getInstance(context);

		int pad = formatting.pixels(20);

		setOrientation(VERTICAL);

		if (data.questionId != -1) {
			TextView label = new TextView(context);
			label.setTextSize(14);
			label.setTypeface(formatting.bold);
			label.setTextColor(0xff323c46);
			label.setPadding(pad, pad, pad, pad / 2);
			addView(label);
			questionText = label;
			questionText.setText(context.getString(data.questionId));
		}

		if (data.answerId != -1) {
			TextView details = new TextView(context);
			details.setTextSize(14);
			details.setTypeface(formatting.normal);
			details.setTextColor(0xff323c46);
			// The answer's bottom padding depends on whether a picture follows: with no picture
			// (imageId -1) it takes the full pad to close the entry, otherwise 0 so the picture
			// sits directly below the text.
			details.setPadding(pad, 0, pad, data.imageId == -1 ? pad : 0);
			addView(details);
			answerText = details;
			answerText.setText(context.getString(data.answerId));
		}

		if (data.imageId != -1) {
			imageView = new ImageView(context);
			// FIT_CENTER scales the picture to fit the row while keeping its aspect ratio; only
			// side padding is set.
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(data.imageId);
			imageView.setPadding(pad, 0, pad, 0);
			addView(imageView);
		}

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
}
