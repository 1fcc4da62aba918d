/*
 * Handles console replies for the price-list strategy. It parses the JSON content, branches on its
 * action field, and loads either price lists or per-SKU price items into PriceListManager. Both
 * data messages are acknowledged with a data-exchange request that echoes the incoming token and a
 * matching "received" action. Any other action produces a pending-info request for this strategy
 * type. Every call that finishes stamps PriceListManager.lastUpdate, whichever branch ran.
 */
package prices

import communication.PromoCentralClient

import enums.PriceListStatus

import groovy.json.JsonBuilder
import groovy.lang.Singleton
import groovy.util.logging.Log

import org.eclipse.jetty.util.ajax.JSON

import transactions.ConsoleRemoteResponse
import transactions.ConsoleRequest
import transactions.ConsoleRequestFactory
import transactions.RequestStrategy

/**
 * One shared instance; it keeps no per-call state, since all message data lives in locals.
 */
@Log
@Singleton
class PriceRequestStrategy implements RequestStrategy{

	/**
	 * Pattern for startDate and endDate in both branches. A value that does not match makes
	 * Date.parse throw, which aborts the whole message before anything reaches PriceListManager.
	 */
	static String DATE_FORMAT = "dd/MM/yyyy HH:mm"

	static String STRATEGY_TYPE = "PRICE_LIST"

