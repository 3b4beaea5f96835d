/*
 * Static helpers for a Bluetooth LE tag. Two routines pack four data bytes into an eight-byte
 * scrambled frame and unpack them again with SECURITY_TABLE. encodeSecurityData takes filler bits
 * from randomGenerator and hides a six-bit table offset in bit 0x40 of the first six output bytes;
 * decodeSecurityData rebuilds that offset from the same bits before reversing the XOR. The rest
 * convert between bytes, hex text and ints, turn Android Bluetooth constants into readable names,
 * format the current time, and send Intents with up to three extras; no method keeps state between
 * calls.
 */
package com.welvadex.vbsmarttag;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class DeviceUtilities {
    static final String TAG = "BLE";

    /**
     * Builds 16 bytes from a random UUID string by skipping hyphens and taking the first character
     * of each hex pair, so every byte is the character code of a hex digit; for example the pair
     * "3f" gives 0x33.
     */
    public static byte[] randomGenerator() {

        int indexr = 0;
        byte[] rd=new byte[16];

        String ruuid = UUID.randomUUID().toString();

        for(int i = 0; i < 16; i++) {

            // The 36-character UUID string holds 32 hex digits and 4 hyphens, so the 16 pairs plus
            // the skipped hyphens end exactly at its last character.
            if(ruuid.substring(indexr, (indexr + 1)).equals("-"))
                indexr++;

            String str = ruuid.substring(indexr, (indexr + 2));

            byte[] temp = str.getBytes();

            if(DeviceUtilities.byteToInt(temp) == 0)
            {
                temp = new byte[]{0x5d};
            }

            rd[i]=temp[0];

            indexr = indexr + 2;
        }
        Log.d(TAG, "randomGenerator: " + rd.toString());
        return rd;
    }

    /**
     * Only the first four input bytes are encoded, and each one becomes two output bytes, high
     * nibble first; input longer than 16 bytes overflows encodeValue and throws.
     */
    public static byte[] encodeSecurityData(byte[] dtdata) {

        byte[] encodeSecData = new byte[8];
        byte[] encodeValue= new byte[16];

        byte[] rdvalue = DeviceUtilities.randomGenerator();
        // Six random bits select the starting entry of SECURITY_TABLE, 0 to 63, and are also
        // written into the output so the decoder can find the same entry.
        byte ptr=(byte)(rdvalue[4] & 0x3F);
        byte ptrOffset=ptr;
        byte lb=0;
        byte htb=0;
        byte b;
        // selects which bit of ptr is hidden in bit 0x40 of the next output byte
        byte flag=0x20;

        for(int i=0;i<dtdata.length;i++)
        {
            encodeValue[i]=dtdata[i];
        }
        for(int i = 0; i <4; i++) {

            b = encodeValue[i];
            // The upper bits come from random filler masked with 0xB0, bit 0x40 carries one bit of
            // ptr, and the low nibble is the data nibble XORed with a table nibble; the XOR never
            // touches the upper four bits.
            htb = (byte)(((((rdvalue[i*2+5] & 0xB0)|((ptr & flag)!=0?0x40:0x00) )| ((b>>4)&0x0F))
                    ^  (DeviceDataAttributes.SECURITY_TABLE[ptrOffset + i]>>4 & 0x0F)));
            encodeSecData[i*2]=htb;
            flag>>=1;

            lb = (byte)(((((rdvalue[i*2+6] & 0xB0)|((ptr & flag)!=0?0x40:0x00)) | (b&0x0F))
                    ^  (DeviceDataAttributes.SECURITY_TABLE[ptrOffset + i]  & 0x0F)));
            encodeSecData[i*2+1]=lb;
            flag>>=1;
            // After six bytes the flag shifts to zero and is set to 0x80; because ptr is masked to
            // six bits, bytes 6 and 7 always carry 0 in bit 0x40.
            if(flag==0) {
                flag=(byte)0x80;
            }
            // Once the index reaches 63 the offset drops to 0, so the index never exceeds 63; for
            // example ptr 62 uses entries 62, 63, 2 and 3, and decodeSecurityData repeats the same
            // steps to read the same entries.
            if(ptrOffset+i>=64-1) {
                    ptrOffset=0;
            }
        }

        Log.d(TAG, "encodeSecurityData: " + encodeSecData.toString());
        return encodeSecData;
    }

    /**
     * Reverses encodeSecurityData on an 8-byte frame and returns the four data bytes; input longer
     * than 16 bytes throws, and missing bytes read as zero.
     */
    public static byte[] decodeSecurityData(byte[] dtdata) {
        byte[] decodeCodedata = new byte[4];
        byte[] decodeValue= new byte[16];
        byte[] decodeSecData = new byte[16];
        byte ptr=0;
        byte lb=0;
        byte htb=0;
        byte b;

        for(int i=0;i<dtdata.length;i++)
        {
            decodeValue[i]=dtdata[i];
        }
        // Bit 0x40 of bytes 0 to 5 is shifted in with byte 0 first, which rebuilds the six-bit
        // offset in the order the encoder wrote it.
        for(int i=0;i<6;i++)
        {
            ptr<<=1;
            if((decodeValue[i]&0x40)!=0)
                ptr+=1;
        }

        for(int i = 0; i <4; i++) {

            b = decodeValue[i*2];
            // Only the low nibble of each frame byte holds data, so the random upper bits drop out
            // here.
            htb = (byte)(((b & 0x0F) ^
                    (DeviceDataAttributes.SECURITY_TABLE[ptr + i]>>4 & 0x0F))<<4);

            b = decodeValue[i*2+1];
            lb = (byte)((b & 0x0F) ^ (DeviceDataAttributes.SECURITY_TABLE[ptr + i] & 0x0F));

            decodeSecData[i]=(byte)(htb| lb);

            if(ptr+i>=64-1) {
                ptr=0;
            }
        }
        for(int i=0;i<4;i++)
        {
            decodeCodedata[i]=decodeSecData[i];
        }
        Log.d(TAG, "decodeSecurityData: " + decodeCodedata.toString());
        return decodeCodedata;
    }

    public static String translateGattStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";

            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
        }

        return "Undefined (" + status + ")";
    }
    public static String translatePermission(int perm) {
        switch (perm) {
            case BluetoothGattCharacteristic.PERMISSION_READ:
                return "PERMISSION_READ";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED:
                return "PERMISSION_READ_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM:
                return "PERMISSION_READ_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE:
                return "PERMISSION_WRITE";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED:
                return "PERMISSION_WRITE_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM:
                return "PERMISSION_WRITE_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED:
                return "PERMISSION_WRITE_SIGNED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM:
                return "PERMISSION_WRITE_SIGNED_MITM";
        }

        return "Undefined (" + perm + ")";
    }
    /**
     * Properties and permissions are bit flags, and these switches match only single-flag values;
     * a combined value such as read plus notify falls through to the Undefined text.
     */
    public static String translateProperty(int property) {
        switch (property) {
            case BluetoothGattCharacteristic.PROPERTY_BROADCAST:
                return "PROPERTY_BROADCAST";
            case BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS:
                return "PROPERTY_EXTENDED_PROPS";
            case BluetoothGattCharacteristic.PROPERTY_INDICATE:
                return "PROPERTY_INDICATE";
            case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                return "PROPERTY_NOTIFY";
            case BluetoothGattCharacteristic.PROPERTY_READ:
                return "PROPERTY_READ";
            case BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE:
                return "PROPERTY_SIGNED_WRITE";
            case BluetoothGattCharacteristic.PROPERTY_WRITE:
                return "PROPERTY_WRITE";
            case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                return "PROPERTY_WRITE_NO_RESPONSE";
        }

        return "Undefined (" + property + ")";
    }

    /**
     * Turns each pair of hex digits into one character, so "4142" gives "AB"; an odd length throws
     * StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException.
     */
    public static String getAscii(String strHexa) {
        StringBuilder output = new StringBuilder();
        for(int i=0; i<strHexa.length(); i+=2)
        {
            String str = strHexa.substring(i, i+2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    static final String HEXES = "0123456789ABCDEF";

    /**
     * Writes two uppercase digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF"; null input
     * returns null rather than an empty string.
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                    HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Reads the first two bytes as a signed little-endian short, so {0x34, 0x12} gives 4660; fewer
     * than two bytes throws BufferUnderflowException.
     */
    public static Integer byteToInt(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return (int) bb.getShort();
    }

    /**
     * Reads the first four bytes big-endian, so {0, 0, 1, 2} gives 258; arrays shorter than four
     * bytes throw.
     */
    public static int convertByteToInt(byte[] input)
    {
        int result = 0;
        for(int i=0; i<4; i++)
        {
            result = (result << 8) + (input[i] & 0xFF);
        }
        return result;
    }

    public static String translateWriteType(int type) {
        switch (type) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return "WRITE_TYPE_DEFAULT";
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return "WRITE_TYPE_NO_RESPONSE";
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return "WRITE_TYPE_SIGNED";

        }

        return "Undefined (" + type + ")";
    }

    /**
     * Unlike the other translators, an unknown value returns null instead of an Undefined string.
     */
    public static String translateBondState(int status) {
        switch (status) {
            case BluetoothDevice.BOND_BONDED:
                return "BOND_BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BOND_BONDING";
            case BluetoothDevice.BOND_NONE:
                return "BOND_NONE";
        }

        return null;
    }

    public static String translateConnectState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
        }

        return "Undefined (" + state + ")";
    }

    // tags whose name contains "_B" have no buzzer
    public static boolean isBuzzerIncluded(String name){
        // For example "Tag_B2" returns false and "Tag_A2" returns true; a null name throws.
        if(name.indexOf("_B") > -1){
            return false;
        }
        else{
            return true;
        }
    }

    public static String getCurrentDateTime(){

        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();

        // Time counts months from zero, hence the +1; minutes are not zero-padded, so 9:05 prints
        // as "9:5".
        return (today.month + 1) + "/" + today.monthDay + "/" + today.year + " " + today.hour + ":" + today.minute;
    }

    public static void broadcastUpdate(final Context context, final String action)
    {
        Log.e(TAG, "DeviceUtilities broadcastUpdate");
        final Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Receivers must read the same fixed extra key names that these overloads use.
     */
    public static void broadcastUpdate(final Context context, final String action, String data)
    {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);
        context.sendBroadcast(intent);
    }

    public static void broadcastUpdate(final Context context, final String action, String data, int data2)
    {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", data2);
        context.sendBroadcast(intent);
    }

    public static void broadcastUpdate(final Context context, final String action, String data, int data2, String data3)
    {
        final Intent intent = new Intent(action);
        intent.putExtra("com.arditech.findmystuff.EXTRA_DATA", data);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_DATA", data2);
        intent.putExtra("com.arditech.findmystuff.EXTRA_ADDITIONAL_MORE_DATA", data3);
        context.sendBroadcast(intent);
    }
}
