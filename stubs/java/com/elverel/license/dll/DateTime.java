package com.elverel.license.dll;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Stand-in for the native licensing library's date (JNI): the date part of an expiration string such as
 * "2017-04-22T09:29:11Z". A string with no date, such as "trial", gives 1970-01-01, the date that the
 * protobuf side uses for a trial.
 */
public class DateTime {
    private final LocalDate m_date;

    DateTime(String expiration) {
        LocalDate date;
        try {
            date = LocalDate.parse(expiration.substring(0, 10));
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            date = LocalDate.EPOCH;
        }
        m_date = date;
    }

    public int GetYear() {
        return m_date.getYear();
    }

    public int GetMonth() {
        return m_date.getMonthValue();
    }

    public int GetDay() {
        return m_date.getDayOfMonth();
    }
}
