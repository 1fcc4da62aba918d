/*
 * Date checks shared by the pricing rules.
 */
package helpers

import java.time.LocalTime

class DateHelper {
    /**
     * True when the date's time of day lies between the two HH:mm hours, both inclusive.
     */
    static boolean timeInRange(Date date, String initHour, String endHour) {
        LocalTime time = LocalTime.parse(date.format('HH:mm'))
        return !time.isBefore(LocalTime.parse(initHour)) && !time.isAfter(LocalTime.parse(endHour))
    }
}
