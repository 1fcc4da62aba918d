/*
 * The status of a price list; only ACTIVE lists apply, and CANCELED ones leave the caches.
 */
package enums

enum PriceListStatus {
    ACTIVE, INACTIVE, CANCELED
}
