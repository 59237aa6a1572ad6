/*
 * Fills a comment row with name, star rating, time, comment text, the store's reply and an image
 * grid. Each optional part is hidden when empty and shown otherwise, because rows are recycled and
 * may still hold the previous comment's state.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.CommentsList;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;
import com.lanmero.yhzx.widget.NoScrollGridView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Comment rows laid out like a detail page's newest comment: user, stars, time, text, the store's
 * reply and the image grid.
 */
public class CommentsListAdapter extends CommonAdapter<CommentsList> {

	public CommentsListAdapter(List<CommentsList> list, Context context) {
		super(context, list, R.layout.item_comments_list);
	}

	@Override
	public void convert(ViewHolder helper, CommentsList comment) {
		((TextView) helper.getView(R.id.user_name)).setText(comment.getUser_name());
		// Locale.US keeps the dot as the decimal separator, so Double.valueOf can parse the
		// formatted text. The grade is rounded to two decimals and halved, e.g. 7.456 → "7.46" →
		// 3.73 stars.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		((RatingBar) helper.getView(R.id.user_star)).setRating((float) (Double.valueOf(df.format(comment.getGrade())) / 2));
		((TextView) helper.getView(R.id.time)).setText(comment.getCreate_time());

		TextView contentView = helper.getView(R.id.content);
		String content = comment.getContent();
		if (TextUtils.isEmpty(content)) {
			// Both branches set visibility because a recycled row may carry the last comment's
			// state.
			contentView.setVisibility(View.GONE);
		} else {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(content);
		}

		View replyLayout = helper.getView(R.id.reply_layout);
		String replyContent = comment.getReply_content();
		if (TextUtils.isEmpty(replyContent)) {
			replyLayout.setVisibility(View.GONE);
		} else {
			replyLayout.setVisibility(View.VISIBLE);
			// The reply text is filled into the store_reply format string.
			String reply = String.format(mContext.getString(R.string.store_reply), replyContent);
			SpannableStringBuilder ssb = new SpannableStringBuilder(reply);
			// Colors the first six characters of the formatted reply blue.
			ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), 0, 6,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) helper.getView(R.id.reply_content)).setText(ssb);
		}

		NoScrollGridView imagesGrid = helper.getView(R.id.images_grid);
		List<String> images = comment.getImages();
		// A null or empty image list hides the grid.
		if (images == null || images.size() == 0) {
			imagesGrid.setVisibility(View.GONE);
		} else {
			imagesGrid.setVisibility(View.VISIBLE);
			// Each bind sets a new image adapter, so the grid shows this comment's images.
			imagesGrid.setAdapter(new CommentsImagesAdapter(mContext, images));
		}
	}
}
