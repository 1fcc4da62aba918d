/*
 * A ticket item.
 */
package catalog

import catalog.base.ItemBase

class Item extends ItemBase {
}
