/*
 * Wraps an X509Certificate together with two caller-supplied integers and turns the certificate
 * into display values: common names cut from the subject and issuer DN strings, notBefore/notAfter
 * as yyyyMMdd strings, and a validity code. getValidityStatus first relies on checkValidity for
 * the expired and not-yet-valid cases. It then formats today and notAfter to yyyyMMdd and passes
 * both to daysBetween, which parses them back and counts whole days. Each formatting method builds
 * its own SimpleDateFormat rather than sharing one.
 */
package com.mividex.security;

import com.mividex.support.Logger;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateDetails {
    private static final String TAG = CertificateDetails.class.getSimpleName();
    /**
     * Set once by the constructor; every accessor dereferences it without a null check, so a null
     * certificate surfaces as a NullPointerException on first use.
     */
    X509Certificate certificate=null;
    Limits limits=null;

    /**
     * Non-static inner class holding the two integers passed to the outer constructor, so it can
     * only be instantiated through a CertificateDetails instance.
     */
    public class Limits{
        public static final int TYPE_NONE=0;
        public static final int TYPE_FIRST=1;
        public static final int TYPE_SECOND=2;
        public static final int TYPE_THIRD=3;

        public static final int FLAG_NONE=0;
        public static final int FLAG_FIRST=1;
        public static final int FLAG_SECOND=2;
        public static final int FLAG_THIRD=4;

        public int firstValue;
        public int secondValue;

        public Limits(int v1,int v2){
            this.firstValue=v1;
            this.secondValue=v2;
        }
    }

    public CertificateDetails(X509Certificate certificate, int v1, int v2){
        this.certificate=certificate;
        this.limits = new Limits(v1,v2);
    }

    /**
     * Both strings must be yyyyMMdd. The millisecond difference is divided by 86,400,000 and
     * truncated, so first minus second gives whole days: 30 for two dates 30 days apart, and a
     * negative value when first is earlier. Any parse failure is logged and yields 0.
     */
    protected long daysBetween(String first, String second) {
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        long day = 0;
        try{
            Date end = format.parse(first);
            Date start = format.parse(second);
            day=(end.getTime() - start.getTime())/(24*60*60*1000);
        }catch(Exception e) {
            Logger.warn(TAG, e.getLocalizedMessage());
        }
        return day;
    }

    public String getSubjectCommonName(){
        return extractCommonName(this.certificate.getSubjectDN().toString());
    }

    /**
     * Returns the text after the first "CN=" up to the next comma or the end of the string, e.g.
     * "O=Org, CN=Test" gives "Test" and "CN=Test, O=Org" gives "Test". Input shorter than four
     * characters, or with no "CN=", gives "".
     */
    public  String extractCommonName(String dn) {
        if(dn.length()<4){
            return "";
        }
        String key="CN=";
        int start = dn.indexOf(key);
        if(start==-1||dn.length()<start+key.length()){
            return "";
        }
        int end = dn.indexOf(",",start+key.length());
        return dn.substring(start+key.length(),end!=-1?end:dn.length());
    }

    public String getIssuerCommonName(){
        return extractCommonName(this.certificate.getIssuerDN().toString());
    }

    public String getValidityPeriod() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(this.certificate.getNotBefore()) +
                " - " + dateFormat.format(this.certificate.getNotAfter());
    }

    public static final int VALID_FOR_ONE_MONTH=0;
    public static final int VALID_LESS_THAN_ONE_MONTH=3;
    public static final int EXPIRED=1;
    public static final int NOT_VALID_YET=2;
    public static final int CPV=30;

    /**
     * Order matters: checkValidity throws for expired or not-yet-valid certificates, so the day
     * count is only computed inside the validity window. With notAfter 12 days after today, the
     * count is 12, which is below CPV (30) and returns VALID_LESS_THAN_ONE_MONTH; 30 or more
     * returns VALID_FOR_ONE_MONTH. A parse failure counts as 0 days and so also returns
     * VALID_LESS_THAN_ONE_MONTH.
     */
    public int getValidityStatus(){
        try {
            this.certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            return EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return NOT_VALID_YET;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date later = new Date();
        long day=daysBetween(getNotAfterDate(),dateFormat.format(later));
        if(day<CPV){
            return VALID_LESS_THAN_ONE_MONTH;
        }
        return VALID_FOR_ONE_MONTH;
    }

    public String getCertType(){
        return certificate.getType();
    }

    public String getVersionString() {
        return "V" + this.certificate.getVersion();
    }

    public String getSignatureAlgorithm() {
        return this.certificate.getSigAlgName();
    }

    public String getNotBeforeDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(this.certificate.getNotBefore());
    }

    public String getNotAfterDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(this.certificate.getNotAfter());
    }

    public int getFirstValue() {
        return limits.firstValue;
    }

    public int getSecondValue() {
        return limits.secondValue;
    }
}
