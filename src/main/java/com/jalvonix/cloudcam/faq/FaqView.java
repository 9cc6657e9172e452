/*
 * Shows the FAQ screen: a fixed top bar above a scrolling list with one QuestionView row per
 * QuestionItem constant, in declaration order. The constructor builds the list and, at the same
 * time, a map from each question to its row position. showQuestion uses that map to scroll the
 * list to a given question. onLayout places the two children by hand.
 */
package com.jalvonix.cloudcam.faq;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaqView extends ViewGroup {
	private Formatting formatting;

	private TopBar topBar;
	private ListView listView;

	/**
	 * Row position of each question, filled in the same loop as the adapter list so each index
	 * matches the adapter position; e.g. HOW_TO_DOWNLOAD, the second constant, maps to 1.
	 */
	private HashMap<QuestionItem, Integer> questionIndexes;

	public FaqView(Context context) {
		super(context);
		formatting = Formatting.getInstance(context);

		setBackgroundColor(0xffffffff);

		topBar = new TopBar(context);
		addView(topBar);

		listView = new ListView(context);
		addView(listView);

		questionIndexes = new HashMap<QuestionItem, Integer>();

		QuestionItem[] questions = QuestionItem.values();

		ArrayList<QuestionItem> questionList = new ArrayList<QuestionItem>();

		for (int i = 0; i < questions.length; i++) {
			QuestionItem question = questions[i];
			questionList.add(question);
			questionIndexes.put(question, i);
		}

		Adapter adapter = new Adapter(context, questionList);

		listView.setAdapter(adapter);
	}

	public void showQuestion(QuestionItem question) {
		// Every enum constant is mapped in the constructor, so the lookup finds a position for any
		// non-null question.
		int index = questionIndexes.get(question);
		Trace.warn("FAQ scrolling to " + index, question);
		listView.smoothScrollToPosition(index);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;

		// The top bar takes a fixed 48 units converted by formatting.pixels; the list gets
		// whatever height remains below it.
		int topBarHeight = formatting.pixels(48);

		{ // top bar
			formatting.measureView(topBar, w, topBarHeight);
			topBar.layout(0, 0, w, topBarHeight);
		}

		{ // list
			int listHeight = h - topBarHeight;
			formatting.measureView(listView, w, listHeight);
			listView.layout(0, topBarHeight, w, h);
		}
	}

	private class Adapter extends ArrayAdapter<QuestionItem> {

		public Adapter(Context context, List<QuestionItem> data) {
			super(context, 0, data);
		}

		@Override
		public View getView(int position, View reuse, ViewGroup parent) {
			QuestionItem itemData = getItem(position);
			// Builds a new QuestionView for every position; the reuse view passed in is not used.
			QuestionView item = new QuestionView(getContext(), itemData);
			return item;
		}
	}
}
