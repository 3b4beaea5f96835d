/*
 * Holds the settings and live status of one tag as plain fields with setters and getters, and
 * carries part of that state across Android component or process boundaries through Parcelable.
 * The sixteen-argument constructor and the parcel code cover the same sixteen fields in the same
 * order: writeToParcel emits them, and the Creator rebuilds an instance by reading them back in
 * that order. Every other field, such as the RSSI values, the flags, the battery level and the
 * connection and device state, is at its Java default in a copy rebuilt from a parcel, and must be
 * set again through its setter.
 */
package com.welvadex.vbsmarttag;

import android.os.Parcel;
import android.os.Parcelable;

public class TagData implements Parcelable {

    /**
     * Fields from here to the end of the list that the constructor below does not take are never
     * written to a parcel, so they exist only in the instance where they were set.
     */
    private int mAlarmStatus;
    private String mName;
    private String mDeviceID;
    private String mAddress;
    private int mLinkLossAlarm;
    private double mLongitude;
    private double mLatitude;
    private double mMarkerLongitude;
    private double mMarkerLatitude;
    private int mIncomingCall;
    private int mIncomingCallAlarm;
    private int mProximity;
    private int mVolume;
    private int mMapLocationSwitch;
    private String mRingtoneUri;
    private String mTimeStamp;
    private int mFindTagSwitch;
    private int mCallAlarmFlag;
    private int mDeviceDiscoveryFlag;
    private int mRemoteType;
    private int mRssiThreshold;
    private int mInRangeFlag;
    private int mInDatabase;
    private int mScanned;
    private int mMapLocationCheck;
    private float mRssiLevel;
    private int mTagSymbol;
    private String mCustomSymbol;
    private int mBatteryLevel;
    /**
     * Boxed, so a tag with no index yet holds null, which is distinct from index 0.
     */
    private Integer mTagIndex;
    private int mRemoteFindTagStatus;
    private int mBuzzerIncluded;
    private int mMapLoad;
    private boolean mIgnoreFindPhone;
    private boolean mFindTagPressed;
    private boolean mLinkLossRead;
    private boolean mAlarmSwitch;
    private boolean mEncrypted;
    /**
     * Both enum states start as null and are not parcelled, so callers must handle null until the
     * setters run.
     */
    private DeviceDataAttributes.ConnectionState mConnectionState;
    private DeviceDataAttributes.DeviceState mDeviceState;

    /**
     * Leaves every field at its default: ints 0, doubles 0.0, floats 0, booleans false, and
     * Strings, mTagIndex and the enums null.
     */
    public TagData(){

    }

    /**
     * Fills exactly the sixteen parcelled fields. mapLocation lands in mMapLocationSwitch and
     * symbol in mTagSymbol. Everything else keeps its default, so for example
     * getIncomingCallAlarm() returns 0 and getConnectionState() returns null after this
     * constructor.
     */
    public TagData(String name, String deviceID, String address, double longitude,
                   double latitude, double markerLongitude, double markerLatitude,
                   int incomingCall, int proximity, int volume, int mapLocation,
                   int symbol, String customSymbol, int mapLoad, String ringtoneUri, String timeStamp) {
        mName = name;
        mDeviceID = deviceID;
        mAddress = address;
        mLongitude = longitude;
        mLatitude = latitude;
        mMarkerLongitude = markerLongitude;
        mMarkerLatitude= markerLatitude;
        mIncomingCall = incomingCall;
        mProximity = proximity;
        mVolume = volume;
        mMapLocationSwitch = mapLocation;
        mTagSymbol = symbol;
        mCustomSymbol = customSymbol;
        mMapLoad = mapLoad;
        mRingtoneUri = ringtoneUri;
        mTimeStamp = timeStamp;
    }

