/*
 * Tests ContactsModule and ContactPickerModule against contacts added through DeviceProvider.
 * setUp adds Zed with no details, and Ann Lee with name parts, an organization and two phones,
 * work first and mobile second. It keeps Ann's contact id and the URI of her mobile row. The
 * picker tests answer the started pick intent themselves through MainActivity.onActivityResult, as
 * the contacts app would.
 */
package com.altavan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import com.facebook.react.bridge.ReadableMap
import device.DeviceProvider.Companion.add
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
  private lateinit var activity: MainActivity
  private var annId = 0L
  private lateinit var annMobile: android.net.Uri

  @Before
  fun setUp() {
    activity = JsApp.start()
    add(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME to "Zed")
    // add returns the new row's URI. Its last segment is the row id, which the Data rows below use
    // as CONTACT_ID.
    annId = add(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME to "Ann Lee").lastPathSegment!!.toLong()
    add(Data.CONTENT_URI, Data.CONTACT_ID to annId, Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE,
      StructuredName.GIVEN_NAME to "Ann", StructuredName.MIDDLE_NAME to "M", StructuredName.FAMILY_NAME to "Lee")
    add(Data.CONTENT_URI, Data.CONTACT_ID to annId, Data.MIMETYPE to Organization.CONTENT_ITEM_TYPE,
      Organization.COMPANY to "Acme", Organization.TITLE to "Engineer")
    // The work phone is added before the mobile one, so a module that took the first number would
    // report the wrong one.
    add(Data.CONTENT_URI, Data.CONTACT_ID to annId, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
      Phone.NUMBER to "+1 (555) 010-2000", Phone.TYPE to Phone.TYPE_WORK)
    // Kept so the pick test can hand back this exact phone row rather than the contact itself.
    annMobile = add(Data.CONTENT_URI, Data.CONTACT_ID to annId, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
      Phone.NUMBER to "555-0199", Phone.TYPE to Phone.TYPE_MOBILE)
  }

  @Test
  fun getContactsPrefersMobileInDisplayNameOrder() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
    val contacts = JsPromise()
    JsApp.module<ContactsModule>("Contacts").getContacts(contacts)
    val list = JSONArray(contacts.await().value as String)

    // Zed was added first but is expected second, so the list must be sorted by display name, not
    // by insertion.
    assertEquals(2, list.length())
    val ann = list.getJSONObject(0)
    assertEquals("Ann Lee", ann.getString("name"))
    // Stored as "555-0199" but expected as digits only, so the mobile field carries the number
    // with its formatting removed. The work number is skipped even though it came first.
    assertEquals("5550199", ann.getString("mobile"))
    assertEquals("mobile", ann.getString("phoneLabel"))
    assertEquals(listOf("Ann", "M", "Lee", "Acme", "Engineer"),
      listOf("firstName", "middleName", "lastName", "companyName", "jobTitle").map(ann::getString))
    val zed = list.getJSONObject(1)
    assertEquals("Zed", zed.getString("name"))
    // A contact with no Data rows still appears, with empty strings for the missing fields and
    // phoneType 0.
    assertEquals(listOf("", "", ""), listOf("mobile", "firstName", "companyName").map(zed::getString))
    assertEquals(0, zed.getInt("phoneType"))
  }

  @Test
  fun getContactsWithoutPermissionRejects() {
    val contacts = JsPromise()
    JsApp.module<ContactsModule>("Contacts").getContacts(contacts)
    // The permission is never granted here, so the module must reject without querying.
    assertEquals("PERMISSION_DENIED", contacts.await().code)
  }

  @Test
  fun pickContactResolvesThePickedNumberWithAllPhones() {
    val picked = JsPromise()
    JsApp.module<ContactPickerModule>("ContactPicker").pickContact(picked)
    // Plays the contacts app: the picked phone row, not the contact's first, comes back through
    // MainActivity.
    val started = shadowOf(activity).nextStartedActivityForResult
    // The picker asks for a phone row, not a whole contact, which is why the result below carries
    // a phone URI.
    assertEquals(Intent.ACTION_PICK, started.intent.action)
    assertEquals(Phone.CONTENT_TYPE, started.intent.type)
    // The returned data is Ann's mobile row, the second phone added, not her first.
    activity.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(annMobile))

    val result = picked.await().value as ReadableMap
    assertEquals(annMobile.toString(), result.getString("uri"))
    assertEquals("Ann Lee", result.getString("name"))
    assertEquals(annId.toString(), result.getString("id"))
    // phone is the picked row's number kept as stored, dashes included. phones lists all of the
    // contact's numbers in insertion order, work then mobile.
    assertEquals("555-0199", result.getString("phone"))
    val phones = result.getArray("phones")
    assertEquals(listOf("work", "mobile"), (0 until phones.size()).map { phones.getMap(it).getString("type") })
  }

  @Test
  fun cancelledPickRejects() {
    val picked = JsPromise()
    JsApp.module<ContactPickerModule>("ContactPicker").pickContact(picked)
    val started = shadowOf(activity).nextStartedActivityForResult
    // A cancelled result with no data intent must reject with CANCELLED rather than resolve or
    // hang.
    activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("CANCELLED", picked.await().code)
  }
}
