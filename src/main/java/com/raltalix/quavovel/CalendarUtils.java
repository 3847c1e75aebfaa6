package com.raltalix.quavovel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Entries of the device calendar (CalendarContract) for agenda sessions. Needs READ_CALENDAR and
 * WRITE_CALENDAR; the ids returned are calendar event ids, -1 when nothing was found or written.
 */
public class CalendarUtils {

    /**
     * Writes an event into the first visible calendar of the device and returns its id (-1 when
     * the device has no calendar or the write fails). status is a CalendarContract.Events STATUS
     * value (1 = confirmed); needReminder adds an alert 10 minutes before the start and
     * needMailService invites the calendar's owner account, so the calendar mails it.
     */
    public static long pushAppointmentsToCalender(Context ctx, String title, String addInfo, String place, int status,
                                                  long startMillis, long endMillis, boolean needReminder,
                                                  boolean needMailService, TimeZone timeZone) {
        ContentResolver cr = ctx.getContentResolver();
        long calendarId = -1L;
        String account = null;
        // Only visible calendars are considered. No sort order is given, so the first row, and
        // with it the calendar used, is whatever the provider returns first.
        Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME},
                CalendarContract.Calendars.VISIBLE + " = ?", new String[]{"1"}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    calendarId = c.getLong(0);
                    account = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        // calendarId stays -1 when the query returns null or no rows.
        if (calendarId < 0L)
            return -1L;

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, addInfo);
        event.put(CalendarContract.Events.EVENT_LOCATION, place);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        event.put(CalendarContract.Events.DTEND, endMillis);
        event.put(CalendarContract.Events.STATUS, status);
        // The calendar provider refuses an event without a time zone. A null timeZone therefore
        // falls back to the device default.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, (timeZone == null ? TimeZone.getDefault() : timeZone).getID());
        // This flag only marks the event. The alert itself is the Reminders row inserted below.
        event.put(CalendarContract.Events.HAS_ALARM, needReminder ? 1 : 0);
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, needMailService ? 1 : 0);
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
        if (uri == null)
            return -1L;
        // The new event's id is the last segment of the returned uri.
        long eventId = ContentUris.parseId(uri);

        // The reminder and attendee rows need the event id, so they come after the event insert.
        // Their results are not checked, so the event id is returned even when they fail.
        if (needReminder) {
            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminder.put(CalendarContract.Reminders.MINUTES, 10);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        // Without an account name, needMailService only sets HAS_ATTENDEE_DATA and invites nobody.
        if (needMailService && account != null) {
            ContentValues attendee = new ContentValues();
            attendee.put(CalendarContract.Attendees.EVENT_ID, eventId);
            attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, account);
            attendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
            attendee.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
            attendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
            cr.insert(CalendarContract.Attendees.CONTENT_URI, attendee);
        }
        return eventId;
    }

    /**
     * Deletes the event with that id; returns the number of rows deleted.
     */
    public static int deleteCalendarEntry(Context ctx, long eventId) {
        // The result is 0 when no event has that id.
        return ctx.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
    }

    /**
     * Id of the first (not deleted) event starting exactly at startMillis, -1 when there is none.
     */
    public static long findEventInCalendarByStartDate(Context ctx, long startMillis) {
        // Start times must match to the millisecond. DELETED = 0 skips events marked deleted but
        // not yet removed. Any calendar matches, and the first row wins.
        Cursor c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.DTSTART + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                new String[]{String.valueOf(startMillis)}, null);
        if (c == null)
            return -1L;
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }
}
