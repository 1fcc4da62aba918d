/*
 * Keeps cached price data and uses it to price sale tickets. JSON files are read oldest first by
 * doProcessFiles and turned into PriceList objects or PriceListItem objects, all stored in
 * CacheDataManager. PriceList objects are stored by id, plus a per-store index keyed
 * company_store. PriceListItem objects are stored by SKU with their per-list prices. For a ticket,
 * fillPriceListTicket collects the ids of the store's lists that can apply, reducePriceListTicket
 * drops those that no longer apply, and processSalePrices then prices each unpriced SKU from the
 * first usable list price. Pricing needs both caches loaded and the ticket's list ids filled
 * first, since an empty id set makes processSalePrices return the ticket unchanged.
 */
package prices

import cache.CacheDataManager
import catalog.Item
import catalog.Ticket
import catalog.base.ItemBase
import catalog.base.TicketBase
import enums.PriceListStatus
import helpers.FileHelper
import groovy.json.JsonSlurperClassic
import groovy.transform.CompileStatic
import groovy.transform.PackageScope
import groovy.lang.Singleton
import groovy.util.logging.Log

/**
 * The class is used through its one shared instance (PriceListManager.instance) and keeps no
 * per-call state; the data it works on lives in the CacheDataManager maps.
 */
@Log
@Singleton
@CompileStatic
class PriceListManager {
	/**
	 * Pattern used by Date.parse for the startDate and endDate strings of both list and price
	 * JSON; a string in another layout makes parsing throw, which fails the whole file.
	 */
	static String DATE_FORMAT = 'dd/MM/yyyy HH:mm'
	static Date lastUpdate
	/**
	 * Tender group code that switches both the amount check and the unit price to the credit sale
	 * price.
	 */
	static final String TENDER_GROUP_CR ="cr"
	
	/**
	 * Obtiene las listas de precios que aplican para el ticket  
	 * @return false si la tienda no tiene listas de precios
	 */
	boolean fillPriceListTicket(TicketBase ticket, boolean firstTime=false){
		log.finest "--> fillPriceListTicket:ticket=${ticket.getKeyTicket()}"
		// Key follows the company_store form built by initStorePriceList, with the store code
		// lowercased here.
		String cacheStoreKey = ticket.getCompanyId()+"_"+ticket?.getStore()?.toLowerCase()
		List pricesListIds=CacheDataManager.getStorePriceLists().get(cacheStoreKey)
		// A store with no entry or an empty list returns false and leaves the ticket's ids
		// untouched.
		if (!pricesListIds || pricesListIds.size()==0){
			log.severe "NO CacheDataManager.storePriceLists for store:${cacheStoreKey} and ticket:${ticket.getKeyTicket()}"
			return false
		}
		
		for (String priceListId in pricesListIds ){
			// Ids present in the store index but missing from the list cache are logged and
			// skipped rather than failing the ticket.
			PriceList priceList= CacheDataManager.getPriceLists().get(priceListId)
			if (!priceList){
				log.severe "priceListId ${priceListId} NOT FOUND!"
				continue
			}
			// On later calls, lists already on the ticket are not evaluated again; with firstTime
			// true, every store list is checked with canApply.
			if (!firstTime && ticket.getPriceListIds().contains(priceList.getId()))
				continue //we already have this pricelist
			
			if (priceList.canApply(ticket)){//it can apply the priceList
				ticket.getPriceListIds().add(priceList.getId())
			}
		}
		log.info "<-- fillPriceListTicket ticket=${ticket.getKeyTicket()} list that canApply:${ticket.getPriceListIds()}"
		return true
	}
	
