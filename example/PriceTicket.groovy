/*
 * Example caller: loads price lists and SKU prices from JSON files, prices a ticket with them and
 * prints each item. Arguments: listsDir skusDir companyId store tenderGroup|- SKU=QTY...
 */
import catalog.Item
import catalog.Ticket
import prices.PriceListManager

def (String listsDir, String skusDir, String companyId, String store, String tenderGroup) = args.take(5) as List
// The manager deletes each file it reads, so it reads copies.
File work = File.createTempDir()
File failed = new File(work, 'failed')
failed.mkdir()
Closure<List<File>> copy = { String dir, String name ->
    File target = new File(work, name)
    target.mkdir()
    new File(dir).listFiles().findAll { it.isFile() }.collect { File file ->
        File copied = new File(target, file.name)
        copied.bytes = file.bytes
        copied
    }
}

PriceListManager manager = PriceListManager.instance
manager.initPriceList(copy(listsDir, 'lists'), failed)
manager.initPriceListItems(copy(skusDir, 'skus'), failed)

Ticket ticket = new Ticket(keyTicket: 'example', companyId: companyId, store: store, date: new Date(),
    tenderGroupCode: tenderGroup == '-' ? null : tenderGroup)
args.drop(5).eachWithIndex { String arg, int line ->
    def (String code, String qty) = arg.split('=') as List
    ticket.items[line as String] = new Item(code: code, qty: qty as Double, unitprice: 0, xprice: 0)
}
manager.fillPriceListTicket(ticket, true)
manager.reducePriceListTicket(ticket)
manager.processSalePrices(ticket)

ticket.items.values().each {
    println "${it.code}\t${it.qty}\t${it.unitprice}\t${it.xprice}\t${it.priceListId ?: 'none'}"
}
work.deleteDir()
