/*
 * Holds every known setting and live reading for one tracked tag: identity strings, a current
 * position, a map marker, three geofence points with their enable flags, alarm and ringtone
 * settings, signal, battery and connection state. Apart from the two constructors, every method
 * only reads or replaces one field, so no call order is needed and nothing is checked or derived.
 * Instances cross Android process or component boundaries as a Parcelable. Only the 25 fields set
 * by the long constructor survive that trip; the rest come back as Java defaults.
 */
package com.welvadex.vblocator;

import android.os.Parcel;
import android.os.Parcelable;

public class TagData implements Parcelable {
    /**
     * Name, device id and address are the first three strings in the parcel. Any of them may be
     * null, since nothing here rejects null.
     */
    private String mName;
    private String mDeviceID;
    private String mAddress;
    /**
     * Current position, kept apart from the marker coordinates below, so the two pairs can differ.
     */
    private double mLongitude;
    private double mLatitude;
    private double mMarkerLongitude;
    private double mMarkerLatitude;
    /**
     * Home, office and other each keep a longitude/latitude pair. The three boolean flags further
     * down switch each pair on or off as a geofence point.
     */
    private double mHomeLongitude;
    private double mHomeLatitude;
    private double mOfficeLongitude;
    private double mOfficeLatitude;
    private double mOtherLongitude;
    private double mOtherLatitude;
    private boolean mHomeGeoEnable;
    private boolean mOfficeGeoEnable;
    private boolean mOtherGeoEnable;
    /**
     * Plain int settings and flags; the class puts no range on any of them and stores whatever
     * value it is given.
     */
    private int mIncomingCall;
    private int mIncomingCallAlarm;
    private int mProximity;
    private int mVolume;
    private String mRingtoneUri;
    private String mTimeStamp;
    private int mFindTagSwitch;
    private int mCallAlarmFlag;
    private int mRemoteType;
    /**
     * Signal level is a float while its threshold is an int, so any comparison between them is
     * left to callers.
     */
    private float mRssiLevel;
    private int mRssiThreshold;
    private int mInRangeFlag;
    private int mInDatabase;
    private int mScanned;
    private int mRemoteFindTagStatus;
    private int mMapLocationCheck;
    private int mMapLocationSwitch;
    private int mTagSymbol;
    private int mLinkLossAlarm;
    private String mCustomSymbol;
    private int mBatteryLevel;
    private int mDeviceDiscoveryFlag;
    private boolean mAlarmSwitch;
    /**
     * A boxed Integer, unlike the other numeric fields, so it stays null until setTagIndex is
     * called and getTagIndex can return null.
     */
    private Integer mTagIndex;
    private boolean mIgnoreFindPhone;
    private int mBuzzerIncluded;
    private int mMapLoad;
    private int mProximityRange;
    private boolean mLinkLossRead;
    private boolean mFindTagPressed;
    /**
     * Connection and device state stay null until set, and they are not written to the parcel.
     */
    private LeConstant.ConnectionState mConnectionState;
    private LeConstant.DeviceState mDeviceState;
    private boolean mEncrypted;


    // Constructors


    public TagData() {

    }

    /**
     * Sets the same 25 fields, in the same order, that writeToParcel writes and readFromParcel
     * reads. A new field added here must also be added to both parcel methods at the same
     * position, or it will not survive parceling.
     */
    public TagData(String name, String deviceID, String address, double longitude, double latitude, double markerLongitude, double markerLatitude, double homeLongitude, double homeLatitude, double officeLongitude, double officeLatitude, double otherLongitude, double otherLatitude, boolean homeGeoEnable, boolean officeGeoEnable, boolean otherGeoEnable, int incomingCall, int proximity, int volume, int mapLocationSwitch, int tagSymbol, String customSymbol, int mapLoad, String ringtoneUri, String timeStamp) {
        mName = name;
        mDeviceID = deviceID;
        mAddress = address;
        mLongitude = longitude;
        mLatitude = latitude;
        mMarkerLongitude = markerLongitude;
        mMarkerLatitude = markerLatitude;
        mHomeLongitude = homeLongitude;
        mHomeLatitude = homeLatitude;
        mOfficeLongitude = officeLongitude;
        mOfficeLatitude = officeLatitude;
        mOtherLongitude = otherLongitude;
        mOtherLatitude = otherLatitude;
        mHomeGeoEnable = homeGeoEnable;
        mOfficeGeoEnable = officeGeoEnable;
        mOtherGeoEnable = otherGeoEnable;
        mIncomingCall = incomingCall;
        mProximity = proximity;
        mVolume = volume;
        mMapLocationSwitch = mapLocationSwitch;
        mTagSymbol = tagSymbol;
        mCustomSymbol = customSymbol;
        mMapLoad = mapLoad;
        mRingtoneUri = ringtoneUri;
        mTimeStamp = timeStamp;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDeviceID(String id) {

        mDeviceID = id;
    }

    public void setAddress(String address) {
        mAddress = address;
    }


    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }


    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setMarkerLongitude(double longitude) {
        mMarkerLongitude = longitude;
    }


