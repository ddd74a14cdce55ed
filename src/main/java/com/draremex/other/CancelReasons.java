/*
 * Holds the order cancel reasons built from rows of strings and passes them between Android
 * components as a Parcelable. Each Reason keeps its text and two flags. The container reports
 * whether any reasons exist and the matching View visibility. Both types write and read their
 * fields in the same fixed order through a Parcel.
 */
package com.draremex.other;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CancelReasons implements Parcelable {

    public static class Reason implements Parcelable {

        private String mReason = "";
        private boolean mIsOnAccept = false;
        private boolean mIsOnWait = false;

        /**
         * Rows need at least three entries: the text, then the wait value, then the accept value.
         * A flag is true when its value is "f" in any case.
         */
        Reason(@NonNull final String[] pInfo) {
            mReason = pInfo[0];
            mIsOnWait = pInfo[1].equalsIgnoreCase("f");
            mIsOnAccept = pInfo[2].equalsIgnoreCase("f");
        }

        /**
         * Must read in the order writeToParcel writes: text, accept, then wait.
         */
        Reason(Parcel in) {
            mReason = in.readString();
            mIsOnAccept = in.readByte() != 0;
            mIsOnWait = in.readByte() != 0;
        }

        public static final Creator<Reason> CREATOR = new Creator<Reason>() {
            @Override
            public Reason createFromParcel(Parcel in) {
                return new Reason(in);
            }

            @Override
            public Reason[] newArray(int size) {
                return new Reason[size];
            }
        };

        public String getReason() {
            return mReason;
        }

        public boolean isOnAccept() {
            return mIsOnAccept;
        }

        public boolean isOnWait() {
            return mIsOnWait;
        }

        @NonNull
        @Override
        public String toString() {
            return String.format("Reason: %s state on accept - %s, on wait - %s.", mReason, mIsOnAccept, mIsOnWait);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mReason);
            dest.writeByte((byte) (mIsOnAccept ? 1 : 0));
            dest.writeByte((byte) (mIsOnWait ? 1 : 0));
        }
    }

    /**
     * getReasons hands out this list itself, so changes made by callers show up here.
     */
    private List<Reason> mReasons = new ArrayList<>();

    public CancelReasons() {}

    private CancelReasons(Parcel in) {
        mReasons = in.createTypedArrayList(Reason.CREATOR);
    }

    /**
     * Null or empty input gives an empty list and empty rows are skipped; a row with only one or
     * two entries throws in Reason.
     */
    public CancelReasons(String[][] pInfo) {

        if(pInfo != null && pInfo.length > 0) {
            for(String[] info : pInfo) {
                if(info.length > 0) {
                    mReasons.add(new Reason(info));
                }
            }
        }
    }

    public List<Reason> getReasons() {
        return mReasons;
    }

    public boolean isCancelReasonsAvailable() {
        return !mReasons.isEmpty();
    }

    /**
     * Returns View.VISIBLE or View.GONE, ready to pass to setVisibility.
     */
    public int isCancelReasonsVisible() {
        return (isCancelReasonsAvailable()) ? View.VISIBLE : View.GONE;
    }

    @NonNull
    @Override
    public String toString() {

        if(mReasons.isEmpty())
            return "No any reason, or i do not found it.";

        StringBuilder builder = new StringBuilder();
        builder.append("Reasons:")
                .append("\n");

        int orderNumber = 1;

        for(Reason reason : mReasons) {
            builder.append(String.format("      %s. '%s' [accept - %s, wait - %s]", orderNumber, reason.mReason, reason.mIsOnAccept, reason.mIsOnWait));
            builder.append("\n");
            orderNumber++;
        }

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a typed list so the private constructor can rebuild it with Reason.CREATOR.
        dest.writeTypedList(mReasons);
    }

    public static final Creator<CancelReasons> CREATOR = new Creator<CancelReasons>() {
        @Override
        public CancelReasons createFromParcel(Parcel in) {
            return new CancelReasons(in);
        }

        @Override
        public CancelReasons[] newArray(int size) {
            return new CancelReasons[size];
        }
    };
}
