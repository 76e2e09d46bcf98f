/*
 * Lets the user pick which of the device's contact phone numbers to keep, then writes that pick
 * back into the shared DeviceManager.contactList. onCreate shows a progress dialog, checks the
 * contacts permission and, after a delay, wires the save, clear-all and select-all buttons.
 * loadContacts reads the contacts on a worker thread, builds the per-letter jump table and posts
 * back to the main thread, where it creates the adapter, hooks up the letter bar and dismisses the
 * dialog. The adapter keeps its own selected list, builds one ContactLayout row per contact and
 * updates the "(selected/total)" counter whenever a checkbox changes or a bulk action runs.
 */
package com.zenrira.MMI.ContactShare;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrira.MMI.ContactShare.module.CharacterSelectionBar;
import com.zenrira.MMI.ContactShare.module.Contact;
import com.zenrira.MMI.ContactShare.module.DeviceManager;
import com.zenrira.MMI.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the selection state in the adapter until Save copies it out. The action buttons must not
 * be pressed before the worker thread has posted the adapter, because they call
 * mAddressBookAdapter directly.
 */
public class AddressBookEditActivity extends Activity {

    static int phoneTextBoxHeight;
    static int contactTextHeight;
    private AddressBookAdapter mAddressBookAdapter;
    private ProgressDialog dialog;
    private TextView mAddressBookText;
    private ListView contactListView;
    /**
     * Counts all phone numbers kept from the loaded contacts, with at most one per phone type per
     * contact. It is summed on the loading thread and shown as the denominator of the counter
     * text.
     */
    private int totalphoneNumCount;

    /**
     * Holds list positions for the letter bar. Slots 0 to 25 are 'a' to 'z' and slot 26 is for
     * names that do not start with a letter. A letter with no contacts gets the position of the
     * nearest earlier letter that has one, or 0.
     */
    private int[] characterSortingListViewIndex = new int[27];

    // padding value
    final int CONTACT_TEXT_BUTTOM_PADDING = 0;
    final int CONTACT_TEXT_LEFT_PADDING = 10;
    final int CONTACT_TEXT_RIGHT_PADDING = 0;
    final int CONTACT_TEXT_TOP_PADDING = 10;
    final int TICKBOX_BUTTOM_PADDING = 0;
    final int TICKBOX_LEFT_PADDING = 10;
    final int TICKBOX_RIGHT_PADDING = 0;
    final int TICKBOX_TOP_PADDING = 0;
    final int TEL_TEXT_BUTTOM_PADDING = 0;
    final int TEL_TEXT_LEFT_PADDING = 10;
    final int TEL_TEXT_RIGHT_PADDING = 0;
    final int TEL_TEXT_TOP_PADDING = 0;
    final int TEL_TEXT_SIZE = 22;

