/*
 * Reads a GregorianCalendar in wire order, milliseconds first and zone id second. Only then does
 * it build the calendar and pass it to cache under the index taken at the start.
 */
package com.ibm.rmi.io;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.omg.CORBA.portable.InputStream;

/**
 * A GregorianCalendar: its milliseconds, eight octets, then its time-zone id, an IDR string.
 */
public class GregorianCalendarSerializer extends Serializer
{
    private static final GregorianCalendarSerializer INSTANCE = new GregorianCalendarSerializer();

    public static GregorianCalendarSerializer getInstance() {
        return INSTANCE;
    }

    public Object read(InputStream in, Object unused1, Object unused2) {
        int index = index(in);
        long millis = in.read_longlong();
        // TimeZone.getTimeZone returns GMT for an id it does not recognize, so an unknown zone
        // yields a GMT calendar rather than an error.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(in.read_string()));
        // The instant is set after the zone, so the millisecond value is kept exactly and only the
        // calendar fields depend on the zone.
        calendar.setTimeInMillis(millis);
        return cache(in, index, calendar);
    }
}
