/*
 * Exposes a React Native method that opens the system phone-number picker and resolves a
 * JavaScript promise with the chosen contact's name, id and phone numbers. pickContact stores the
 * promise and starts the picker. The activity result then comes into handleActivityResult, which
 * either rejects or passes the returned URI to fetchContactFromPhoneUri. That method reads the
 * picked row, fills any gaps through the small query helpers, and settles the promise. The promise
 * field is the only shared state, and both result paths set it back to null once they have settled
 * it.
 */
package com.altavan

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class ContactPickerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Request code for the picker launch; handleActivityResult only claims results that carry this
     * value.
     */
    private val PICK_CONTACT_REQUEST = 1001
    /**
     * Promise of the pick in progress, held between pickContact and the activity result.
     */
    private var promise: Promise? = null

    override fun getName(): String {
        return "ContactPicker"
    }

    /**
     * Returns true when the result belongs to this module, meaning the request code matches and a
     * promise is waiting. It returns false for anything else and leaves it untouched. A non-OK
     * result code or a null intent counts as a cancellation. On success, fetchContactFromPhoneUri
     * settles and clears the promise itself, so only the failure branches here set it to null.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == PICK_CONTACT_REQUEST && promise != null) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    val contactUri = data.data
                    if (contactUri != null) {
                        // fetchContactFromPhoneUri catches its own exceptions, so the catch below
                        // mostly covers reading data.data.
                        fetchContactFromPhoneUri(contactUri)
                    } else {
                        promise?.reject("ERROR", "No contact data retrieved")
                        promise = null
                    }
                } catch (e: Exception) {
                    promise?.reject("ERROR", e.message)
                    promise = null
                }
            } else {
                promise?.reject("CANCELLED", "User cancelled selection")
                promise = null
            }
            return true
        }
        return false
    }

    @ReactMethod
    fun pickContact(promise: Promise) {
        // Stored before the picker launches because the result arrives later through
        // handleActivityResult, not through this call. A pick still pending is settled first, so
        // its caller does not wait forever.
        this.promise?.reject("CANCELLED", "Replaced by a new pick")
        this.promise = promise
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "No current activity")
                return
            }
            
            // Associate this module with the activity
            if (activity is com.altavan.MainActivity) {
                activity.registerContactPickerModule(this)
            }
            
            val intent = Intent(Intent.ACTION_PICK)
            // Using the phone-item content type makes the picker return the URI of one phone data
            // row, not of a whole contact, which is the shape fetchContactFromPhoneUri reads.
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            
            activity.startActivityForResult(intent, PICK_CONTACT_REQUEST)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Builds the result in stages. First it reads number, type, contact id and name from the
     * picked row. It then looks up a missing name by contact id, and a missing contact id by the
     * row id in the URI. Next it collects every number of the contact and falls back to the picked
     * number. The promise is settled exactly once, and the finally block clears it.
     */
    private fun fetchContactFromPhoneUri(phoneUri: Uri) {
        try {
            val contentResolver: ContentResolver = reactApplicationContext.contentResolver
            
            var phone: String? = null
            // 0 stays the type when the column is absent, and getPhoneTypeLabel turns it into
            // "other".
            var phoneType: Int = 0
            var contactId: String? = null
            var displayName: String? = null
            
            contentResolver.query(
                phoneUri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                ),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val phoneTypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                    val contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    val displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    
                    // getColumnIndex gives -1 for a column the cursor lacks, so each field falls
                    // back to null or 0 instead of throwing.
                    phone = if (phoneNumberIndex >= 0) cursor.getString(phoneNumberIndex) else null
                    phoneType = if (phoneTypeIndex >= 0) cursor.getInt(phoneTypeIndex) else 0
                    contactId = if (contactIdIndex >= 0) cursor.getString(contactIdIndex) else null
                    displayName = if (displayNameIndex >= 0) cursor.getString(displayNameIndex) else null
                }
            }
            
            if (displayName.isNullOrEmpty() && !contactId.isNullOrEmpty()) {
                displayName = queryDisplayNameFromContactId(contentResolver, contactId!!)
            }
            
            // For a data URI such as .../data/42 the last segment is "42". That row id lets
            // queryContactIdFromDataId recover the contact when the picked row gave none.
            val phoneDataId = phoneUri.lastPathSegment
            if (contactId.isNullOrEmpty() && !phoneDataId.isNullOrEmpty()) {
                contactId = queryContactIdFromDataId(contentResolver, phoneDataId)
                if (!contactId.isNullOrEmpty() && displayName.isNullOrEmpty()) {
                    displayName = queryDisplayNameFromContactId(contentResolver, contactId!!)
                }
            }
            
            val phones: WritableArray = Arguments.createArray()
            // Without a contact id, phones stays empty and the two fallbacks below decide its
            // content.
            if (!contactId.isNullOrEmpty()) {
                queryAllPhonesForContact(contentResolver, contactId!!, phones)
            }
            
            // If the contact query found nothing or failed, the picked number alone is listed,
            // with the label of its own type.
            if (phones.size() == 0 && !phone.isNullOrEmpty()) {
                val phoneObj: WritableMap = Arguments.createMap()
                phoneObj.putString("number", phone)
                phoneObj.putString("type", getPhoneTypeLabel(phoneType))
                phones.pushMap(phoneObj)
            }
            
            // This is the last resort: NUMBER is read again straight from the URI. The type is
            // unknown at this point, so it is labelled "other".
            if (phone.isNullOrEmpty() && phones.size() == 0) {
                phone = queryPhoneNumberFromDataUri(contentResolver, phoneUri)
                if (!phone.isNullOrEmpty()) {
                    val phoneObj: WritableMap = Arguments.createMap()
                    phoneObj.putString("number", phone)
                    phoneObj.putString("type", "other")
                    phones.pushMap(phoneObj)
                }
            }
            
            val result: WritableMap = Arguments.createMap()
            result.putString("uri", phoneUri.toString())
            // Missing values become empty strings, so the JavaScript side always receives strings
            // for uri, name and id.
            result.putString("name", displayName ?: "")
            result.putString("id", contactId ?: "")
            // "phone" is the picked number; only when the picked row gave none is it the first
            // entry of phones.
            result.putString("phone", if (!phone.isNullOrEmpty()) phone else if (phones.size() > 0) phones.getMap(0)?.getString("number") ?: "" else "")
            result.putArray("phones", phones)
            
            promise?.resolve(result)
        } catch (e: Exception) {
            promise?.reject("ERROR", "Failed to get contact details: ${e.message}")
        } finally {
            promise = null
        }
    }

    /**
     * Only mobile, home and work get their own label; every other code, including 0 and custom
     * types, maps to "other".
     */
    private fun getPhoneTypeLabel(type: Int): String {
        return when (type) {
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "home"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "work"
            else -> "other"
        }
    }

    /**
     * Appends to the caller's array rather than returning a new one. The MIMETYPE filter keeps
     * only phone rows, since the Data table also holds other kinds of contact data. If a failure
     * happens partway, the entries appended so far remain.
     */
    private fun queryAllPhonesForContact(resolver: ContentResolver, contactId: String, phones: WritableArray) {
        try {
            val cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE
                ),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
                    ContactsContract.Data.MIMETYPE + " = ?",
                arrayOf(
                    contactId,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                ),
                null
            )
            cursor?.use {
                // The indexes are resolved once before the loop; a missing NUMBER column means no
                // row is appended at all.
                val phoneNumberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val phoneTypeIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                while (it.moveToNext()) {
                    if (phoneNumberIndex >= 0) {
                        val phoneObj: WritableMap = Arguments.createMap()
                        // A null number still produces an entry, with an empty string as its
                        // number.
                        phoneObj.putString("number", it.getString(phoneNumberIndex) ?: "")
                        val type = if (phoneTypeIndex >= 0) it.getInt(phoneTypeIndex) else ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
                        phoneObj.putString("type", getPhoneTypeLabel(type))
                        phones.pushMap(phoneObj)
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore; caller will fall back to the picked phone if needed
        }
    }

    /**
     * Appending the row id to Data.CONTENT_URI addresses a single data row. Column 0 is CONTACT_ID
     * because it is the only projected column. Returns null when there is no row or the query
     * throws.
     */
    private fun queryContactIdFromDataId(resolver: ContentResolver, dataId: String): String? {
        try {
            resolver.query(
                Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, dataId),
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
                null,
                null,
                null
            )?.use {
                if (it.moveToFirst()) {
                    return it.getString(0)
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Follows the same single-row pattern against the Contacts table: index 0 is DISPLAY_NAME, and
     * a missing row or an exception gives null.
     */
    private fun queryDisplayNameFromContactId(resolver: ContentResolver, contactId: String): String? {
        try {
            resolver.query(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId),
                arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
                null,
                null,
                null
            )?.use {
                if (it.moveToFirst()) {
                    return it.getString(0)
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Reads NUMBER from the picked URI itself. The index is checked as in the other readers, and
     * null is returned when there is no row, no column or an error.
     */
    private fun queryPhoneNumberFromDataUri(resolver: ContentResolver, uri: Uri): String? {
        try {
            resolver.query(
                uri,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                null
            )?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    return if (index >= 0) it.getString(index) else null
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }
}
