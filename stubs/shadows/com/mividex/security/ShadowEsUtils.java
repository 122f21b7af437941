/*
 * Stand-in for the PKCS#7 part of libslotapi, which can't be had: a Java body for the native
 * EsUtils.constructP7, taking its arguments as SignResultTask passes them (data, DER certificate,
 * algorithm id 0x8000000x, 1 RSA or 2 SM2, the key's signature over data). It builds a PKCS#7
 * SignedData (RFC 2315) with the data attached, the certificate, and one SignerInfo without
 * authenticated attributes, so the signature stands over the data itself. The other natives of
 * EsUtils keep Robolectric's default (nothing done, 0 or null returned).
 */
package com.mividex.security;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EsUtils.class)
public class ShadowEsUtils {
    private static final ASN1ObjectIdentifier[] DIGESTS = {null, PKCSObjectIdentifiers.md5,
            X509ObjectIdentifiers.id_SHA1, NISTObjectIdentifiers.id_sha256,
            NISTObjectIdentifiers.id_sha384, NISTObjectIdentifiers.id_sha512, GMObjectIdentifiers.sm3};

    @Implementation
    protected static int constructP7(byte[] data, byte[] certificate, int algorithm, int keyKind,
                                     byte[] signature, byte[] p7, int[] p7Size) {
        int digest = algorithm & 0xFF;
        if ((algorithm & 0xFFFFFF00) != 0x80000000 || digest == 0 || digest >= DIGESTS.length) {
            return 0xE0603004;
        }
        try {
            Certificate cert = Certificate.getInstance(certificate);
            AlgorithmIdentifier digestId = new AlgorithmIdentifier(DIGESTS[digest], DERNull.INSTANCE);
            AlgorithmIdentifier signatureId = keyKind == 2
                    ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3)
                    : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            ASN1Integer one = new ASN1Integer(1);
            SignerInfo signer = new SignerInfo(one,
                    new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()),
                    digestId, null, signatureId, new DEROctetString(signature), null);
            SignedData signedData = new SignedData(one, new DERSet(digestId),
                    new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(data)),
                    new DERSet(cert), null, new DERSet(signer));
            byte[] der = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded("DER");
            if (der.length > p7.length) {
                return 0xE0603004;
            }
            System.arraycopy(der, 0, p7, 0, der.length);
            p7Size[0] = der.length;
            return 0;
        } catch (Exception e) {
            return 0xE0603004;
        }
    }
}
