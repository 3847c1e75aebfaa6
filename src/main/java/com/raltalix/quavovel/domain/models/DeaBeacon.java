package com.raltalix.quavovel.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DeaBeacon implements Parcelable {
	
	private String udid;
	private int major;
	private int minor;
	private int proximity;
	
	/**
	 * Costruttore di un beacon
	 * @param udId L'udid del beacon
	 * @param major Il major del beacon
	 * @param minor Il minor del beacon
	 * @param proximity La proximity del beacon
	 */
	public DeaBeacon(String udId, int major, int minor, int proximity){
		// Stores udId exactly as given, not lowercased as setUdid does. getUdid lowercases it on
		// every read anyway.
		this.udid = udId;
		this.major = major;
		this.minor = minor;
		this.proximity = proximity;
	}
	
	public DeaBeacon() { }

    /**
     * Fields must be read in the same order writeToParcel writes them: udid, major, minor,
     * proximity.
     */
    public DeaBeacon(Parcel parcel) {
        udid = parcel.readString();
        major = parcel.readInt();
        minor = parcel.readInt();
        proximity = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(udid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(proximity);
    }

    /**
	 * Ottenere l'udid
	 * @return L'udid del beacon
	 */
	public String getUdid() {
		// A null udid is returned as null. Any other value is lowercased, so case differences in
		// the stored value never show.
		if (udid == null)
			return udid;
		return udid.toLowerCase();
	}
	
	/**
	 * Impostare l'UDID
	 * @param udid L'udid del beacon
	 */
	public void setUdid(String udid) {
		if (udid == null)
			this.udid = udid;
		else 
			this.udid = udid.toLowerCase();
	}
	
	/**
	 * Ottenere il major
	 * @return Il major del beacon
	 */
	public int getMajor() {
		return major;
	}
	
	/**
	 * Impostare il Major
	 * @param major Il major del beacon
	 */
	public void setMajor(int major) {
		this.major = major;
	}
	
	/**
	 * Ottenere il minor
	 * @return Il minor del beacon
	 */
	public int getMinor() {
		return minor;
	}
	
	/**
	 * Impostare il minor
	 * @param minor Il minor del beacon
	 */
	public void setMinor(int minor) {
		this.minor = minor;
	}
	
	/**
	 * Ottenere la Proximity
	 * @return La Proximity del beacon
	 */
	public int getProximity() {
		return proximity;
	}
	
	/**
	 * Impostare la proximity
	 * @param proximity La Proximity del beacon
	 */
	public void setProximity(int proximity) {
		this.proximity = proximity;
	}
	
	@Override
	public String toString() {
		if (this.udid != null) {
			// Proximity is not included, so two beacons at different distances print the same.
			return "DeaBeacon [udid=" + udid.toLowerCase() + ", major=" + major + ", minor=" + minor + "]";
		} else {
			return "DeaBeacon [udid=" + udid + ", major=" + major + ", minor=" + minor + "]";
		}
	}

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DeaBeacon createFromParcel(Parcel in) {
            return new DeaBeacon(in);
        }

        public DeaBeacon[] newArray(int size) {
            return new DeaBeacon[size];
        }
    };
}
