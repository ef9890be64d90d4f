// Stand-in for the Google Play billing helper's Inventory (part of the billing stand-in, see IabHelper).
package com.solsavio.choreslistfrgoog.googleiap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = new HashMap<String, Purchase>(purchases);
	}

	// null when the sku was not bought
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
