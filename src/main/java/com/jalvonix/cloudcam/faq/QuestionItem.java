/*
 * Lists the FAQ entries in display order; each holds string resource ids for its question and
 * answer, and a drawable id for an optional picture, where -1 means no picture.
 */
package com.jalvonix.cloudcam.faq;

import com.jalvonix.cloudcam.R;

public enum QuestionItem {
	WHY_UPLOAD(
		/* question= */R.string.faq_why_upload_q,
		/* answer= */R.string.faq_why_upload_a,
		/* imageId= */-1),
	HOW_TO_DOWNLOAD(
		/* question= */R.string.faq_how_to_download_q,
		/* answer= */R.string.faq_how_to_download_a,
		/* imageId= */R.drawable.download_full_size),
	MORE_SPACE(
		/* question= */R.string.faq_more_space_q,
		/* answer= */R.string.faq_more_space_a,
		/* imageId= */-1);

	public int questionId;
	public int answerId;
	public int imageId;

	QuestionItem(int questionId, int answerId, int imageId) {
		this.questionId = questionId;
		this.answerId = answerId;
		this.imageId = imageId;
	}
}
