/*
 * Drives the payment screens end to end under Robolectric against BankServer. Each test calls
 * PayManager.pay from a blank activity with a trade number. It then follows every started intent
 * screen by screen with next(), typing into fields, tapping the secure keyboard and clicking
 * dialog buttons. Each test checks two things: the result strings the PayCallback collected, and
 * the bank's own view of the order through orderOpen. Network answers arrive on other threads, so
 * the helpers poll the main looper with until() rather than idling once.
 */
package com.zalreria.ksrcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bankserver.BankServer;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.view.CEditTextViewTest;
import cn.zalreria.iprotect.view.CKeyBoardView;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.uppay.PayActivity;
import com.zalreria.ksrcb.activity.CCCardPayActivity;
import com.zalreria.ksrcb.activity.CCPayManageActivity;
import com.zalreria.ksrcb.activity.CCPaySelectedActivity;
import com.zalreria.ksrcb.activity.CCPaySuccessActivity;
import com.zalreria.ksrcb.activity.CCPswVerifyActivity;
import com.zalreria.ksrcb.activity.CCWXPaymentActivity;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.venus.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The cashier from PayManager's entry (the call the page's "payment" action makes) on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayManagerTest {
    /**
     * One server is shared by the whole class; setUp reloads its data before each test.
     */
    private static BankServer server;
    /**
     * The screen PayManager is started from, so the cashier's intent is read off it.
     */
    private Activity page;
    /**
     * Each result the PayCallback delivers, in order; empty means the callback has not been
     * called.
     */
    private final List<String> results = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = BankServer.shared();
    }

    @Before
    public void setUp() throws Exception {
        // Reloading the data reopens any order an earlier test paid or closed.
        server.load(new File("stubs/server/data"));
        // the keyboard library keeps what was typed per field name: each test's PIN screen starts empty
        new CKbdJniLib("paypass").clearPlaintext();
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main thread's work until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // 1500 rounds of idle plus a 10 ms sleep allow roughly 15 seconds before failing. The
        // sleep gives network threads time to post their work to the main looper. The condition is
        // checked after each idle, so even one that already holds costs one idle.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The screen that from opened next, built and shown. */
    static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        // Peeking leaves the intent in place while waiting; getNextStartedActivity then takes it,
        // so a later next() on the same opener waits for a newer start.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A start of the wrong screen fails here, before anything is built from the intent.
        assertEquals(type, Class.forName(intent.getComponent().getClassName()));
        // The screen is built with the started intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, String id) {
        // Ids are looked up by name through MResource at run time, so a renamed view fails here.
        return ((TextView) a.findViewById(MResource.getIdByName(a, "id", id))).getText().toString();
    }

    static void click(Activity a, String id) {
        a.findViewById(MResource.getIdByName(a, "id", id)).performClick();
    }

    static void type(Activity a, String id, String text) {
        ((EditText) a.findViewById(MResource.getIdByName(a, "id", id))).setText(text);
    }

    /** Clicks the button of the last dialog shown that reads text. */
    static void clickInDialog(String text) throws Exception {
        // a progress dialog may still show before the one with the button
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        // The same search as in the wait, now clicking the button it found.
        find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    /**
     * Searches depth first and returns the first Button whose text matches exactly, or null.
     */
    private static Button find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            Button found = v instanceof ViewGroup ? find((ViewGroup) v, text) : null;
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
            if (found != null) return found;
        }
        return null;
    }

    /** The bank's answer on whether the order can still be paid. */
    static boolean orderOpen(String tradeNo) throws Exception {
        // The one-slot array carries the body out of OkHttp's callback thread; the latch bounds
        // the wait.
        final String[] body = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        new CCOkHttpUtils(RuntimeEnvironment.getApplication()).checkStatePayment(tradeNo, new Callback() {
            public void onFailure(Call call, IOException e) {
                // A failed call still releases the latch, leaving body[0] null.
                done.countDown();
            }

            public void onResponse(Call call, Response response) throws IOException {
                body[0] = response.body().string();
                done.countDown();
            }
        });
        // Fails the test if neither callback comes within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The order counts as open only when _Return is exactly "000000"; a missing field gives
        // the default and counts as not open.
        return "000000".equals(JSONUtils.getString(body[0], "_Return", ""));
    }

    /** Hands a finished screen's result to the screen that opened it for one. */
    static void returnResult(Activity opener, Activity finished) {
        // A result is read only from a screen that has actually finished.
        assertTrue(finished.isFinishing());
        // Screens built one by one are not linked by Robolectric, so the finished screen's result
        // code and intent are fed to the opener's onActivityResult, matched by the intent that
        // started it.
        shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The PIN screen's secure keyboard (its digit keys are shuffled: any digits come out). */
    static CKeyBoardView keys(CCPswVerifyActivity pin) {
        // Reflection walks the private fields passwordInputView, cKeyBoardSet and keyBoardView, so
        // renaming any of them breaks these tests only at run time.
        Object input = ReflectionHelpers.getField(pin, "passwordInputView");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(input, "cKeyBoardSet"), "keyBoardView");
    }

    CCPaySelectedActivity cashier(String tradeNo) throws Exception {
        // The callback records only getResult(), so results holds strings such as "SUCCESS",
        // "FAIL" or "CANCEL".
        PayManager.getInstance(page).pay(tradeNo, "00", new PayCallback() {
            public void done(CCPayResult payResult) {
                results.add(payResult.getResult());
            }
        });
        return next(page, CCPaySelectedActivity.class);
    }

    @Test
    public void theCashierOpensWithTheOrder() throws Exception {
        CCPaySelectedActivity cashier = cashier("T0001");
        assertEquals("支付金额 88.00元", text(cashier, "payment_amount"));
        assertEquals("储蓄卡 尾号0001", text(cashier, "payment_cardno_tv"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void anOrderTheBankDoesNotKnowIsReportedAsFailed() throws Exception {
        CCPaySelectedActivity cashier = cashier("T9999");
        // An order the bank does not know closes the cashier at once and reports FAIL exactly
        // once.
        assertTrue(cashier.isFinishing());
        assertEquals(Arrays.asList("FAIL"), results);
    }

    @Test
    public void cardPaymentWithTheRightPinReachesTheSuccessScreen() throws Exception {
        CCPaySelectedActivity cashier = cashier("T0001");
        click(cashier, "payment_btn");
        CCPswVerifyActivity pin = next(cashier, CCPswVerifyActivity.class);
        assertEquals("88.00", text(pin, "psw_amount"));
        // Six digits submit without a FINISH tap, unlike the five in the short PIN test.
        CEditTextViewTest.type(keys(pin), "123456");
        CCPaySuccessActivity success = next(pin, CCPaySuccessActivity.class);
        // Passing the PIN screen's result back is what makes the cashier finish.
        returnResult(cashier, pin);
        assertTrue(cashier.isFinishing());
        // SUCCESS is checked only after the success screen's button is clicked.
        click(success, "btn_success");
        assertEquals(Arrays.asList("SUCCESS"), results);
        assertFalse(orderOpen("T0001"));
    }

    @Test
    public void aShortPinIsRefusedOnThePinScreen() throws Exception {
        CCPaySelectedActivity cashier = cashier("T0001");
        click(cashier, "payment_btn");
        CCPswVerifyActivity pin = next(cashier, CCPswVerifyActivity.class);
        CEditTextViewTest.type(keys(pin), "12345");
        // Five digits do not submit by themselves, so FINISH forces the length check.
        CEditTextViewTest.tap(keys(pin), 3, 3); // FINISH
        until(() -> "请输入六位取款密码".equals(text(pin, "tv_msg")));
        // The refusal starts no screen and leaves the order open.
        assertNull(shadowOf(pin).peekNextStartedActivity());
        assertTrue(orderOpen("T0001"));
    }

    @Test
    public void aPaymentTheBankRefusesIsShownOnThePinScreen() throws Exception {
        CCPaySelectedActivity cashier = cashier("T0002");
        click(cashier, "payment_card");
        // Choosing the card shows a confirmation dialog, and the card screen starts only after its
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CCCardPayActivity card = next(cashier, CCCardPayActivity.class);
        type(card, "ed_card_no", "6231 0000 0000 0002");
        type(card, "ed_phone_no", "13800000002");
        click(card, "tv_get_code");
        until(() -> server.smsOutbox.size() == 1);
        // The server records each SMS as one entry; the code is its second tab-separated field.
        type(card, "ed_verify_code", server.smsOutbox.get(0).split("\t")[1]);
        click(card, "btn_submit");
        CCPswVerifyActivity pin = next(card, CCPswVerifyActivity.class);
        CEditTextViewTest.type(keys(pin), "123456");
        // the card holds 20.00, the order asks 1200.00
        until(() -> "insufficient balance".equals(text(pin, "tv_msg")));
        // A refused payment keeps the PIN screen open and calls no callback.
        assertFalse(pin.isFinishing());
        assertTrue(results.isEmpty() && orderOpen("T0002"));
    }

    /**
     * Selects a channel on a new cashier for order T0001, then presses pay.
     */
    CCPaySelectedActivity payWith(String channel) throws Exception {
        CCPaySelectedActivity cashier = cashier("T0001");
        click(cashier, channel);
        click(cashier, "payment_btn");
        return cashier;
    }

    @Test
    public void unionPayAnswersCancelledAndTheOrderIsClosed() throws Exception {
        CCPaySelectedActivity cashier = payWith("payment_union_check");
        PayActivity unionPay = next(cashier, PayActivity.class);
        // UnionPay must be started with a non-empty "tn" extra.
        assertFalse(unionPay.getIntent().getStringExtra("tn").isEmpty());
        // Whatever result the UnionPay screen holds is handed back unchanged; the order must then
        // close and the callback report CANCEL.
        returnResult(cashier, unionPay);
        // The bank closes the order asynchronously, so its state is polled.
        until(() -> !orderOpen("T0001"));
        // The callback fires only when the cashier is left with back.
        cashier.onBackPressed();
        assertEquals(Arrays.asList("CANCEL"), results);
    }

    @Test
    public void alipayAnswersCancelledAndTheOrderIsClosed() throws Exception {
        CCPaySelectedActivity cashier = payWith("payment_alipay_check");
        // There is no screen to return from here; the order closes on its own and is polled.
        until(() -> !orderOpen("T0001"));
        cashier.onBackPressed();
        assertEquals(Arrays.asList("CANCEL"), results);
    }

    @Test
    public void wechatIsNotInstalledAndNothingIsPaid() throws Exception {
        final CCPaySelectedActivity cashier = payWith("payment_wechat_check");
        // The pay button becoming unclickable marks that the WeChat attempt has run.
        until(() -> !cashier.findViewById(MResource.getIdByName(cashier, "id", "payment_btn")).isClickable());
        // The sleep and extra idle give late background work a chance to start a screen, so the
        // null check below is not made too early.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(cashier).peekNextStartedActivity());
        assertTrue(orderOpen("T0001"));
        cashier.onBackPressed();
        assertEquals(Arrays.asList("CANCEL"), results);
    }

    @Test
    public void inManageModeTheBanksConfirmationDecides() throws Exception {
        // Manage mode; FreshProcess sets it back to 0 before the next test.
        CCBuildConfig.appPayMode = 1;
        CCPaySelectedActivity cashier = cashier("T0001");
        click(cashier, "payment_btn");
        CCPswVerifyActivity pin = next(cashier, CCPswVerifyActivity.class);
        CEditTextViewTest.type(keys(pin), "123456");
        // The manage screen is not used directly; its dialog is found through ShadowDialog.
        next(pin, CCPayManageActivity.class);
        clickInDialog("确定");
        // SUCCESS arrives only after the bank's confirmation dialog is accepted.
        assertEquals(Arrays.asList("SUCCESS"), results);
    }

    @Test
    public void wechatsWordAloneIsNotAPayment() throws Exception {
        CCBuildConfig.appPayMode = 1;
        final CCPaySelectedActivity cashier = payWith("payment_wechat_check");
        until(() -> !cashier.findViewById(MResource.getIdByName(cashier, "id", "payment_btn")).isClickable());
        // this test plays WeChat answering "paid" to the app's pay result entry
        PayResp resp = new PayResp();
        // errCode 0 is the WeChat SDK's success code, so the app is told the payment went through.
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = page.getPackageName();
        args.targetClassName = page.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts the entry screen from page, so the started intent is taken off page.
        assertTrue(MMessageActV2.send(page, args));
        Intent entry = shadowOf(page).getNextStartedActivity();
        assertEquals(page.getPackageName() + ".wxapi.WXPayEntryActivity", entry.getComponent().getClassName());
        // The app's entry screen is run with WeChat's intent.
        Robolectric.buildActivity(CCWXPaymentActivity.class, entry).setup();
        next(cashier, CCPayManageActivity.class);
        // the bank never had the money: when the countdown runs out its answer decides
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        clickInDialog("确定");
        // FAIL despite WeChat's success code: only the bank's answer counts.
        assertEquals(Arrays.asList("FAIL"), results);
    }
}
