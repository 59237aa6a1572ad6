/*
 * Feeds a looping banner of focus entries. Each virtual position maps onto the list by modulo, so
 * a short list fills a very large count and the view can scroll both ways. Each cell is an
 * ImageView whose image loads through a disk-cached BitmapUtils. Its click listener opens a screen
 * chosen by the entry's rec_type, passing ids, title, URL or parsed JSON content as extras.
 * Binding needs the full constructor, which sets the context and image loader that getView uses.
 */
package com.lanmero.yhzx.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.FocusInfo;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.preferential.GrabDealsActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;

import java.lang.reflect.Type;
import java.util.List;

public class BannerAdapter extends BaseAdapter
{
	private List<FocusInfo> mDataSource;
	private LayoutInflater mInflater;
	private BitmapUtils mBitmapUtils;
	private Context mContext;

	public BannerAdapter(Context context, List<FocusInfo> dataSource)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataSource = dataSource;
		this.mContext = context;
		
		// Images cache under Constants.IMG_CACHE_PATH, and ad_default2 shows both while an image
		// loads and when loading fails.
		mBitmapUtils = new BitmapUtils( context, Constants.IMG_CACHE_PATH);
		
		mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
        mBitmapUtils.configDiskCacheEnabled(true);
	}

	/**
	 * Sets only the inflater; with no data source getCount returns 0 and getView binds nothing.
	 */
	public BannerAdapter(Context context)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// One entry gives a count of 1, so it does not loop; two or more give size times 10000,
		// e.g. 3 entries give 30000 positions; null or empty gives 0.
		int count = 1;
		if (mDataSource == null || mDataSource.size() == 0)
		{
			count = 0;
		}
		else if (mDataSource.size() != 1)
		{
			count = mDataSource.size() * 10000;
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		int len = mDataSource.size();
		// Java's % keeps the dividend's sign, so a negative remainder is shifted up by len, e.g.
		// -1 with len 3 gives -1 and then 2.
		int index = position % len;
		if (index < 0)
		{
			index = index + len;
		}
		return mDataSource.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = null;
		// Reuses the passed view when there is one, else inflates home_galley_item, whose root is
		// cast to ImageView.
		if (convertView == null)
		{
			imageView = (ImageView) mInflater.inflate(R.layout.home_galley_item, parent, false);
		}
		else
		{
			imageView = (ImageView) convertView;
		}
		if (mDataSource != null)
		{
			int len = mDataSource.size();
			if (len > 0)
			{
				// Same wrap as getItem: position 3001 over 3 entries binds entry 1.
				position %= len;
				if (position < 0)
				{
					position = position + len;
				}
			}
			if (position >= 0)
			{
				final FocusInfo bean = mDataSource.get(position);
				// An entry without an image URL gets no image load and no new click listener, so a
				// reused view keeps what it last showed.
				if (bean.getImg_url() != null)
				{
					mBitmapUtils.display(imageView, bean.getImg_url());
					
					imageView.setOnClickListener(new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							// Type 1 opens a store, 2 a deal or coupon, 3 a web page by URL, 4 the
							// deals list, 5 a news page built from JSON content; any other type
							// does nothing.
							int recType = bean.getRec_type();
							switch (recType)
							{
							case 1:
								Intent storeIntent = new Intent(mContext, StoreDetailActivity.class);
								storeIntent.putExtra("key_store_id", bean.getTarget_id());
								mContext.startActivity(storeIntent);
								break;

							case 2:
								final String jsonContent = bean.getJson_content();
								final Type type = new TypeToken<FocusInfo.JsonContent>() {}.getType();
								Gson gson = new Gson();
								// is_activity equal to 1 opens the deal detail with id and title;
								// any other value opens the coupon detail with the id only.
								FocusInfo.JsonContent content = gson.fromJson(jsonContent, type);
								int isActivity = content.getIs_activity();
								if (isActivity == 1)
								{
									Intent activityIntent = new Intent(mContext,
											DealsDetailActivity.class);
									activityIntent.putExtra("key_coupon_id", bean.getTarget_id());
									activityIntent.putExtra("key_coupon_name", bean.getTitle());
									mContext.startActivity(activityIntent);
								}
								else
								{
									Intent couponsIntent = new Intent(mContext,
											CouponsDetailActivity.class);
									couponsIntent.putExtra("key_coupon_id", bean.getTarget_id());
									mContext.startActivity(couponsIntent);
								}

								break;

							case 3:
								Intent webIntent = new Intent(mContext, CustomWebViewActivity.class);
								webIntent.putExtra("key_url", bean.getUrl());
								webIntent.putExtra("key_title", bean.getTitle());
								// from_activity is false for this URL page and true for the type 5
								// page, which sends news fields instead of a URL.
								webIntent.putExtra("from_activity", false);
								mContext.startActivity(webIntent);
								break;

							case 4:
								Intent grabDealsIntent = new Intent(mContext,
										GrabDealsActivity.class);
								mContext.startActivity(grabDealsIntent);
								break;

							case 5:
								final String jsonContent5 = bean.getJson_content();
								final Type type5 = new TypeToken<FocusInfo.JsonContent>() {}.getType();
								Gson gson5 = new Gson();
								// Parsed the same way as type 2; the news id, image, title and
								// summary go as extras.
								FocusInfo.JsonContent data = gson5.fromJson(jsonContent5, type5);
								Intent intent = new Intent(mContext, CustomWebViewActivity.class);
								intent.putExtra("target_id", data.getNews_id());
								intent.putExtra("store_icon", data.getImage());
								intent.putExtra("store_title", data.getTitle());
								intent.putExtra("store_summary", data.getSummary());
								intent.putExtra("from_activity", true);
								mContext.startActivity(intent);
								break;

							default:
								break;
							}
						}
					});
				}
				
			}
		}	

		return imageView;
	}

}
