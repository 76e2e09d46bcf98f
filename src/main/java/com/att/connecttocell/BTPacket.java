/*
 * Builds and parses the byte messages exchanged with the base, using little-endian byte order for
 * every two-byte field. Each static builder fills a fresh BTPacket and concatenates its fields
 * into one array. The array starts with a 6-byte header: a 1-byte source, a 1-byte destination, a
 * 2-byte message id and a 2-byte total length, and any payload follows it. parse reads the id from
 * bytes 2–3 and decodes fields at fixed offsets only for the call-log count and call-log
 * confirmations. For any other id it fills only msg_id. The nested classes hold the constant codes
 * written into these fields.
 */
package com.att.connecttocell;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Message packet exchanged with the DECT base
 */
public class BTPacket {
    /* General definition*/
    class BOOL
    {
        static final byte FALSE = (byte)0x0000;
        static final byte TRUE = (byte)0x0001;
    }
    
    /**
     * Ids are numbered from 1 upward, and TOTAL_NUM_OF_BTAPPS_MSG is one past the last one.
     */
    class MESSAGE_ID
    {
        static final short BTAPPS_VERSION_REQ = (short)0x0001;
        static final short BTAPPS_VERSION_CFM = (short)0x0002;
        static final short BTAPPS_PATCH_REQ = (short)0x0003;
        static final short BTAPPS_PATCH_CFM = (short)0x0004;
        static final short BTAPPS_PATCH_IND = (short)0x0005;
        static final short BTAPPS_PATCH_RES = (short)0x0006;
        static final short BTAPPS_PATCH_FINISH_IND = (short)0x0007;

        static final short BTAPPS_GET_CALL_LOG_COUNT_REQ = (short)0x0008;
        static final short BTAPPS_GET_CALL_LOG_COUNT_CFM = (short)0x0009;
        static final short BTAPPS_GET_CALL_LOG_REQ = (short)0x000A;
        static final short BTAPPS_GET_CALL_LOG_CFM = (short)0x000B;
        
        static final short BTAPPS_OUTSTANDING_ALERT_IND = (short)0x000C;
        static final short BTAPPS_NEW_ALERT_IND = (short)0x000D;

        static final short BTAPPS_GET_BASE_STATUS_REQ    = (short)0x000E;
        static final short BTAPPS_GET_BASE_STATUS_CFM    = (short)0x000F;
        static final short TOTAL_NUM_OF_BTAPPS_MSG = (short)0x0010;
    }
    
    class SERVICE_TYPE{
        static final byte EMAIL = (byte)0x01;
        static final byte GMAIL = (byte)0x02;
        static final byte HOTMAIL = (byte)0x03;
        static final byte YAHOO_MAIL = (byte)0x04;
        static final byte AOL_MAIL = (byte)0x05;

        static final byte SMS = (byte)0x06;
        static final byte CALENDAR = (byte)0x07;
        static final byte BATTERY_LEVEL = (byte)0x08;
        static final byte WHATSAPP = (byte)0x09;
        static final byte FACEBOOK = (byte)0x0A;
        static final byte LINE = (byte)0x0B;
        static final byte TWITTER = (byte)0x0C;
        static final byte INSTAGRAM = (byte)0x0D;
    }


    /**
     * These values are written as the src and dest bytes, and every builder here sends from BTAPPS
     * to DECT_BASE.
     */
    class DIR
    {
        static final byte BTAPPS = (byte)0x01;
        static final byte DECT_BASE = (byte)0x02;
    }

    class FAIL_REASON
    {
        static final byte OK = (byte)0x0000;
        static final byte INVALID_IDX = (byte)0x0001;
        static final byte BUSY = (byte)0x0002;
    }

    /**
     * Sets the size of the model, version and patch buffers below.
     */
    static final int MAX_STRING_LEN = 32;

    byte src;
    byte dest;
    byte source;
    /**
     * parse leaves this at 0, which matches no MESSAGE_ID, when the input is too short to decode.
     */
    short msg_id;
    short len;
    byte service;
    byte result;

    byte model[] = new byte[MAX_STRING_LEN];
    byte sw_ver[]  = new byte[MAX_STRING_LEN];
    byte bt_patch_ver[] = new byte[MAX_STRING_LEN];

