/*
 * Wraps any object as a Parcelable by writing it as one Serializable value. Reading back creates a
 * new AppParcelable around the deserialised copy.
 */
package com.welnetro.androidbaike.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 在Activity间传递一个可序列化的对象（文章或文章id列表）
 */
public class AppParcelable implements Parcelable {
	private final Object mInfo;

	public AppParcelable(Object info) {
		mInfo = info;
	}

	public Object getInfo() {
		return mInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The wrapped object must be Serializable; otherwise this cast throws ClassCastException
		// when the parcel is written.
		dest.writeSerializable((Serializable) mInfo);
	}

	public static final Parcelable.Creator<AppParcelable> CREATOR = new Parcelable.Creator<AppParcelable>() {
		public AppParcelable createFromParcel(Parcel in) {
			return new AppParcelable(in.readSerializable());
		}

		public AppParcelable[] newArray(int size) {
			return new AppParcelable[size];
		}
	};
}
