package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the listener for purchase updates, connection state and both styles of detail
 * query, so all billing results return to this one instance and share its fields.
 */
public class PluginWallet implements InterfacePlugin, PurchasesUpdatedListener
        , BillingClientStateListener, SkuDetailsResponseListener, ProductDetailsResponseListener {
    private static final String TAG_WALLET = "PluginWallet";

    /**
     * Sent as the payment func both in the invoice request and in the verify request.
     */
    private static final String PayFunc = "google";

    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;

    /**
     * Kinds of internal work item that doWorks handles. These are separate from the func codes of
     * sendCommand, which uses 0 for a purchase and 3 for a price list refresh.
     */
    private static final int Func_GetItems = 1;
    private static final int Func_Purchase = 2;
    private static final int Func_Verify = 3;
    private static final int Func_Consume = 4;

    /**
     * Only checked for null in initIabHelper, where it and verifyUrl together gate creation of the
     * billing client.
     */
    private String key = null;
    private String verifyUrl = null;
    /**
     * Server that issues an invoice for each purchase before the billing flow opens; clientId is
     * sent with this request and with the verify request.
     */
    private String generateUrl;
    private int clientId;

    /**
     * The one job in flight. doWorks takes a new item only while this is null, so each path that
     * completes a job must reset it or the queue stalls.
     */
    private RequestListItem workingItem = null;
    private BillingClient billingClient = null;
    /**
     * Set when a purchase is queued and cleared by onPurchasesUpdated or by a failed invoice
     * request; a second purchase command in between gets code 2.
     */
    private boolean inPurchase = false;
    private boolean serviceConnected = false;
    /**
     * Starts true and is set false by onBillingSetupFinished or onBillingServiceDisconnected.
     * While it is true, _doCommand does not start another connection.
     */
    private boolean serviceConnecting = true;
    /**
     * Jobs waiting for doWorks, taken in arrival order.
     */
    private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<>();

    /**
     * Maps a product id to the name used as its key in the price list sent to the game.
     */
    private Map<String, String> productNames = new HashMap<>();
    private List<String> products;
    /**
     * In-app details from the older SKU query, used when useSku is true; skuDetailsMapForSubs
     * holds the subscription details from the same query.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private Map<String, SkuDetails> skuDetailsMapForSubs = new HashMap<>();
    /**
     * Details from the newer product query. Both in-app and subscription items land here, because
     * onProductDetailsResponse stores every returned entry.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private List<String> productsForSubs = null;

    /**
     * Set when a purchase query or update shows a purchase that is not yet PURCHASED. New purchase
     * commands are refused while both this and delayWaiting are true.
     */
    private boolean hasUnfinished = false;
    private String _myUid = null;
    /**
     * Analytics order for the latest purchase, with _myUid as the uid it was placed with. The
     * order is reported once as paid or cancelled and then cleared.
     */
    private TalkingDataOrder _myOrder = null;

    /**
     * Bound to the main looper, so delayed purchase queries run on the same thread as the other
     * billing work.
     */
    private Handler _handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());

    /**
     * True while a delayed purchase query is scheduled; the query's listener clears it. useSku
     * selects the older SKU calls when the product-details feature is unsupported.
     */
    private boolean delayWaiting = false;
    private boolean useSku = false;

    /**
     * i、初始化
     */
    private void initIabHelper() {
        // Runs only once: a missing secret or verify URL, or an existing client, makes this a
        // no-op, so repeated changeConfigs calls do not reconnect.
        if (key == null || verifyUrl == null || billingClient != null) {
            return;
        }

        // Queued before connecting so that the doWorks in onBillingSetupFinished loads the price
        // list right away. Request code -1 makes answerSkuList drop the answer rather than report
        // it.
        RequestListItem item = new RequestListItem(-1, Func_GetItems, "Init", null);
        workList.add(item);

        // Pending purchases are enabled, so purchases can arrive in a state other than PURCHASED;
        // the hasUnfinished path handles those.
        billingClient = BillingClient.newBuilder(PluginUtils.getInstance().getMainActivity())
                .enablePendingPurchases().setListener(this).build();
        serviceConnecting = true;
        billingClient.startConnection(this);
    }

    /**
     * Finishes a price list job by building a JSON object from the cached details, keyed by
     * display name and valued with the formatted price. It reports the result with code 0, or code
     * 4 on a JSON error. It always clears workingItem but leaves the doWorks call to its callers.
     */
    private void answerSkuList() {
        // Jobs with a negative request code are internal, so they are cleared without an answer,
        // as is a call with no job in flight.
        if (workingItem == null || workingItem.getRequestCode() < 0) {
            workingItem = null;
            return;
        }

        String result;
        try {
            JSONObject jsonObject = new JSONObject();

            // SKU details win; product details are read only when there are no SKU entries. With
            // both maps empty the game receives "{}".
            if (!skuDetailsMap.isEmpty()) {
                for (String key : skuDetailsMap.keySet()) {
                    SkuDetails sku = skuDetailsMap.get(key);
                    // Example: products ["idle.gem1"] with productNames ["Small"] gives {"Small":
                    // price}. An id with no name entry keeps the id itself as its key.
                    if (productNames.containsKey(key)) {
                        key = productNames.get(key);
                    }
                    if (sku != null) {
                        jsonObject.put(key, sku.getPrice());
                    } else {
                        jsonObject.put(key, "");
                    }
                }
            } else if (!productDetailsMap.isEmpty()) {
                for (String key : productDetailsMap.keySet()) {
                    ProductDetails sku = productDetailsMap.get(key);
                    if (productNames.containsKey(key)) {
                        key = productNames.get(key);
                    }
                    if (sku != null) {
                        jsonObject.put(key, sku.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    } else {
                        jsonObject.put(key, "");
                    }
                }
            }

            result = jsonObject.toString();
            workingItem.result(0, result);
        } catch (JSONException e) {
            e.printStackTrace();
            workingItem.result(4, null);
        }

        workingItem = null;
    }

    /**
     * Reads the URLs, product list, display names and client id, then creates the billing client
     * on the UI thread. A parse error is only logged: keys read before it stay applied, and the
     * client is not created by that call.
     */
    @Override
    public void changeConfigs(JSONObject config) {
        if (config != null) {
            try {
                if (config.has("secret")) {
                    key = config.getString("secret");
                }

                if (config.has("verifyUrl")) {
                    verifyUrl = config.getString("verifyUrl");
                }

                if (config.has("generateUrl")) {
                    generateUrl = config.getString("generateUrl");
                }

                if (config.has("products")) {
                    JSONArray array = config.getJSONArray("products");
                    // A products key replaces the whole list and resets the subscription list to
                    // empty, so this config leaves no subscription ids to query.
                    products = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        products.add(array.getString(i));
                    }
                    productsForSubs = new ArrayList<String>();

                    if (config.has("productNames")) {
                        array = config.getJSONArray("productNames");

                        // Names pair with products by index, and names beyond the product count
                        // are ignored. Example: products [a, b, c] with names [X, Y] maps a to X,
                        // b to Y and c to c.
                        productNames.clear();
                        for (int i = 0; i < products.size(); i++) {
                            if (i >= array.length()) {
                                productNames.put(products.get(i), products.get(i));
                            } else {
                                productNames.put(products.get(i), array.getString(i));
                            }

                        }
                    }
                }

                if (config.has("clientId")) {
                    clientId = config.getInt("clientId");
                }

                // Deferred to the UI thread, where the rest of the billing work runs.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initIabHelper();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The latest sendCommand arguments, read by _doCommand when it runs on the UI thread.
     */
    private int cmdFunc;
    private JSONObject cmdParams;
    private int cmdRequestCode;

    /**
     * Turns a command into queued work: func 0 queues a purchase and func 3 a price list refresh.
     * Other func values queue nothing but still start the queue or a reconnect. Work begins at
     * once when connected, otherwise after onBillingSetupFinished.
     */
    public void _doCommand() {
        int requestCode = cmdRequestCode;
        int func = cmdFunc;
        JSONObject params = cmdParams;

        // A null client means changeConfigs has not created one yet.
        if (billingClient == null) {
            PluginUtils.onPluginResultAsync(requestCode, 1, null);
            return;
        }

        // 购买的特殊处理
        if (func == 0) {
            // Only one purchase may run at a time; the flag stays set until the purchase job ends.
            if (inPurchase) {
                PluginUtils.onPluginResultAsync(requestCode, 2, null);
                return;
            }
            // An unfinished purchase blocks new ones only while its delayed recheck is scheduled;
            // otherwise the new purchase proceeds.
            if (hasUnfinished) { // 有未处理完的物品
                if (delayWaiting) { // 延迟等待中的，直接返回错误
                    PluginUtils.onPluginResultAsync(requestCode, 2, "PendingPurchase");
                    return;
                }
            }

            inPurchase = true;
            RequestListItem item = new RequestListItem(requestCode, Func_Purchase, null,
                    params);
            workList.add(item);
        } else if (func == 3) { // 重新获取物品列表
            // This job carries the caller's code, so answerSkuList reports the list. If details
            // are already cached, the answer comes straight from the cache with no new query.
            RequestListItem item = new RequestListItem(requestCode, Func_GetItems, "Init", null);
            workList.add(item);
        }

        if (serviceConnected) {
            doWorks();
        } else if (!serviceConnecting) {
            serviceConnecting = true;
            billingClient.startConnection(this);
        }
    }

    /**
     * Only stores the arguments; _doCommand processes them on the UI thread alongside the rest of
     * the billing state.
     */
    @Override
    public void sendCommand(int requestCode, int func, JSONObject params) {
        cmdFunc = func;
        cmdRequestCode = requestCode;
        cmdParams = params;
        PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _doCommand();
            }
        });

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle activityLifeCycle, Bundle bundle) {
        // Each resume checks for owned purchases that have not been handled yet.
        if (activityLifeCycle.equals(ActivityLifeCycle.Resume)) {
            startAsyncRequest(false);
        }
    }

    /**
     * Queries owned in-app purchases and queues a verify job for each completed one. Passing true,
     * or having a delay already scheduled, means waiting 30 seconds, with only one such wait
     * scheduled at a time. The query is also delayed 30 seconds while a job is queued or running;
     * otherwise it runs now. Nothing happens while disconnected.
     */
    private void startAsyncRequest(boolean certainThereIsItem) {
        if (serviceConnected) {
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    // Clearing the flag here lets the next call schedule a new delayed query.
                    delayWaiting = false;

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());

                        // A failed query retries after the 30-second delay.
                        startAsyncRequest(true);
                    } else {
                        boolean hasPurchased = false;
                        // Recomputed from this list alone, so a purchase that has since completed
                        // clears the earlier unfinished state.
                        hasUnfinished = false;

                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // 结账完成的
                                // Request code -1 marks a purchase found in the background: on
                                // success the verify step sends the game a PayRefresh event
                                // instead of answering a request.
                                RequestListItem item = new RequestListItem(-1, Func_Verify,
                                        purchase, null);
                                workList.add(item);
                                hasPurchased = true;
                            } else if (!hasPurchased) { // 结账未完成的，暂不处理
                                hasUnfinished = true;
                                startAsyncRequest(true);
                            }
                        }
                        // Starts the queue only when idle; a running job reaches these items
                        // through its own doWorks call.
                        if (hasPurchased && workingItem == null) {
                            doWorks();
                        }
                    }
                }
            };
            final QueryPurchasesParams params =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            // The inner check stops a second delayed query from being scheduled while one is
            // already waiting.
            if (certainThereIsItem || delayWaiting) {
                if (!delayWaiting) {
                    delayWaiting = true;
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            billingClient.queryPurchasesAsync(params, listener);
                        }
                    }, 30 * 1000);
                }
            } else if (inPurchase || !workList.isEmpty() || workingItem != null) {
                delayWaiting = true;
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.queryPurchasesAsync(params, listener);
                    }
                }, 30 * 1000);
            } else {
                billingClient.queryPurchasesAsync(params, listener);
            }
        }
    }

    /**
     * Runs queued jobs in turn until one must wait for an asynchronous answer, then breaks out
     * with workingItem still set. Jobs that finish at once loop on to the next item, such as a
     * price list served from the cache or a job failed for lack of connection. Each asynchronous
     * callback clears workingItem and calls doWorks again.
     */
    private void doWorks() {
        while (workingItem == null) {
            workingItem = workList.poll();

            if (workingItem == null) {
                return;
            }

            // Without a connection, any job other than verify fails at once with code 4. A verify
            // job needs only the HTTP server and the stored purchase, so it still runs.
            if (!serviceConnected && workingItem.getFunc() != Func_Verify) {
                workingItem.result(4, null);
                workingItem = null;
                continue;
            }

            if (workingItem.getFunc() == Func_GetItems) {
                // With nothing cached, the details query is sent and workingItem stays set until
                // onSkuDetailsResponse or onProductDetailsResponse answers it.
                if (skuDetailsMap.isEmpty() && productDetailsMap.isEmpty()) {
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 请求价格列表
                            if (useSku) {
                                SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                                        .setSkusList(products).build();
                                billingClient.querySkuDetailsAsync(params, PluginWallet.this);

                                // workingItem is set at this point, so this purchase check takes
                                // the busy branch and is scheduled 30 seconds later instead of
                                // running now.
                                startAsyncRequest(false);

                                if (productsForSubs.size() > 0) {
                                    params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS)
                                            .setSkusList(productsForSubs).build();
                                    billingClient.querySkuDetailsAsync(params, PluginWallet.this);

                                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:" + billingResult.getDebugMessage());
                                            }
                                        }
                                    });
                                }
                            } else {
                                // In-app and subscription ids go into one query, so a single
                                // onProductDetailsResponse carries all of them.
                                List<QueryProductDetailsParams.Product> args = new ArrayList<>(products.size());

                                for (String productId : products) {
                                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
                                    args.add(product);
                                }
                                if (productsForSubs != null) {
                                    for (String productId : productsForSubs) {
                                        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build();
                                        args.add(product);
                                    }
                                }

                                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(args).build();
                                billingClient.queryProductDetailsAsync(params, PluginWallet.this);
                                // As in the SKU branch, the job in flight makes this purchase
                                // check run 30 seconds later.
                                startAsyncRequest(false);
                            }
                        }
                    });

                    break;
                } else {
                    answerSkuList();
                }
            } else if (workingItem.getFunc() == Func_Purchase) {
                // Captured so the invoice callback can tell whether this job is still the one in
                // flight.
                final RequestListItem myWorkItem = workingItem;
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 购买物品
                        TaskCallback callback = new TaskCallback() {
                            @Override
                            public void onTaskCallback(boolean isSuccess, String retResult) {
                                // A stale answer is dropped, because another job now owns
                                // workingItem.
                                if (workingItem != myWorkItem) {
                                    return;
                                }

                                if (isSuccess) {
                                    String productId = null;

                                    try {
                                        String invoiceId;
                                        String devParams;
                                        // The invoice reply is either JSON holding the invoice and
                                        // an optional product id, or the bare invoice id. Example:
                                        // {"invoice":"A1","product":"idle.gem3"} gives invoice A1
                                        // and product idle.gem3, and devParams becomes
                                        // {"invoice":"A1"}.
                                        if (retResult.startsWith("{")) {
                                            JSONObject data = new JSONObject(retResult);

                                            if (data.has("product")) {
                                                productId = data.getString("product");
                                            }
                                            invoiceId = data.getString("invoice");
                                        } else {
                                            invoiceId = retResult;
                                        }
                                        devParams = String.format("{\"invoice\":\"%s\"}", invoiceId);

                                        // With no product in the reply, the id from the game's
                                        // request params is used; if that key is missing, the
                                        // exception is reported as a JSON error.
                                        if (productId == null) {
                                            productId = workingItem.getParams().getString("product");
                                        }

                                        // Only products with cached details can be bought, because
                                        // the billing flow is built from the details object.
                                        if (skuDetailsMap.containsKey(productId) ||
                                                productDetailsMap.containsKey(productId)) {
                                            int priceCent = 0;

                                            // Fixed analytics amount per product id; an unlisted
                                            // id leaves 0. In the example above, idle.gem3 gives
                                            // 999.
                                            switch (productId) {
                                                case "idle.gem1":
                                                case "idle.gem9":
                                                    priceCent = 99;
                                                    break;
                                                case "idle.gem2":
                                                case "idle.gem7":
                                                case "idle.gem10":
                                                    priceCent = 499;
                                                    break;
                                                case "idle.gem3":
                                                case "idle.gem11":
                                                    priceCent = 999;
                                                    break;
                                                case "idle.gem4":
                                                case "idle.gem12":
                                                    priceCent = 1999;
                                                    break;
                                                case "idle.gem5":
                                                case "idle.gem13":
                                                    priceCent = 4999;
                                                    break;
                                                case "idle.gem6":
                                                case "idle.gem14":
                                                    priceCent = 9999;
                                                    break;
                                                case "idle.gem8":
                                                    priceCent = 1499;
                                                    break;
                                            }
                                            _myOrder = TalkingDataOrder.createOrder(invoiceId, priceCent, "USD");
                                            // The uid is empty unless the request params contain
                                            // one.
                                            _myUid = "";
                                            if (myWorkItem.getParams() != null && myWorkItem.getParams().has("uid")) {
                                                _myUid = myWorkItem.getParams().optString("uid");
                                            }
                                            TalkingDataSDK.onPlaceOrder(_myOrder, _myUid);


                                            BillingFlowParams params;
                                            if (useSku) {
                                                params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(productId))
                                                        .setObfuscatedAccountId("test")
                                                        // 订单号放入 profileId，验证时取回
                                                        .setObfuscatedProfileId(devParams)
                                                        .build();
                                            } else {
                                                List<BillingFlowParams.ProductDetailsParams> args = new ArrayList<>();
                                                BillingFlowParams.ProductDetailsParams pdparams = BillingFlowParams.ProductDetailsParams.newBuilder().
                                                        setProductDetails(productDetailsMap.get(productId)).build();
                                                args.add(pdparams);

                                                params = BillingFlowParams.newBuilder().setProductDetailsParamsList(args)
                                                        .setObfuscatedAccountId("test")
                                                        // 订单号放入 profileId，验证时取回
                                                        .setObfuscatedProfileId(devParams)
                                                        .build();
                                            }
                                            // The outcome arrives in onPurchasesUpdated. Returning
                                            // here keeps workingItem and inPurchase set until
                                            // then.
                                            billingClient.launchBillingFlow(PluginUtils.getInstance().getMainActivity(), params);
                                            return;
                                        } else {
                                            // An unknown product fails with code 4, and the job
                                            // ends below.
                                            workingItem.result(4, "{\"reason\":\"ItemNotExist\"}");
                                        }
                                    } catch (Exception e) {
                                        workingItem.result(4, "{\"reason\":\"JSON error!\"}");
                                    }
                                } else {
                                    workingItem.result(4, retResult);
                                }

                                // Every failure path ends here, releasing the purchase slot and
                                // moving the queue on.
                                workingItem = null;
                                inPurchase = false;
                                doWorks();
                            }
                        };
                        // Posts clientId, the func and the game's purchase params to generateUrl;
                        // the answer returns through the callback above.
                        HttpRequestTask task = new HttpRequestTask(generateUrl, callback);

                        task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
                        task.execute();
                    }
                });

                break;
            } else if (workingItem.getFunc() == Func_Verify) {
                final RequestListItem myWorkingItem = workingItem;
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The job may have changed before this runnable ran on the UI thread; if
                        // it has, this run does nothing.
                        if (myWorkingItem != workingItem) {
                            return;
                        }

                        // 回传验证
                        final Purchase purchase = (Purchase) workingItem.getPluginParam();
                        TaskCallback callback = new TaskCallback() {
                            @Override
                            public void onTaskCallback(boolean isSuccess, String retResult) {
                                if (isSuccess) {
                                    // Only the exact reply "success" counts as verified. Any other
                                    // successful HTTP reply fails the job with code 4.
                                    if ("success".equals(retResult)) {
                                        // A job from a game request is answered with code 0. A
                                        // background job (code -1) instead tells the game, on the
                                        // GL thread, to refresh.
                                        if (workingItem.getRequestCode() >= 0) {
                                            workingItem.result(0, null);
                                        } else {
                                            Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VelverelActivity.sendEvent(5, 2, "PayRefresh");
                                                }
                                            }, false);
                                        }

                                        if (_myOrder != null) {
                                            TalkingDataSDK.onOrderPaySucc(_myOrder, "GoogleWallet", _myUid);
                                            _myOrder = null;
                                        }
                                    } else {
                                        if (_myOrder != null) {
                                            TalkingDataSDK.onCancelOrder(_myOrder);
                                            _myOrder = null;
                                        }
                                        workingItem.result(4, null);
                                    }

                                    // 服务器已应答，消耗该物品
                                    RequestListItem item = new RequestListItem(-1, Func_Consume, purchase,
                                            null);
                                    // Queued for both verified and rejected replies. Only a failed
                                    // HTTP request, handled below, leaves the purchase owned, so a
                                    // later purchase query finds it and verifies it again.
                                    workList.add(item);
                                } else {
                                    if (_myOrder != null) {
                                        TalkingDataSDK.onCancelOrder(_myOrder);
                                        _myOrder = null;
                                    }
                                    workingItem.result(4, retResult);
                                }

                                // The queued consume job runs once doWorks reaches it.
                                workingItem = null;
                                doWorks();
                            }
                        };
                        HttpRequestTask task = new HttpRequestTask(verifyUrl, callback);

                        Map<String, String> params = new HashMap<>();

                        params.put("clientId", String.valueOf(clientId));
                        params.put("func", PayFunc);
                        params.put("signature", purchase.getSignature());
                        params.put("response", purchase.getOriginalJson());
                        // The profile id holds the devParams JSON built at purchase time. Without
                        // an invoice key, its roleId and sid are sent as uid and sid. If it is not
                        // JSON, the error is logged and none of these fields is sent.
                        String profileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                        try {
                            JSONObject devParam = new JSONObject(profileId);
                            if (devParam.has("invoice")) {
                                params.put("invoice", devParam.optString("invoice"));
                            } else {
                                params.put("uid", devParam.optString("roleId"));
                                params.put("sid", devParam.optString("sid"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        task.setParams(params);
                        task.execute();
                    }
                });

                break;
            } else if (workingItem.getFunc() == Func_Consume) {
                // Consumes by purchase token. Whatever the consume result, the job ends and the
                // queue moves on.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Purchase purchase = (Purchase) workingItem.getPluginParam();

                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                workingItem = null;
                                doWorks();
                            }
                        };
                        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                        billingClient.consumeAsync(params, listener);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Both flags drop, so the next command reaching _doCommand starts a new connection.
        serviceConnected = false;
        serviceConnecting = false;
    }

    /**
     * Ends a connection attempt. On failure, the job in flight gets code 1 if billing or the item
     * is unavailable, or code 4 for any other error. On success the API style is chosen. doWorks
     * then runs either way; while disconnected, queued jobs other than verify fail with code 4 as
     * it reaches them.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onBillingSetupFinished", responseCode + " " + billingResult.getDebugMessage());

        serviceConnecting = false;

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            switch (responseCode) {
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    if (workingItem != null) {
                        workingItem.result(1, null);
                    }
                    break;
                default:
                    if (workingItem != null) {
                        workingItem.result(4, null);
                    }
                    break;
            }
            serviceConnected = false;
            workingItem = null;
        } else {
            serviceConnected = true;

            // Product details are used when the feature is supported, otherwise the older SKU
            // calls.
            if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                useSku = false;
            } else {
                useSku = true;
            }
        }

        doWorks();
    }

    /**
     * Receives the outcome of the billing flow opened for the current purchase job, or of
     * purchases made outside such a job.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onPurchasesUpdated", responseCode + " " + billingResult.getDebugMessage());

        // An error cancels the analytics order and fails the current job with code 4. A price list
        // reload with code -1 is queued if nothing is cached, or after clearing both caches for
        // ITEM_ALREADY_OWNED. The reload's details query also schedules a purchase check, which
        // then queues verification of the owned item.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (_myOrder != null) {
                TalkingDataSDK.onCancelOrder(_myOrder);
                _myOrder = null;
            }

            if (workingItem != null) {
                workingItem.result(4, null);
            }

            if (skuDetailsMap.isEmpty() && productDetailsMap.isEmpty()) {
                RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(item);
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                skuDetailsMap.clear();
                productDetailsMap.clear();

                RequestListItem item = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(item);
            }
        } else if (workingItem != null) {
            boolean hasPurchased = false;
            boolean hasPending = false;
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // 结账完成的
                    // Verify jobs take over the purchase request's code and params, so the verify
                    // result answers the game's original request.
                    RequestListItem item = new RequestListItem(workingItem.getRequestCode(), Func_Verify,
                            purchase, workingItem.getParams());
                    workList.add(item);
                    hasPurchased = true;
                } else if (!hasPurchased && !hasPending) {
                    hasUnfinished = true;
                    startAsyncRequest(true);
                    hasPending = true;
                }
            }
            // If only pending purchases came back, the request gets code 2 and the delayed recheck
            // will verify the purchase later.
            if (hasPending && !hasPurchased) {
                workingItem.result(2, null);
            }
        } else {
            // An update with no job in flight triggers a normal purchase query so the purchase
            // gets picked up.
            startAsyncRequest(false);
        }

        // Ends the purchase job in every case, so queued verify jobs run next.
        inPurchase = false;
        workingItem = null;
        doWorks();
    }

    /**
     * Caches returned SKU details by kind: ids in products go to the in-app map, ids in
     * productsForSubs to the subscription map, and any other id is dropped. The price list job is
     * then answered and the queue resumes even if the query failed; with an empty cache that
     * answer is "{}".
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", responseCode + " " + billingResult.getDebugMessage());

        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (SkuDetails sku : list) {
                String productId = sku.getSku();

                if (products.contains(productId)) {
                    skuDetailsMap.put(productId, sku);
                } else if (productsForSubs.contains(productId)) {
                    skuDetailsMapForSubs.put(productId, sku);
                }
            }
        }

        answerSkuList();
        doWorks();
    }

    /**
     * Stores every returned entry under its product id, in-app and subscription alike, then
     * answers the price list job and resumes the queue as the SKU callback does.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", responseCode + " " + billingResult.getDebugMessage());

        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (ProductDetails sku : list) {
                String productId = sku.getProductId();
                productDetailsMap.put(productId, sku);
            }
        }

        answerSkuList();
        doWorks();
    }

    @Override
    public void setDebugMode(boolean isDebug) {
    }

    @Override
    public int getPluginFunc() {
        return 9;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getPluginInfo() {
        return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:pat";
    }
}
