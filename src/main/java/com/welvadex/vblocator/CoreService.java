/*
 * Holds app-wide state in one lazily created instance: three geofence switches, an incoming-call
 * flag and the list of TagData objects, which callers look up and remove by address.
 */
package com.welvadex.vblocator;

import java.util.ArrayList;

/**
 * An api to include general use field and object in this application
 * 
 */
public class CoreService {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static CoreService _coreService = null;

	private boolean isHomeGeofenceOn = false;
	private boolean isOfficeGeofenceOn = false;
	private boolean isOtherGeofenceOn = false;
	private boolean incomingCall = false;

	private ArrayList<TagData> tagList = new ArrayList<TagData>();
 
	public static CoreService getInstance() {
		if(_coreService == null) {
			_coreService = new CoreService();
		}
		return  _coreService;
	}


	public boolean isHomeGeofenceOn() {
		return isHomeGeofenceOn;
	}

	public void setHomeGeofenceOn(boolean isHomeGeofenceOn) {
		this.isHomeGeofenceOn = isHomeGeofenceOn;
	}


	public boolean isOfficeGeofenceOn() {
		return isOfficeGeofenceOn;
	}


	public void setOfficeGeofenceOn(boolean isOfficeGeofenceOn) {
		this.isOfficeGeofenceOn = isOfficeGeofenceOn;
	}


	public boolean isOtherGeofenceOn() {
		return isOtherGeofenceOn;
	}


	public void setOtherGeofenceOn(boolean isOtherGeofenceOn) {
		this.isOtherGeofenceOn = isOtherGeofenceOn;
	}



	/**
	 * Returns the live list, so changes made by the caller show up here too.
	 */
	public ArrayList<TagData> getTagList() {
		return tagList;
	}

	public void setTagList(ArrayList<TagData> tagList) {
		this.tagList = tagList;
	}
	
	public void addTagToList(TagData data) {
		tagList.add(data);
	}
	
	public boolean isIncomingCall() {
		return incomingCall;
	}

	public void setIncomingCall(boolean incomingCall) {
		this.incomingCall = incomingCall;
	}
	
	/**
	 * Linear scan that returns the first tag whose address equals the argument, or null when none
	 * does.
	 */
	public TagData getTagFromList(String address) {
		for(TagData tagData : tagList) {
			if(tagData.getAddress().equals(address))
				return tagData;
		}
		
		return null;
	}
	
	public void removeTagFromList(String address) {
		for(int i=0; i < tagList.size(); i++)  {
			if(tagList.get(i).getAddress().equals(address)) {
				// The post-decrement steps i back so the element shifted into this slot is checked
				// as well; with addresses [A, B, B], removing B drops both entries.
				tagList.remove(i--);
			}
		}
	}
	
	public void removeTagFromList(int index) {
		tagList.remove(index);
	}
}
