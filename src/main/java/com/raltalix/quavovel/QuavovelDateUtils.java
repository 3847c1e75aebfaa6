/*
 * Parses and formats dates in the current event's time zone, falling back to the device zone when
 * no event is loaded. Every method casts the context's application to Quavovel to read the event
 * from its shared data, so callers need that application class. The format helpers use the
 * device's locale patterns, while parsing uses a pattern the caller supplies.
 */
package com.raltalix.quavovel;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class QuavovelDateUtils {
    /**
     * The timezone argument is applied only when an event is loaded; without one, the parse uses
     * the device zone. A parse failure returns Date(Long.MIN_VALUE) instead of throwing, a value
     * callers can test for.
     */
    public static Date parseDateString(Context context, String dateString, String dateFormat, String timezone) {
        Quavovel _app = (Quavovel) context.getApplicationContext();

        try {
            SimpleDateFormat _df = new SimpleDateFormat(dateFormat);
            if (_app.getApplicationData().evento() != null) {
                _df.setTimeZone(TimeZone.getTimeZone(timezone));
            }

            return _df.parse(dateString);
        } catch (ParseException exc) {
            return new Date(Long.MIN_VALUE);
        }
    }

    /**
     * Works like the four-argument form but takes the zone from the loaded event.
     */
    public static Date parseDateString(Context context, String dateString, String dateFormat) {
        Quavovel _app = (Quavovel) context.getApplicationContext();

        try {
            SimpleDateFormat _df = new SimpleDateFormat(dateFormat);
            if (_app.getApplicationData().evento() != null) {
                _df.setTimeZone(TimeZone.getTimeZone(_app.getApplicationData().evento().getTimeZoneIANADefault()));
            }

            return _df.parse(dateString);
        } catch (ParseException exc) {
            return new Date(Long.MIN_VALUE);
        }
    }

    public static String formatTime(Context context, Date sorgeDate, boolean useDefaultTimezone) {
        Quavovel _app = (Quavovel) context.getApplicationContext();

        // The time pattern follows the device's 12- or 24-hour setting.
        SimpleDateFormat fmtTime = (SimpleDateFormat) DateFormat.getTimeFormat(context);

        String timezone = TimeZone.getDefault().getID();
        // The event zone is used only when the caller asks for it and an event exists; for
        // example, with an event in Europe/Rome, 10:00 UTC prints as 11:00 in winter.
        if (!useDefaultTimezone) {
            if (_app.getApplicationData().evento() != null) {
                timezone = _app.getApplicationData().evento().getTimeZoneIANADefault();
            }
        }

        fmtTime.setTimeZone(TimeZone.getTimeZone(timezone));

        return fmtTime.format(sorgeDate);
    }

    public static String formatDate(Context context, Date sorgeDate, boolean useDefaultTimezone) {
        Quavovel _app = (Quavovel) context.getApplicationContext();

        SimpleDateFormat fmtData = (SimpleDateFormat) DateFormat.getDateFormat(context);
        String timezone = TimeZone.getDefault().getID();

        if (!useDefaultTimezone) {
            if (_app.getApplicationData().evento() != null) {
                timezone = _app.getApplicationData().evento().getTimeZoneIANADefault();
            }
        }

        fmtData.setTimeZone(TimeZone.getTimeZone(timezone));

        return fmtData.format(sorgeDate);
    }

    public static String formatDateTime(Context context, Date date, boolean useDefaultTimezone) {
        // Date and time are formatted separately in the same zone and joined by a space.
        return formatDate(context, date, useDefaultTimezone) + " " + formatTime(context, date, useDefaultTimezone);
    }

    /**
     * Compares long display names, not ids or offsets, so Europe/Rome and Europe/Berlin, which
     * share a display name, count as equal. Returns false when no event is loaded.
     */
    public static boolean isDeviceInEventTimeZone(Context context) {
        Quavovel _app = (Quavovel) context.getApplicationContext();

        TimeZone deviceTZ = TimeZone.getDefault();

        TimeZone evtTZ = null;
        if (_app.getApplicationData().evento() != null)
            evtTZ = TimeZone.getTimeZone(_app.getApplicationData().evento().getTimeZoneIANADefault());

        if (evtTZ == null) {
            return false;
        }

        return evtTZ.getDisplayName().equalsIgnoreCase(deviceTZ.getDisplayName());
    }

    public static String getEvtTimeZoneDisplayName(Context context, Date date) {
        Quavovel _app = (Quavovel) context.getApplicationContext();

        // Starts from the device zone, so a name is still returned when no event is loaded.
        TimeZone evtTZ = TimeZone.getDefault();
        if (_app.getApplicationData().evento() != null)
            evtTZ = TimeZone.getTimeZone(_app.getApplicationData().evento().getTimeZoneIANADefault());

        // The short name depends on daylight time at the given date, for example CET in January
        // and CEST in July for a Central European zone.
        boolean fDayLight = evtTZ.inDaylightTime(date);
        return evtTZ.getDisplayName(fDayLight, TimeZone.SHORT);
    }
}
