/*
 * Builds, once at class initialization, three int arrays that map the ordinals of CRL status, OCSP
 * status and revocation-check enum constants to small numbers starting at 1. Each array is indexed
 * by a constant's ordinal(). A constant that is not assigned keeps the default 0. Each assignment
 * sits in its own try, so a NoSuchFieldError for one constant leaves the others set.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.ocsp.UniOCSP;

class EnumOrdinalMaps {
    static final int[] revReqOrdinals;
    static final int[] ocspStatusOrdinals;
    /**
     * Sized by values().length, so every ordinal of the enum is a valid index.
     */
    static final int[] crlStatusOrdinals = new int[CertStatus.values().length];
    static {
        try {
            crlStatusOrdinals[CertStatus.UNREVOKED.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            crlStatusOrdinals[CertStatus.UNDETERMINED.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }

        try {
            crlStatusOrdinals[CertStatus.certificateHold.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        ocspStatusOrdinals = new int[UniOCSP.CertStatus.values().length];
        try {
            ocspStatusOrdinals[UniOCSP.CertStatus.GOOD.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }

        try {
            ocspStatusOrdinals[UniOCSP.CertStatus.UNKNOWN.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        // The five revocation-check constants get 1 to 5 in the order they are listed here.
        revReqOrdinals = new int[EnuRevReq.values().length];
        try {
            revReqOrdinals[EnuRevReq.bothCheck.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            revReqOrdinals[EnuRevReq.clrCheck.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            revReqOrdinals[EnuRevReq.eitherCheck.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            revReqOrdinals[EnuRevReq.noCheck.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        try {
            revReqOrdinals[EnuRevReq.ocspCheck.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {
        }
    }
}
