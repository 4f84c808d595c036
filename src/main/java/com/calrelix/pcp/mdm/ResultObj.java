/*
 * Carries a result code and an optional payload between the network layer and its callers, and can
 * be passed in a Parcel. writeToParcel writes the code, then a type tag, then the string when the
 * payload is one. readFromParcel reads them back in that order, so only a String payload survives
 * a round trip.
 */
package com.calrelix.pcp.mdm;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultObj implements Parcelable {
    public static final int OBJ_TYPE_UNKNOWN = -1;
    public static final int OBJ_TYPE_NULL = 0;
    public static final int OBJ_TYPE_STRING = 1;
    public static final int OBJ_TYPE_APP_INFO_BEAN = 2;

    int resultCode;
    /**
     * Non-string payloads, such as result beans, are held here in memory but are not written to a
     * Parcel.
     */
    Object obj;

    public ResultObj(final int resultCode, final Object obj) {
        this.resultCode = resultCode;
        this.obj = obj;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Object getObj() {
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultObj(final Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(resultCode);
        if (obj != null) {
            if (obj instanceof String) {
                dest.writeInt(OBJ_TYPE_STRING);
                dest.writeString((String) obj);
            } else {
                // Other objects write only the unknown tag and no data, so they come back as null
                // after a round trip.
                dest.writeInt(OBJ_TYPE_UNKNOWN);
            }
        } else {
            dest.writeInt(OBJ_TYPE_NULL);
        }
    }

    /**
     * Must read in the same order as writeToParcel writes: code, then tag, then the optional
     * string.
     */
    protected void readFromParcel(final Parcel in) {
        int type;
        resultCode = in.readInt();
        type = in.readInt();
        if (type == OBJ_TYPE_STRING) {
            obj = in.readString();
        } else if (type != OBJ_TYPE_APP_INFO_BEAN) {
            obj = null;
        }
    }

    public static final Creator<ResultObj> CREATOR = new Creator<ResultObj>() {
        @Override
        public ResultObj createFromParcel(final Parcel source) {
            return new ResultObj(source);
        }

        @Override
        public ResultObj[] newArray(final int size) {
            return new ResultObj[size];
        }
    };


}
