/*
 * Feeds an AdapterView with two-line rows, each held as a Model of first line, second line and
 * record id. Callers push data through the setDataChanged overloads, which append, replace or
 * clear the list and then notify observers. getView then inflates or reuses a row and fills both
 * TextViews through setViewText. The row layout is picked once in the constructor from the
 * light-style flag, while text sizes are read from Global_vars on every bind.
 */
package com.draremex.other;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draremex.client.R;
import com.draremex.data.Global_vars;

import java.util.ArrayList;

public class AccountListAdapter extends BaseAdapter {

    Global_vars gv;
    private LayoutInflater mInflater;
    private ArrayList<Model> mList = new ArrayList<>();
    private int mRes;

    public AccountListAdapter(Context context) {
        gv = (Global_vars) context.getApplicationContext();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout choice is fixed at construction, so a style change takes effect only with a
        // new adapter.
        mRes = (gv.getStyle_light() ==1) ? R.layout.list_order_white : R.layout.list_order;
    }

    /**
     * Appends rows, and each array needs at least three elements. For example,
     * {"A","12","Done","Late","7"} gives the first line "A  [12]", a second line of "Done" with
     * "[Late]" on a new line, and the id "7".
     */
    public void setDataChanged(String[][] array){
        for (String[] item : array) {
            String valueFirst = String.format("%s  [%s]", item[0], item[1]);

            StringBuilder valueSecond = new StringBuilder(item[2]);
            // длина больше трех, значит есть еще расширенный статус
            if (item.length > 3){
                if (item[3] != null && item[3].length() > 0) {
                    valueSecond.append(String.format("\n[%s]", item[3]));
                }

            }
            // пятый элемент, если есть, - идентификатор записи
            String id = "";
            if (item.length > 4) {
                if (item[4] != null && item[4].length() > 0) {
                    id = item[4];
                }
            }

            Model model = new Model(valueFirst, valueSecond.toString(), id);
            // добавляем только новые записи или записи без идентификатора
            if (!mList.contains(model) || id.isEmpty()) {
                mList.add(model);
            }
        }
        notifyDataSetChanged();
    }

    public void setDataChanged(ArrayList<Model> list) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        mList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public void setDataChanged() {
        mList = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy; edits made through it are not announced to
     * observers.
     */
    public ArrayList<Model> getData(){
        return mList;
    }

    public boolean isNull() {
        return (mList == null || mList.isEmpty());
    }

    @Override
    public int getCount() {
        return (mList == null || mList.isEmpty()) ? 0 : mList.size();
    }

    @Override
    public Model getItem(int position) {
        // Positions at or beyond the count yield null instead of throwing.
        return (getCount() > 0 && position < getCount()) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row is inflated only when no recycled view is offered; the holder stored in its
        // tag spares repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(mRes, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Model item = mList.get(position);

        if (holder != null && item != null) {
            setViewText(holder.mFirstLine, item);
            setViewText(holder.mSecondLine, item);
        }
        return convertView;
    }

    private void setViewText(TextView view, Model item) {
        // The size depends on which view is passed: 23 percent of gv.getTextSize() for text1 and
        // 20 percent for text2, so a value of 100 gives 23sp and 20sp. Views with other ids are
        // left untouched.
        switch (view.getId()) {
            case R.id.text1:
                view.setText(item.getFirst());
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*23/100);
                break;
            case R.id.text2:
                view.setText(item.getSecond());
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*20/100);
                break;
        }
    }

    class ViewHolder {
        TextView mFirstLine;
        TextView mSecondLine;

        ViewHolder(View view) {
            mFirstLine = (TextView) view.findViewById(R.id.text1);
            mSecondLine = (TextView) view.findViewById(R.id.text2);
        }
    }

    public static class Model implements Parcelable {

        private String
                firstValue,
                secondValue,
                thirdValue;

        /**
         * Expects at least three values, in the order first line, second line, id.
         */
        Model(String... values) {
            firstValue = values[0];
            secondValue = values[1];
            thirdValue = values[2];
        }

        String getFirst() {
            return firstValue;
        }

        String getSecond() {
            return secondValue;
        }

        String getIdStringVal() {
            return thirdValue;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj != null && obj.getClass() == this.getClass()) {
                Model current = (Model) obj;
                return firstValue.equals(current.getFirst()) &&
                        secondValue.equals(current.getSecond()) &&
                        thirdValue.equals(current.getIdStringVal());
            }
            return false;
        }

        Model(Parcel in) {    //функция, восстанавливающая наш объект из полученных данных.
            // Reads the fields in the same order that writeToParcel writes them; changing one
            // order without the other swaps the values.
            firstValue = in.readString();
            secondValue = in.readString();
            thirdValue = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(firstValue);
            dest.writeString(secondValue);
            dest.writeString(thirdValue);
        }

        /**
         * Required by the Parcelable contract to rebuild Models when they pass through a Bundle or
         * Intent.
         */
        public static final Parcelable.Creator<Model> CREATOR = new Parcelable.Creator<Model>() {

            @Override
            public Model createFromParcel(Parcel source) {
                return new Model(source);
            }

            @Override
            public Model[] newArray(int size) {
                return new Model[size];
            }
        };
    }
}