    public void setName(String input){
        mName = input;
    }
    public void setDeviceID(String input){
        mDeviceID = input;
    }
    public void setAddress(String input){
        mAddress = input;
    }
    public void setLongitude(double input){
        mLongitude = input;
    }
    public void setLatitude(double input){
        mLatitude = input;
    }
    public void setMarkerLongitude(double input){
        mMarkerLongitude = input;
    }
    public void setMarkerLatitude(double input){
        mMarkerLatitude = input;
    }
    public void setIncomingCall(int input){
        mIncomingCall = input;
    }
    public void setIncomingCallAlarm(int input){
        mIncomingCallAlarm = input;
    }
    public void setProximity(int input){
        mProximity = input;
    }
    public void setVolume(int input){
        mVolume = input;
    }
    public void setRingtoneUri(String input){
        mRingtoneUri = input;
    }
    public void setTimeStamp(String input){
        mTimeStamp = input;
    }
    public void setFindTagSwitch(int input){
        mFindTagSwitch = input;
    }
    public void setCallAlarmFlag(int input){
        mCallAlarmFlag=input;
    }
    public void setRemoteType(int input){
        mRemoteType = input;
    }
    /**
     * The RSSI level is kept as a float, while the threshold it may be compared with is an int.
     */
    public void setRssiLevel(float input){
        mRssiLevel = input;
    }
    public void setRssiThreshold(int input){
        mRssiThreshold = input;
    }
    public void setInRangeFlag(int input){
        mInRangeFlag = input;
    }
    public void setInDatabase(int input){mInDatabase=input;}

    public void setScanned(int input){ mScanned=input; }
    public void setRemoteFindTagStatus(int status){ mRemoteFindTagStatus=status;}
    public void setMapLocationCheck(int input){ mMapLocationCheck=input;}
    public void setMapLocationSwitch(int input){mMapLocationSwitch=input;}
    public void setTagSymbol(int input){ mTagSymbol = input;}
    public void setCustomSymbol(String input){ mCustomSymbol = input;}
    public void setLinkLossAlarm(int input){mLinkLossAlarm = input;}

    public void setBatteryLevel(int input) {
        mBatteryLevel = input;
    }

    public void setDeviceDiscoveryFlag(int status){mDeviceDiscoveryFlag = status;}

    /**
     * Accepts null, which puts the index back into the unset state.
     */
    public void setTagIndex(Integer index){mTagIndex = index;}
    public void setBuzzerIncluded(int status){mBuzzerIncluded = status;}
    public void setMapLoad(int status){mMapLoad = status;}
    public void setIgnoreFindPhone(boolean ignore){mIgnoreFindPhone = ignore;}
    public void setFindTagPressed(boolean pressed){mFindTagPressed=pressed;}

    public void setLinkLossRead(boolean read){mLinkLossRead = read;}
    public void setAlarmSwitch(boolean status){mAlarmSwitch = status;}
    public void setConnectionState(DeviceDataAttributes.ConnectionState state){mConnectionState = state;}
    public void setDeviceState(DeviceDataAttributes.DeviceState state){mDeviceState=state;}
    public void setEncrypted(boolean encrypted){mEncrypted=encrypted;}

    public String getName(){
        return mName;
    }
    public String getDeviceID(){
        return mDeviceID;
    }
    public String getAddress(){
        return mAddress;
    }
    public double getLongitude(){
        return mLongitude;
    }
    public double getLatitude(){
        return mLatitude;
    }
    public double getMarkerLongitude(){
        return mMarkerLongitude;
    }
    public double getMarkerLatitude(){
        return mMarkerLatitude;
    }
    public int getIncomingCall(){
        return mIncomingCall;
    }
    public int getIncomingCallAlarm(){
        return mIncomingCallAlarm;
    }
    public int getProximity(){
        return mProximity;
    }
    public int getVolume(){
        return mVolume;
    }
    public String getRingtoneUri(){
        return mRingtoneUri;
    }
    public String getTimeStamp() { return mTimeStamp; }
    public int getFindTagSwitch(){
        return mFindTagSwitch;
    }
    public int getCallAlarmFlag(){
        return mCallAlarmFlag;
    }
    public int getRemoteType(){
        return mRemoteType;
    }
    public float getRssiLevel(){return mRssiLevel;}
    public int getRssiThreshold(){
        return mRssiThreshold;
    }
    public int getInRangeFlag(){
        return mInRangeFlag;
    }
    public int getInDatabase(){return mInDatabase;}
    public int getScanned(){return mScanned;}