	boolean reducePriceListTicket(TicketBase ticket){
		log.finest "-->reducePriceListTicket:ticket=${ticket.getKeyTicket()}"
		// An empty set returns false with nothing to evaluate; otherwise the result is true even
		// if every id is removed.
		if (ticket.getPriceListIds().size()==0){
			log.info "reducePriceListTicket: ticket=${ticket.getKeyTicket()} priceListIds is empty"
			return false
		}
		
		// Ids are gathered first and removed after the loop, because removing from the ticket's
		// collection while iterating over it would fail with a concurrent modification error.
		Set idsToDelete =[]
		for (String priceListId in ticket.getPriceListIds() ){
			if (!CacheDataManager.getPriceLists().get(priceListId)?.canApply(ticket))//it no longer applies or left the cache
				idsToDelete.add(priceListId)
		}
		log.finest "removing priceListIds:${ticket.getPriceListIds()} idsToDelete:${idsToDelete}"
		ticket.getPriceListIds().removeAll(idsToDelete)
		log.info "<-- reducePriceListTicket ticket=${ticket.getKeyTicket()} List=${ticket.getPriceListIds()}"
		return true
	}
	/**
	 * Obtiene precios y valida si se pueden aplicar a la venta
	 * @param ticket  venta con items
	 * @return venta con los items y precios actualizados
	 */
	Ticket processSalePrices(Ticket ticket){
		log.finest "-->processSalePrices:ticket=${ticket.getKeyTicket()}"
		if (ticket.getPriceListIds().size()==0){
			log.severe "ticket ${ticket.getKeyTicket()} pricesListIds is empty"
			return ticket
		}
		
		log.finest  "--> collect items with xprices == 0 "
		Collection<Item> items = ticket.getItems()?.values()
		// Only items with a unit price of zero or less are priced. They are grouped by SKU code
		// and their qty values summed, so two lines of one SKU with qty 3 and 4 give an entry of
		// 7.0, and that combined quantity later decides the wholesale price.
		def skusItems =items?.findAll{it.unitprice<=0}?.groupBy{it.code}
			?.collectEntries{key,val -> [key,((Iterable)val).sum{it['qty']} as Double]} //se agrupan por skus items que tienen precio 0
		
		skusItems?.each{skuCode,quantity->
			PriceListItem priceListItem = CacheDataManager.getSkus().get(skuCode)
			if (!priceListItem){
				log.severe "Item with sku ${skuCode} NOT FOUND IN CacheDataManager.skus"
				// Returning inside each only ends this SKU's closure; the remaining SKUs are still
				// processed.
				return false //no esta en prices
			}
			// se aplica la primera lista de precios activa que pueda aplicar
			for (PriceListPrice priceListPrice in priceListItem.getPrices()
				?.findAll{it.isAvailable()}){	//obtiene los precios de las lista activos
			   		if ( !ticket.getPriceListIds().contains(priceListPrice.priceListId) ) //si esta dentro de las listas que aplican
			   			continue 

					PriceList priceList = CacheDataManager.getPriceLists().get(priceListPrice.priceListId)
					if (!priceList){
						log.severe "PriceList ${priceListPrice.priceListId} NOT FOUND IN CacheDataManager.priceLists"
						continue
					}
						
			   		boolean result = priceList.apply(ticket)
			   		log.info "evaluating priceListId:"+priceListPrice.priceListId+" priority:"+priceListPrice.priority+" applies for ticket:"+ticket.getKeyTicket()+" result:"+result
			   		if(!result)//la lista de precios no es valida
			   			continue	
			   		String tenderGroupCode = ticket?.getTenderGroupCode()
			   		result=arePriceListItemAmountsOk(tenderGroupCode,priceListPrice) //valida que los precios de la lista sean mayores a 0
			   		if (!result)//no aplica la lista de precios
			   			continue
			   		//procesa los prices de la lista
			   		Boolean updated=false
			   		// Every ticket item with this code is updated, including lines that already
			   		// had a price, and each gets the combined quantity for the wholesale decision.
			   		items.findAll{it["code"]==skuCode}
			   			?.each{ Item item ->
			   				updateItemPrices(item,priceListPrice,quantity as Double,tenderGroupCode)
			   				updated=true
			   			}
			   		if (updated)
			   			// The ticket cache entry is replaced only when at least one item changed.
			   			CacheDataManager.getTickets()[ticket.getKeyTicket()]=ticket //update ticket prices
					// Stops after the first usable price so a later list can't overwrite it; if
					// none passes, the items keep their zero price.
					break
			   }
		}
		log.finest "<-- processSalePrices"
		return ticket
	}
	