    short patch_size;
    byte md5[] = new byte[16];
    byte[] patch_data = new byte[MAX_STRING_LEN];
    short index;
    short block_id;
    byte status;

    short bt_phonebook_entries;
    short num_call_log;

    byte num_absence;
    short num_new_call;
    byte num_alerts;
    byte num_sms_alerts;
    byte num_email_alerts;
    byte num_gmail_alerts;
    byte num_yahoo_alerts;
    byte num_hotmail_alerts;
    byte num_whatsapp_alerts;
    byte num_aol_alerts;
    byte num_batt_alerts;
    byte num_calendar_alerts;
    byte num_twitter_alerts;
    byte num_facebook_alerts;
    byte num_line_alerts;
    
    /**
     * parse fills these decoded strings only for a call-log confirmation.
     */
    String pName;
    String ptime;
    String pcid;
    
    
    byte[] name = new byte[16];
    byte[] cid = new byte[17];
    byte[] datetime = new byte[4];
    /**
     * Holds 14 bytes, the length of the yyyyMMddHHmmss timestamp the notification builders put
     * here.
     */
    byte[] time = new byte[14];
    byte long_distance;
    byte name_absence;

    byte reason;

    static byte[] byteToByteArray(byte value) {
        byte[] bytes = new byte[1];
        bytes[0] = value;
        return bytes;
    }

