// Stand-in for the device's own content providers (see README), for tests only: under Robolectric
// the Contacts, Call log and MediaStore providers do not exist. This one keeps on SQLite what a test
// or the app inserts and answers the app's queries from it, under ContactsContract's, CallLog's and
// MediaStore's own column names; each MediaStore image row has a file for its bytes.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class DeviceProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  /** Where a uri's rows are written, where they are read, and the rows it narrows to. */
  private class Route(val table: String, val view: String, val where: List<Pair<String, String>>)

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    SCHEMA.forEach(db::execSQL)
    return true
  }

  private fun route(uri: Uri): Route {
    val id = uri.lastPathSegment?.toLongOrNull()
    val path = uri.pathSegments.let { if (id != null) it.dropLast(1) else it }.joinToString("/")
    val where = mutableListOf<Pair<String, String>>()
    if (id != null) where += "_id = ?" to id.toString()
    return when ("${uri.authority}/$path") {
      "${ContactsContract.AUTHORITY}/contacts" -> Route("contacts", "contacts", where)
      "${ContactsContract.AUTHORITY}/data" -> Route("data", "data_view", where)
      "${ContactsContract.AUTHORITY}/data/phones" -> Route("data", "data_view",
        where + ("mimetype = ?" to ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
      "${CallLog.AUTHORITY}/calls" -> Route("calls", "calls", where)
      "${MediaStore.AUTHORITY}/external/images/media" -> Route("images", "images", where)
      else -> throw IllegalArgumentException("Unknown uri $uri")
    }
  }

  /** The caller's selection and arguments, narrowed to the uri's rows. */
  private fun selection(route: Route, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
    val clauses = listOfNotNull(selection?.let { "($it)" }) + route.where.map { it.first }
    return clauses.joinToString(" AND ").ifEmpty { null } to
      ((args?.toList() ?: emptyList()) + route.where.map { it.second }).toTypedArray()
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                     selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
    val route = route(uri)
    val (where, args) = selection(route, selection, selectionArgs)
    // Rows with is_pending set come back like any other, where MediaStore leaves pending items out
    // of a query unless it asks for them.
    return db.query(route.view, projection, where, args, null, null, sortOrder)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    // Takes rows for any routed uri, aggregate contacts included, which ContactsContract's
    // provider refuses to insert and builds only from raw contacts.
    val table = route(uri).table
    val id = db.insertOrThrow(table, null, values)
    if (table == "images") {
      val file = File(context!!.filesDir, "media/$id").apply { parentFile!!.mkdirs(); createNewFile() }
      db.update(table, ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) },
        "_id = ?", arrayOf(id.toString()))
    }
    return ContentUris.withAppendedId(uri, id)
  }

  /** The file of a MediaStore row, for reading or writing its bytes. */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val path = query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
      .use { if (it.moveToFirst()) it.getString(0) else null }
      ?: throw FileNotFoundException("No file for $uri")
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val route = route(uri)
    val (where, args) = selection(route, selection, selectionArgs)
    return db.update(route.table, values, where, args)
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val route = route(uri)
    val (where, args) = selection(route, selection, selectionArgs)
    return db.delete(route.table, where, args)
  }

  /**
   * Null for every uri, where the device's providers answer with the MIME type of the uri's rows.
   */
  override fun getType(uri: Uri): String? = null

  companion object {
    private val SCHEMA = listOf(
      "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
      "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT," +
        " data1, data2, data3, data4, data5)",
      "CREATE VIEW data_view AS SELECT data.*, contacts.display_name FROM data" +
        " LEFT JOIN contacts ON contacts._id = data.contact_id",
      "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER," +
        " date INTEGER, duration INTEGER)",
      "CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT," +
        " relative_path TEXT, is_pending INTEGER DEFAULT 0, _data TEXT)"
    )

    /** Registers the provider for each authority it stands in for. */
    fun install() {
      listOf(ContactsContract.AUTHORITY, CallLog.AUTHORITY, MediaStore.AUTHORITY)
        .forEach { Robolectric.setupContentProvider(DeviceProvider::class.java, it) }
    }

    /** Inserts one row as a test's setup, through the app's content resolver. */
    fun add(uri: Uri, vararg values: Pair<String, Any>): Uri =
      RuntimeEnvironment.getApplication().contentResolver.insert(uri, ContentValues().apply {
        for ((key, value) in values) when (value) {
          is Int -> put(key, value)
          is Long -> put(key, value)
          else -> put(key, value.toString())
        }
      })!!
  }
}
