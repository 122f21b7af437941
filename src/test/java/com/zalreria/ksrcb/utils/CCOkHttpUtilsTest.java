package com.zalreria.ksrcb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bankserver.BankServer;
import com.zalreria.ksrcb.PayConfig;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.venus.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cashier's calls through CCOkHttpUtils, answered by the bank server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCOkHttpUtilsTest {
    private static BankServer server;
    private CCOkHttpUtils http;

    @BeforeClass
    public static void startServer() throws IOException {
        server = BankServer.shared();
    }

    @Before
    public void setUp() throws IOException {
        server.load(new File("stubs/server/data"));
        http = new CCOkHttpUtils(RuntimeEnvironment.getApplication());
    }

    /** Runs one call of CCOkHttpUtils and gives back the body of its answer. */
    private static String answer(Request request) throws Exception {
        final String[] body = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.send(new Callback() {
            public void onFailure(Call call, IOException e) {
                body[0] = "failed: " + e;
                done.countDown();
            }

            public void onResponse(Call call, Response response) throws IOException {
                body[0] = response.body().string();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return body[0];
    }

    private interface Request {
        void send(Callback cb);
    }

    @Test
    public void cardPaymentPaysTheOrder() throws Exception {
        final String order = answer(cb -> http.getOrderData("T0001", cb));
        assertEquals("88.00", JSONUtils.getString(order, "MerOrderAmount", ""));
        JSONArray cards = JSONUtils.getJSONArray(order, "AcNoList", null);
        final String acNo = cards.getJSONObject(0).getString("AcNo");
        CCConstants.paymentInfo = order;

        String stamp = answer(cb -> http.getTimeStamp(cb));
        assertFalse(JSONUtils.getString(stamp, "_content", "").isEmpty());
        String paid = answer(cb -> http.getCardPaymentRes(acNo, "", "T0001", "cipher", cb));
        assertEquals("000000", JSONUtils.getString(paid, "_Return", ""));
        assertFalse(JSONUtils.getString(paid, "BiId", "").isEmpty());

        assertEquals("S", JSONUtils.getString(answer(cb -> http.getStandNotifyOrder("T0001", cb)), "OrderSubject", ""));
        assertEquals("PY0002", JSONUtils.getString(answer(cb -> http.checkStatePayment("T0001", cb)), "_Return", ""));
    }

    @Test
    public void cardlessPaymentNeedsTheSmsCodeAndTheBalance() throws Exception {
        String card = "6231000000000002", mobile = "13800000002";
        assertEquals("000000", JSONUtils.getString(answer(cb -> http.getSMSCode(card, mobile, "T0002", cb)), "_Return", ""));
        final String code = server.smsOutbox.get(0).split("\t")[1];
        String wrong = answer(cb -> http.checkSMSCode(card, mobile, code.equals("000000") ? "111111" : "000000", "T0002", cb));
        assertEquals("PY0004", JSONUtils.getString(wrong, "_Return", ""));

        answer(cb -> http.getSMSCode(card, mobile, "T0002", cb));
        final String code2 = server.smsOutbox.get(1).split("\t")[1];
        final String auth = JSONUtils.getString(answer(cb -> http.checkSMSCode(card, mobile, code2, "T0002", cb)), "AuthCode", "");
        assertFalse(auth.isEmpty());
        // the card holds 20.00, the order asks 1200.00
        assertEquals("PY0007", JSONUtils.getString(answer(cb -> http.getCardPaymentRes("", auth, "T0002", "cipher", cb)), "_Return", ""));

        assertEquals("000000", JSONUtils.getString(answer(cb -> http.closePayment("T0002", cb)), "_Return", ""));
        assertEquals("PY0002", JSONUtils.getString(answer(cb -> http.checkStatePayment("T0002", cb)), "_Return", ""));
    }

    @Test
    public void wechatPrepayIsSignedForTheOrder() throws Exception {
        PayConfig.getInstance().payload = "WECH";
        String prePay = JSONUtils.getString(answer(cb -> http.getPaymentParam("T0001", cb)), "PrePay", "");
        assertEquals("Sign=WXPay", JSONUtils.getString(prePay, "package", ""));
        assertFalse(JSONUtils.getString(prePay, "sign", "").isEmpty());
    }
}
