/*
 * Runs plugin 9, a PluginWallet, against the in-memory BillingClient and a local PaymentServer,
 * checking the codes and results the Game receives and the order events TalkingDataSDK records.
 * Each test first configures the wallet with the server's URLs and a product list.
 * BillingClient.setNextFlowState then decides whether the next purchase ends paid, pending or
 * unpaid.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.velverel.server.PaymentServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletPluginTest {
    private static final String GEMS = "{\"product\":\"idle.gem8\",\"uid\":\"u1\"}";
    /**
     * The order the events are expected to carry for GEMS: the $14.99 price appears as 1499.
     */
    private static final String ORDER = "Order(INV1-u1, 1499, USD)";

    private final List<String> calls = TalkingDataSDK.getCalls();
    /**
     * The store's unconsumed purchases, so an empty list means the plugin consumed what was
     * bought.
     */
    private final List<Purchase> owned = BillingClient.getOwnedPurchases();
    private PaymentServer server;
    private Game game;

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer();
        // The store's lists outlive a test, so owned is emptied and the products re-put, leaving
        // every test with the same two-product store.
        owned.clear();
        BillingClient.addProduct("idle.gem1", BillingClient.ProductType.INAPP, "$0.99");
        BillingClient.addProduct("idle.gem8", BillingClient.ProductType.INAPP, "$14.99");
        game = new Game();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Configures the wallet; its answer to the price list that follows. */
    private Game.Answer configure(String verifyUrl) {
        // idle.gem99 is not in the store, and only the first product has a name, so the expected
        // price list shows gem1 as Small gems and gem8 under its id, with gem99 left out.
        PluginUtils.changeConfigs(9, "{\"secret\":\"s\",\"verifyUrl\":\"" + verifyUrl + "\",\"generateUrl\":\""
                + server.getGenerateUrl() + "\",\"products\":[\"idle.gem1\",\"idle.gem8\",\"idle.gem99\"],"
                + "\"productNames\":[\"Small gems\"],\"clientId\":3}");
        PluginUtils.sendCommand(9, 100, 3, null);
        Game.Answer prices = game.await(100);
        // Drops the events logged while configuring, so tests compare only their own purchase's
        // events.
        calls.clear();
        return prices;
    }

    @Test
    public void priceListAfterConfiguration() {
        // Before any configuration, a price request answers code 1.
        PluginUtils.sendCommand(9, 1, 3, null);
        assertEquals(1, game.await(1).code);

        Game.Answer prices = configure(server.getVerifyUrl());
        assertEquals(0, prices.code);
        assertEquals("{\"Small gems\":\"$0.99\",\"idle.gem8\":\"$14.99\"}", prices.result);
    }

    @Test
    public void unpaidPurchaseCancelsTheOrder() {
        configure(server.getVerifyUrl());
        // No flow state is set, so the flow ends USER_CANCELED: the order placed for u1 is
        // cancelled and the game gets code 4.
        PluginUtils.sendCommand(9, 1, 0, GEMS);
        assertEquals(4, game.await(1).code);
        assertEquals(List.of("onPlaceOrder[" + ORDER + ", u1]", "onCancelOrder[" + ORDER + "]"), calls);
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumed() {
        configure(server.getVerifyUrl());
        BillingClient.setNextFlowState(Purchase.PurchaseState.PURCHASED);
        PluginUtils.sendCommand(9, 1, 0, GEMS);
        assertEquals(0, game.await(1).code);
        // Consumption is answered later on the main thread, so the test polls until the owned list
        // is empty.
        Game.waitFor(owned::isEmpty);
        assertEquals(List.of("onPlaceOrder[" + ORDER + ", u1]", "onOrderPaySucc[" + ORDER + ", GoogleWallet, u1]"), calls);
    }

    @Test
    public void pendingPurchaseHoldsNewOnes() {
        configure(server.getVerifyUrl());
        BillingClient.setNextFlowState(Purchase.PurchaseState.PENDING);
        PluginUtils.sendCommand(9, 1, 0, GEMS);
        // A pending purchase answers 2, and while it waits a new purchase is refused with 2 and
        // PendingPurchase.
        assertEquals(2, game.await(1).code);

        PluginUtils.sendCommand(9, 2, 0, GEMS);
        Game.Answer refused = game.await(2);
        assertEquals(2, refused.code);
        assertEquals("PendingPurchase", refused.result);
    }

    @Test
    public void refusedPurchases() {
        configure(server.getVerifyUrl());
        PluginUtils.sendCommand(9, 1, 0, GEMS);
        PluginUtils.sendCommand(9, 2, 0, GEMS);
        // The second purchase, sent while the first is open, is refused with 2; the first, unpaid,
        // ends with 4.
        assertEquals(2, game.await(2).code);
        assertEquals(4, game.await(1).code);

        // idle.gem99 was configured but the store has no such product, so the answer is 4 with
        // reason ItemNotExist.
        PluginUtils.sendCommand(9, 3, 0, "{\"product\":\"idle.gem99\",\"uid\":\"u1\"}");
        Game.Answer unknown = game.await(3);
        assertEquals(4, unknown.code);
        assertEquals("{\"reason\":\"ItemNotExist\"}", unknown.result);

        // Only generateUrl changes; a generate URL the server answers 404 makes the purchase
        // answer 4 with that status as its result.
        PluginUtils.changeConfigs(9, "{\"generateUrl\":\"" + server.url("/missing") + "\"}");
        PluginUtils.sendCommand(9, 4, 0, GEMS);
        Game.Answer failed = game.await(4);
        assertEquals(4, failed.code);
        assertEquals("404", failed.result);
    }

    @Test
    public void resumeFinishesAPurchaseLeftUnverified() {
        // Verification goes to a missing path, so the paid purchase answers 4 and stays owned,
        // unconsumed.
        configure(server.url("/missing"));
        // The start-up purchase query, 30 s on, finds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        BillingClient.setNextFlowState(Purchase.PurchaseState.PURCHASED);
        PluginUtils.sendCommand(9, 1, 0, GEMS);
        assertEquals(4, game.await(1).code);
        assertEquals(1, owned.size());

        PluginUtils.changeConfigs(9, "{\"verifyUrl\":\"" + server.getVerifyUrl() + "\"}");
        // With a working verify URL, pause then resume must find the owned purchase, verify and
        // consume it, and report a PayRefresh event instead of an answer.
        game.controller.pause().resume();
        Game.waitFor(() -> !game.events.isEmpty() && owned.isEmpty());
        assertEquals(List.of("5 2 PayRefresh"), game.events);
        assertTrue(game.answers.isEmpty());
    }

    @Test
    public void failedSetupAnswersAndDisconnectReconnects() {
        configure(server.getVerifyUrl());
        PluginWallet wallet = (PluginWallet) PluginUtils.getInstance().getPlugin(9);

        // After a lost connection, a price request still answers 0.
        wallet.onBillingServiceDisconnected();
        PluginUtils.sendCommand(9, 1, 3, null);
        assertEquals(0, game.await(1).code);

        PluginUtils.sendCommand(9, 2, 0, GEMS);
        // Setup failing with BILLING_UNAVAILABLE while purchase 2 waits makes that purchase answer
        // 1.
        wallet.onBillingSetupFinished(new BillingResult(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "offline"));
        assertEquals(1, game.await(2).code);
    }
}
