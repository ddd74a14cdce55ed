/*
 * Holds one payment link built from a row of strings, plus an ArrayAdapter that shows link names
 * in a list. Row element 0 is a numeric id, element 1 the name and element 2 the URL; getLink
 * parses the stored URL into a Uri.
 */
package com.draremex.other;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draremex.client.R;

import java.util.ArrayList;
import java.util.List;

public class PayLink {

  private String url;
  private String name;
  private int id;

  /**
   * Rows shorter than 3 leave the fields at their defaults: id 0, name and url null. Empty strings
   * fall back to id 0, name "Error" and an empty url; a non-numeric id throws
   * NumberFormatException.
   */
  public PayLink(String[] row) {
    if (row != null
            && row.length > 0
            && row.length >= 3) {
      id = (!row[0].isEmpty()) ? Integer.parseInt(row[0]) : 0;
      name = (!row[1].isEmpty()) ? row[1] : "Error";
      url = (!row[2].isEmpty()) ? row[2] : "";

      Log.e("TEST", String.format("OK: %s: %s url=%s", id, name, url));
    } else {
      Log.e("TEST", "ERROR");
    }
  }

  public String getName() {
    return this.name;
  }

  public Uri getLink() {
    return Uri.parse(this.url);
  }

  /**
   * Keeps its own reference to the list and serves the count, items and views from it.
   */
  public static class Adapter extends ArrayAdapter<PayLink> {

    class ViewHolder {
      TextView mLink;

      public ViewHolder(View view) {
        mLink = (TextView) view.findViewById(R.id.text1);
      }
    }

    private LayoutInflater mInflater;
    @LayoutRes
    private int mRes = R.layout.list_pay_item;
    private List<PayLink> mList = new ArrayList<>();

    public Adapter(@NonNull Context context, List<PayLink> links, @LayoutRes int res) {
      super(context, 0, links);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mRes = res;
      mList = links;
    }

    @Override
    public int getCount() {
      // A null or empty list gives a count of 0.
      return (mList != null && !mList.isEmpty()) ? mList.size() : 0;
    }

    @Override
    public PayLink getItem(int position) {
      int count = getCount();
      // Positions at or past the count return null instead of throwing.
      return (count > 0 && position < count) ? mList.get(position) : null;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView
            , @NonNull ViewGroup parent) {
      ViewHolder holder;
      // New rows are inflated once and keep their ViewHolder in the tag, and recycled rows reuse
      // it. The layout must hold a TextView with id text1.
      if (convertView == null) {
        convertView = mInflater.inflate(mRes, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      PayLink link = mList.get(position);
      if (holder != null && link != null) {
        holder.mLink.setText(link.name);
      }

      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }
  }

}
