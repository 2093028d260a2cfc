/*
 * Wraps a string table with the key whose value stands for the item, so toString shows that value
 * and sorting compares it case-insensitively.
 */
package nl.brivilio.autoapp;

import java.util.Hashtable;

public class ItemContainer implements Comparable<ItemContainer>{
	private Hashtable<String, String> itemToStore;
	private String keyToUseForDisplay;
	
	protected String getKeyToUseForDisplay() {
		return keyToUseForDisplay;
	}

	protected void setKeyToUseForDisplay(String keyToUseForDisplay) {
		this.keyToUseForDisplay = keyToUseForDisplay;
	}
	
	protected Hashtable<String, String> getItemToStore() {
		return itemToStore;
	}

	protected void setItemToStore(Hashtable<String, String> itemToStore) {
		this.itemToStore = itemToStore;
	}
	
	protected ItemContainer(Hashtable<String, String> itemToStore, String keyToUseForDisplay) {
		this.itemToStore = itemToStore;
		this.keyToUseForDisplay = keyToUseForDisplay;
	}
	
	@Override
	public String toString() {
		// Returns null when the table has no value under the display key.
		return itemToStore.get(keyToUseForDisplay);
	}
	
	@Override
	public int compareTo(ItemContainer otherItemContainer) {
		// Case is ignored, so "audi" sorts before "BMW". Both display values must be non-null, or
		// compareToIgnoreCase throws NullPointerException.
		return itemToStore.get(keyToUseForDisplay).compareToIgnoreCase(otherItemContainer.getItemToStore().get(otherItemContainer.getKeyToUseForDisplay()));
	}
}
