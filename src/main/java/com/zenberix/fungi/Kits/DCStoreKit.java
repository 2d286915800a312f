/*
 * Connects the game's native store layer to Google Play Billing for one-time in-app products.
 * setBillingClient has to run first: it builds the single static client, installs the
 * purchase-update listener and starts connecting. Until then every other entry point returns
 * early, and each one wraps its work in connect so it runs only on a ready client. fetch caches
 * product details that purchase needs before it can launch a flow, and purchase records the
 * product id so that later update callbacks can re-query that product. Purchases from a flow, a
 * restore or a re-query all pass through process, which checks purchase state and the RSA
 * signature, logs the purchase with AppsFlyer, then acknowledges or consumes it and reports the
 * outcome through nativeOnPurchaseUpdated.
 */
package com.zenberix.fungi.Kits;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AFPurchaseDetails;
import com.appsflyer.AFPurchaseType;
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback;
import com.appsflyer.AppsFlyerLib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCStoreKit {

	// Constants

	private static final String TAG = "DCStoreKit";

	// Static member variables

	private static BillingClient sBillingClient;
	/**
	 * Holds the product details from the last successful fetch and is replaced as a whole each
	 * time. It stays null until a fetch succeeds, and while it is null purchase does nothing.
	 */
	private static List<ProductDetails> sProductDetailsList;
	/**
	 * The product whose billing flow was launched most recently. It filters the re-query after
	 * ITEM_ALREADY_OWNED or a disconnect, and it is never cleared.
	 */
	private static String sPurchasingProductID;

	// Native methods

	protected static native boolean nativeIsConsumable(String sku);
	/**
	 * Implemented on the native side. Fetch results, purchase updates and restore completion are
	 * reported through these calls, with info carrying either JSON or a debug message.
	 */
	protected static native void nativeOnFetchFailed(String info);
	protected static native void nativeOnFetchSuccess(String info);
	protected static native void nativeOnPurchaseUpdated(int status, String info);
	protected static native void nativeOnRestoreCompleted(String info);

	protected static native String nativeProductCurrency(String productID);
	protected static native String nativeProductPrice(String productID);
	/**
	 * Returns the base64-encoded X.509 public key that verifyPurchase checks signatures against.
	 */
	protected static native String nativePublicKey();

	// Public static methods

	public static void close() {
		if(sBillingClient != null) sBillingClient.endConnection();
	}

	/**
	 * If the client is already ready, onReady runs right away. Otherwise a connection is started,
	 * and onReady runs only when setup finishes with OK, so a failed setup drops the callback.
	 * After a disconnect, the listener reconnects with no callback, so work queued before the drop
	 * is not replayed.
	 */
	public static void connect(final Runnable onReady) {

		// Return if there is no billing client

		if(sBillingClient == null) return;

		// Execute onConnect callback if there is a connection

		if(sBillingClient.isReady() && onReady != null) {
			onReady.run();
			return;
		}

		// Start connection to Google Play

		sBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					if(onReady != null) onReady.run();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				connect(null);
			}
		});
	}

	public static void fetch(final String productIDs) {
		if(sBillingClient == null) return;
		connect(new Runnable() {
			@Override
			public void run() {

				// Turn String into array of QueryProductDetailsParams.Product

				List<QueryProductDetailsParams.Product> products = new ArrayList();
				// The split removes whitespace around each comma, so "a , b" becomes ["a", "b"].
				// Whitespace at the very start or end of the whole string is kept.
				String[] aProductIDs = productIDs.split("\\s*,\\s*");
				for(String aProductID : aProductIDs) {
					products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(aProductID).setProductType(BillingClient.ProductType.INAPP).build());
				}

				// Query Google Play for all interested products

				QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

				sBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
						if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// A null list still counts as success and sends an empty JSON array.
							// Any previously cached details are left in place.
							if(productDetailsList == null) nativeOnFetchSuccess("[]");
							else {
								sProductDetailsList = new ArrayList<>(productDetailsList);
								JSONArray aProducts = new JSONArray();
								for(ProductDetails aProductDetails : productDetailsList) {
									try {
										JSONObject aProductObject = new JSONObject();
										aProductObject.put("productId", aProductDetails.getProductId());
										// Prices come from the one-time offer, which matches the
										// INAPP type queried above. price_amount_micros is the
										// price times 1,000,000, so 0.99 becomes 990000. A product
										// whose JSON fields fail to write is left out of the array
										// rather than failing the whole fetch.
										aProductObject.put("price_amount_micros", aProductDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
										aProductObject.put("price_currency_code", aProductDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
										aProductObject.put("price", aProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
										aProducts.put(aProductObject);
									}
									catch (JSONException ignored) { }
								}
								nativeOnFetchSuccess(aProducts.toString());
							}
						}
						else nativeOnFetchFailed(billingResult.getDebugMessage());
					}
				});
			}
		});
	}

	public static boolean isBillingClientReady() {
		// True only when a client exists and is currently connected.
		return sBillingClient != null && sBillingClient.isReady();
	}

	/**
	 * Checks the SHA1withRSA signature, decoded from base64, over the UTF-8 bytes of the
	 * purchase's original JSON. A missing key, data or signature, or any exception while decoding
	 * or verifying, gives false, so a purchase that cannot be checked is treated as unsigned.
	 */
	private static boolean verifyPurchase(String signedData, String signature) {
		try {
			String aKey = nativePublicKey();
			if(aKey == null || aKey.isEmpty() || signedData == null || signature == null || signature.isEmpty()) return false;
			PublicKey aPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(aKey, Base64.DEFAULT)));
			Signature aVerifier = Signature.getInstance("SHA1withRSA");
			aVerifier.initVerify(aPublicKey);
			aVerifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return aVerifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch(Exception e) {
			android.util.Log.d(TAG, "Purchase signature could not be checked: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The checks run in this order. A state other than PURCHASED, such as pending, returns without
	 * telling native code. A bad signature is reported as ERROR with "{}". An already acknowledged
	 * purchase is reported as it is, without being acknowledged or consumed again. A non-OK
	 * responseCode is reported without finalizing the purchase. Only after all of these does the
	 * purchase get finalized.
	 */
	private static void process(final Purchase purchase, final int responseCode) {

		// Return if there is no billing client

		if(sBillingClient == null) return;

		// Make sure purchase is just that

		if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

		// Make sure purchase is signed by Google Play

		if(!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
			android.util.Log.d(TAG, "Purchase signature does not match");
			nativeOnPurchaseUpdated(BillingClient.BillingResponseCode.ERROR, "{}");
			return;
		}

		// Don't process purchase twice

		if(purchase.isAcknowledged()) {
			// responseCode is passed through unchanged, so on the re-query paths native code
			// receives the request code given to queryPurchasesAsync as the status.
			nativeOnPurchaseUpdated(responseCode, purchase.getOriginalJson());
			return;
		}

		// Don't process purchase if user cancelled or there was an error

		if(responseCode != BillingClient.BillingResponseCode.OK) {
			nativeOnPurchaseUpdated(responseCode, purchase.getOriginalJson());
			return;
		}

		// Every product id is logged with AppsFlyer. The first one that native code says is not
		// consumable starts an acknowledge and returns, so the consume step below is reached only
		// when every product id is consumable. Native code hears the result from the asynchronous
		// acknowledge or consume callback, not from this method.
		for(String aSku : purchase.getSkus()) {

			// For each item validate purchase receipt with AppsFlyer

			AFPurchaseDetails aPurchaseDetails = new AFPurchaseDetails(AFPurchaseType.ONE_TIME_PURCHASE, purchase.getPurchaseToken(), aSku);

			AppsFlyerLib.getInstance().validateAndLogInAppPurchase(aPurchaseDetails, null, new AppsFlyerInAppPurchaseValidationCallback() {

				@Override
				public void onInAppPurchaseValidationFinished(Map validateResult) {
					// The AppsFlyer validation result is only logged; it never affects whether the
					// purchase is acknowledged or consumed.
					boolean aResult = (boolean)validateResult.get("result");
					if(aResult) android.util.Log.d(TAG, "Purchase validated successfully");
					else {
						Map<String, Object> anErrorData = (Map<String, Object>)validateResult.get("error_data");
						android.util.Log.d(TAG, "Purchase was not validated due to " + anErrorData.get("message"));
					}
				}

				@Override
				public void onInAppPurchaseValidationError(Map errorResult) {
					android.util.Log.d(TAG, "Purchase validation returned error: " + errorResult.get("error_message"));
				}
			});

			if(!nativeIsConsumable(aSku)) {
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
				sBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						nativeOnPurchaseUpdated(billingResult.getResponseCode(), purchase.getOriginalJson());
					}
				});
				return;
			}
		}

		// If purchase must be consumed

		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		// Consuming the purchase lets the same product be bought again. Native code receives the
		// consume response code together with the purchase JSON.
		sBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String token) {
				nativeOnPurchaseUpdated(billingResult.getResponseCode(), purchase.getOriginalJson());
			}
		});
	}

	/**
	 * Needs an earlier successful fetch. If productId is not among the cached details, no flow is
	 * launched and native code gets no callback.
	 */
	public static void purchase(final String productId) {

		// Return if no billing client or product details

		if(sBillingClient == null || sProductDetailsList == null) return;

		// Launch billing flow for specific productId

		connect(new Runnable() {
			@Override
			public void run() {

				for(ProductDetails aProductDetails : sProductDetailsList) {
					if(aProductDetails.getProductId().equals(productId)) {
						sPurchasingProductID = productId;
						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(aProductDetails).build())).build();
						// The outcome of the billing flow arrives in the PurchasesUpdatedListener
						// set up in setBillingClient, not here.
						sBillingClient.launchBillingFlow(Cocos2dxHelper.getActivity(), billingFlowParams);
						break;
					}
				}
			}
		});
	}

	/**
	 * requestCode also serves as the response code passed to process, so 0, which equals
	 * BillingResponseCode.OK, lets purchases be finalized. 8964 marks a restore:
	 * nativeOnRestoreCompleted gets an empty string on success or the debug message on failure,
	 * and it fires before any purchase is processed. A null productId processes every owned in-app
	 * purchase; otherwise only purchases with a matching product id are processed.
	 */
	public static void queryPurchasesAsync(final int requestCode, final String productId) {
		if(sBillingClient == null) return;
		connect(new Runnable() {
			@Override
			public void run() {
				QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
				sBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

						// Indicate whether request to Google Play was successful

						boolean aSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

						// Alert native code on completed restore request

						if(requestCode == 8964) nativeOnRestoreCompleted(aSuccess ? "" : billingResult.getDebugMessage());

						// Make sure there are items to process

						if(!aSuccess) return;
						if(list == null) return;

						// Process purchases in list

						for(Purchase aPurchase : list) {

							// If productId is not nil

							if(productId != null) {

								// Item without any sku matching productId is skipped

								boolean match = false;
								for(String aSku : aPurchase.getSkus()) {
									if(aSku.equals(productId)) {
										match = true;
										break;
									}
								}
								if(!match) continue;
							}

							// Process purchase

							process(aPurchase, requestCode);
						}
					}
				});
			}
		});
	}

	public static void restore() {
		if(sBillingClient == null) return;
		connect(new Runnable() {
			@Override
			public void run() {
				// Restore re-queries all owned purchases with no product filter, so already
				// acknowledged ones reach native code with 8964 as their status.
				queryPurchasesAsync(8964, null);
			}
		});
	}

	/**
	 * Must be called before any other method. It binds the client to the current activity with
	 * pending purchases enabled, and its final connect(null) starts connecting with no callback.
	 */
	public static void setBillingClient() {
		sBillingClient = BillingClient.newBuilder(Cocos2dxHelper.getActivity()).setListener(new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

				// Deal with items already owned

				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					// The response code is passed as requestCode, so owned purchases of the last
					// launched product reach native code with ITEM_ALREADY_OWNED as their status.
					queryPurchasesAsync(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, sPurchasingProductID);
					return;
				}

				// Deal with disconnects

				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
					// After a disconnect, the client reconnects and re-queries with request code
					// 0, which equals OK, so matching purchases can be acknowledged or consumed.
					connect(new Runnable() {
						@Override
						public void run() {
							queryPurchasesAsync(0, sPurchasingProductID);
						}
					});
					return;
				}

				// Deal with other issues

				if(list == null) {
					// Any other result without purchases, such as a user cancellation, is sent to
					// native code with its response code and "{}".
					nativeOnPurchaseUpdated(billingResult.getResponseCode(), "{}");
					return;
				}

				// Process purchases in list

				for(Purchase aPurchase : list) process(aPurchase, billingResult.getResponseCode());
			}
		}).enablePendingPurchases().build();
		connect(null);
	}
}