	/**
	 * Actualiza los precios del item con los precios de la lista
	 */
	void updateItemPrices(ItemBase item,PriceListPrice priceListPrice,double quantity, String tenderGroupCode=""){
		log.finest "--> updateItemPrices:sku=${item.getCode()} PriceListPrice:${priceListPrice.getPriceListId()} item[unitprice=${item.unitprice},xprice=${item.xprice},magnitude=${item.magnitude},quantity=${quantity}]"
		log.finest "Tryng to update::sku=${item.getCode()} with :${priceListPrice.toString()}"
		// Wholesale applies only when the limit is set, above zero and reached: with a limit of
		// 10, a quantity of 12 uses the wholesale price while 8 uses the sale or credit price.
		boolean isWholesalePrice =priceListPrice.getSaleWholesaleLimit()!=null && quantity>= priceListPrice.getSaleWholesaleLimit()  && priceListPrice.getSaleWholesaleLimit() >0
		if (isWholesalePrice){
			log.finest "Wholesale Price,qty=${quantity}>=${priceListPrice.getSaleWholesaleLimit()}"
			item.setUnitprice(priceListPrice.getSaleWholesalePrice())
		}
		else{
			item.setUnitprice(TENDER_GROUP_CR==tenderGroupCode?priceListPrice.getSaleCreditPrice():priceListPrice.getSalePrice())
		}
		// Line total is qty times unit price, falling back to magnitude when qty is zero or less:
		// qty 0, magnitude 2.5 and unit price 40 give 100.
		item.setXprice((item.qty<=0?item.magnitude:item.qty) *item.unitprice)  //si no trae cantidad se usa la magnitud
		item.setPriceListId(priceListPrice.getPriceListId())
		item.setPriceListLastUpdate( priceListPrice.getLastUpdate()) //fecha de actualizacion de la lista de precios
		item.setSupplierItem(priceListPrice.getSupplierItem())
		item.setSupplierItemAmount(priceListPrice.getSupplierItemAmount())
		item.setSupplierFinancial(priceListPrice.getSupplierFinancial())
		item.setSupplierFinancialAmount(priceListPrice.getSupplierFinancialAmount())
		// Discountable is stored on the item as a String converted from the price's boolean.
		item.setDiscountable(String.valueOf(priceListPrice.isDiscountable()))
		item.setManualDiscount(priceListPrice.isManualDiscount())
		log.info "<--updateItemPrices:sku="+item.getCode()+" PriceListPrice="+priceListPrice.getPriceListId()+" result updated: item[unitprice="+item.unitprice+",xprice="+item.xprice+",magnitude="+item.magnitude+",quantity="+quantity+"]"
	}
	/**
	 * Guarda las listas de precios
	 */
	void initPriceList(List<PriceList> priceLists){
		log.finest "-->initPriceList:${priceLists.size()}"
		for (PriceList priceList in priceLists) {
			// Cancelled lists leave the list cache, while any other status inserts or replaces the
			// entry by id; the store index is updated in both cases so fillPriceListTicket stops
			// or starts finding the list.
			if(priceList.getStatus() == PriceListStatus.CANCELED){
				log.finest  "The priceList code: ${priceList?.getCode() ?: ""} was cancelled. Removing from priceLists cache..."
				CacheDataManager.getPriceLists().remove(priceList.getId())
				log.finest  "Price list code: ${priceList?.getCode() ?: ""} successfully removed from priceLists cache."
			} else{
				CacheDataManager.getPriceLists().put(priceList.getId(), priceList)
			}
			initStorePriceList(priceList)
		}	
     	log.finest "<-- initPriceList"
	}
	
