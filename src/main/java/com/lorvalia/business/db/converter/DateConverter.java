package com.lorvalia.business.db.converter;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Dates are stored as epoch milliseconds; null stays null.
 */
public class DateConverter {
    @TypeConverter
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
