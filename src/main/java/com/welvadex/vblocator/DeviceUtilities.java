/*
 * Gathers stateless helpers used around Bluetooth LE tags: a geofence distance test, a scheme that
 * packs four bytes into eight masked bytes and recovers them, readable names for Android GATT,
 * bond and connection codes, hex and byte conversions, a timestamp string and broadcast senders.
 * The encode and decode methods must stay in step, because both read LeConstant.SECURITY_TABLE at
 * an offset carried in bit 0x40 of the encoded bytes.
 */
package com.welvadex.vblocator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * A simple API to use ultility function
 */
public class DeviceUtilities {

    /**
     * Declare value for this class
     *
     */
    static final String TAG = "BLE";
    /**
     * Uppercase digits indexed by nibble value in getHex.
     */
    static final String HEXES = "0123456789ABCDEF";


    /**
     * The distance comes from SphericalUtil in meters over the sphere; a point exactly on the
     * radius counts as inside.
     */
    public static boolean checkUserInProximity(LatLng latLng, LatLng center, double radius) {
        Log.d(TAG, "checkUserInProximity ====");
        Log.d(TAG, "checkUserInProximity point latitude="+latLng.latitude+" longitude="+latLng.longitude);
        Log.d(TAG, "checkUserInProximity center latitude="+center.latitude+" longitude="+center.longitude);
        double result = SphericalUtil.computeDistanceBetween(latLng, center);
        Log.d(TAG, "checkUserInProximity result="+result+" radius="+radius);
        if(result <= radius) {
            return  true;
        }else {
            return false;
        }
    }


    /**
     * Yields 16 bytes that are the ASCII codes of lowercase hex digits from a random UUID, so
     * every byte lies in 0x30-0x39 or 0x61-0x66 rather than spanning the full byte range.
     */
    public static byte[] randomGenerator() {
        String input = UUID.randomUUID().toString();
        byte[] out;
        byte[] newOut = new byte[16];

        int i = 0;
        int index = 0;
        // Take the first byte of each two-character chunk of the UUID, skipping dashes
        while(index < 16) {
            // The UUID string has dashes at positions 8, 13, 18 and 23, and each falls where a
            // pair would start, so one skip moves past it; the 16 pairs then use up all 32 hex
            // digits.
            if(input.substring(i,i+1).equals("-"))
                i++;

            out = input.substring(i,i+2).getBytes();

            if(byteToInt(out) == 0) {
                out = new byte[]{93};
            }

            newOut[index] = out[0];

            i+=2;
            index++;
        }

        Log.d(TAG, "randomGenerator: "+newOut.toString());

        return newOut ;
    }


