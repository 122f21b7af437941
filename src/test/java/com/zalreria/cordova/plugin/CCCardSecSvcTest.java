/*
 * Tests the NFC card plugin through Home's plugin manager. Each test makes a page call, brings the
 * card near as the Intent that NFC discovery hands to Home, and collects the answers per callback
 * id. A read first waits with ErrorCode 604, then answers 0 with the card's number, balance and
 * transactions. A load is initialised and credited on the read card, cancel ends the wait, and NFC
 * off or absent gives 602 or 601. The helpers fix the order: NFC feature and state are set before
 * Home opens, and the read call comes before the tap.
 */
package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.mividex.standin.ShadowKeyIsoDep;
import com.yitong.ksrcb.mbank.android.R;
import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.ui.HomeCdvActivity;
import com.zalreria.standin.StandInTransitCard;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's NFC card calls through Home's plugin manager; the card is tapped as NFC discovery hands a tag to Home. */
@RunWith(RobolectricTestRunner.class)
public class CCCardSecSvcTest {

    /**
     * The card holds 1250 cents and two records. The tests expect a balance of 12.5, the first
     * record's 200 answered as -2.0, and the second's 2000 answered as 20.0, so record order is
     * kept in the answer.
     */
    final StandInTransitCard card = new StandInTransitCard("2153010000012345", 1250,
            StandInTransitCard.record(2, 200, "06", "20240502", "083015"),
            StandInTransitCard.record(1, 2000, "01", "20240501", "174500"));

    /** The app started on a phone with NFC, on or off; the guide closed: Home is in front. */
    static AppHarness start(boolean nfc) throws Exception {
        // Both settings are made before Home is brought up, so Home starts with NFC present and in
        // the wanted state.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(nfc);
        return AppHarness.atHome();
    }