	/**
	 * Procesa archivos con listas de precios
	 */
	void initPriceList(List<File> files, File dirFailed){
		log.finest "-->initPriceList:"
	    doProcessFiles(files,dirFailed){String json->
				Date now = new Date()
				
	            def slurper = new JsonSlurperClassic()
	            // Expects a JSON array of list objects; the list id comes from priceListCode while
	            // code is kept separately, and every list from one file shares the same
	            // lastUpdate.
	            List pricesLists =slurper.parseText(json)?.collect{
					PriceList priceList = new PriceList()
					priceList.setId(it['priceListCode'] as String)
					priceList.setCompanyId(it['companyId'] as String)
					priceList.setCode(it['code'] as String)
					priceList.setPriority(it['priority'] as Integer)
					priceList.setStores(it['stores'] as Set)
					priceList.setTypeCustomers(it['typeCustomers'] as Set)
					priceList.setCustomers(it['customers'] as Set)
					priceList.setEvents(it['events'] as Set)
					priceList.setStartDate(it['startDate']? Date.parse(PriceListManager.DATE_FORMAT,it['startDate'].toString()):null)
					priceList.setEndDate(it['endDate']? Date.parse(PriceListManager.DATE_FORMAT,it['endDate'].toString()):null)
					priceList.setInitHour(it['initHour'] as String)
					priceList.setEndHour(it['endHour'] as String)
					// The status string is coerced to the PriceListStatus constant of the same
					// name; an unknown name throws and the file is moved to the failed directory.
					priceList.setStatus(it['status'] as PriceListStatus)
					priceList.setLastUpdate(now)
					return priceList
	                }
				log.finest  "Trying to Update Price List From File"
				initPriceList(pricesLists)
	    	// The closure's return value is not used by doProcessFiles.
	    	return null
		}
	    log.finest  "<-- initPriceList"
	}

	/**
	 * Asocia las listas de precios al punto de venta correspondiente 
	 * en cache de listas de precios por tienda (CacheDataManager.storePriceLists)
	 */	
	private void initStorePriceList(PriceList priceList){
		Boolean isCancelation = priceList.getStatus() == PriceListStatus.CANCELED
		String priceListCode = priceList.getCode()?: "" 
		// Each store key is the company id plus the store code in lower case, e.g. company 1 and
		// store S01 give 1_s01, and holds the ids of the lists for that store.
		for ( String store: priceList?.getStores()) {
			int indexOfPriceList
			if(isCancelation)
				log.finest  "The priceList code: ${priceListCode} was cancelled. Removing from storePriceLists cache of store: ${store} ..."
			String storeKeyCache = priceList.getCompanyId()+"_"+store?.toLowerCase()
			List priceListIds = []
	        if (CacheDataManager.getStorePriceLists().containsKey(storeKeyCache)){
				priceListIds=CacheDataManager.getStorePriceLists().get(storeKeyCache)
				indexOfPriceList = priceListIds.findIndexOf{ String it -> it == priceList.getId() }
				// Cancellation removes the id by index when present, and a new active list appends
				// its id. An active list already present, or a cancelled one absent, leaves the
				// ids as they were.
				if((indexOfPriceList != -1)){
					if(isCancelation)
						priceListIds.remove(indexOfPriceList)
				} else if(!isCancelation){
					priceListIds.add(priceList.getId())
				}
			}	
			else if(!isCancelation){
				priceListIds.add(priceList.getId())
			}
			// The entry is written back even when unchanged or empty, so a cancelled list on a
			// store with no entry still creates an empty list for that key.
			CacheDataManager.getStorePriceLists().put(storeKeyCache,priceListIds)
			if(isCancelation)
				log.info  "Price list code: ${priceListCode} successfully removed from storePriceLists cache of store: ${storeKeyCache}."
		}
	}

	/** 
	 * Actualiza los precios de un SKU, si los precios en el archivo son 0 se eliminan,
	 * si el SKU tiene precio con la misma lista se actualiza
	 */
	void initPriceListItems(List<File> files, File dirFailed){
		log.finest  "-->initPriceListItems:"
	    doProcessFiles(files,dirFailed){String json->
				def slurper = new JsonSlurperClassic()
	            // Expects a JSON object mapping each SKU to its array of price maps.
	            Map pricesListItemMaps =slurper.parseText(json) as Map
	            List<PriceListItem> pricesListItems=[]
	            pricesListItemMaps.each{k,v->
	                PriceListItem item=new PriceListItem()
	                item.setSku(k as String)
	                item.setPrices(toPriceListPrice(v as List))
	                pricesListItems.add(item)
	            }
				log.finest  "Trying to update Price List Item From File"
	            
	            initPriceListItems(pricesListItems)
	    	return null
		}
	    log.finest  "<--initPriceListItems"
	}
	
