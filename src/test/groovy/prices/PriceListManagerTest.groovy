/*
 * Tests PriceListManager's loading, ticket filling and reduction, sale pricing and expiry against
 * the static caches of CacheDataManager, which are cleared before every test so loads don't leak
 * between tests. The helpers write JSON into temporary files with set modification times, then
 * pass them to the manager's loaders. Most tests follow the manager's order of calls: load lists
 * and SKU prices, fill a ticket with the ids of the lists that can apply, then reduce or price it.
 */
package prices

import cache.CacheDataManager
import catalog.Item
import catalog.Ticket
import enums.PriceListStatus
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PriceListManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * The manager is a singleton and keeps its data in the shared cache maps, so every test must
     * start from cleared caches.
     */
    PriceListManager manager = PriceListManager.instance
    File failed

    @Before
    void clearCaches() {
        // The spread operator calls clear on each of the four static maps; failed is a fresh
        // folder per test for files the loaders reject.
        [CacheDataManager.storePriceLists, CacheDataManager.priceLists, CacheDataManager.skus,
         CacheDataManager.tickets]*.clear()
        failed = tmp.newFolder('failed')
    }

    /**
     * The modification time is set explicitly because the loader tests expect files to be
     * processed by that time, oldest first, not in list order.
     */
    File file(String json, long modified) {
        File file = tmp.newFile()
        file.text = json
        file.setLastModified(modified)
        return file
    }

    /**
     * Builds one price list for company 1 and lower-case store s01, with dates from 2020 to 2099;
     * extra is spliced in before the closing brace to add fields, e.g. an events array.
     */
    static String list(String id, int priority, String status = 'ACTIVE', String extra = '') {
        """{"priceListCode":"$id","companyId":"1","code":"c$id","priority":$priority,"stores":["s01"],
            "status":"$status","startDate":"01/01/2020 00:00","endDate":"31/12/2099 23:59"$extra}"""
    }

    void loadLists(String... lists) {
        manager.initPriceList([file("[${lists.join(',')}]", 1000L)], failed)
    }

    void loadSkus(String json) {
        manager.initPriceListItems([file(json, 1000L)], failed)
    }

    static Ticket ticket(Map<String, Map> items, String tenderGroupCode = null) {
        // The store is upper-case S01 while list() uses s01, and the tests still expect those
        // lists to apply. Map addition lets the given values override the default unitprice of 0.
        new Ticket(keyTicket: 't1', companyId: '1', store: 'S01', date: new Date(),
            tenderGroupCode: tenderGroupCode,
            items: items.collectEntries { k, v -> [k, new Item([unitprice: 0d] + v)] } as Map<String, Item>)
    }

    @Test
    void initPriceListLoadsOldestFirstAndMovesFailedFiles() {
        // Trace by time: add (1000) loads A and B, the two bad files (2000) fail, and cancel
        // (3000) then removes B. Only A should be left, although cancel is passed first.
        File cancel = file("[${list('B', 2, 'CANCELED')}]", 3000L)
        File add = file("[${list('A', 1)},${list('B', 2)}]", 1000L)
        File badJson = file('[{', 2000L)
        File badStatus = file("[${list('C', 1, 'UNKNOWN')}]", 2000L)

        manager.initPriceList([cancel, badJson, add, badStatus], failed)

        assert CacheDataManager.priceLists.keySet() == ['A'] as Set
        assert CacheDataManager.storePriceLists == ['1_s01': ['A']]
        // Each file is gone afterwards, either deleted after loading or moved into failed.
        assert ![cancel, add, badJson, badStatus].any { it.exists() }
        assert failed.list() as Set == [badJson.name, badStatus.name] as Set
    }

    @Test
    void initPriceListItemsMergesPricesOfTheSameSku() {
        // SKU keys differ only in case, ABC and abc, and are expected to merge under the
        // lower-case key.
        File first = file('''{"ABC":[{"priceListCode":"L1","priority":1,"salePrice":10},{"priceListCode":"L2","priority":1,"salePrice":20},
            {"priceListCode":"L3","priority":1,"salePrice":30}]}''', 1000L)
        File deletes = file('''{"abc":[{"priceListCode":"L1","priority":1,"salePrice":15,"toDelete":true},
            {"priceListCode":"L2","priority":1,"salePrice":0},{"priceListCode":"L4","priority":1,"salePrice":40}]}''', 2000L)
        File replaces = file('{"abc":[{"priceListCode":"L3","priority":1,"salePrice":35}]}', 3000L)

        // Trace: the first file gives L1 10, L2 20 and L3 30. The second drops L1 through toDelete
        // and L2 through its zero price, and adds L4 40. The third replaces L3 with 35, leaving L3
        // 35 and L4 40.
        manager.initPriceListItems([replaces, first, deletes], failed)

        assert CacheDataManager.skus.keySet() == ['abc'] as Set
        assert CacheDataManager.skus.abc.prices.collectEntries { [it.priceListId, it.salePrice] } ==
            [L3: 35d, L4: 40d]
    }

    @Test
    void fillPriceListTicketAddsTheStoreListsThatCanApply() {
        Ticket ticket = ticket([:])
        // With no lists loaded, fill reports false.
        assert !manager.fillPriceListTicket(ticket, true)

        // B is inactive and C needs a promo event that the ticket lacks, so only A and D are
        // expected. D's store S01 and A's s01 both match the ticket store S01.
        loadLists(list('A', 1), list('B', 2, 'INACTIVE'), list('C', 3, 'ACTIVE', ',"events":["promo"]'),
            list('D', 4).replace('"s01"', '"S01"'))
        ticket.events = [e1: [type: 'other']]

        assert manager.fillPriceListTicket(ticket, true)
        assert ticket.priceListIds == ['A', 'D'] as Set
    }

    @Test
    void reducePriceListTicketDropsListsThatNoLongerApply() {
        Ticket ticket = ticket([:])
        assert !manager.reducePriceListTicket(ticket)

        loadLists(list('A', 1), list('B', 2), list('C', 3))
        manager.fillPriceListTicket(ticket, true)
        // B is made inactive in place, while C is canceled through a second load.
        CacheDataManager.priceLists.B.status = PriceListStatus.INACTIVE
        loadLists(list('C', 3, 'CANCELED'))

        assert manager.reducePriceListTicket(ticket)
        assert ticket.priceListIds == ['A'] as Set
    }

    @Test
    void processSalePricesUsesTheFirstUsablePriceByPriority() {
        loadLists(list('A', 1), list('B', 2), list('C', 3))
        // The prices are given out of order. C has the highest priority but a zero price, so it is
        // passed over for B at 20. The expected xprice is 20 × 2 = 40, and discountable defaults
        // to the string 'true'.
        loadSkus('''{"abc":[{"priceListCode":"A","priority":1,"salePrice":10},
            {"priceListCode":"C","priority":3,"salePrice":0},{"priceListCode":"B","priority":2,"salePrice":20,"manualDiscount":false}]}''')
        Ticket ticket = ticket(['1': [code: 'abc', qty: 2d], '2': [code: 'missing', qty: 1d]])
        manager.fillPriceListTicket(ticket, true)

        manager.processSalePrices(ticket)

        assert ticket.items['1'].properties.subMap(['unitprice', 'xprice', 'priceListId', 'discountable', 'manualDiscount']) ==
            [unitprice: 20d, xprice: 40d, priceListId: 'B', discountable: 'true', manualDiscount: false]
        assert ticket.items['2'].priceListId == null
        // After pricing, the ticket itself is cached under its keyTicket.
        assert CacheDataManager.tickets.t1.is(ticket)
        assert manager.getTicketPrices(ticket)*.code == ['abc']
    }

    @Test
    void processSalePricesChoosesWholesaleCreditAndMagnitude() {
        loadLists(list('A', 1))
        loadSkus('''{"w":[{"priceListCode":"A","priority":1,"salePrice":10,"saleCreditPrice":12,"saleWholesalePrice":8,
            "saleWholesaleLimit":10}],
            "bad":[{"priceListCode":"A","priority":1,"salePrice":10,"saleWholesalePrice":0,"saleWholesaleLimit":10}]}''')
        // Neither line of w reaches the wholesale limit of 10 alone, but together they sum to 6 +
        // 4 = 10. The expected 48 = 8 × 6 and 32 = 8 × 4 use the wholesale price 8.
        Map<String, Map> items = ['1': [code: 'w', qty: 6d], '2': [code: 'w', qty: 4d], '3': [code: 'bad', qty: 1d]]
        Ticket cash = ticket(items)
        // With a tender group, the credit price 12 is used, applied to the magnitude 2.5 because
        // qty is 0: 12 × 2.5 = 30.
        Ticket credit = ticket(['1': [code: 'w', qty: 0d, magnitude: 2.5d]], 'cr')
        [cash, credit].each {
            manager.fillPriceListTicket(it, true)
            manager.processSalePrices(it)
        }

        // Item 3's SKU has a wholesale price of 0, and it is expected to stay unpriced.
        assert cash.items.values()*.xprice == [48d, 32d, null]
        assert credit.items['1'].xprice == 30d
    }

    @Test
    void removeExpiredListsDropsOnlyListsPastTheirEndDate() {
        // C has no end date, so it never expires. B's end date is moved to yesterday, so only B
        // should be removed, from both the list cache and the store index.
        loadLists(list('A', 1), list('B', 2), list('C', 3).replace('"endDate":"31/12/2099 23:59"', '"endDate":null'))
        CacheDataManager.priceLists.B.endDate = new Date() - 1

        manager.removeExpiredLists()

        assert CacheDataManager.priceLists.keySet() == ['A', 'C'] as Set
        assert CacheDataManager.storePriceLists == ['1_s01': ['A', 'C']]
    }
}
