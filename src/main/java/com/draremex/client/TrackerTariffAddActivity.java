/*
 * Lets the driver pick optional add-on tariffs from a checklist and keeps running totals in
 * Global_vars. Rows come from gv.getTarif_add_list() and their checked state from
 * gv.getTarif_add(), and each shown Tariff remembers its index into both arrays. Every tap, on the
 * row or on its checkbox, changes the Tariff and calls calcSum. calcSum rewrites the flag array,
 * the fixed and percent sums and the joined column-0 list in Global_vars, and returns the label
 * text. The model list is parceled across recreation.
 */
package com.draremex.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.Calc;

import java.util.ArrayList;
import java.util.List;

public class TrackerTariffAddActivity extends Activity {
    Global_vars gv;
    /**
     * The shown rows only; each keeps its index into getTarif_add_list() and getTarif_add().
     */
    private ArrayList<Tariff> mTariffs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracker_tarif_add_layout);
        gv = (Global_vars) getApplicationContext();
        // A saved list takes precedence over Global_vars, so checked states chosen before a
        // rotation survive it.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_TARIFFS_LIST")) {
            mTariffs = savedInstanceState.getParcelableArrayList("CURRENT_TARIFFS_LIST");
        } else if (mTariffs.isEmpty()) {
            for (int i = 0; i < gv.getTarif_add_list().length; i++) {
                // A row with more than four columns is shown only when column 4 is "t"; shorter
                // rows are always shown. Hidden rows get no Tariff, which is why each Tariff
                // stores its original index.
                if (gv.getTarif_add_list()[i].length > 4 ? gv.getTarif_add_list()[i][4].equals("t") : true) {
                    // The checked state comes from gv.getTarif_add() when that array and its entry
                    // exist; otherwise the row starts unchecked.
                    if (gv.getTarif_add() != null && gv.getTarif_add()[i] != null)
                        mTariffs.add(new Tariff(gv.getTarif_add_list()[i], gv.getTarif_add()[i], i));
                    else
                        mTariffs.add(new Tariff(gv.getTarif_add_list()[i], false, i));
                }
            }
        }
        final TextView tariffSumAdd = (TextView) findViewById(R.id.textTarifSummAdd);
        // Before any tap, the label uses the stored totals, and the percent line appears only when
        // the stored percent is non-zero. The stored value is multiplied by 100, so 0.5 shows as
        // "+50.0%".
        tariffSumAdd.setText(gv.getPercent_tariff_add() != 0.0 ?
                String.format("+%s %s\n+%s%%", Calc.Round(gv.getSumm_tarif_add(), 2), gv.getS_unit(), gv.getPercent_tariff_add() * 100) :
                String.format("+%s %s", Calc.Round(gv.getSumm_tarif_add(), 2), gv.getS_unit()));
        ListView listView = (ListView) findViewById(R.id.mainListView);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                final TariffAdapter adapter = (TariffAdapter) parent.getAdapter();
                final Tariff tariff = adapter.getItem(position);
                // The model is toggled first and the checkbox is then set from it, so the two stay
                // in step even when the tap lands beside the checkbox.
                tariff.toggleChecked();
                ((TariffViewHolder) item.getTag()).checkBox.setChecked(tariff.isChecked());
                tariffSumAdd.setText(calcSum(adapter));
            }
        });
        // setDataChanged copies the list but not its Tariff objects. Changes made through the
        // adapter therefore also reach the entries in mTariffs that onSaveInstanceState stores.
        listView.setAdapter(new TariffAdapter(this).setDataChanged(mTariffs));
    }

    /**
     * Walks every adapter row and rewrites gv.getTarif_add()[index] for each shown row, so that
     * array must already exist; hidden rows keep their flags. Each checked row adds column 2,
     * which must parse as a double, to the percent total when column 3 is "1" and to the fixed
     * total otherwise. Example: checked rows "4" (amount "50") and "9" (amount "10", flagged "1")
     * give sum 50, percent 10 and ids "4,9".
     */
    private String calcSum(TariffAdapter adapter) {
        String idsList = "";
        double sumTariff = 0.0;
        double percentTariff = 0.0;
        for (int k = 0; k < adapter.getCount(); k++) {
            int i = adapter.getItem(k).index;
            if (adapter.getItem(k).isChecked()) {
                gv.getTarif_add()[i] = true;
                double tariff=Double.parseDouble(gv.getTarif_add_list()[i][2]);
                if (gv.getTarif_add_list()[i].length > 3 && gv.getTarif_add_list()[i][3].equals("1"))
                    percentTariff+=tariff;
                else
                    sumTariff+=tariff;
                idsList += gv.getTarif_add_list()[i][0] + ",";
            } else
                gv.getTarif_add()[i] = false;
        }
        gv.setPercent_tariff_add(percentTariff);
        gv.setSumm_tarif_add(sumTariff);
        // The trailing comma is cut from the joined list; with nothing checked the list becomes an
        // empty string.
        if (!idsList.isEmpty())
            gv.setId_tarif_add(idsList.substring(0, idsList.length() - 1));
        else
            gv.setId_tarif_add("");
        return percentTariff > 0.0 ?
                String.format("+%s %s\n+%s%%", Calc.Round(sumTariff, 2), gv.getS_unit(), percentTariff) :
                String.format("+%s %s", Calc.Round(sumTariff, 2), gv.getS_unit());
    }

    public void btn_apply_Click(View v) {
        // Marks the add-ons as changed by the driver. The totals were already written by calcSum
        // on each tap.
        gv.setTarif_add_changed_by_driver(true);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("CURRENT_TARIFFS_LIST", mTariffs);
    }

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), TrackerTariffAddActivity.class);
        super.onResume();
    }

    /**
     * The name, the checked state and the index into the full lists are parceled.
     */
    private static class Tariff implements Parcelable {
        private String name;

        private boolean checked;

        private int index;

        Tariff(String[] row, boolean checked, int index) {
            // Only column 1, the display name, is kept; calcSum reads amounts again from the full
            // list by index.
            this.name = row[1];
            this.checked = checked;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean chk) {
            this.checked = chk;
        }

        void toggleChecked() {
            checked = !checked;
        }


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(name);
            // Field order must match the Parcel constructor below: name, checked as one byte, then
            // index.
            parcel.writeByte(checked ? (byte) 1 : 0);
            parcel.writeInt(index);
        }


        public static final Creator<Tariff> CREATOR = new Creator<Tariff>() {
            public Tariff createFromParcel(Parcel in) {
                return new Tariff(in);
            }

            public Tariff[] newArray(int size) {
                return new Tariff[size];
            }
        };

        Tariff(Parcel in) {
            name = in.readString();
            checked = in.readByte() != 0;
            index = in.readInt();
        }
    }

    private class TariffAdapter extends BaseAdapter {

        private List<Tariff> mList = new ArrayList<>();

        private LayoutInflater mInflater;

        private TariffAdapter(Context context) {
            this.mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        TariffAdapter setDataChanged(List<Tariff> list) {
            this.mList = new ArrayList<>(list);
            notifyDataSetChanged();
            return this;
        }

        public List<Tariff> getData() {
            return mList;
        }

        public boolean isNull() {
            return mList == null || mList.isEmpty();
        }

        public int getCount() {
            return !(isNull()) ? mList.size() : 0;
        }

        public Tariff getItem(int position) {
            // Returns null for an empty list or a position past the end.
            return (!(isNull()) && getCount() > 0 && position < getCount()) ? mList.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TariffViewHolder holder;
            View result;

            // Rows are recycled: a new row is inflated only when none is offered, and its holder
            // is kept in the view tag for reuse.
            if (convertView == null) {
                result = this.mInflater.inflate(R.layout.check_list, parent, false);
                holder = new TariffViewHolder(result);
                result.setTag(holder);
            } else {
                result = convertView;
                holder = (TariffViewHolder) convertView.getTag();
            }

            final Tariff item = mList.get(position);

            if (item != null && holder != null) {
                holder.textView.setText(item.getName());
                holder.checkBox.setChecked(item.isChecked());
                // The checkbox tag is reset on every bind, so a recycled checkbox's listener acts
                // on the Tariff now shown.
                holder.checkBox.setTag(item);
            }

            return result;
        }
    }

    class TariffViewHolder {
        private CheckBox checkBox;
        private TextView textView;

        TariffViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.textView = textView;
        }

        TariffViewHolder(View view) {
            this((TextView) view.findViewById(R.id.rowTextView), (CheckBox) view.findViewById(R.id.CheckBox01));

            checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The checkbox has already flipped its own state when this runs, so the model
                    // copies that state rather than toggling.
                    CheckBox cb = (CheckBox) v;
                    Tariff tariff = (Tariff) cb.getTag();
                    // A tap on the checkbox itself changes the model and recomputes the totals, as
                    // the row click does.
                    tariff.setChecked(cb.isChecked());
                    ((TextView) findViewById(R.id.textTarifSummAdd)).setText(calcSum((TariffAdapter) ((ListView) findViewById(R.id.mainListView)).getAdapter()));
                }
            });
        }
    }
}