    /**
     * Packs the first four input bytes into eight output bytes; input shorter than 16 bytes is
     * zero-padded, and longer input throws when it is copied into tmpData.
     */
    public static byte[] encodeSecurityData(byte[] input) {

        byte[] out = new byte[8];
        byte[] tmpData = new byte[16];

        byte[] res = randomGenerator();

        byte mask = 0x20;
        // res[4] is a hex-digit character, so masking it to six bits gives 48-57 for a digit or
        // 33-38 for a letter; this is the table offset that the decoder rebuilds.
        byte ptr = (byte)(res[4] & 0x3f);
        byte ptrOffset;

        for(int i=0;i < input.length; i++)
            tmpData[i] = input[i];

        ptrOffset = ptr;

        for(byte i=0; i < 4; i++) {

            // Even bytes carry the input's high nibble and odd bytes its low nibble, each XORed
            // with the matching nibble of the table entry; bit 0x40 holds one bit of ptr, and bits
            // 0xb0 take random bits from res, which the decoder ignores.
            out[i*2] = (byte)(((((ptr & mask) != 0) ? 0x40 : 0) | res[(i*2)+5] & 0xb0 | tmpData[i] >> 4 & 0x0f)
                    ^ LeConstant.SECURITY_TABLE[ptrOffset + i] >> 4 & 0x0f);

            out[(i*2)+1] = (byte) (((((ptr & (mask >> 1)) != 0) ? 0x40 : 0) | res[(i*2)+6] & 0xb0 | tmpData[i] & 0x0f)
                    ^ LeConstant.SECURITY_TABLE[ptrOffset + i] & 0x0f);

            // two mask bits are used per input byte
            mask = (byte) (mask>>2);
            // After three input bytes the mask reaches zero and restarts at 0x80; since ptr is at
            // most 0x3f, bit 0x40 of out[6] and out[7] ends up 0. For ptr 0x35 (53), the first six
            // bytes carry 1,1,0,1,0,1 in that bit.
            if(mask == 0)
                mask = (byte)0x80;


            // Once the entry at index 63 has been read, the offset drops to 0, so the remaining
            // entries come from index i; decodeSecurityData applies the same rule.
            if(ptrOffset + i >= 63) {
                ptrOffset = 0;
            }

        }

        Log.d(TAG, "encodeSecurityData: "+out.toString());
        return out;
    }

    
    /**
     * Reverses encodeSecurityData and returns the four recovered bytes; missing input bytes count
     * as 0, input longer than 16 bytes throws, and bits 0xb0 of each byte are ignored.
     */
    public static byte[] decodeSecurityData(byte[] input)  {
        byte out[] = new byte[4];
        byte tmpData[] = new byte[16];
        byte outTmpData[] = new byte[16];

        for(int i=0; i < input.length; i++) {
            tmpData[i] = input[i];
        }

        // Rebuild the table offset from bit 0x40 of the first six bytes
        byte ptr = 0;
        for(byte i=0; i < 6; i++) {
            // Bytes 0 to 5 supply the offset most significant bit first, matching the encoder's
            // mask order; bit 0x40 set in bytes 0, 1, 3 and 5 gives 0x35 (53).
            ptr <<= 1;
            if ((tmpData[i] & 0x40) != 0)
                ptr+=1;
        }


        for(byte i=0; i < 4; i++) {
            // XORing each stored nibble with the same table nibble undoes the encoder's XOR, and
            // the two nibbles are rejoined as high then low.
            byte high = (byte) (((tmpData[i*2] & 0x0f) ^ (LeConstant.SECURITY_TABLE[ptr + i] >> 4 & 0x0f)) << 4);
            outTmpData[i] = (byte) (((tmpData[(i*2)+1] & 0x0f) ^ LeConstant.SECURITY_TABLE[ptr + i] & 0x0f) | high);
            if(ptr + i >= 63)
                ptr = 0;
        }

        for(byte i=0; i < 4; i++) {
            out[i] = outTmpData[i] ;

             }
        Log.d(TAG, "decodeSecurityData: "+out.toString());

        return out;
    }

    
    //Handle GATT status.
    public static  String translateGattStatus(int status) {
        // Exact-value lookup; codes not listed come back as "Undefined (n)".
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_FAILURE: return "GATT_FAILURE";
            default: return "Undefined (" + status + ")";
        }
    }

    //Handle Permission status.
    public static  String translatePermission(int perm) {
        switch (perm) {
            case BluetoothGattCharacteristic.PERMISSION_READ: return "PERMISSION_READ";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED: return "PERMISSION_READ_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM: return "PERMISSION_READ_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE: return "PERMISSION_WRITE";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED: return "PERMISSION_WRITE_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM: return "PERMISSION_WRITE_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED: return "PERMISSION_WRITE_SIGNED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM: return "PERMISSION_WRITE_SIGNED_MITM";
            default: return "Undefined (" + perm + ")";
        }
    }


    //Handle property value
    public static  String translateProperty(int property) {
        // Matches single property values only; a combined mask such as PROPERTY_READ |
        // PROPERTY_NOTIFY (2 | 16 = 18) returns "Undefined (18)".
        switch (property) {
            case BluetoothGattCharacteristic.PROPERTY_BROADCAST: return "PROPERTY_BROADCAST";
            case BluetoothGattCharacteristic.PROPERTY_READ: return "PROPERTY_READ";
            case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE: return "PROPERTY_WRITE_NO_RESPONSE";
            case BluetoothGattCharacteristic.PROPERTY_WRITE: return "PROPERTY_WRITE";
            case BluetoothGattCharacteristic.PROPERTY_NOTIFY: return "PROPERTY_NOTIFY";
            case BluetoothGattCharacteristic.PROPERTY_INDICATE: return "PROPERTY_INDICATE";
            case BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE: return "PROPERTY_SIGNED_WRITE";
            case BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS: return "PROPERTY_EXTENDED_PROPS";
            default: return "Undefined (" + property + ")";
        }
    }

    /**
     * Turns each pair of hex digits into one char, so "4869" gives "Hi"; an odd length makes the
     * last substring call throw, and non-hex digits throw NumberFormatException.
     */
    public static String getAscii(String hex) {

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < hex.length(); i = i+2) {
            String str = hex.substring(i, i+2);
            sb.append((char) Integer.parseInt(str, 16));
        }

        return sb.toString();
    }

    /**
     * Two uppercase digits per byte, high nibble first; masking with 0xF0 before the shift keeps
     * negative bytes in range, so {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    // Reads a little-endian short from the start of the array
    public static Integer byteToInt(byte[] data) {
        // Reads the first two bytes as a signed short with the low byte first; {0x34, 0x12} gives
        // 4660 and {0xFF, 0xFF} gives -1, and fewer than two bytes throws
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return (int) buffer.getShort();
    }

    /**
     * Big-endian over exactly the first four bytes; {0, 0, 1, 2} gives 258, a top byte of 0x80 or
     * more yields a negative int, and shorter arrays throw.
     */
    public static int convertByteToInt(byte[] data) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + (data[i] & 0xff);
        }
        return value;
    }

    public static  String translateWriteType(int type) {
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE: return "WRITE_TYPE_NO_RESPONSE";
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT: return "WRITE_TYPE_DEFAULT";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED: return "WRITE_TYPE_SIGNED";
            default: return "Undefined (" + type + ")";
        }
    }

    public static  String translateConnectState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return  "STATE_DISCONNECTING";
            default: return "Undefined (" + state + ")";
        }
    }

    /**
     * Any name containing "_B" is treated as having no buzzer, and every other name as having one.
     */
    public static boolean isBuzzerIncluded(String deviceName) {
        if(deviceName.indexOf("_B") > -1) {
            return false;
        }else {
            return true;
        }
    }
    
    
    //Handle Bond status.
    public static  String translateBondState(int status) {
        // Unlike the other translators, an unknown state returns null rather than an Undefined
        // string, so callers must allow for null.
        switch (status) {
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            case BluetoothDevice.BOND_NONE: return  "BOND_NONE";
        }
        return null;
    }

    /**
     * Uses the device's current time zone; Time.month counts from 0, hence the increment. Fields
     * are not zero-padded, so 7 minutes past 9 appears as 9:7.
     */
    public static String getCurrentDateTime() {
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();

        int month = time.month;
        month++;
        int date = time.monthDay;
        int year = time.year;
        int hour = time.hour;
        int minute = time.minute;

        return month+"/"+date+"/"+year+" "+hour+":"+minute;
    }

    /**
     * Declare broadcast method for communication between activity/service and activity
     *
     */
    public static void broadcastUpdate(Context context, final String action) {
        // Each overload sends a broadcast with the action; the longer ones add the address under
        // the EXTRA_DATA key, then an int and a string under the two additional-data keys.
        final Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    public static void broadcastUpdate(Context context, final String action, final String address) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", address);
        context.sendBroadcast(intent);
    }

    public static void broadcastUpdate(Context context, final String action, final String address, final int info) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", address);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", info);
        context.sendBroadcast(intent);
    }

    public static void broadcastUpdate(Context context, final String action, final String address, final int info, final String moreInfo) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", address);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", info);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_MORE_DATA", moreInfo);
        context.sendBroadcast(intent);
    }


}
