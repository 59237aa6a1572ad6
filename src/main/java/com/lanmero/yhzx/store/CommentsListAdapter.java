package com.lanmero.yhzx.store;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.CommentsList;
import com.lanmero.yhzx.widget.NoScrollGridView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Comment rows laid out like a detail page's newest comment: user, stars, time, text, the store's
 * reply and the image grid.
 */
public class CommentsListAdapter extends BaseAdapter {

	private List<CommentsList> mList;
	private Context mContext;

	public CommentsListAdapter(List<CommentsList> list, Context context) {
		mList = list;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comments_list, null);
			holder = new ViewHolder();
			holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.user_star = (RatingBar) convertView.findViewById(R.id.user_star);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.reply_layout = (LinearLayout) convertView.findViewById(R.id.reply_layout);
			holder.reply_content = (TextView) convertView.findViewById(R.id.reply_content);
			holder.images_grid = (NoScrollGridView) convertView.findViewById(R.id.images_grid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CommentsList comment = mList.get(position);
		holder.user_name.setText(comment.getUser_name());
		DecimalFormat df = new DecimalFormat("#.00");
		holder.user_star.setRating((float) (Double.valueOf(df.format(comment.getGrade())) / 2));
		holder.time.setText(comment.getCreate_time());

		String content = comment.getContent();
		if (TextUtils.isEmpty(content)) {
			holder.content.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(content);
		}

		String replyContent = comment.getReply_content();
		if (TextUtils.isEmpty(replyContent)) {
			holder.reply_layout.setVisibility(View.GONE);
		} else {
			holder.reply_layout.setVisibility(View.VISIBLE);
			String reply = String.format(mContext.getString(R.string.store_reply), replyContent);
			SpannableStringBuilder ssb = new SpannableStringBuilder(reply);
			ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.blue)), 0, 6,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.reply_content.setText(ssb);
		}

		List<String> images = comment.getImages();
		if (images == null || images.size() == 0) {
			holder.images_grid.setVisibility(View.GONE);
		} else {
			holder.images_grid.setVisibility(View.VISIBLE);
			holder.images_grid.setAdapter(new CommentsImagesAdapter(mContext, images));
		}
		return convertView;
	}

	class ViewHolder {
		TextView user_name;
		RatingBar user_star;
		TextView time;
		TextView content;
		LinearLayout reply_layout;
		TextView reply_content;
		NoScrollGridView images_grid;
	}
}
