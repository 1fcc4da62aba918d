/*
 * The sale data that a price list is checked against: store, date, customers and events, and the
 * ids of the price lists that can apply to it.
 */
package catalog.base

class TicketBase {
    String keyTicket
    String companyId
    String store
    Date date
    /**
     * Values carry the customer's id and type.
     */
    Map customers
    /**
     * Values carry the event's type.
     */
    Map events
    Set<String> priceListIds = [] as Set
}
