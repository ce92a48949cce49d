// Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar),
// which Robolectric does not have. An in-memory SQLite database holds the Events table with the
// columns the app reads, writes and deletes (_id, calendar_id, title, description, dtstart, dtend,
// allDay, eventTimezone, rrule; rows by CONTENT_URI or CONTENT_URI/id) and the Calendars table with
// one local calendar, id 1, the calendar CalendarWriter writes to. The Instances table is left out:
// nothing in the app reads it. Tests register it with [install] and put device events in with
// [addEvent].
package stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import org.robolectric.Robolectric

class CalendarContractProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Events.CALENDAR_ID} INTEGER, " +
                "${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.ALL_DAY} INTEGER DEFAULT 0, ${Events.EVENT_TIMEZONE} TEXT, ${Events.RRULE} TEXT)",
        )
        db.execSQL("CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT)")
        db.execSQL("INSERT INTO calendars VALUES (1, 'Device calendar')")
        return true
    }

    private fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "events" -> "events"
        "calendars" -> "calendars"
        else -> throw IllegalArgumentException("Unknown calendar URI $uri")
    }

    /** A row URI (…/events/7) narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?): String? =
        uri.pathSegments.getOrNull(1)?.let { id -> "_id = ${id.toLong()}" + (selection?.let { " AND ($it)" } ?: "") } ?: selection

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(table(uri), values, where(uri, selection), selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(table(uri), where(uri, selection), selectionArgs)

    override fun getType(uri: Uri): String? = null

    /** Adds an event to the local calendar and returns its id. */
    fun addEvent(title: String, startMillis: Long, endMillis: Long, description: String? = null, allDay: Boolean = false): Long =
        ContentUris.parseId(
            insert(
                Events.CONTENT_URI,
                ContentValues().apply {
                    put(Events.CALENDAR_ID, 1)
                    put(Events.TITLE, title)
                    put(Events.DESCRIPTION, description)
                    put(Events.DTSTART, startMillis)
                    put(Events.DTEND, endMillis)
                    put(Events.ALL_DAY, if (allDay) 1 else 0)
                },
            ),
        )

    companion object {
        fun install(): CalendarContractProvider =
            Robolectric.setupContentProvider(CalendarContractProvider::class.java, CalendarContract.AUTHORITY)
    }
}