	/**
	 * Incoming actions PLTS and PLIS are paired with the acknowledgements PLTR and PLIR that are
	 * sent back.
	 */
	static String ACTION_SET_PRICELISTS = "PLTS"
	static String ACTION_SET_PRICELISTS_RECEIVED = "PLTR"
	static String ACTION_SET_PRICEITM = "PLIS"
	static String ACTION_PRICEITEM_RECEIVED = "PLIR"

	ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse consoleRemoteResponse) {
		log.fine "-->PriceRequestStrategy.doProcess"
		ConsoleRequest result = null
		// Property access such as json.action reads keys of the parsed map, so a missing key
		// yields null rather than an error.
		def json = JSON.parse(consoleRemoteResponse.getContent())
		String action = json.action

		log.fine "action: ${action} content: ${consoleRemoteResponse.getContent()}"
		if (ACTION_SET_PRICELISTS == action) {
			def pricesListMaps = json.pricesList
			List priceLists = []
			log.fine "processing price list data"
			// One timestamp is shared by every list in this message, so they all carry the same
			// lastUpdate.
			Date tmpLastUpdate = new Date()
			for (priceListMap in pricesListMaps) {
				PriceList list = new PriceList()
				list.setId(priceListMap.priceListCode as String)
				list.setCompanyId(priceListMap.companyId as String)
				list.setCode(priceListMap.code as String)
				list.setPriority(priceListMap.priority as Integer)
				list.setStores(priceListMap.stores as Set)
				list.setTypeCustomers(priceListMap.typeCustomers as Set)
				list.setCustomers(priceListMap.customers as Set)
				list.setEvents(priceListMap.events as Set)
				// By Groovy truth, a missing or empty date becomes null instead of being parsed.
				list.setStartDate(priceListMap.startDate? Date.parse(DATE_FORMAT, priceListMap.startDate.toString()) : null)
				list.setEndDate(priceListMap.endDate? Date.parse(DATE_FORMAT, priceListMap.endDate.toString()) : null)
				list.setInitHour(priceListMap.initHour as String)
				list.setEndHour(priceListMap.endHour as String)
				// Enum coercion is by constant name, so an unknown status string throws.
				list.setStatus(priceListMap.status as PriceListStatus)
				list.setLastUpdate(tmpLastUpdate)
				priceLists << list
			}
			log.fine "Ending to fill pricelist data from console to engine.."

			// The whole batch is handed over at once, only after every list has been built.
			PriceListManager.getInstance().initPriceList(priceLists)

			log.fine "confirming price list received"

			result =
			ConsoleRequestFactory.getInstance().
			makeRequest(
			ConsoleRequest.CMD_DATA_EX,
			STRATEGY_TYPE,
			generatePayloadAsJson(
			json.token as String,
			ACTION_SET_PRICELISTS_RECEIVED))

		}else if (ACTION_SET_PRICEITM == action) {
			// Maps each SKU to its array of price entries. If the map is null, an empty list is
			// still passed to initPriceListItems and still acknowledged.
			Map pricesListItemMaps = json.priceItemsList as Map
			log.fine "Begining to fill pricelistItems data from console to engine.."

			List pricesListItems = []

			if(pricesListItemMaps != null){

			pricesListItemMaps.each{ k, values ->

					List priceListPrices = []
					// The timestamp is taken per SKU, so different SKUs in one message can differ
					// slightly.
					Date tmpLastUpdate = new Date()
					for (priceListMap in values) {
						PriceListPrice price = new PriceListPrice()

						price.setPriceListId(priceListMap.priceListCode as String)
						price.setPriority(priceListMap.priority as Integer)
						price.setSalePrice(priceListMap.salePrice as Double)
						price.setSaleCreditPrice(priceListMap.saleCreditPrice as Double)
						price.setLimit(priceListMap.limit as Double)
						price.setSaleWholesalePrice(priceListMap.saleWholesalePrice as Double)
						price.setSaleWholesaleLimit(priceListMap.saleWholesaleLimit as Double)
						price.setStartDate(priceListMap.startDate? Date.parse(DATE_FORMAT, priceListMap.startDate.toString()) : null)
						price.setEndDate(priceListMap.endDate? Date.parse(DATE_FORMAT, priceListMap.endDate.toString()) : null)
						price.setSupplierItem(priceListMap.supplierItem as String)
						price.setSupplierItemAmount(priceListMap.supplierItemAmount as Double)
						price.setSupplierFinancial(priceListMap.supplierFinancial as String)
						price.setSupplierFinancialAmount(priceListMap.supplierFinancialAmount as Double)
						price.setCostPrice(priceListMap.costPrice as Double)
						// If the field is absent, toDelete defaults to false and the next two
						// flags default to true. A present value is true only if its text is
						// "true", ignoring case.
						price.setToDelete(Boolean.valueOf((priceListMap.toDelete?:"false").toString()))
						price.setManualDiscount(Boolean.valueOf((priceListMap.manualDiscount != null ? priceListMap.manualDiscount : "true").toString()))
						price.setDiscountable(Boolean.valueOf((priceListMap.discountable != null ? priceListMap.discountable : "true").toString()))
						price.setLastUpdate(tmpLastUpdate)
						priceListPrices << price
					}

					PriceListItem item = new PriceListItem()
					// The map key becomes the SKU, and all entries under it become that item's
					// prices.
					item.setSku(k as String)
					item.setPrices(priceListPrices)

					pricesListItems << item
				}
			}

			log.fine "Ending to fill priceListPrices data from console to engine.."
			PriceListManager.getInstance().initPriceListItems(pricesListItems)

			log.fine "Send back to console PriceListItem ids to set as Received.."
			result = ConsoleRequestFactory.getInstance().makeRequest(
			ConsoleRequest.CMD_DATA_EX,
			STRATEGY_TYPE,
			generatePayloadAsJson(
			json.token as String,
			ACTION_PRICEITEM_RECEIVED))
		}else{
			log.fine "Send back to console to ask if there is any type to be process for this engine"
			// Also reached when action is null or unrecognised.
			result = ConsoleRequestFactory.getInstance().makePendingInfoRequest(STRATEGY_TYPE)

		}
		// This is set even when no data was loaded.
		PriceListManager.lastUpdate = new Date()
		log.fine "<--PriceRequestStrategy.doProcess"
		return result
	}

	/**
	 * Builds the acknowledgement body; for example, token "abc" with action PLIR gives a
	 * pretty-printed object with exactly those two fields.
	 */
	String generatePayloadAsJson(String token, String action){
		new JsonBuilder([token: token, action: action]).toPrettyString()
	}
}
