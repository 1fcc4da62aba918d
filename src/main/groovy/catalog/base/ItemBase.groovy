/*
 * One line of a sale: the SKU, its quantity or magnitude, and the prices and supplier data that a
 * price list gives it.
 */
package catalog.base

class ItemBase {
    String code
    Double qty
    Double magnitude
    Double unitprice
    Double xprice
    String priceListId
    Date priceListLastUpdate
    String supplierItem
    Double supplierItemAmount
    String supplierFinancial
    Double supplierFinancialAmount
    String discountable
    boolean manualDiscount
}