    /**
     * This is the request code passed to requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int ACCESS_READ_CONTACTS = 1;
    /**
     * Created on the main thread in field initialisation, so every runnable posted to it runs on
     * the UI thread, including ones posted from the loading thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager.currentActivity = this;
        setContentView(R.layout.contactshare_contacts_edit);

        // retrieve the string
        String tempString = getString(R.string.loading_contacts);

        // The dialog is indeterminate and stays up until the adapter has been attached at the end
        // of loadContacts.
        dialog = ProgressDialog.show(this, "", getString(R.string.loading_contacts), true);
        // custom loading view
        if (tempString.length() == 0) {
            dialog.setContentView(R.layout.contactshare_loader);
        }

        checkPermission();

        // Button wiring is delayed by 1000 ms. Each handler uses mAddressBookAdapter, which stays
        // null until the loading thread's result has been posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Button mButton = (Button) findViewById(R.id.edit_button_save);
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a new list from the adapter's selection, so later adapter edits
                        // do not change DeviceManager.contactList through the same list object.
                        ArrayList<Contact> selectedContactList = new ArrayList<>(mAddressBookAdapter.getSelectedContactList());
                        // Empties the previous list object, which affects any other holder of that
                        // reference, before the field is pointed at the new selection.
                        DeviceManager.contactList.clear();
                        DeviceManager.contactList = selectedContactList;
                        finish();
                    }
                });

                Button mButton_1 = (Button) findViewById(R.id.edit_button_clear_all);
                mButton_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAddressBookAdapter.cleanAllSelectedItem();
                    }
                });

                Button mButton_2 = (Button) findViewById(R.id.edit_button_select_all);
                mButton_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAddressBookAdapter.selectAllItem();
                    }
                });
            }
        }, 1000);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request or an empty result array (for example a cancelled dialog) closes the
        // activity whatever the request code. A grant only loads contacts for
        // ACCESS_READ_CONTACTS.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case ACCESS_READ_CONTACTS:
                    loadContacts();
                    break;
            }
        } else {
            finish();
        }
    }

    private void checkPermission() {
        // Below Android M the permission is granted at install time, so contacts load straight
        // away. From M on, loading waits for the runtime grant callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, ACCESS_READ_CONTACTS);
            } else {
                // Load Contacts
                loadContacts();
            }
        } else {
            loadContacts();
        }
    }

    /**
     * The contact list is built on a background thread and handed to the UI thread through
     * handler.post. The cursor work never blocks the UI, but the adapter and letter bar only exist
     * after that post has run.
     */
    private void loadContacts() {
        final ArrayList<Contact> contactListArray = new ArrayList<>();

        // Load Contacts
        Thread loadContactsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int contactCount = 0;
                final ArrayList<String> characterTag = new ArrayList<>();

                String phoneNumber = null;

                String phoneNumberType = null;
                Map<String, String> contactInformation = null;

                // Query and loop for every contact
                mAddressBookText = (TextView) findViewById(R.id.edit_address_book_text);
                contactListView = (ListView) findViewById(R.id.edit_contact_listview);
                // Sorting by display name ignoring case, ascending, puts the rows in the
                // alphabetical order that the letter-index scan below depends on.
                Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // This counter counts every contact row, including ones later dropped for
                        // having no number. The ordering values given to kept contacts can
                        // therefore have gaps, for example 1, 2, 4.
                        contactCount++;
                        contactInformation = new HashMap<>();

                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Only contacts flagged as having a phone number get the second query over
                        // their phone rows.
                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                            while (pCur.moveToNext()) {
                                phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumberType = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                                // one number per phone type, keyed by the type code
                                contactInformation.put(phoneNumberType, phoneNumber);
                            }
                            pCur.close();
                        }

