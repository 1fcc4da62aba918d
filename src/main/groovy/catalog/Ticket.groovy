/*
 * A sale ticket with its items, keyed by line.
 */
package catalog

import catalog.base.TicketBase

class Ticket extends TicketBase {
    Map<String, Item> items = [:]
    String tenderGroupCode
}