    /** The card brought to the phone: the intent of Home's foreground dispatch, with the tag. */
    void tap(AppHarness h) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(h.app);
        // This copies the Intent saved in the PendingIntent Home registered for foreground
        // dispatch. The delivered Intent then targets Home as the system's would, and the saved
        // one stays unchanged.
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        h.open(intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowKeyIsoDep.tag(card)));
    }

    /** Waits for the answer with this ErrorCode sent to the call. */
    static JSONObject answer(final AppHarness h, final String id, final int code) throws Exception {
        // The one-element array holds the hit because the lambda can only capture effectively
        // final locals.
        final JSONObject[] found = new JSONObject[1];
        h.runUntil(() -> {
            for (PluginResult r : h.results(id)) {
                try {
                    JSONObject o = new JSONObject(r.getMessage());
                    // The last result with the wanted ErrorCode wins. Messages that are not JSON
                    // objects are skipped.
                    if (o.optInt("ErrorCode", -1) == code) found[0] = o;
                } catch (org.json.JSONException notAnObject) {
                }
            }
            return found[0] != null;
        }, 10000);
        // On timeout, the failure message lists every result the id received.
        assertTrue(id + " answered no " + code + ": " + h.results(id), found[0] != null);
        return found[0];
    }

    /** getICCardDetail waits (604 "no card yet"), then the tap answers with the card. */
    JSONObject readCard(AppHarness h, String id) throws Exception {
        h.exec("CCCardSecSvc", "getICCardDetail", id, "[]");
        // Seeing 604 first proves the plugin is already waiting, and only then is the card tapped.
        // The ErrorCode 0 answer carries the card info as a JSON string in Value.
        answer(h, id, 604);
        tap(h);
        return new JSONObject(answer(h, id, 0).getString("Value"));
    }

    @Test
    public void aTappedCardGivesThePageItsBalanceAndTransactions() throws Exception {
        AppHarness h = start(true);
        JSONObject info = readCard(h, "read");
        assertEquals(1, info.getInt("STATUS"));
        assertEquals("2153010000012345", info.getString("cardNo"));
        assertEquals("6228480402564890018", info.getString("CARD_NUM"));
        assertEquals(12.5, info.getDouble("balance"), 0.001);
        JSONArray transactions = info.getJSONArray("transactions");
        assertEquals(2, transactions.length());
        assertEquals(-2.0, transactions.getJSONObject(0).getDouble("amount"), 0.001);
        // The record's separate date and time fields come back joined as one formatted timestamp.
        assertEquals("2024-05-01 17:45:00", transactions.getJSONObject(1).getString("date"));
        assertEquals(20.0, transactions.getJSONObject(1).getDouble("amount"), 0.001);
    }

    @Test
    public void aCardTapThatStartsTheAppReachesThePageOnceItIsReady() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // the system's tag dispatch starts the activity whose TECH_DISCOVERED filter matches the card
        AppHarness h = AppHarness.launch(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .setClass(RuntimeEnvironment.getApplication(), HomeCdvActivity.class).putExtra(NfcAdapter.EXTRA_TAG, ShadowKeyIsoDep.tag(card)));
        // The tag arrived with the launching Intent, before any page existed. The event is checked
        // only after page loaded, page ready and a short advance let the queued delivery run.
        h.pageLoaded();
        h.pageReady();
        h.advance(200);
        String event = h.lastLoadedUrl();
        assertTrue(event, event.startsWith("javascript:cordova.fireDocumentEvent('nfccardnear'") && event.contains("2153010000012345"));
    }

    @Test
    public void aLoadInitialisedAndCreditedRaisesTheBalance() throws Exception {
        AppHarness h = start(true);
        readCard(h, "read");
        h.exec("CCCardSecSvc", "initForLoadIC", "init", "[\"2.10\"]"); // 2.10 yuan, 210 cents (not 209)
        String init = answer(h, "init", 0).getString("Value");
        // 000004E2 is 1250 in hex, the card's balance before the load. 9000 is the ISO 7816
        // success status word.
        assertTrue(init, init.startsWith("000004E2") && init.endsWith("9000"));
        // the bank's host answers the init with MAC2 for the load's date and time
        String mac2 = StandInTransitCard.issuerMac2(init, "000000D2", "303130303031", "20240601", "093000");
        // The third argument is a JSON string nested in the JSON array, hence the doubled escaping
        // of its quotes.
        h.exec("CCCardSecSvc", "creditForLoadIC", "credit", "[\"20240601\",\"093000\",\"{\\\"mac2\\\":\\\"" + mac2 + "\\\"}\"]");
        // 1250 + 210 = 1460 cents, answered in yuan as "14.6".
        assertEquals("14.6", new JSONObject(answer(h, "credit", 0).getString("Value")).getString("balance"));
    }

    @Test
    public void cancelStopsTheWaitForACard() throws Exception {
        AppHarness h = start(true);
        h.exec("CCCardSecSvc", "getICCardDetail", "read", "[]");
        answer(h, "read", 604);
        h.exec("CCCardSecSvc", "cancelICNearTo", "cancel", "[]");
        answer(h, "cancel", 0);
        h.runUntil(() -> false, 300); // the plugin tells Home from its thread pool
        tap(h);
        // The read call still has two answers after the tap, so a card tapped after cancel does
        // not answer it.
        assertEquals(2, h.results("read").size());
    }

    @Test
    public void withNfcOffGetNfcStateAnswers602AndOffersTheSettings() throws Exception {
        AppHarness h = start(false);
        // Without a callback id, exec returns the synchronous result, whose message is the JSON
        // answer.
        assertEquals(602, new JSONObject(h.exec("CCCardSecSvc", "getNFCState", "[]").getMessage()).getInt("ErrorCode"));
        assertEquals(h.app.getString(R.string.dialog_msg_open_nfc), h.dialogText(R.id.custom_dialog_message));
        h.dialog().findViewById(R.id.custom_dialog_ok).performClick();
        h.idle();
        // The latest outward Intent is the one the dialog's OK button started.
        assertEquals(Settings.ACTION_NFC_SETTINGS, h.externalIntents().get(h.externalIntents().size() - 1).getAction());
    }

    @Test
    public void onAPhoneWithoutNfcGetNfcStateAnswers601() throws Exception {
        // start() sets no NFC feature, so this phone has no NFC.
        AppHarness h = AppHarness.start();
        assertEquals(601, new JSONObject(h.exec("CCCardSecSvc", "getNFCState", "[]").getMessage()).getInt("ErrorCode"));
    }
}
