/*
 * Drives signing through KeyInterfaceImpl over the audio transport against a StandInKey. Each test
 * starts with a connected key and its first certificate, then checks either the PIN retry count
 * down to a lock or the PKCS#7 output. The singleton outlives each test's application, so setup
 * and teardown both call KeyStack.close().
 */
package com.mividex.ikey.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mividex.device.CertInfo;
import com.mividex.device.CommType;
import com.mividex.device.ErrorCode;
import com.mividex.device.SignAlgorithm;
import com.mividex.ikey.task.KeyStack.Answer;
import com.mividex.standin.ShadowNative;
import com.mividex.standin.StandInKey;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignResultTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyInterfaceImpl key = KeyInterfaceImpl.getInstance();
    /**
     * First certificate from enumCert, filled in by setup and used for signing in every test.
     */
    private CertInfo cert;

    @Before
    public void audioKeyConnected() throws Exception {
        // Clears whatever an earlier test left in the singletons before initializing for audio.
        KeyStack.close();
        key.initialize(app, CommType.ES_COMMTYPE_AUDIO);
        Answer<String, Void> connected = new Answer<>();
        key.connect(app, connected);
        assertEquals(ErrorCode.ES_COMM_ERROR, connected.await().code); // the driver listens to the jack now
        // Plugs in a key with serial 1234ABCDEFGH and PIN 12345678; idling the main looper
        // delivers the plug-in before the second connect, which then succeeds.
        ShadowNative.plugIn(app, new StandInKey("1234ABCDEFGH", "12345678"));
        shadowOf(Looper.getMainLooper()).idle();
        connected = new Answer<>();
        key.connect(app, connected);
        assertEquals(ErrorCode.ES_SUCCESS, connected.await().code);
        Answer<String, List<CertInfo>> certs = new Answer<>();
        key.enumCert(app, certs);
        cert = certs.await().extra.get(0);
    }

    @After
    public void release() throws Exception {
        KeyStack.close();
    }

    /**
     * Signs "pay 100" with the shared certificate and blocks until the callback fires; p7 selects
     * the PKCS#7 output checked below.
     */
    private Answer<String, Integer> sign(String pin, SignAlgorithm algorithm, boolean p7) throws Exception {
        Answer<String, Integer> answer = new Answer<>();
        key.sign(app, pin, cert, algorithm, "pay 100", p7, answer);
        return answer.await();
    }

    @Test
    public void wrongPinsCountDownToALock() throws Exception {
        // Each wrong PIN lowers the count the key reports in extra, from MAX_PIN_TRIES - 1 down to
        // 0. After the last miss even the right PIN is refused with ES_PIN_LOCK and 0 tries.
        for (int left = StandInKey.MAX_PIN_TRIES - 1; left >= 0; left--) {
            Answer<String, Integer> answer = sign("00000000", SignAlgorithm.ES_RSA_SHA1, false);
            assertEquals(ErrorCode.ES_PASSWORD_WRONG, answer.code);
            assertEquals(left, (int) answer.extra);
        }
        Answer<String, Integer> locked = sign("12345678", SignAlgorithm.ES_RSA_SHA1, false);
        assertEquals(ErrorCode.ES_PIN_LOCK, locked.code);
        assertEquals(0, (int) locked.extra);
    }

    @Test
    public void p7HoldsTheDataTheCertificateAndTheKeysSignature() throws Exception {
        // SM2 is refused for PKCS#7 output with ES_SIGN_ALG_ERROR before RSA with SHA-256 is
        // tried.
        assertEquals(ErrorCode.ES_SIGN_ALG_ERROR, sign("12345678", SignAlgorithm.ES_SM2, true).code);

        Answer<String, Integer> answer = sign("12345678", SignAlgorithm.ES_RSA_SHA256, true);
        assertEquals(ErrorCode.ES_SUCCESS, answer.code);
        // result is Base64 of a DER ContentInfo holding SignedData, with the data embedded as an
        // octet string. The signer's encrypted digest verifies as a plain SHA256withRSA signature
        // over that data with the certificate's key, so no signed attributes sit between data and
        // signature.
        SignedData p7 = SignedData.getInstance(ContentInfo.getInstance(Base64.getDecoder().decode(answer.result)).getContent());
        byte[] data = ASN1OctetString.getInstance(p7.getContentInfo().getContent()).getOctets();
        assertArrayEquals("pay 100".getBytes(), data);
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(p7.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded()));
        assertEquals(cert.certSubject, x509.getSubjectDN().toString());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(x509);
        verifier.update(data);
        assertTrue(verifier.verify(SignerInfo.getInstance(p7.getSignerInfos().getObjectAt(0)).getEncryptedDigest().getOctets()));
    }
}
