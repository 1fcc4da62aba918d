/*
 * Holds one serializable price entry of a price list, with sale, credit, wholesale and cost
 * prices, supplier amounts and a date window that isAvailable checks against the current time.
 */
package prices

import groovy.transform.ToString

import java.util.logging.Level
import java.util.logging.Logger

@ToString(includeNames = true)
class PriceListPrice implements Serializable {
    /*
    price list
     */
    String priceListId
    int priority
    /*
    price configuration
     */
    Double salePrice
    Double saleCreditPrice
    Double limit
    Double saleWholesalePrice
    Double saleWholesaleLimit
    Double costPrice
    Date startDate
    Date endDate
    Date lastUpdate = new Date()
    String supplierItem
    Double supplierItemAmount = 0

    String supplierFinancial
    Double supplierFinancialAmount = 0
    boolean discountable = true
    boolean manualDiscount = true
    boolean toDelete = false

    boolean isAvailable() {
        Date now = new Date()
        if (log.isLoggable(Level.FINEST)) log.finest("--> Checking if isAvailable on  date ${now} to dates startDate: ${startDate} and endDate: ${endDate}")
        // A missing start or end date makes the price available, even if the other date is set.
        if (!startDate || !endDate) return true
        // Both bounds are inclusive, so a price whose endDate equals now still counts.
        return startDate <= now && now <= endDate
    }

    // availability is derived from the dates, so setting it has no effect
    void setAvailable(boolean available) {

    }

    private static final transient Logger log = Logger.getLogger(PriceListPrice.class.getName())

}