	/***
	 * Inicializa politicas de precios para skus
	 */
	void initPriceListItems(List<PriceListItem> priceListItems){
		log.finest "-->initPriceListItems:${priceListItems.size()}"
		for (PriceListItem priceListItem in priceListItems) {
			// A SKU not yet cached is stored as read; a cached one is merged into its existing
			// price list, and the existing cached object is kept.
			if (CacheDataManager.getSkus().containsKey(priceListItem.getSku())){
				PriceListItem actualPriceListItem = CacheDataManager.getSkus().get(priceListItem.getSku())
				List<PriceListPrice> prices = actualPriceListItem.getPrices()
				// Existing prices from any list named in the incoming prices are dropped first, so
				// incoming prices replace those lists. When incoming prices are null, the spread
				// is null and only prices without a list id are dropped.
				prices.removeIf{
					priceListItem?.prices*.priceListId == null ?
						it.getPriceListId() == null :
						it.getPriceListId() in priceListItem?.prices*.priceListId
				}
				// If any incoming price is marked for deletion, marked ones are left out, since
				// their list's prices were already removed, and the rest are added; otherwise all
				// are added. Example: cached prices for lists A and B, plus incoming A with sale
				// price 0 and C with 50, leave B and the new C.
				if(priceListItem?.prices?.any({isToDelete(it)}))
					for(PriceListPrice item in priceListItem?.prices){
						if(isToDelete(item))
							prices.removeIf{ //quitamos los precios de la misma lista
								it.getPriceListId() == item.priceListId
							}
						else prices.add(item)
					}
				else
					prices.addAll(priceListItem?.prices)
				CacheDataManager.getSkus().put(priceListItem.getSku(),actualPriceListItem)	
			}else{
				CacheDataManager.getSkus().put(priceListItem.getSku(),priceListItem)
			}
		}
		log.finest "<--initPriceListItems"
	}
	
	
	/**
	 * obtiene los items de la venta que tienen lista de precios
	 * @param ticket 
	 * @return items de la venta con lista de precios
	 */
	List<Item> getTicketPrices(Ticket ticket){
		// Items whose priceListId is null or empty count as unpriced and are left out; a null
		// ticket or item map yields an empty list.
		return  (ticket?.getItems()?.values()?.findAll {it.getPriceListId()} ?: []) as List<Item>
	}
	/**
	 * Procesa los archivos en orden de modificacion, borra los procesados
	 * y mueve a dirFailed los que fallan
	 */
	void doProcessFiles(List<File>files,File dirFailed, Closure closure){
		log.finest "--> doProcessFiles"
		// Files are sorted in place by modification time, oldest first, so a later file's data
		// overrides an earlier one in the caches.
		files.sort{ File a, File b ->
		    a.lastModified() <=> b.lastModified()}
		files?.each{File file->
			try{		
                String json =file.getText()//leer archivo
				// The delegate is this manager, so the closure can call its methods.
				closure.setDelegate(this)
				closure.call(json)
				// A file is deleted only after the closure finishes without throwing.
				file.delete()
				log.info "File:"+file.getName()+"  WAS process OK"
			}catch (Throwable e){
				log.severe "Cannot process file "+file.getName()+" cause error was:"+e
                FileHelper.moveFile(dirFailed,file)
			}
            
        }
		log.info "<-- doProcessFiles"
	}
	