    public void setMarkerLatitude(double latitude) {
        mMarkerLatitude = latitude;
    }


    public double getHomeLongitude() {
        return mHomeLongitude;
    }

    public void setHomeLongitude(double homeLongitude) {
        mHomeLongitude = homeLongitude;
    }

    public double getHomeLatitude() {
        return mHomeLatitude;
    }

    public void setHomeLatitude(double homeLatitude) {
        mHomeLatitude = homeLatitude;
    }

    public double getOfficeLongitude() {
        return mOfficeLongitude;
    }

    public void setOfficeLongitude(double officeLongitude) {
        mOfficeLongitude = officeLongitude;
    }

    public double getOfficeLatitude() {
        return mOfficeLatitude;
    }

    public void setOfficeLatitude(double officeLatitude) {
        mOfficeLatitude = officeLatitude;
    }

    public double getOtherLongitude() {
        return mOtherLongitude;
    }

    public void setOtherLongitude(double otherLongitude) {
        mOtherLongitude = otherLongitude;
    }

    public double getOtherLatitude() {
        return mOtherLatitude;
    }

    public void setOtherLatitude(double otherLatitude) {
        mOtherLatitude = otherLatitude;
    }

    public boolean isHomeGeoEnable() {
        return mHomeGeoEnable;
    }

    public void setHomeGeoEnable(boolean homeGeoEnable) {
        mHomeGeoEnable = homeGeoEnable;
    }

    public boolean isOfficeGeoEnable() {
        return mOfficeGeoEnable;
    }

    public void setOfficeGeoEnable(boolean officeGeoEnable) {
        mOfficeGeoEnable = officeGeoEnable;
    }

    public boolean isOtherGeoEnable() {
        return mOtherGeoEnable;
    }

    public void setOtherGeoEnable(boolean otherGeoEnble) {
        mOtherGeoEnable = otherGeoEnble;
    }

    public void setIncomingCall(int incomingCall) {
        mIncomingCall = incomingCall;
    }

    public void setIncomingCallAlarm(int incomingCallAlarm) {
        mIncomingCallAlarm = incomingCallAlarm;
    }

