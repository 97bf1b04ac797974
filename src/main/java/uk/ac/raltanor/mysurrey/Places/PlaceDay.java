package uk.ac.raltanor.mysurrey.Places;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * One day of opening hours: a Calendar.DAY_OF_WEEK value and its hours, "" when there are none.
 */
public class PlaceDay {

    private int calendarDay;
    private String hours;

    public PlaceDay(int calendarDay, String hours) {
        this.calendarDay = calendarDay;
        this.hours = hours == null ? "" : hours;
    }

    public String getHours() {
        return hours;
    }

    /**
     * The day's short name, such as "Mon".
     */
    public String getDayString() {
        return DateFormatSymbols.getInstance(Locale.ENGLISH).getShortWeekdays()[calendarDay];
    }
}