    /**
     * Writes the low byte first, so 0x000A becomes {0x0A, 0x00}, the order parse reads back.
     */
    static byte[] shortToByteArray(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        return buffer.array();
 }
    static byte[] bigEndianToSmallEndian(byte[] value) {
        ByteBuffer buffer = ByteBuffer.allocate(value.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(value);
        return buffer.array();
    }
    /**
     * Builds a header-only version request, where len is 6 because the header is the whole
     * message.
     */
    static byte[] test() {
        BTPacket packet = new BTPacket();
        packet.src = DIR.BTAPPS;
        packet.dest = DIR.DECT_BASE;
        packet.msg_id = MESSAGE_ID.BTAPPS_VERSION_REQ;
        packet.len = (short) (1 + 1 + 2 + 2);
        return Bytes.concat(byteToByteArray(packet.src),
                byteToByteArray(packet.dest),
                shortToByteArray(packet.msg_id),
                shortToByteArray(packet.len)
                );
    }
    
    /**
     * Sends a header-only request whose confirmation parse decodes into num_call_log.
     */
    static byte[] getCallLogCount() {
        BTPacket packet = new BTPacket();
        packet.src = DIR.BTAPPS;
        packet.dest = DIR.DECT_BASE;
        packet.msg_id = MESSAGE_ID.BTAPPS_GET_CALL_LOG_COUNT_REQ;
        packet.len = (short) (1 + 1 + 2 + 2);
        return Bytes.concat(byteToByteArray(packet.src),
                byteToByteArray(packet.dest),
                shortToByteArray(packet.msg_id),
                shortToByteArray(packet.len)
                );
    }

    /**
     * The length is 8 because the 2-byte entry index follows the header, in the same
     * low-byte-first order.
     */
    static byte[] getCallLog(short index) {
        BTPacket packet = new BTPacket();
        packet.src = DIR.BTAPPS;
        packet.dest = DIR.DECT_BASE;
        packet.msg_id = MESSAGE_ID.BTAPPS_GET_CALL_LOG_REQ;
        packet.index = index;
        packet.len = (short) (1 + 1 + 2 + 2 + 2);
        return Bytes.concat(byteToByteArray(packet.src),
                byteToByteArray(packet.dest),
                shortToByteArray(packet.msg_id),
                shortToByteArray(packet.len),
                shortToByteArray(packet.index)
                );
    }
    /**
     * The length is 22: the 6-byte header plus 1 service byte, 1 alert-count byte and the 14-byte
     * timestamp. Sending an alert count of 0 is all that separates this from sendNotifaction.
     */
    static byte[] clearNotifaction(byte service) {
        BTPacket packet = new BTPacket();
        packet.src = DIR.BTAPPS;
        packet.dest = DIR.DECT_BASE;
        packet.msg_id = MESSAGE_ID.BTAPPS_NEW_ALERT_IND;
        packet.len = (short) (1 + 1 + 2 + 2 + 16);
        packet.service = service;
        packet.num_alerts = 0;
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // If encoding throws, time keeps its default 14 zero bytes, so the message still
            // matches len.
            packet.time = s.format(new Date()).getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Bytes.concat(byteToByteArray(packet.src),
                byteToByteArray(packet.dest),
                shortToByteArray(packet.msg_id),
                shortToByteArray(packet.len),
                byteToByteArray(packet.service),
                byteToByteArray(packet.num_alerts),
                packet.time
                );
    }
    /**
     * Same layout as clearNotifaction, but it reports one alert for the service.
     */
    static byte[] sendNotifaction(byte service) {
        BTPacket packet = new BTPacket();
        packet.src = DIR.BTAPPS;
        packet.dest = DIR.DECT_BASE;
        packet.msg_id = MESSAGE_ID.BTAPPS_NEW_ALERT_IND;
        packet.len = (short) (1 + 1 + 2 + 2 + 16);
        packet.service = service;
        packet.num_alerts = 1;
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            packet.time = s.format(new Date()).getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Bytes.concat(byteToByteArray(packet.src),
                byteToByteArray(packet.dest),
                shortToByteArray(packet.msg_id),
                shortToByteArray(packet.len),
                byteToByteArray(packet.service),
                byteToByteArray(packet.num_alerts),
                packet.time
                );
    }
    
    public static BTPacket parse(byte[] byteArray) {
        BTPacket packet = new BTPacket();
        // A null array or one shorter than the header returns an empty packet with msg_id 0.
        if(byteArray == null || byteArray.length < 4)
            return packet;
        packet.msg_id = Shorts.fromBytes(byteArray[3], byteArray[2]);
        // Rejects replies too short for the offsets read below: byte 8 for the count and byte 47
        // for a call-log entry.
        if((packet.msg_id == MESSAGE_ID.BTAPPS_GET_CALL_LOG_COUNT_CFM && byteArray.length < 9)
                || (packet.msg_id == MESSAGE_ID.BTAPPS_GET_CALL_LOG_CFM && byteArray.length < 48))
        {
            packet.msg_id = 0;
            return packet;
        }
        if(packet.msg_id == MESSAGE_ID.BTAPPS_GET_CALL_LOG_COUNT_CFM)
        {
            // The count is little-endian in bytes 7–8, so bytes 0x05, 0x00 give 5.
            packet.num_call_log = Shorts.fromBytes(byteArray[8], byteArray[7]);
        }
        else if(packet.msg_id == MESSAGE_ID.BTAPPS_GET_CALL_LOG_CFM)
        {
         // The name is the 16 bytes at 11–26, decoded with the platform charset. trim strips the
         // NUL or space padding, and an empty result becomes "NO NAME".
         packet.pName = new String(Arrays.copyOfRange(byteArray, 11, 27)).trim();
         if(packet.pName.length() == 0)
             packet.pName = "NO NAME";
         // Byte 27 holds how many digits the number has, and zero means there is none.
         if(byteArray[27] == 0)
         {
             packet.pcid = "NO NUMBER";
         }
         else
         {
             // The 16 bytes at 28–43 become 32 hex characters, two per byte. The result is cut to
             // the length in byte 27, masked to 0–255 and capped at 32. For example, a length of
             // 10 keeps the first 10 characters.
             packet.pcid = BTPacket.bytesToHex(Arrays.copyOfRange(byteArray, 28, 44));
             packet.pcid = packet.pcid.substring(0, Math.min(byteArray[27] & 0xff, packet.pcid.length()));
         }
         
        // Formats as byte45/byte44 followed by two-digit byte46:byte47. Bytes 3, 14, 9 and 5 give
        // "3/14 09:05". The bytes are signed, so values above 127 print as negative numbers.
        packet.ptime = String.valueOf(byteArray[45])+"/"+String.valueOf(byteArray[44])+" "+String.format("%02d", byteArray[46])+":"+String.format("%02d",byteArray[47]);
        }
        return packet;
    }
    
    
    /**
     * Each byte adds exactly two lowercase hex digits, so the output is twice the input length.
     */
    public static String bytesToHex(byte[] in) {
        String s = "";
        for (int i=0; i<in.length; i++)
        {
            // Adding 0x100 forces three digits, so substring(1) keeps a leading zero. For example,
            // 0x0A becomes "10a" and then "0a".
            s += Integer.toString( ( in[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return s;
    }
}
