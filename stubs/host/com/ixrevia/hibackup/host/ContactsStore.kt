// Stand-in for the phone's contacts store (the provider behind ContactsContract, authority
// com.android.contacts), which Robolectric does not have. Backed by an in-memory SQLite database:
// inserts into raw_contacts and data (also through applyBatch with back references) and queries on
// contacts, raw_contacts, data, data/phones and data/emails. One contact per raw contact; its
// display name comes from its StructuredName row. Attach it with ContactsStore.attach().
package com.ixrevia.hibackup.host

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

class ContactsStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER," +
            " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL," +
            " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, " +
            (1..15).joinToString(", ") { "data$it TEXT" } + ")")
        val name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id" +
            " AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' ORDER BY n._id LIMIT 1)"
        val hasPhone = "EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id" +
            " AND p.mimetype = '${Phone.CONTENT_ITEM_TYPE}')"
        db.execSQL("CREATE VIEW v_raw_contacts AS SELECT r.*, $name AS display_name FROM raw_contacts r")
        db.execSQL("CREATE VIEW v_contacts AS SELECT _id, display_name, display_name AS display_name_primary," +
            " display_name AS sort_key, has_phone_number, CAST(_id AS TEXT) AS lookup FROM" +
            " (SELECT r.contact_id AS _id, $name AS display_name, $hasPhone AS has_phone_number" +
            " FROM raw_contacts r WHERE r.deleted = 0)")
        db.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name," +
            " c.has_phone_number AS has_phone_number FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id" +
            " JOIN v_contacts c ON c._id = r.contact_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (view, where, args) = when (MATCHER.match(uri)) {
            CONTACTS -> Triple("v_contacts", null, null)
            CONTACT_ID -> Triple("v_contacts", "_id = ?", uri.lastPathSegment)
            RAW_CONTACTS -> Triple("v_raw_contacts", null, null)
            RAW_CONTACT_ID -> Triple("v_raw_contacts", "_id = ?", uri.lastPathSegment)
            DATA -> Triple("v_data", null, null)
            DATA_ID -> Triple("v_data", "_id = ?", uri.lastPathSegment)
            PHONES -> Triple("v_data", "mimetype = ?", Phone.CONTENT_ITEM_TYPE)
            EMAILS -> Triple("v_data", "mimetype = ?", Email.CONTENT_ITEM_TYPE)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        // the URI's own condition first, so its parameter comes before the caller's
        val sel = listOfNotNull(where, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" AND ").ifEmpty { null }
        val allArgs = (listOfNotNull(args) + (selectionArgs?.toList() ?: emptyList())).toTypedArray()
        val c = db.query(view, projection, sel, allArgs, null, null, sortOrder)
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val result = when (MATCHER.match(uri)) {
            RAW_CONTACTS -> {
                val id = db.insertOrThrow("raw_contacts", "account_name", v)
                // no aggregation: each raw contact is its own contact
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf(id))
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
            }
            DATA -> {
                requireNotNull(v.getAsLong("raw_contact_id")) { "raw_contact_id is required" }
                if (v.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE &&
                    v.getAsString(StructuredName.DISPLAY_NAME).isNullOrEmpty()) {
                    // the display name is built from the name's parts, as the real store does
                    v.put(StructuredName.DISPLAY_NAME, listOf(StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                        StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX)
                        .mapNotNull { v.getAsString(it)?.takeIf(String::isNotBlank) }.joinToString(" "))
                }
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, v))
            }
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        context!!.contentResolver.notifyChange(uri, null)
        return result
    }

    // all operations of a batch in one transaction, as the real store does
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            val results = super.applyBatch(operations)
            db.setTransactionSuccessful()
            return results
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every URI gives a null type here, whereas the real contacts provider returns a MIME type for
     * each of its content URIs.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Any update throws here, whereas the real contacts provider accepts updates to contacts, raw
     * contacts and data rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("update is not supported by this stand-in")

    /**
     * Any delete throws here, whereas the real contacts provider accepts deletes on contacts, raw
     * contacts and data rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("delete is not supported by this stand-in")

    companion object {
        private const val CONTACTS = 1
        private const val CONTACT_ID = 2
        private const val RAW_CONTACTS = 3
        private const val RAW_CONTACT_ID = 4
        private const val DATA = 5
        private const val DATA_ID = 6
        private const val PHONES = 7
        private const val EMAILS = 8
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            val a = ContactsContract.AUTHORITY
            addURI(a, "contacts", CONTACTS)
            addURI(a, "contacts/#", CONTACT_ID)
            addURI(a, "raw_contacts", RAW_CONTACTS)
            addURI(a, "raw_contacts/#", RAW_CONTACT_ID)
            addURI(a, "data", DATA)
            addURI(a, "data/#", DATA_ID)
            addURI(a, "data/phones", PHONES)
            addURI(a, "data/emails", EMAILS)
        }

        /** Registers a new, empty store for com.android.contacts in the running Robolectric test. */
        @JvmStatic
        fun attach(): ContactsStore = Robolectric.setupContentProvider(ContactsStore::class.java, ContactsContract.AUTHORITY)
    }
}
