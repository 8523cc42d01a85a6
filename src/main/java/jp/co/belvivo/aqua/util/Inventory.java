/*
 * Collects product details and owned purchases, each keyed by sku, so adding a second entry for
 * the same sku replaces the first. IabHelper fills it from a worker thread; the caller reads it on
 * the main thread once the listener is called.
 */
package jp.co.belvivo.aqua.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: the details of the products asked about and the items owned.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	/** Forgets an owned item, once it is consumed. */
	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
