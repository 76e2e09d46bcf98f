/*
 * Builds raw OBEX packets as byte arrays for pushing a file over Bluetooth, and reads a whole file
 * into memory. Every packet starts with a one-byte opcode and a two-byte big-endian total length
 * written through DataOutputStream, followed by headers tagged with the static header IDs. The
 * OBEX order is a connect packet, a put carrying name, type and size, one put per chunk of file
 * content with the final flag on the last chunk, then disconnect. okPacket and continuePacket
 * build the matching response codes. No instance state is kept, and the methods share only the
 * static constants.
 */
package com.zenrira.MMI.BTManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class BluetoothOppPacket {

	
    /**
     * Reads the whole file into one array sized from file.length(). A file over Integer.MAX_VALUE
     * bytes has its size cut by the int cast.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // Get the size of the file
            long length = file.length();

            // Create the byte array to hold the data
            byte[] bytes = new byte[(int)length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may fill only part of what is asked, so the loop advances offset until the
            // array is full. If read returns -1 at end of stream, the loop stops early and the
            // check below throws.
            while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }

            return bytes;
        } finally {
            // Close the input stream, also when the read failed
            is.close();
        }
    }
    
    static byte MAX_BUFF_SIZE;
    static byte MAX_FILE_NAME;
    static byte obex_conn = (byte)0x80; //init connection to server from client
    static byte obex_disconn = (byte)0x81; //send disconn command to server from client
    static byte obex_put = 0x02; //send file content to client
    static byte obex_put_final_bit = (byte)0x82; //final bit send file content to client
    static byte obex_continue = (byte)0x90; //continue sending command packet
    static byte obex_ok = (byte)0xA0; //confirm operation sucessfull
    static byte obex_unknown = (byte)0xC0; //confirm connection operation cannot launch
    /**
     * 2048 fits in a short and is written big-endian as 0x08 0x00 by connectPacket.
     */
    static short MAX_PKT_SIZE = 2048; //max packet size
    static byte obex_version = 0x10; //version obex 1.0
    static byte obex_conn_flags = 0x00;
    /**
     * Under the OBEX header encoding, an ID with top bits 00 is null-terminated UTF-16 text with a
     * two-byte length, and top bits 01, as in 0x42, 0x48 and 0x49, mean a byte sequence with a
     * length.
     */
    static byte obex_name = 0x01; //file name
    /**
     * Top bits 11 mark a fixed 4-byte value, so this header carries no length field.
     */
    static byte obex_length = (byte)0xC3;//file size
    static byte obex_mine_type = 0x42; //file type
    static byte obex_body = 0x48;
    static byte obex_end_body = 0x49;

    
    
    /**
     * Builds the 3-byte response 0xA0 0x00 0x03: the opcode, then the big-endian length 3, with no
     * headers.
     */
    public byte[] okPacket(){
    	byte[] packet = new byte[3];
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	byte[] opcode = new byte[1]; //opcode is the first byte
    		opcode[0]= obex_ok;
    	System.arraycopy(opcode, 0, packet, 0, 1);
    		
    	// Writes into a ByteArrayOutputStream do not fail in practice; the catch only satisfies
    	// the checked IOException.
    	try {
    		dos.writeShort(3);
    		dos.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	byte[] packet_legth = baos.toByteArray();
    	System.arraycopy(packet_legth, 0, packet, 1, 2);
    	
    	return packet;
    }
    
    /**
     * Same layout as okPacket with opcode 0x90, giving 0x90 0x00 0x03.
     */
    public byte[] continuePacket(){
    	byte[] packet = new byte[3];
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	byte[] opcode = new byte[1]; //opcode is the first byte
    	opcode[0]= obex_continue;
    	System.arraycopy(opcode, 0, packet, 0, 1);
    		
    	try {
    		dos.writeShort(3);
    		dos.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	byte[] packet_legth = baos.toByteArray();
    	System.arraycopy(packet_legth, 0, packet, 1, 2);
    	
    	return packet;
    }
    
    public byte[] putFileHeaderPacket(final String fileName, final String mineType, boolean isFinal_bit, int packetContentLength, int fileSize) throws UnsupportedEncodingException
    {
    	final char[] ch = {0x00};
    	ByteArrayOutputStream mineBaos = new ByteArrayOutputStream();
    	// The type is written as ASCII with a trailing zero byte, so "text/plain" gives 11 bytes.
    	OutputStreamWriter osw = new OutputStreamWriter(mineBaos, "US-ASCII");
    	try {
			osw.write(mineType);
			osw.write(ch);
			osw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	int mineSize = mineBaos.toByteArray().length;
    	
    	ByteArrayOutputStream nameBaos = new ByteArrayOutputStream();
    	// The name is written as UTF-16 big-endian with a two-byte zero terminator, so "a.txt"
    	// gives 6 chars times 2, which is 12 bytes.
    	osw = new OutputStreamWriter(nameBaos, "UTF-16BE");
    	try {
			osw.write(fileName);
			osw.write(ch);
			osw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	int fileNameofilesize = nameBaos.toByteArray().length;
    	
    	// The 14 fixed bytes are the opcode and length (3), the type ID and length (3), the length
    	// ID and 4-byte size (5), and the name ID and length (3). With the examples above, 14 + 11
    	// + 12 = 37.
    	int totalSizeofPacket = 14 + mineSize + fileNameofilesize;
    	byte[] packet = new byte[totalSizeofPacket];
    	
    	ByteArrayOutputStream baos;
    	DataOutputStream dos;
    	if(isFinal_bit)
    	{
    		System.arraycopy(new byte[] { obex_put_final_bit }, 0, packet, 0, 1);
    		baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Here the written length also counts packetContentLength, while the array keeps the
            // header-only size computed above.
            totalSizeofPacket = 14 + packetContentLength + mineSize + fileNameofilesize;
            try {
            	dos.writeShort(totalSizeofPacket);
            	dos.flush();
            } catch (IOException e) {
            	e.printStackTrace();
            }
    		byte[] packet_legth = baos.toByteArray();
    		System.arraycopy(packet_legth, 0, packet, 1, 2);
    	}
    	else
    	{
    		System.arraycopy(new byte[] { obex_put }, 0, packet, 0, 1);
    		baos = new ByteArrayOutputStream();
          dos = new DataOutputStream(baos);
          try {
             dos.writeShort(totalSizeofPacket);
             dos.flush();
    		} catch (IOException e) {
             e.printStackTrace();
    		}
    		byte[] packet_legth = baos.toByteArray();
    		System.arraycopy(packet_legth, 0, packet, 1, 2);
    	}
    	
    	// The type header ID goes at offset 3, its length 3 + mineSize goes at 4-5 (14 for
    	// "text/plain"), and the type bytes start at 6.
    	System.arraycopy(new byte[] { obex_mine_type }, 0, packet, 3, 1);
    	baos = new ByteArrayOutputStream();
    	dos = new DataOutputStream(baos);
    	try {
             dos.writeShort(3 + mineSize);
             dos.flush();
    	} catch (IOException e) {
             e.printStackTrace();
    	}
    	byte[] packet_legth = baos.toByteArray();
    	System.arraycopy(packet_legth, 0, packet, 4, 2);
    	System.arraycopy(mineBaos.toByteArray(), 0, packet, 6, mineSize);
    	
    	baos = new ByteArrayOutputStream();
    	dos = new DataOutputStream(baos);
    	try {
             dos.writeInt(fileSize);
             dos.flush();
    	} catch (IOException e) {
             e.printStackTrace();
    	}
    	// The length header follows the type bytes, at offset 17 in the example, with the 4-byte
    	// big-endian fileSize at 18-21.
    	System.arraycopy(new byte[] { obex_length }, 0, packet, 6 + mineSize, 1);
    	System.arraycopy(baos.toByteArray(), 0, packet, 7 + mineSize, 4);
    	
    	baos = new ByteArrayOutputStream();
    	dos = new DataOutputStream(baos);
    	try {
             dos.writeShort(3 + fileNameofilesize);
             dos.flush();
    	} catch (IOException e) {
             e.printStackTrace();
    	}
    	// The name header ID goes at 22 in the example, its length 3 + 12 = 15 at 23-24, and the
    	// name bytes at 25-36, filling all 37 bytes.
    	System.arraycopy(new byte[] { obex_name }, 0, packet, 11 + mineSize, 1);
    	System.arraycopy(baos.toByteArray(), 0, packet, 12 + mineSize, 2);
    	System.arraycopy(nameBaos.toByteArray(), 0, packet, 14 + mineSize, fileNameofilesize);
    	
    	return packet;
    }
    /**
     * Produces 0x80 0x00 0x07 0x10 0x00 0x08 0x00: the opcode, length 7, version, flags, then the
     * maximum packet size taken from MAX_PKT_SIZE.
     */
    public byte[] connectPacket(short maxPktSize){
    	byte[] packet = new byte[7];
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	byte[] opcode = new byte[1]; //opcode is the first byte
    	opcode[0]= obex_conn;
    	System.arraycopy(opcode, 0, packet, 0, 1);
    		
    	try {
    		dos.writeShort(7);
    		dos.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	byte[] packet_legth = baos.toByteArray();
    	System.arraycopy(packet_legth, 0, packet, 1, 2);
    	System.arraycopy(new byte[] { obex_version }, 0, packet, 3, 1);
    	System.arraycopy(new byte[] { obex_conn_flags }, 0, packet, 4, 1);
    	baos = new ByteArrayOutputStream();
    	dos = new DataOutputStream(baos);
    	try {
    		dos.writeShort(MAX_PKT_SIZE);
    		dos.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	System.arraycopy(baos.toByteArray(), 0, packet, 5, 2);
    	
    	return packet;
    }
    
    /**
     * Same 3-byte layout as okPacket with opcode 0x81, giving 0x81 0x00 0x03.
     */
    public byte[] disconnectPacket(){
    	byte[] packet = new byte[3];
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	byte[] opcode = new byte[1]; //opcode is the first byte
    	opcode[0]= obex_disconn;
    	System.arraycopy(opcode, 0, packet, 0, 1);
    		
    	try {
    		dos.writeShort(3);
    		dos.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	byte[] packet_legth = baos.toByteArray();
    	System.arraycopy(packet_legth, 0, packet, 1, 2);
    	
    	return packet;
    }
    /**
     * Wraps the first contentLength bytes of fileBuffer in a put packet with one body header.
     * fileBuffer must hold at least contentLength bytes, or the copy throws
     * IndexOutOfBoundsException. For 100 bytes the packet is 106 bytes long, its total length
     * field is 106 and its body header length is 103.
     */
    public byte[] putPartOfFileToPacket(final byte[] fileBuffer, int contentLength, boolean isFinal) 
    {
    	 byte[] packet = new byte[6 + contentLength];
		 
	     // The last chunk uses the final-bit put opcode and the end-of-body header, which tell the
	     // receiver the object is complete. Earlier chunks use plain put and body.
	     if(isFinal)
	     {
		     //send final bit
	    	 System.arraycopy(new byte[] { obex_put_final_bit }, 0, packet, 0, 1);
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 try {
			   // writeShort keeps only the low 16 bits, so a contentLength above 65529 wraps the
			   // length field.
			   dos.writeShort(6 + contentLength);
			   dos.flush();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 byte[] packet_legth = baos.toByteArray();
			 System.arraycopy(packet_legth, 0, packet, 1, 2);
			 System.arraycopy(new byte[] { obex_end_body }, 0, packet, 3, 1);
			 baos = new ByteArrayOutputStream();
			 dos = new DataOutputStream(baos);
			 try {
				 dos.writeShort(3 + contentLength);
				 dos.flush();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 System.arraycopy(baos.toByteArray(), 0, packet, 4, 2);
	     }
	     else
	     {
			 //send byte
	    	 System.arraycopy(new byte[] { obex_put }, 0, packet, 0, 1);
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);	
			 try {
				 dos.writeShort(6 + contentLength);
				 dos.flush();
			} catch (IOException e) {
				 e.printStackTrace();
			}
			byte[] packet_legth = baos.toByteArray();
			System.arraycopy(packet_legth, 0, packet, 1, 2);
			System.arraycopy(new byte[] { obex_body }, 0, packet, 3, 1);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			try {
				 dos.writeShort(3 + contentLength);
				 dos.flush();
			} catch (IOException e) {
				 e.printStackTrace();
			}
			System.arraycopy(baos.toByteArray(), 0, packet, 4, 2);
	     }
		  
	     // The payload starts after the 3-byte packet prefix and the 3-byte body header.
	     System.arraycopy(fileBuffer, 0, packet, 6, contentLength);
	     
	     return packet;
    }
   
	/**
	 * Failure kinds covering timeout, connect and disconnect responses and file size; the names
	 * are used as they stand.
	 */
	public enum OPP_PACKET_ERROR{
		OPP_PACKET_ERROR_TIMEOUT,
		OPP_PACKET_ERROR_CONNECT_RESPONSE_ERROR,
		OPP_PACKET_ERROR_CONNECT_REFULE,
		OPP_PACKET_ERROR_CONNECT_CANCELLING,
		OPP_PACKET_ERROR_DISCONNECT_REFULE,
		OPP_PACKET_ERROR_FILESIZE_TO_LARGE
	}
}