    public int getRemoteFindTagStatus(){return mRemoteFindTagStatus;}
    public int getMapLocationCheck(){ return mMapLocationCheck;}
    public int getMapLocationSwitch(){return mMapLocationSwitch;}
    public int getTagSymbol(){return mTagSymbol;}
    public int getLinkLossAlarm(){return mLinkLossAlarm;}

    public String getCustomSymbol(){return mCustomSymbol;}

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Returns null until setTagIndex is called, and unboxing that null into an int throws
     * NullPointerException.
     */
    public Integer getTagIndex(){return mTagIndex;}
    public int getDeviceDiscoveryFlag(){return mDeviceDiscoveryFlag;}
    public int getBuzzerIncluded(){return mBuzzerIncluded;}
    public int getMapLoad(){return mMapLoad;}
    /**
     * These boolean getters read false on a fresh or unparcelled instance, because none of these
     * flags travel in the parcel.
     */
    public boolean getIgnoreFindPhone(){return mIgnoreFindPhone;}
    public boolean getFindTagPressed(){return mFindTagPressed;}
    public boolean getLinkLossRead(){return mLinkLossRead;}
    public boolean getAlarmSwitch(){return mAlarmSwitch;}
    public boolean getEncrypted() {return mEncrypted;}
    public DeviceDataAttributes.ConnectionState getConnectionState(){return mConnectionState;}
    public DeviceDataAttributes.DeviceState getDeviceState(){return mDeviceState;}

    /**
     * Android finds this public static field by the name CREATOR when it unmarshals a TagData.
     * newArray only allocates an array of nulls for the framework to fill.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public TagData createFromParcel(Parcel source) {
            return new TagData(source); // using parcelable constructor
        }

        @Override
        public TagData[] newArray(int size) {
            return new TagData[size];
        }
    };

    /**
     * Used only by the Creator. The parcel must have been produced by writeToParcel, because
     * reading starts at the parcel's current position with no header or version check.
     */
    public TagData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns 0 because the parcel carries only strings and numbers, with no file descriptors or
     * other special objects.
     */
    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * A Parcel is a positional stream with no field names, so each read here must match the write
     * at the same position in writeToParcel. If two readString calls were swapped, the device ID
     * would end up in mName. If a readInt were swapped with a readDouble, every later value would
     * be read from the wrong bytes.
     */
    private void readFromParcel(Parcel in) {

        mName = in.readString();
        mDeviceID = in.readString();
        mAddress = in.readString();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mMarkerLongitude = in.readDouble();
        mMarkerLatitude = in.readDouble();
        mIncomingCall = in.readInt();
        mProximity = in.readInt();
        mVolume = in.readInt();
        mMapLocationSwitch = in.readInt();
        mTagSymbol = in.readInt();
        // The custom symbol string sits between two ints in the sequence, so it has to be read
        // after mTagSymbol and before mMapLoad.
        mCustomSymbol = in.readString();
        mMapLoad = in.readInt();
        mRingtoneUri = in.readString();
        // mTimeStamp is read last, which mirrors the final write below.
        mTimeStamp = in.readString();
    }

    /**
     * Ignores flags. Writes the sixteen fields in the order readFromParcel expects, so any field
     * added here needs a read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and the matching readString returns null, so unset names,
        // addresses, symbols, ringtone URIs and time stamps survive the round trip as null.
        dest.writeString(mName);
        dest.writeString(mDeviceID);
        dest.writeString(mAddress);
        // Coordinates are written as full doubles, so the map position and the marker position
        // come back with the precision they were stored with.
        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mMarkerLongitude);
        dest.writeDouble(mMarkerLatitude);
        dest.writeInt(mIncomingCall);
        dest.writeInt(mProximity);
        dest.writeInt(mVolume);
        dest.writeInt(mMapLocationSwitch);
        dest.writeInt(mTagSymbol);
        dest.writeString(mCustomSymbol);
        dest.writeInt(mMapLoad);
        dest.writeString(mRingtoneUri);
        dest.writeString(mTimeStamp);
    }
}
