/*
 * Backs a list of ratings, each row showing up to five stars and an optional comment. Ratings come
 * either straight from the three-argument constructor or from setDataChanged, which splits them
 * out of the first row of a table. getCount, getItem and getView then read the parallel mRates and
 * mComments arrays by the same position. The star image is chosen once, when the adapter is built,
 * from the app-wide light-style flag.
 */
package com.draremex.other;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draremex.client.R;
import com.draremex.data.Global_vars;

public class RatingListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[][] mData;
	private String[] mRates, mComments;
	Global_vars gv;
	private int star_image;
	
	public RatingListAdapter(Context context) {
		gv = (Global_vars) context.getApplicationContext();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		star_image = gv.getStyle_light() == 1 ? R.drawable.rate_true_blue : R.drawable.rate_true;
	}
	
	public RatingListAdapter(Context context, String[] rates, String[] comments) {
		this(context);
		mRates = rates;
		mComments = comments;
	}

	public void setDataChanged(String[][] data) {
		mData = data;
		// The first two columns of mData[0] are skipped, so a row of 5 columns yields 3 ratings;
		// mData must hold at least one row with two or more columns.
		mRates = new String[mData[0].length - 2];
		mComments = new String[mData[0].length - 2];
		
		for (int i = 2; i < mData[0].length; ++i) {
			// Each cell reads "rating;comment": "4;Good" gives rate "4" and comment "Good", while
			// "5" or "5;" gives comment "" because split drops trailing empty strings.
			mRates[i-2] = mData[0][i].split(";")[0];
			
			if (mData[0][i].split(";").length > 1)
				mComments[i-2] = mData[0][i].split(";")[1];
			else 
				mComments[i-2] = "";
		}
		this.notifyDataSetChanged();
	}
	
	public String[][] getData() {
		return mData;
	}

	@Override
	public int getCount() {
		
		if (mRates == null || mRates.length == 0) return 0;
		
		return mRates.length;
	}

	@Override
	public Object getItem(int position) {
		int count = getCount();
		if (count > 0 && position < count) return mRates[position];
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_rating_item, parent, false);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		String rate = mRates[position];
		String comment = mComments[position];


		if (holder != null) {
			try { 
				// Row views are recycled, so every star is reset to the off image before the first
				// rate stars are lit; "3" lights stars one to three.
				for (ImageView star : holder.stars)
					star.setImageResource(android.R.drawable.star_off);
				if (rate != null && !rate.isEmpty()) {
					for (int i = 0; i < Integer.parseInt(rate); ++i)
						holder.stars[i].setImageResource(star_image);
						
				} else 
					holder.stars[0].setImageResource(star_image);
				
			} catch (NumberFormatException e) {
				// a non-numeric rating lights no star
			}
			
			if (!comment.equals("")) {
				holder.comment.setVisibility(View.VISIBLE);
				holder.comment.setText(mComments[position]);
				if (gv.getStyle_light() == 1) holder.comment.setTextColor(Color.BLACK);
				// The 14sp base is scaled by the global size as a percentage: a size of 100 gives
				// 14sp and 150 gives 21sp.
				holder.comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*14/100);
			} else
				holder.comment.setVisibility(View.GONE);
		}

		return convertView;
	}
	
	public class Holder {
		ImageView[] stars = new ImageView[4];
		TextView comment;

		Holder (View v) {
			stars = new ImageView[]{
					(ImageView)v.findViewById(R.id.star1),
					(ImageView)v.findViewById(R.id.star2),
					(ImageView)v.findViewById(R.id.star3),
					(ImageView)v.findViewById(R.id.star4),
					(ImageView)v.findViewById(R.id.star5)
					};
			comment = (TextView)v.findViewById(R.id.comment);
		}
	}
}
