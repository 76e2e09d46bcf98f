/*
 * Holds one contact's id, display name, phone-number map and ordering value, and turns it into
 * vCard 2.1 text. Map keys are phone type codes stored as decimal strings; each key is parsed and
 * matched against the Android phone type constants to pick the TEL property. genateVCardString
 * builds one card listing every number, and genateFile writes that card to private app storage.
 * genateMultiFile and genateVCardByteList instead build one single-number card per map entry, as
 * files or as byte arrays. The file methods use the activity in DeviceManager.currentActivity as
 * their Context, so it must be set before they run.
 */
package com.zenrira.MMI.ContactShare.module;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Contact {
	
		private String id;
		private String name;
		/**
		 * Keys are phone type codes as decimal strings, and values are the numbers. A non-numeric
		 * key makes Integer.parseInt throw NumberFormatException in every generator.
		 */
		private Map<String, String> phoneNoMap;
		/**
		 * Only stored and returned here; no method in this class reads it.
		 */
		private int ordering;

		public int getOrdering() {
			return ordering;
		}

		public void setOrdering(int ordering) {
			this.ordering = ordering;
		}

		/**
		 * The map is kept as passed, so later changes by the caller appear in the generated cards.
		 */
		public Contact(String id, String name, Map<String, String> phoneMap) {
			this.name = name;
			this.phoneNoMap = phoneMap;
			this.id = id;
		}

		public String getContactId(){
			return id;
		}
		public String getName() {
			return name;
		}

		public Map<String, String> getPhoneListMap() {
			return phoneNoMap;
		}
	
		/**
		 * Opens id.vcf in private mode, which replaces any earlier file of that name, then writes
		 * the full card in the platform default charset. If opening or writing throws, the trace
		 * is printed and null is returned.
		 */
		public File genateFile(){
			File vCard = null;
			try {
				FileOutputStream mFileOutputStream;
				mFileOutputStream = DeviceManager.currentActivity.openFileOutput(id+".vcf", Context.MODE_PRIVATE);
				mFileOutputStream.write(genateVCardString().getBytes());
				vCard = DeviceManager.currentActivity.getFileStreamPath(id+".vcf");
				mFileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return vCard;
		}
		/**
		 * Each entry gets its own file named id_count.vcf, with count starting at 0 in map
		 * iteration order. For example, two numbers give id_0.vcf and id_1.vcf. An I/O error ends
		 * the loop and returns the files written so far.
		 */
		public ArrayList<File> genateMultiFile(){
			ArrayList<File> vCardFiles = new ArrayList<File>();
			try {
				FileOutputStream mFileOutputStream;
				int count = 0;
				for (Map.Entry<String,String> entry : phoneNoMap.entrySet()) {
				    System.out.println(entry.getKey() + " = "
				                       + entry.getValue());
					String VCARD_DATA = "";
					VCARD_DATA +="BEGIN:VCARD\n";
					VCARD_DATA +="VERSION:2.1\n";
					
					VCARD_DATA +="FN:"+name+"\n";
					// TYPE_OTHER gets the same HOME VOICE line as TYPE_HOME, and any unlisted code
					// gets a plain TEL;VOICE line.
					int phoneType = Integer.parseInt(entry.getKey());
					switch (phoneType) {

					case Phone.TYPE_WORK:
						VCARD_DATA +="TEL;WORK;VOICE:"+entry.getValue()+"\n";;
						
						break;

					case Phone.TYPE_HOME:
						VCARD_DATA += "TEL;HOME;VOICE:"+entry.getValue()+"\n";;
	
						break;

					case Phone.TYPE_MOBILE:
						VCARD_DATA += "TEL;CELL:"+entry.getValue()+"\n";;
						break;

					case Phone.TYPE_FAX_HOME:
						VCARD_DATA += "TEL;HOME;FAX:"+entry.getValue()+"\n";;
						
						break;

					case Phone.TYPE_OTHER:
						VCARD_DATA +="TEL;HOME;VOICE:"+entry.getValue()+"\n";

						break;

					default:
						VCARD_DATA +="TEL;VOICE:"+entry.getValue()+"\n";
						break;
					}
					VCARD_DATA += "END:VCARD\n";
					mFileOutputStream = DeviceManager.currentActivity.openFileOutput(id+"_"+count+".vcf", Context.MODE_PRIVATE);
					mFileOutputStream.write(VCARD_DATA.getBytes());
					File vCard = DeviceManager.currentActivity.getFileStreamPath(id+"_"+count+".vcf");
					mFileOutputStream.close();
					vCardFiles.add(vCard);
					count++;
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return vCardFiles;
		}
		
		/**
		 * Builds the same per-entry cards as genateMultiFile, but keeps them in memory. An empty
		 * map yields an empty list.
		 */
		public ArrayList<byte[]> genateVCardByteList() {
			ArrayList<byte[]> vCardByteDatas = new ArrayList<byte[]>();
			for (Map.Entry<String,String> entry : phoneNoMap.entrySet()) {
			    System.out.println(entry.getKey() + " = "
			                       + entry.getValue());
				String VCARD_DATA = "";
				VCARD_DATA +="BEGIN:VCARD\n";
				VCARD_DATA +="VERSION:2.1\n";
				
				VCARD_DATA +="FN:"+name+"\n";
				int phoneType = Integer.parseInt(entry.getKey());
				
				switch (phoneType) {

				case Phone.TYPE_WORK:
					VCARD_DATA +="TEL;WORK;VOICE:"+entry.getValue()+"\n";;
					
					break;

				case Phone.TYPE_HOME:
					VCARD_DATA += "TEL;HOME;VOICE:"+entry.getValue()+"\n";;
				

					break;

				case Phone.TYPE_MOBILE:
					VCARD_DATA += "TEL;CELL:"+entry.getValue()+"\n";;
					break;

				case Phone.TYPE_FAX_HOME:
					VCARD_DATA += "TEL;HOME;FAX:"+entry.getValue()+"\n";;
					
					break;

				case Phone.TYPE_OTHER:
					VCARD_DATA +="TEL;HOME;VOICE:"+entry.getValue()+"\n";

					break;

				default:
					VCARD_DATA +="TEL;VOICE:"+entry.getValue()+"\n";
					break;
				}
				VCARD_DATA +="END:VCARD\n";
				
				byte[] vcardAsByteArray = VCARD_DATA.getBytes();
				vCardByteDatas.add(vcardAsByteArray);
			}
			
			return vCardByteDatas;	
		}
		
		
		/**
		 * Builds one card with an FN line and one TEL line per entry, in map iteration order. An
		 * empty map gives a card with only the BEGIN, VERSION, FN and END lines.
		 */
		public String genateVCardString(){
			String VCARD_DATA = "";
			VCARD_DATA +="BEGIN:VCARD\n";
			VCARD_DATA +="VERSION:2.1\n";
			
			VCARD_DATA +="FN:"+name+"\n";
			for (Map.Entry<String,String> entry : phoneNoMap.entrySet()) {
			    System.out.println(entry.getKey() + " = "
			                       + entry.getValue());

				int phoneType = Integer.parseInt(entry.getKey());
				
				switch (phoneType) {

				case Phone.TYPE_WORK:
					VCARD_DATA +="TEL;WORK;VOICE:"+entry.getValue()+"\n";;
					
					break;

				case Phone.TYPE_HOME:
					VCARD_DATA += "TEL;HOME;VOICE:"+entry.getValue()+"\n";;
				

					break;

				case Phone.TYPE_MOBILE:
					VCARD_DATA += "TEL;CELL:"+entry.getValue()+"\n";;
					break;

				case Phone.TYPE_FAX_HOME:
					VCARD_DATA += "TEL;HOME;FAX:"+entry.getValue()+"\n";;
					
					break;

				case Phone.TYPE_OTHER:
					VCARD_DATA +="TEL;HOME;VOICE:"+entry.getValue()+"\n";

					break;

				default:
					VCARD_DATA +="TEL;VOICE:"+entry.getValue()+"\n";
					break;
				}
			}
			VCARD_DATA +="END:VCARD\n";	
			return VCARD_DATA;
		}
}
