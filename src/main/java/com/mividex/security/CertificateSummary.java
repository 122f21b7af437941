/*
 * Converts an X509Certificate into display values: subject and issuer common names cut from the DN
 * strings, notBefore/notAfter as yyyyMMdd, and a status code. getValidityStatus uses checkValidity
 * for the expired and not-yet-valid cases. It then compares the whole days from today to notAfter,
 * counted by daysBetween on yyyyMMdd strings, against WARNING_DAYS.
 */
package com.mividex.security;

import com.mividex.support.Logger;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateSummary {
    X509Certificate certificate=null;

    /**
     * The tag is the simple name of X509Certificate, so warnings from daysBetween are logged under
     * "X509Certificate".
     */
    private static final String TAG = X509Certificate.class.getSimpleName();
    public CertificateSummary(X509Certificate cert){
        this.certificate=cert;
    }

    /**
     * Parses two yyyyMMdd strings and returns first minus second in whole days (millisecond
     * difference divided by 86,400,000, truncated). A parse failure is logged and returns 0.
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
     * Takes the text after the first "CN=" up to the next comma or the end, e.g. "CN=Test, O=Org"
     * gives "Test". Input under four characters, or with no "CN=", gives "".
     */
    public String extractCommonName(String dn) {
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

    public static final int STATUS_VALID=0;
    public static final int STATUS_EXPIRING=3;
    public static final int STATUS_EXPIRED=1;
    public static final int STATUS_NOT_YET_VALID=2;
    public static final int WARNING_DAYS=30;

    /**
     * A certificate inside its window with 29 days left to notAfter returns STATUS_EXPIRING, and
     * one with 30 or more returns STATUS_VALID. A failed date parse counts as 0 days and also
     * returns STATUS_EXPIRING.
     */
    public int getValidityStatus(){
        try {
            this.certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            return STATUS_EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return STATUS_NOT_YET_VALID;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date later = new Date();
        long day=daysBetween(getNotAfterDate(),dateFormat.format(later));
        if(day<WARNING_DAYS){
            return STATUS_EXPIRING;
        }
        return STATUS_VALID;
    }

    public String getCertType(){
        return certificate.getType();
    }

    public String getVersionString() {
        // X509Certificate.getVersion returns 1, 2 or 3, so this yields "V1", "V2" or "V3".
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
}