    public void setProximity(int proximity) {
        mProximity = proximity;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public void setRingtoneUri(String ringtoneUri) {
        mRingtoneUri = ringtoneUri;
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = timeStamp;
    }

    public void setFindTagSwitch(int findTagSwitch) {
        mFindTagSwitch = findTagSwitch;
    }

    public void setCallAlarmFlag(int callAlarmFlag) {
        mCallAlarmFlag = callAlarmFlag;
    }

    public void setRemoteType(int remoteType) {
        mRemoteType = remoteType;
    }

    public void setRssiLevel(float rssiLevel) {
        mRssiLevel = rssiLevel;
    }

    public void setRssiThreshold(int rssiThreshold) {
        mRssiThreshold = rssiThreshold;
    }

    public void setInRangeFlag(int inRangeFlag) {
        mInRangeFlag = inRangeFlag;
    }

    public void setInDatabase(int inDatabase) {
        mInDatabase = inDatabase;
    }

    public void setScanned(int scanned) {
        mScanned = scanned;
    }

    public void setRemoteFindTagStatus(int remoteFindTagStatus) {
        mRemoteFindTagStatus = remoteFindTagStatus;
    }


    public void setMapLocationCheck(int mapLocationCheck) {
        mMapLocationCheck = mapLocationCheck;
    }


    public void setMapLocationSwitch(int mapLocationSwitch) {
        mMapLocationSwitch = mapLocationSwitch;
    }


    public void setTagSymbol(int tagSymbol) {

        mTagSymbol = tagSymbol;
    }

    public void setCustomSymbol(String customSymbol) {

        mCustomSymbol = customSymbol;
    }

    public void setLinkLossAlarm(int linkLossAlarm) {

        mLinkLossAlarm = linkLossAlarm;
    }


    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public void setDeviceDiscoveryFlag(int deviceDiscoveryFlag) {
        mDeviceDiscoveryFlag = deviceDiscoveryFlag;
    }

    /**
     * Accepts null, which is how the index returns to its unset state.
     */
    public void setTagIndex(Integer tagIndex) {
        mTagIndex = tagIndex;
    }

    public void setBuzzerIncluded(int buzzerIncluded) {
        mBuzzerIncluded = buzzerIncluded;
    }

    public void setMapLoad(int maploaded) {
        mMapLoad = maploaded;
    }

    public void setProximityRange(int proximityRange) {
        mProximityRange = proximityRange;
    }

    public void setIgnoreFindPhone(boolean ignoreFindPhone) {
        mIgnoreFindPhone = ignoreFindPhone;
    }

    public void setFindTagPressed(boolean findTagPressed) {
        mFindTagPressed = findTagPressed;
    }

    public void setLinkLossRead(boolean linkLossRead) {
        mLinkLossRead = linkLossRead;
    }

    public void setAlarmSwitch(boolean alarmSwitch) {
        mAlarmSwitch = alarmSwitch;
    }

    public void setConnectionState(LeConstant.ConnectionState connectionState) {
        mConnectionState = connectionState;
    }

    public void setDeviceState(LeConstant.DeviceState deviceState) {
        mDeviceState = deviceState;
    }

    /**
     * Encryption, alarm switch, link-loss read and find-tag-pressed flags all default to false and
     * are not parcelled.
     */
    public void setEncrypted(boolean encrypted) {
        mEncrypted = encrypted;
    }

    public String getName() {
        return mName;
    }

    public String getDeviceID() { return mDeviceID; }

    public String getAddress() { return mAddress; }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getMarkerLongitude() {
        return mMarkerLongitude;
    }

    public double getMarkerLatitude() {
        return mMarkerLatitude;
    }

    public int getIncomingCall() {
        return mIncomingCall;
    }

    public int getIncomingCallAlarm() {
        return mIncomingCallAlarm;
    }

    public int getProximity() {
        return mProximity;
    }

    public int getVolume() {
        return mVolume;
    }

    public String getRingtoneUri() {
        return mRingtoneUri;
    }

    public String getTimeStamp() { return mTimeStamp; }

    public int getFindTagSwitch() {
        return mFindTagSwitch;
    }

    public int getCallAlarmFlag() {
        return mCallAlarmFlag;
    }

    public int getRemoteType() {
        return mRemoteType;
    }

    public float getRssiLevel() {
        return mRssiLevel;
    }

    public int getRssiThreshold() {
        return mRssiThreshold;
    }

    public int getInRangeFlag() {
        return mInRangeFlag;
    }

    public int getInDatabase() {
        return mInDatabase;
    }

    public int getScanned() {
        return mScanned;
    }

    public int getRemoteFindTagStatus() {
        return mRemoteFindTagStatus;
    }

    public int getMapLocationCheck() {
        return mMapLocationCheck;
    }

    public int getMapLocationSwitch() {
        return mMapLocationSwitch;
    }

    public int getTagSymbol() {
        return mTagSymbol;
    }

    public int getLinkLossAlarm() {
        return mLinkLossAlarm;
    }

    public String getCustomSymbol() {
        return mCustomSymbol;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public Integer getTagIndex() {
        return mTagIndex;
    }

    public int getDeviceDiscoveryFlag() {
        return mDeviceDiscoveryFlag;
    }

    public int getBuzzerIncluded() {
        return mBuzzerIncluded;
    }

    public int getMapLoad() {
        return mMapLoad;
    }

    public int getProximityRange() {
        return mProximityRange;
    }

    /**
     * Boolean getters in this part use the get prefix, while the geofence ones use is. Callers
     * must use the names exactly as declared.
     */
    public boolean getIgnoreFindPhone() {
        return mIgnoreFindPhone;
    }

    public boolean getFindTagPressed() {
        return mFindTagPressed;
    }

    public boolean getLinkLossRead() {
        return mLinkLossRead;
    }

    public boolean getAlarmSwitch() {
        return mAlarmSwitch;
    }

    public boolean getEncrypted() {
        return mEncrypted;
    }

    /**
     * Declared among the methods rather than with the other fields. It defaults to false and is
     * not written to the parcel.
     */
    private boolean mIsInGeofence;

    public boolean isIsInGeofence() {
        return mIsInGeofence;
    }

    public void setIsInGeofence(boolean status) {
        mIsInGeofence = status;
    }

    /**
     * Counter with no m prefix. It starts at 0, only changes through setLocationUpdateCount, and
     * is not parcelled.
     */
    private int locationUpdateCount;

    public int getLocationUpdateCount() {
        return locationUpdateCount;
    }

    public void setLocationUpdateCount(int count) {
        locationUpdateCount = count;
    }


    /**
     * Returns null until setConnectionState has been called on this instance, including on any
     * instance rebuilt from a parcel.
     */
    public LeConstant.ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public LeConstant.DeviceState getDeviceState() {
        return mDeviceState;
    }

    // Parcelable
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                // Rebuilds through the Parcel constructor, so the result holds only the parcelled
                // fields. For example, a tag with battery level 80 and a set connection state
                // comes back with battery level 0 and connection state null.
                public TagData createFromParcel(Parcel in) {
                    return new TagData(in);
                }

                // Returns an array of nulls of the requested length, as the Parcelable contract
                // expects, and is used when a whole array of tags is unparcelled.
                public TagData[] newArray(int size) {
                    return new TagData[size];
                }
            };

    /**
     * Returning 0 declares that the parcel carries no file descriptors, which holds because only
     * strings, doubles and ints are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Public so the CREATOR can call it. It leaves every field that readFromParcel does not touch
     * at its Java default.
     */
    public TagData(Parcel p) {
        readFromParcel(p);
    }

    /**
     * Reads must follow writeToParcel exactly in order and type, because a Parcel has no field
     * names. Swapping two reads, or reading an int where a double was written, silently misaligns
     * every later value.
     */
    private void readFromParcel(Parcel p) {
        mName = p.readString();
        mDeviceID = p.readString();
        mAddress = p.readString();
        mLongitude = p.readDouble();
        mLatitude = p.readDouble();
        mMarkerLongitude = p.readDouble();
        mMarkerLatitude = p.readDouble();
        mHomeLongitude = p.readDouble();
        mHomeLatitude = p.readDouble();
        mOfficeLongitude = p.readDouble();
        mOfficeLatitude = p.readDouble();
        mOtherLongitude = p.readDouble();
        mOtherLatitude = p.readDouble();
        // Booleans travel as ints: true becomes 1 and only 1 reads back as true. Any other int,
        // such as 0 or 2, reads back as false.
        mHomeGeoEnable = p.readInt() == 1;
        mOfficeGeoEnable = p.readInt() == 1;
        mOtherGeoEnable = p.readInt() == 1;
        // Incoming call, proximity and volume are read in the order the long constructor lists
        // them, matching the write order.
        mIncomingCall = p.readInt();
        mProximity = p.readInt();
        mVolume = p.readInt();
        mMapLocationSwitch=p.readInt();
        mTagSymbol=p.readInt();
        // The custom symbol string sits between the tag symbol and map load ints, so a string read
        // must come at exactly this position.
        mCustomSymbol=p.readString();
        mMapLoad = p.readInt();
        // Ringtone URI and time stamp are the last two values; the parcel ends here.
        mRingtoneUri = p.readString();
        mTimeStamp = p.readString();
    }

    /**
     * The flags argument is ignored, so the output is the same whether or not the parcel is a
     * return value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the 25 fields in a fixed order that readFromParcel mirrors. Parcel.writeString
        // accepts null and readString returns null for it, so unset strings round-trip as null.
        dest.writeString(mName);
        dest.writeString(mDeviceID);
        dest.writeString(mAddress);
        // The ten coordinate doubles go in pairs, longitude before latitude: current, marker,
        // home, office, other.
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mMarkerLongitude);
        dest.writeDouble(mMarkerLatitude);
        dest.writeDouble(mHomeLongitude);
        dest.writeDouble(mHomeLatitude);
        dest.writeDouble(mOfficeLongitude);
        dest.writeDouble(mOfficeLatitude);
        dest.writeDouble(mOtherLongitude);
        dest.writeDouble(mOtherLatitude);
        // Each geofence flag becomes 1 or 0, so a true home flag is written as 1 and read back as
        // true.
        dest.writeInt(mHomeGeoEnable ? 1 : 0);
        dest.writeInt(mOfficeGeoEnable ? 1 : 0);
        dest.writeInt(mOtherGeoEnable ? 1 : 0);
        dest.writeInt(mIncomingCall);
        dest.writeInt(mProximity);
        dest.writeInt(mVolume);
        dest.writeInt(mMapLocationSwitch);
        dest.writeInt(mTagSymbol);
        // Written as a string between two int writes, matching the read position in
        // readFromParcel.
        dest.writeString(mCustomSymbol);
        dest.writeInt(mMapLoad);
        dest.writeString(mRingtoneUri);
        dest.writeString(mTimeStamp);

    }




}
