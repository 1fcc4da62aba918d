/*
 * The caches shared by the engine: price lists by id, the list ids of each store under
 * companyId_store, SKU prices by SKU, and priced tickets by keyTicket.
 */
package cache

import catalog.Ticket
import prices.PriceList
import prices.PriceListItem

class CacheDataManager {
    static Map<String, List> storePriceLists = [:]
    static Map<String, PriceList> priceLists = [:]
    static Map<String, PriceListItem> skus = [:]
    static Map<String, Ticket> tickets = [:]
}