                        // Contacts without any number are left out of the list and of
                        // characterTag, so characterTag stays index-aligned with contactListArray.
                        if (contactInformation.size() != 0) {
                            Contact contact = new Contact(contactId, name, contactInformation);
                            contact.setOrdering(contactCount);
                            contactListArray.add(contact);
                            characterTag.add(name.substring(0, 1));
                        }
                        totalphoneNumCount += contactInformation.size();
                    }
                }
                cursor.close();

                // Make sure the array is working properly
                if (contactListArray.size() == 0) {
                    Map<String, String> tempMap = new HashMap<>();
                    contactListArray.add(new Contact("0", getString(R.string.no_contact_in_address_book), tempMap));
                }

                // Initialize Character Section Index; a letter with no contact keeps the previous position
                int previousCharacter = 97;
                int upperCasePreviousCharacter = 65;
                int tempMaxIndex = 0;
                for (int i = 0; i < 26; i++, previousCharacter = (char) ((int) previousCharacter + 1), upperCasePreviousCharacter = (char) ((int) upperCasePreviousCharacter + 1)) {
                    for (int j = tempMaxIndex; j < characterTag.size(); j++) {
                        if ((characterTag.get(j).charAt(0) == previousCharacter || characterTag.get(j).charAt(0) == upperCasePreviousCharacter)) {
                            tempMaxIndex = j;
                            break;
                        }
                    }
                    characterSortingListViewIndex[i] = tempMaxIndex;
                }

                // Other characters: first entry from there on not starting with a letter
                for (int j = tempMaxIndex; j < characterTag.size(); j++) {
                    char first = Character.toLowerCase(characterTag.get(j).charAt(0));
                    if (first < 'a' || first > 'z') {
                        characterSortingListViewIndex[26] = j;
                        break;
                    }
                }

                // Update Text View
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The adapter gets its own copy of the previously saved selection, so the
                        // shared list is unchanged until Save.
                        mAddressBookAdapter = new AddressBookAdapter(AddressBookEditActivity.this, contactListArray, new ArrayList<>(DeviceManager.contactList));
                        contactListView.setAdapter(mAddressBookAdapter);

                        CharacterSelectionBar mCharSelectBar = (CharacterSelectionBar) findViewById(R.id.edit_char_select_bar);
                        mCharSelectBar.setOnCharacterSectionListener(new CharacterSelectionBar.OnCharacterSectionListener() {

                            @Override
                            public void characterSelected(char c) {
                                // getNumericValue maps 'a' to 'z' (either case) to 10 to 35, so
                                // subtracting 10 gives the table slot. A non-alphanumeric
                                // character such as '#' returns -1 and jumps to slot 26.
                                int nextSelectedIndex = Character.getNumericValue(c);
                                if (nextSelectedIndex == -1) {
                                    contactListView.setSelection(characterSortingListViewIndex[26]);
                                } else {
                                    contactListView.setSelection(characterSortingListViewIndex[nextSelectedIndex - 10]);
                                }
                            }
                        });
                        // The dialog is dismissed only after the adapter and the letter listener
                        // are in place.
                        dialog.dismiss();
                    }
                });
            }
        });
        loadContactsThread.start();
    }

    /**
     * Shows one contact as a vertical list: a name row followed by one row per phone type, each
     * row with a type icon, the number and a checkbox. The adapter reuses an instance for
     * different contacts, so all content is rebuilt in updateDatail.
     */
    private class ContactLayout extends LinearLayout {
        private String contactID;
        private TextView nameView;
        /**
         * The same id is given to the icon in every phone row. The RIGHT_OF rule on the number
         * resolves within each row's own RelativeLayout.
         */
        private int ICON_VIEW_ID = 1;
        private Context mContext;
        private OnTelItemChickListener itemListener;
        /**
         * Holds the adapter's select-all flag and is used as the default checked state for every
         * checkbox built on the next updateDatail.
         */
        private boolean isCheckBoxSelected;

        public ContactLayout(Context context) {
            // set layout to vertical orientation
            super(context);
            mContext = context;
            this.setOrientation(LinearLayout.VERTICAL);

            // set properties to text view of contact name using new layout
            // params
            nameView = new TextView(mContext);
        }

        public void setAllCheckBoxSelected(boolean value) {
            isCheckBoxSelected = value;
        }

        /**
         * Clears the previous rows and re-adds the single reused name view. Each phone entry then
         * gets a new row, and its checkbox is set before the listener is attached. Because of that
         * order, restoring the checked state never reports a change to the adapter.
         */
        public void updateDatail(String name, final Map<String, String> contactInfoList, final String id, final OnTelItemChickListener l, final Map<String, String> selectItemList) {
            removeAllViews();
            itemListener = l;
            this.contactID = id;

            final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nameView.setText(name);
            nameView.setPadding(CONTACT_TEXT_LEFT_PADDING, CONTACT_TEXT_TOP_PADDING, CONTACT_TEXT_RIGHT_PADDING, CONTACT_TEXT_BUTTOM_PADDING);
            nameView.setTextColor(Color.BLACK);
            nameView.setTextSize(22);
            addView(nameView, nameParams);

            for (Map.Entry<String, String> pairs : contactInfoList.entrySet()) {
                RelativeLayout layout = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams telParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                telParams.addRule(RelativeLayout.CENTER_VERTICAL);

                // telephone number code
                telParams.addRule(RelativeLayout.RIGHT_OF, ICON_VIEW_ID);

                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iconParams.leftMargin = 10;
                iconParams.rightMargin = 10;

                final TextView telView = new TextView(mContext);
                ImageView iconView = new ImageView(mContext);

                telView.setTextSize(TEL_TEXT_SIZE);
                iconView.setId(ICON_VIEW_ID);

                // The map key is the phone type code stored as a string when the contacts were
                // read. Home and home fax use h_icon, mobile uses m_icon, and every other type
                // uses o_icon.
                switch (Integer.parseInt(pairs.getKey())) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.h_icon);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.o_icon);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.h_icon);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.m_icon);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.o_icon);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.o_icon);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.o_icon);
                        break;
                    default:
                        telView.setText(pairs.getValue());
                        iconView.setBackgroundResource(R.drawable.o_icon);
                        break;
                }

                telView.setPadding(TEL_TEXT_LEFT_PADDING, TEL_TEXT_TOP_PADDING, TEL_TEXT_RIGHT_PADDING, TEL_TEXT_BUTTOM_PADDING);
                telView.setTextColor(Color.BLACK);

                RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);
                checkBoxParams.rightMargin = 20;
                final CheckBox c = new CheckBox(mContext);

                // A box is checked if select-all is active or if this phone type is already in the
                // contact's selected map. Otherwise it starts unchecked.
                c.setChecked(isCheckBoxSelected);
                String tempSelectedItem = selectItemList.get(pairs.getKey());
                if(tempSelectedItem != null) {
                    c.setChecked(true);
                }

                c.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked_2) {
                        if (itemListener != null) {
                            // Reports the contact, the type key and the number of this row, so the
                            // adapter can update the selected copy of the contact by type.
                            itemListener.OnTelItemChick(contactID, pairs.getKey(), pairs.getValue(), isChecked_2);
                        }
                    }
                });

                layout.addView(telView, telParams);
                layout.addView(c, checkBoxParams);
                layout.addView(iconView, iconParams);
                addView(layout);
            }
        }
    }

    private interface OnTelItemChickListener {
        void OnTelItemChick(String contactID, String phoneType, String telNumber, boolean status);
    }

    /**
     * Backs the ListView with the full contact list and keeps a separate list of selected Contact
     * objects whose phone maps hold only the checked types. selectedPhoneNumberCount drives the
     * counter text and is kept up to date by the checkbox listener and the bulk actions.
     */
    private class AddressBookAdapter extends BaseAdapter {
        private ArrayList<Contact> itemList;
        private ArrayList<Contact> selectedItemList;
        private Map<Integer, Contact> sortingMap;
        private Context mContext;
        private int selectedPhoneNumberCount;
        private OnTelItemChickListener telItemlistener;
        private boolean isItemSelected;

        public AddressBookAdapter(Context context, ArrayList<Contact> itemList, ArrayList<Contact> selectedList) {
            this.itemList = itemList;
            mContext = context;
            this.selectedItemList = new ArrayList<>(selectedList);
            this.sortingMap = new HashMap<>();
            // The starting count is the number of phone entries across the selected contacts
            // passed in.
            countSelectPhoneNumber();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    TextView mTextView = (TextView) findViewById(R.id.edit_address_book_text);
                    mTextView.setText(getString(R.string.phone_book) + "(" + selectedPhoneNumberCount + "/" + totalphoneNumCount + ")");
                }
            });

            // On each checkbox change, the handler finds or creates the selected copy of the
            // contact, adds or removes the phone type, drops the first selected contact whose map
            // is now empty, and moves the count by one. For example, checking the mobile number of
            // an unselected contact creates a copy with just that type and raises the count by 1.
            // Unchecking it empties the map, the copy is removed and the count drops by 1.
            telItemlistener = new OnTelItemChickListener() {
                @Override
                public void OnTelItemChick(String contactID, String phoneType, String telNumber, boolean status) {
                    Contact contactObject = null;

                    for (int j = 0; j < selectedItemList.size(); j++) {

                        // Check whether this contact is already in the selected list

                        if (selectedItemList.get(j).getContactId().contentEquals(contactID)) {
                            contactObject = selectedItemList.get(j);
                            break;
                        }
                    }

                    if (contactObject == null) {
                        for (int j = 0; j < itemList.size(); j++) {
                            if (itemList.get(j).getContactId().contentEquals(contactID)) {
                                // A new contact gets an empty phone map, not the full one, so only
                                // the types the user checks end up in the selection.
                                contactObject = new Contact(itemList.get(j).getContactId(), itemList.get(j).getName(), new HashMap<String, String>());
                                contactObject.setOrdering(itemList.get(j).getOrdering());
                                selectedItemList.add(contactObject);
                                break;
                            }
                        }
                    }

                    if (status) {
                        // Adding only when the type is missing keeps an existing number if the
                        // same type is reported as checked again.
                        if (contactObject.getPhoneListMap().get(phoneType) == null) {
                            contactObject.getPhoneListMap().put(phoneType, telNumber);
                        }
                    } else {
                        contactObject.getPhoneListMap().remove(phoneType);
                    }

                    int deleteIndex = -1;

                    // Only the first empty contact is removed. A single change can empty at most
                    // the one contact it touched.
                    for (int i = 0; i < selectedItemList.size(); i++) {
                        if (selectedItemList.get(i).getPhoneListMap().size() == 0) {
                            deleteIndex = i;
                            break;
                        }
                    }

                    if (deleteIndex > -1) {
                        selectedItemList.remove(deleteIndex);
                    }

                    if (status) {
                        selectedPhoneNumberCount++;
                    } else {
                        selectedPhoneNumberCount--;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView mTextView = (TextView) findViewById(R.id.edit_address_book_text);
                            mTextView.setText(getString(R.string.phone_book) + "(" + selectedPhoneNumberCount + "/" + totalphoneNumCount + ")");
                        }
                    });
                }
            };
        }

        public void cleanAllSelectedItem() {
            // Resetting the select-all flag and clearing the list before notifyDataSetChanged
            // makes every rebuilt row come up unchecked.
            isItemSelected = false;
            selectedItemList.clear();
            notifyDataSetChanged();
            selectedPhoneNumberCount = 0;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    TextView mTextView = (TextView) findViewById(R.id.edit_address_book_text);
                    mTextView.setText(getString(R.string.phone_book) + "(" + selectedPhoneNumberCount + "/" + totalphoneNumCount + ")");
                }
            });
        }

        /**
         * Recomputes the count from scratch as the sum of the phone map sizes of the selected
         * contacts. For example, maps of sizes 2 and 1 give 3.
         */
        public void countSelectPhoneNumber() {
            selectedPhoneNumberCount = 0;
            for (int i = 0; i < selectedItemList.size(); i++) {
                selectedPhoneNumberCount += selectedItemList.get(i).getPhoneListMap().size();
            }
        }

        @Override
        public int getCount() {
            // return the actual items count
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            // get item by position
            return itemList.get(i);
        }

        public Contact getItemContact(int i) {
            return itemList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // get item ID for position
            return i;
        }

        /**
         * Returns the adapter's live list, not a copy. The Save handler makes the copy.
         */
        public ArrayList<Contact> getSelectedContactList() {
            return selectedItemList;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused and fully rebuilt by updateDatail, so no state from the
            // previous contact remains.
            if (view == null) {
                view = new ContactLayout(mContext);
            }
            ContactLayout oneContactLayout = (ContactLayout) view;
            oneContactLayout.setAllCheckBoxSelected(isItemSelected);
            Map<String, String> selectedItemContact = null;
            // Linear search by contact id for this row's selected phone map. When the contact is
            // not selected, an empty map is passed so that all its boxes follow the select-all
            // flag.
            for (int j = 0; j < selectedItemList.size(); j++) {
                if (selectedItemList.get(j).getContactId().contentEquals(itemList.get(i).getContactId())) {
                    selectedItemContact = selectedItemList.get(j).getPhoneListMap();
                    break;
                }
            }

            if (selectedItemContact == null) {
                selectedItemContact = new HashMap<>();
            }

            oneContactLayout.updateDatail(itemList.get(i).getName(), itemList.get(i).getPhoneListMap(), itemList.get(i).getContactId(), telItemlistener, selectedItemContact);
            return view;
        }

        public void selectAllItem() {
            // Isolate the 2 objects
            isItemSelected = true;
            // Clearing and then replacing the list, together with the flag, makes every row render
            // fully checked.
            selectedItemList.clear();

            ArrayList<Contact> tempList = new ArrayList<>();
            Map<String, String> tempMap;
            Contact tempContact;
            for (int i = 0; i < itemList.size(); i++) {
                // Each selected contact gets its own copy of the phone map, so checkbox edits
                // change the selection and never the maps of the source list.
                tempMap = new HashMap<>(itemList.get(i).getPhoneListMap());
                tempContact = new Contact(itemList.get(i).getContactId(), itemList.get(i).getName(), tempMap);
                tempContact.setOrdering(itemList.get(i).getOrdering());
                tempList.add(tempContact);
            }

            selectedItemList = tempList;
            notifyDataSetChanged();
            // The count is recomputed after the new list is in place, so it equals the total
            // number of phone entries in the full list.
            countSelectPhoneNumber();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    TextView mTextView = (TextView) findViewById(R.id.edit_address_book_text);
                    mTextView.setText(getString(R.string.phone_book) + "(" + selectedPhoneNumberCount + "/" + totalphoneNumCount + ")");
                }
            });
        }
    }
}
