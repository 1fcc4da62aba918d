/*
 * Tests PriceRequestStrategy against console replies. A PLTS action loads price lists and is
 * acknowledged with PLTR, a PLIS action loads SKU prices and is acknowledged with PLIR, and any
 * other action asks for pending PRICE_LIST data. The caches and the manager's static lastUpdate
 * are reset first.
 */
package prices

import cache.CacheDataManager
import communication.PromoCentralClient
import groovy.json.JsonSlurper
import org.junit.Before
import org.junit.Test
import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest

class PriceRequestStrategyTest {
    PriceRequestStrategy strategy = PriceRequestStrategy.instance

    @Before
    void clearCaches() {
        [CacheDataManager.storePriceLists, CacheDataManager.priceLists, CacheDataManager.skus]*.clear()
        // Resetting lastUpdate lets the later check prove that the PLTS reply set it.
        PriceListManager.lastUpdate = null
    }

    ConsoleRequest reply(String content) {
        strategy.doProcess(new PromoCentralClient(), new ConsoleRemoteResponse(content: content))
    }

    /**
     * An acknowledgement is a DATA_EX request of type PRICE_LIST, whose content echoes the reply's
     * token with the answering action.
     */
    static void assertAck(ConsoleRequest request, String action) {
        assert [request.command, request.type] == [ConsoleRequest.CMD_DATA_EX, 'PRICE_LIST']
        assert new JsonSlurper().parseText(request.content) == [token: 'tk', action: action]
    }

    @Test
    void priceListsMessageLoadsTheListsAndAcknowledges() {
        ConsoleRequest request = reply('''{"action":"PLTS","token":"tk","pricesList":[{"priceListCode":"A",
            "companyId":"1","priority":1,"stores":["s01"],"status":"ACTIVE","startDate":"01/01/2020 00:00"}]}''')

        // This list has no endDate and still loads; its startDate is parsed with the dd/MM/yyyy
        // HH:mm pattern.
        assert CacheDataManager.priceLists.A.startDate == Date.parse('dd/MM/yyyy HH:mm', '01/01/2020 00:00')
        assert CacheDataManager.storePriceLists == ['1_s01': ['A']]
        assertAck(request, 'PLTR')
        assert PriceListManager.lastUpdate
    }

    @Test
    void priceItemsAndOtherMessages() {
        assertAck(reply('''{"action":"PLIS","token":"tk","priceItemsList":{"ABC":[{"priceListCode":"A",
            "priority":1,"salePrice":10.5,"discountable":false}]}}'''), 'PLIR')
        PriceListPrice price = CacheDataManager.skus.abc.prices[0]
        // The SKU key is lower-cased; discountable keeps the false that was sent, while
        // manualDiscount is true without being sent.
        assert [price.priceListId, price.salePrice, price.discountable, price.manualDiscount] == ['A', 10.5d, false, true]

        ConsoleRequest pending = reply('{"action":"NONE"}')
        assert [pending.command, pending.type] == [ConsoleRequest.CMD_PENDING_INFO, 'PRICE_LIST']
    }
}
