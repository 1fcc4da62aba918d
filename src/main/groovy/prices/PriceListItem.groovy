/*
 * Holds one SKU's candidate prices and returns them sorted by priority, highest first.
 */
package prices

class PriceListItem implements Serializable {
    private String sku
    private List<PriceListPrice> prices = []

    public List<PriceListPrice> getPrices() {
        // Sorts the stored list in place.
        return prices.sort { a, b -> b.getPriority() <=> a.getPriority() }
    }

    public void setSku(String value) {
        // Stores the SKU in lower case.
        this.sku = value.toLowerCase()
    }

    public String getSku() {
        return sku
    }

    public void setPrices(List<PriceListPrice> prices) {
        this.prices = prices
    }
}