	@PackageScope
	final List<PriceListPrice> toPriceListPrice(List pricesMaps){
		// One timestamp is shared by every price built from the same array.
		Date now = new Date()
		def pricesListItemsPrices =pricesMaps?.collect{def priceMap->
	        	PriceListPrice price= new PriceListPrice() 
				price.setPriceListId(priceMap['priceListCode'] as String)
				price.setPriority(priceMap['priority'] as Integer)
				price.setSalePrice(priceMap['salePrice'] as Double)
				price.setSaleCreditPrice(priceMap['saleCreditPrice'] as Double)
				price.setLimit(priceMap['limit'] as Double)
				price.setSaleWholesalePrice(priceMap['saleWholesalePrice'] as Double)
				price.setSaleWholesaleLimit( priceMap['saleWholesaleLimit'] as Double)
				price.setStartDate(priceMap['startDate']?Date.parse(PriceListManager.DATE_FORMAT,priceMap['startDate'].toString()):null)
		        price.setEndDate(priceMap['endDate']?Date.parse(PriceListManager.DATE_FORMAT,priceMap['endDate'].toString()):null)
				price.setSupplierItem(priceMap['supplierItem'] as String)
				price.setSupplierItemAmount(priceMap['supplierItemAmount'] as Double)
				price.setSupplierFinancial(priceMap['supplierFinancial'] as String)
				price.setSupplierFinancialAmount(priceMap['supplierFinancialAmount'] as Double)
				price.setCostPrice(priceMap['costPrice'] as Double)
				// A missing toDelete becomes false, while a missing manualDiscount or discountable
				// becomes true.
				price.setToDelete( Boolean.valueOf((priceMap['toDelete']?:"false").toString()) )
				price.setManualDiscount(Boolean.valueOf((priceMap['manualDiscount'] != null ? priceMap['manualDiscount'] : "true").toString() ))
				price.setDiscountable(Boolean.valueOf((priceMap['discountable'] != null ? priceMap['discountable'] : "true").toString() ))
				price.setLastUpdate(now)
				return price	                
	              }
		return pricesListItemsPrices
	}
	
	@PackageScope
	/**
	 * Valida si los importes de la lista de precios son mayores a cero
	 * @param tenderGroupCode id del grupo de mediopagos puede estar vacio
	 * @param priceListPrice
	 * @return true si los importes son validos
	 */
	final boolean arePriceListItemAmountsOk(String tenderGroupCode,	PriceListPrice priceListPrice){
		log.finest "validatePriceListItem -> tenderGroup: ${tenderGroupCode} priceListPrice.priceListId"+priceListPrice.getPriceListId()
		// Credit group tickets need a positive credit price, and others a positive sale price. A
		// wholesale price must also be positive when a wholesale limit above zero is set, e.g.
		// sale price 20, limit 5 and wholesale price 0 fail.
		if (TENDER_GROUP_CR == tenderGroupCode){
			if (priceListPrice.getSaleCreditPrice() <= 0){
				log.info "PriceList: "+priceListPrice.getPriceListId()+" isToDELETE:"+priceListPrice.isToDelete()+" NOT APPLY REASON: invalid priceListPrice.saleCreditPrice: ${priceListPrice.getSaleCreditPrice()} must be greater than zero"  
				return false
			}
		}
		else if (priceListPrice.getSalePrice() <= 0){
			log.info "PriceList: "+priceListPrice.getPriceListId()+" isToDELETE:"+priceListPrice.isToDelete()+" NOT APPLY REASON: invalid priceListPrice.salePrice: ${priceListPrice.getSalePrice()} must be greater than zero"  
			return false
		}
		if (priceListPrice.getSaleWholesaleLimit()!= null && priceListPrice.getSaleWholesaleLimit() >0 && priceListPrice.getSaleWholesalePrice() <= 0) {
			log.info "PriceList: "+priceListPrice.getPriceListId()+" isToDELETE:"+priceListPrice.isToDelete()+" NOT APPLY REASON: invalid priceListPrice.saleWholesalePrice: ${priceListPrice.getSaleWholesalePrice()} must be greater than zero"
			return false
		}
		return true
	}

	boolean isToDelete(PriceListPrice item){
		// A sale price of zero or less counts as a deletion even without the flag.
		return item.isToDelete() == true || item.getSalePrice() <= 0.0
	}

	void removeExpiredLists(){
		String METHODNAME ="removeExpiredLists"
		// Expired lists are marked cancelled, then every cached list runs through initPriceList
		// again, which removes cancelled lists from both caches and re-adds the rest.
		List<PriceList> priceLists = CacheDataManager.getPriceLists().values().asList()
		log.fine "-->${METHODNAME}:lists:${priceLists.size()}"
		priceLists.findAll{ it.isExpired() }*.setStatus(PriceListStatus.CANCELED)
		initPriceList(priceLists)
		log.fine "<--${METHODNAME}"
	}
}
