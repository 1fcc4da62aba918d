/*
 * Tests PriceList's rules for matching a ticket and for dates, and the availability and ordering
 * of PriceListPrice and PriceListItem. The restricted list allows store s01, customers c1 and c2,
 * type vip and event promo. The ticket helper's defaults satisfy it, so each case changes one
 * value. The tests contrast canApply, which lets a ticket lacking data through, with apply, which
 * rejects it.
 */
package prices

import catalog.base.TicketBase
import enums.PriceListStatus
import groovy.json.JsonSlurper
import org.junit.Test

class PriceListTest {
    static Date at(String date) {
        Date.parse('dd/MM/yyyy HH:mm', date)
    }

    static PriceList restricted() {
        new PriceList(id: 'A', status: PriceListStatus.ACTIVE, stores: ['s01'] as Set,
            customers: ['c1', 'c2'] as Set, typeCustomers: ['vip'] as Set, events: ['promo'] as Set)
    }

    /**
     * Map addition lets the given values replace the matching defaults.
     */
    static TicketBase ticket(Map values) {
        new TicketBase([store: 'S01', customers: [x: [id: 'c1', type: 'vip']], events: [e: [type: 'promo']]] + values)
    }

    @Test
    void canApplyPassesMissingDataThatApplyRejects() {
        PriceList list = restricted()
        assert list.canApply(ticket([:])) && list.apply(ticket([:]))
        // Each case removes a value or leaves a customer id, a customer type or an event
        // unmatched. canApply accepts every one, while apply rejects it; the message after the
        // colon names the failing case.
        [[store: null], [customers: null], [customers: [x: [id: '-', type: 'vip']]],
         [customers: [x: [id: 'c1', type: '-']]], [events: [:]]].each {
            assert list.canApply(ticket(it)) && !list.apply(ticket(it)): it
        }
    }

    @Test
    void everyTicketValueMustBeAllowedByTheList() {
        PriceList list = restricted()
        // Each case carries one value the list doesn't allow, such as customer y's id c3, and both
        // methods reject it.
        [[store: 's02'], [customers: [x: [id: 'c1', type: 'vip'], y: [id: 'c3', type: 'vip']]],
         [customers: [x: [id: 'c1', type: 'guest']]], [events: [e: [type: 'other']]]].each {
            assert !list.canApply(ticket(it)) && !list.apply(ticket(it)): it
        }
        // A list with no restrictions applies even to an empty ticket.
        assert new PriceList(status: PriceListStatus.ACTIVE).apply(new TicketBase())
        assert new PriceList(status: PriceListStatus.ACTIVE, stores: ['S01'] as Set).apply(ticket([:]))
    }

    @Test
    void ticketDateMustLieInTheDatesAndHours() {
        PriceList list = new PriceList(status: PriceListStatus.ACTIVE, startDate: at('01/01/2020 00:00'),
            endDate: at('31/12/2099 23:59'), initHour: '09:00', endHour: '18:00')
        // Both hour bounds are inclusive, so 09:00 and 18:00 pass and 18:01 fails; a date before
        // startDate fails whatever its hour.
        assert list.apply(ticket(date: at('01/06/2024 09:00'))) && list.apply(ticket(date: at('01/06/2024 18:00')))
        assert !list.apply(ticket(date: at('01/06/2024 18:01'))) && !list.apply(ticket(date: at('31/12/2019 12:00')))
        assert list.canApply(ticket(date: null)) && !list.apply(ticket(date: null))
    }

    @Test
    void availabilityAndExpiryFollowStatusAndDates() {
        Date past = new Date() - 2, yesterday = new Date() - 1, tomorrow = new Date() + 1
        // isAvailable needs ACTIVE status and the current time within the dates, with a missing
        // date left open. isExpired, by contrast, only checks that endDate has passed, whatever
        // the status.
        assert new PriceList(status: PriceListStatus.ACTIVE).isAvailable()
        assert new PriceList(status: PriceListStatus.ACTIVE, startDate: past, endDate: tomorrow).isAvailable()
        assert !new PriceList(status: PriceListStatus.INACTIVE).isAvailable()
        assert !new PriceList(status: PriceListStatus.ACTIVE, startDate: past, endDate: yesterday).isAvailable()
        assert new PriceList(status: PriceListStatus.ACTIVE, startDate: past).isAvailable()
        assert !new PriceList(status: PriceListStatus.ACTIVE, endDate: yesterday).isAvailable()
        assert !new PriceList(status: PriceListStatus.ACTIVE, startDate: past).isExpired()
        assert new PriceList(startDate: past, endDate: yesterday).isExpired()
        assert !new PriceList(startDate: past, endDate: tomorrow).isExpired()
    }

    @Test
    void toJsonWritesTheListFields() {
        Map json = new JsonSlurper().parseText(restricted().toJson()) as Map
        assert [json.id, json.status, json.stores] == ['A', 'ACTIVE', ['s01']]
    }

    @Test
    void pricesAreAvailableInTheirDatesAndSortedByPriority() {
        assert new PriceListPrice().isAvailable()
        assert new PriceListPrice(startDate: new Date() - 1, endDate: new Date() + 1).isAvailable()
        assert !new PriceListPrice(startDate: new Date() + 1, endDate: new Date() + 2).isAvailable()
        // The prices are expected in descending priority, 3, 2, 1, and the SKU is lower-cased.
        PriceListItem item = new PriceListItem(sku: 'ABC', prices: [1, 3, 2].collect { new PriceListPrice(priority: it) })
        assert item.prices*.priority == [3, 2, 1] && item.sku == 'abc'
    }
}
