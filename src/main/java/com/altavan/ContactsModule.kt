/*
 * Exposes a React Native method that reads the device's contacts and returns them as a JSON array
 * string. getContacts checks the READ_CONTACTS permission, then hands the work to IoExecutor.
 * There it runs three batch queries (phones, structured names, organizations), each turned into a
 * map keyed by contact ID. It then walks the contacts table and joins each row against those maps
 * by lookup. The loaders share no state, and each closes its own cursor through use. All three
 * maps must be built before the contacts loop, since that loop only reads from them.
 */
package com.altavan

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ContactsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module under the name returned here.
     */
    override fun getName(): String = "Contacts"

    /**
     * number holds digits only, type is the raw ContactsContract phone type, and label is either
     * the contact's custom label or the name from getPhoneTypeLabel.
     */
    private data class PhoneInfo(
        val number: String,
        val type: Int,
        val label: String
    )

    /**
     * Only three types get their own name; every other value, such as TYPE_MAIN or TYPE_CUSTOM,
     * maps to "other".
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
     * Load one phone per contact ID, preferring MOBILE types.
     * Uses a single cursor iteration over all phones.
     */
    private fun loadPhoneInfoMap(contentResolver: ContentResolver): Map<String, PhoneInfo> {
        // Holds the first MOBILE row seen per contact. Insertion order is not kept, because the
        // method returns a HashMap.
        val result = LinkedHashMap<String, PhoneInfo>()
        // Non-mobile fallback (first encountered)
        val fallback = LinkedHashMap<String, PhoneInfo>()

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        )

        // Rows are sorted by contact ID, but the first-wins checks below use map membership, so
        // they do not rely on that order.
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC"
        )

        cursor?.use {
            val idIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val numIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val typeIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)
            val labelIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL)

            while (it.moveToNext()) {
                // Phone rows with no contact ID cannot be joined to a contact and are dropped.
                val contactId = it.getString(idIdx) ?: continue
                // Every non-digit is stripped, so "+1 (555) 010-2030" becomes "15550102030" and
                // the leading plus is lost. A null number becomes an empty string and is still
                // stored.
                val rawNumber = (it.getString(numIdx) ?: "")
                    .replace(Regex("[^0-9]"), "")
                val type = it.getInt(typeIdx)
                val label = it.getString(labelIdx) ?: ""
                val phoneInfo = PhoneInfo(
                    number = rawNumber,
                    type = type,
                    label = label.ifEmpty { getPhoneTypeLabel(type) }
                )

                // Only the first MOBILE row per contact is kept; later mobiles are ignored.
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    if (contactId !in result) {
                        result[contactId] = phoneInfo
                    }
                } else {
                    // A non-mobile row is kept only if it is the contact's first non-mobile and no
                    // mobile has been seen yet. A mobile that appears later still wins in the
                    // merge below.
                    if (contactId !in fallback && contactId !in result) {
                        fallback[contactId] = phoneInfo
                    }
                }
            }
        }

        // Merge fallback for contacts without any MOBILE
        val merged = HashMap<String, PhoneInfo>(result.size + fallback.size)
        merged.putAll(fallback)
        // The order of these two putAll calls decides priority. For example, contact 7 with a home
        // row and then a mobile row has entries in both maps, and the second putAll replaces home
        // with mobile.
        merged.putAll(result) // MOBILE takes precedence
        return merged
    }

    private data class NameParts(
        val firstName: String = "",
        val middleName: String = "",
        val lastName: String = ""
    )

    /**
     * Load all name parts in one batch query.
     */
    private fun loadNamePartsMap(contentResolver: ContentResolver): Map<String, NameParts> {
        val result = HashMap<String, NameParts>()
        /**
         * The MIMETYPE filter limits Data rows to structured names. A contact can have several
         * such rows, and no sort order is given.
         */
        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
            ),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
            null
        )
        cursor?.use {
            val idIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID)
            val firstIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
            val middleIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
            val lastIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
            while (it.moveToNext()) {
                val id = it.getString(idIdx) ?: continue
                // The first name row returned for a contact wins and the rest are skipped. Which
                // row comes first is left to the provider.
                if (id in result) continue
                // Null name parts become empty strings, so the JSON fields are never null.
                result[id] = NameParts(
                    firstName = it.getString(firstIdx) ?: "",
                    middleName = it.getString(middleIdx) ?: "",
                    lastName = it.getString(lastIdx) ?: ""
                )
            }
        }
        return result
    }

    private data class OrgInfo(
        val companyName: String = "",
        val jobTitle: String = ""
    )

    /**
     * Load all organization info in one batch query.
     */
    private fun loadOrgInfoMap(contentResolver: ContentResolver): Map<String, OrgInfo> {
        val result = HashMap<String, OrgInfo>()
        /**
         * Uses the same pattern as the name loader, with the filter limited to organization rows.
         */
        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
                ContactsContract.CommonDataKinds.Organization.COMPANY,
                ContactsContract.CommonDataKinds.Organization.TITLE
            ),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE),
            null
        )
        cursor?.use {
            val idIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.CONTACT_ID)
            val companyIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY)
            val titleIdx = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TITLE)
            while (it.moveToNext()) {
                val id = it.getString(idIdx) ?: continue
                // A contact with several organization rows keeps only the first one returned.
                if (id in result) continue
                result[id] = OrgInfo(
                    companyName = it.getString(companyIdx) ?: "",
                    jobTitle = it.getString(titleIdx) ?: ""
                )
            }
        }
        return result
    }

    @ReactMethod
    fun getContacts(promise: Promise) {
        val context = reactApplicationContext
        // The check runs on the calling thread. When the permission is denied, the promise is
        // rejected with PERMISSION_DENIED and no query runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            promise.reject("PERMISSION_DENIED", "No contacts permission")
            return
        }

        // All queries and the promise settlement happen inside this task, not on the caller's
        // thread.
        IoExecutor.execute {
            try {
                val contentResolver = context.contentResolver
                // One timestamp is shared by every contact. create_time and contactTime carry the
                // same milliseconds, and lastUpdateTime is that instant formatted in the default
                // locale and time zone.
                val timestamp = System.currentTimeMillis()
                val lastUpdateTime = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
                ).format(Date(timestamp))

                // Pre-load all phones, names and organizations before the main loop
                val phoneMap = loadPhoneInfoMap(contentResolver)
                val nameMap = loadNamePartsMap(contentResolver)
                val orgMap = loadOrgInfoMap(contentResolver)

                // Query all contacts (single cursor)
                val contactsArray = JSONArray()
                // Sorting by display name here sets the order of the output array.
                val cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    arrayOf(
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME
                    ),
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"
                )

                cursor?.use {
                    val idIdx = it.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                    val nameIdx = it.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)

                    while (it.moveToNext()) {
                        // A null ID finds nothing in the maps, so that contact gets the default
                        // empty values.
                        val contactId = it.getString(idIdx)
                        val displayName = it.getString(nameIdx) ?: ""

                        // Map lookups per contact
                        val phoneInfo = phoneMap[contactId]
                        // Contacts with no name or organization row get empty-string fields
                        // instead of missing keys.
                        val nameParts = nameMap[contactId] ?: NameParts()
                        val orgInfo = orgMap[contactId] ?: OrgInfo()

                        val contactJson = JSONObject().apply {
                            put("name", displayName)
                            // A contact with no phone gets an empty mobile, phoneType 0 and an
                            // empty phoneLabel.
                            put("mobile", phoneInfo?.number ?: "")
                            put("lastUpdateTime", lastUpdateTime)
                            put("create_time", timestamp)
                            put("firstName", nameParts.firstName)
                            put("middleName", nameParts.middleName)
                            put("lastName", nameParts.lastName)
                            put("companyName", orgInfo.companyName)
                            put("jobTitle", orgInfo.jobTitle)
                            put("phoneType", phoneInfo?.type ?: 0)
                            put("phoneLabel", phoneInfo?.label ?: "")
                            put("contactTime", timestamp)
                        }

                        contactsArray.put(contactJson)
                    }
                }

                // The promise resolves with a string, not a native array, so the JavaScript side
                // must parse it.
                promise.resolve(contactsArray.toString())
            } catch (e: Exception) {
                // Any exception from the four queries lands here, including getColumnIndexOrThrow
                // failing on a missing column. The promise is then rejected with code ERROR and
                // the exception's message.
                promise.reject("ERROR", "Failed to get contacts: ${e.message}")
            }
        }
    }
}
