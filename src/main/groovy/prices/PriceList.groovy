/*
 * Decides whether a price list applies to a ticket by checking its status, the current time and
 * the ticket's store, date, customers, customer types and events against the list's own
 * restriction sets. canApply and apply both start with isAvailable and then run the same chain of
 * checks. They differ only in how a ticket with missing data is treated: canApply lets it pass and
 * apply rejects it. An empty or null restriction set on the list means no restriction for that
 * check.
 */
package prices

import catalog.base.TicketBase

import enums.PriceListStatus

import groovy.json.JsonOutput
import groovy.util.logging.Log

import helpers.DateHelper

import org.apache.commons.lang.StringUtils

@Log
class PriceList implements Serializable {
    String id
    String code
    String companyId
    int priority
    Set<String> stores
    Set<String> typeCustomers
    Set<String> customers
    Set<String> events
    Date startDate
    Date endDate
    String initHour
    String endHour
    PriceListStatus status
    /**
     * Defaults to the time the object was built.
     */
    Date lastUpdate = new Date()

    public boolean isAvailable() {
        log.finest("--> isAvailable PriceListId $id with status: $status")
        // Status is checked first, so an inactive list never reaches the clock check.
        boolean result = PriceListStatus.ACTIVE == status && isOnTime()
        log.info("<-- PriceListId $id isAvailable result: $result")
        return result
    }

    private boolean isOnTime() {
        Date now = new Date()
        log.finest("--> isOnTime date $now to dates startDate: $startDate and endDate: $endDate")
        // Compares the current clock, not the ticket date, which isOnDate checks; a missing date
        // sets no limit on its side.
        return (!this.startDate || this.startDate <= now) &&
            (!this.endDate || now <= this.endDate)
    }

    public boolean canApply(TicketBase ticket) {
        log.finest("--> canApply for PriceListId: $id ticket: ${ticket.getKeyTicket()}")
        boolean result = false
        if (isAvailable()) {
            // Passing true lets a ticket with a missing store, date, customer or event still
            // match.
            result = evaluate(ticket, true)
        }
        log.info("<-- canApply priceListId: $id ticket: ${ticket.getKeyTicket()} result: ${result}")
        return result
    }

    public boolean apply(TicketBase ticket) {
        log.finest("--> apply for priceListId $id ticket: ${ticket.getKeyTicket()}")
        boolean result = false
        if (isAvailable()) {
            // Passing false makes a ticket with missing data fail any check the list actually
            // restricts.
            result = evaluate(ticket, false)
        }
        log.info("<-- apply priceListId: $id ticket: ${ticket.getKeyTicket()} result: ${result}")
        return result
    }

    // the ticket must pass the store, date, customer, customer type and event checks
    private boolean evaluate(TicketBase ticket, boolean lazyApply) {
        log.finest("--> evaluate for PriceListId $id ticket: ${ticket?.getKeyTicket()}")
        List ticketCustomers = ticket?.customers?.values() as List
        List ticketEvents = ticket?.events?.values() as List

        // The && chain short-circuits in this order, so later checks and their logging are skipped
        // once one check fails.
        return applyStore(ticket?.getStore()?.toLowerCase(), lazyApply) &&
            isOnDate(ticket?.date, lazyApply) &&
            applyCustomers(ticketCustomers*.id as Set, lazyApply) &&
            applyCustomerTypes(ticketCustomers*.type as Set, lazyApply) &&
            applyEvents(ticketEvents*.type as Set, lazyApply)
    }

    private boolean applyStore(String storeCode, boolean lazyApply = false) {
        log.finest("--> applyStore for PriceListId $id Checking store $storeCode on $stores")

        if (!stores) return true
        // The list has stores but the ticket has none, so only a lenient check accepts it.
        if (StringUtils.isBlank(storeCode)) return lazyApply

        return stores*.toLowerCase().contains(storeCode)
    }

    private boolean applyCustomerTypes(Set<String> customerType, boolean lazyApply = false) {
        log.finest("--> applyCustomerTypes for PriceListId $id Checking customerType $customerType on $typeCustomers")

        if (!typeCustomers) return true
        // A set holding only "-" is treated like an empty one, so only a lenient check accepts it.
        if (!customerType || (customerType.size() == 1 && customerType.first() == '-')) {
            return lazyApply
        }

        // Every type on the ticket must be allowed; for example, with {"vip","staff"}, {"vip"}
        // passes but {"vip","guest"} fails.
        return typeCustomers.containsAll(customerType)
    }

    private boolean applyCustomers(Set<String> customerCodes, boolean lazyApply = false) {
        log.finest("--> applyCustomers for PriceListId $id Checking customerCodes $customerCodes on $customers")

        if (!customers) return true
        if (!customerCodes || (customerCodes.size() == 1 && customerCodes.first() == '-')) {
            return lazyApply
        }

        // Every customer id on the ticket must appear in the list.
        return customers.containsAll(customerCodes)
    }

    private boolean applyEvents(Set<String> eventsCodes, boolean lazyApply = false) {
        log.finest("--> applyEvents for PriceListId $id Checking eventsCodes $eventsCodes on $events")

        if (!events) return true
        if (!eventsCodes || (eventsCodes.size() == 1 && eventsCodes.first() == '-')) {
            return lazyApply
        }

        return events.containsAll(eventsCodes)
    }

    private boolean isOnDate(Date date, boolean lazyApply = false) {
        log.finest("--> isOnDate for PriceListId $id Checking date $date to startDate $startDate to endDate $endDate")

        if (!startDate) return true
        // A list missing either bound never limits by date.
        if (!endDate) return true
        if (!date) return lazyApply

        // Both bounds are inclusive; the hour window is checked only when both hours are set.
        if (date >= startDate && date <= endDate) {
            if (!initHour) return true
            if (!endHour) return true

            log.finest("Checking for PriceListId $id hours initHour $initHour and  endHour $endHour")

            return DateHelper.timeInRange(date, initHour, endHour)
        }

        return false
    }

    public String toJson() {
        // Serializes the object's properties with Groovy's JsonOutput.
        return JsonOutput.toJson(this)
    }

    public boolean isExpired() {
        Date now = new Date()
        // A list without an end date never expires; otherwise both bounds must lie before now.
        boolean expired = this.endDate && this.startDate < now && this.endDate < now

        if (expired) {
            log.info("List $id expired! $startDate -> $endDate")
        }

        return expired
    }
}
