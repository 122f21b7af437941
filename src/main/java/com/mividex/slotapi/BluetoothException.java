/*
 * Wraps a numeric error code in a checked exception and sorts it into a message index. Each
 * constructor stores the code and runs mapErrorToIndex once. getErrorMessage later uses that
 * cached index to read ApiConstants.MESSAGES. The nested ErrorCodes interface names many of the
 * codes that the switch and extractErrorNibble compare against. extractErrorNibble is a separate
 * static helper that the constructors do not call.
 */
package com.mividex.slotapi;

public class BluetoothException extends Exception implements ApiConstants.ParamIndex {

    private static final long serialVersionUID = 3872547476397796200L;

    /**
     * Raw code exactly as passed in; no method in this class changes it after construction.
     */
    private int errorCode;
    /**
     * Cached result of mapErrorToIndex for errorCode, computed once in the constructor and never
     * recomputed.
     */
    private int errorIndex;

    public BluetoothException(int errorCode) {
        // The message shows the code as eight hex digits in two's complement, so ERROR_NONE gives
        // ErrorCode(0x00000000) and negative codes print with no minus sign.
        super(String.format("ErrorCode(0x%08x)", Integer.valueOf(errorCode)));
        this.errorCode = errorCode;
        // The index is derived from the field assigned just above, so errorCode and errorIndex
        // always agree.
        this.errorIndex = mapErrorToIndex(this.errorCode);
    }

    /**
     * This constructor keeps resErr as errorCode and derives errorIndex from it, while the
     * message is the one given.
     */
    public BluetoothException(int resErr, String message) {
        super(message);
        this.errorCode = resErr;
        this.errorIndex = mapErrorToIndex(this.errorCode);
    }

    /**
     * Returns the low four bits for any code in the 16-value block ERROR_E06163C0 through
     * ERROR_E06163CF, 0 for ERROR_E0616983, and -1 for anything else.
     */
    protected static int extractErrorNibble(int error) {
        // XOR clears every bit the code shares with the block base, and the shift gives 0 only if
        // no bit above the low four differs. For example, ERROR_E06163C5 (-530488379) XOR the base
        // is 5, 5 >> 4 is 0, and the method returns 5. A negative XOR result stays negative after
        // the arithmetic shift, so it never passes.
        if ((0xe06163c0 ^ error) >> 4 == 0) {
            return error & 0xF;
        } else if (-530486909 == error) {
            return 0;
        }

        return -1;
    }

    /**
     * Works as a plain lookup from an exact code to a message index, with no range logic, so every
     * accepted code must be listed as its own case. ERROR_NONE gives 0. Every unlisted value,
     * including named ones such as ERROR_E0603008 or ERROR_E0601704, gives 2.
     */
    private int mapErrorToIndex(int error) {
        switch(error) {
            case -530574080:
            case -530574079:
            case -530574078:
            case -530574077:
            case -530574076:
            case -530574075:
            case -530574074:
            case -530574073:
            case -530574072:
            case -530574071:
            case -530574070:
            case -530574069:
            case -530573568:
            case -530573567:
            case -530573566:
            case -530573565:
            case -530573311:
                return 5;
            case -530567164:
            case -530567163:
            case -530567154:
            case -530486908:
            case -530486651:
                return 3;
            case -530567161:
            case -530485256:
                return 6;
            case -530567156:
            case -530567150:
            case -530567149:
            case -530567147:
            case -530486910:
            case -530486907:
            case -530486906:
            case -530486905:
            case -530486904:
            case -530486656:
            case -530486655:
            case -530486652:
            case -530486650:
            case -530486648:
            case -530486528:
            case -530486016:
            case -530485760:
            case -530485264:
            case -530485250:
            case -530485249:
            case 1616928771:
                return 1;
            case -530567151:
            case -530567136:
            case -530567135:
            case -530486654:
            case -530486653:
            case -530476029:
                return 11;
            case -530567148:
            case -530486911:
                return 12;
            // ERROR_E06163C0 goes to 10 together with ERROR_E0616983. The other fifteen codes of
            // that block, C1 through CF, go to 8, so the block does not map uniformly.
            case -530488384:
            case -530486909:
                return 10;
            case -530488383:
            case -530488382:
            case -530488381:
            case -530488380:
            case -530488379:
            case -530488378:
            case -530488377:
            case -530488376:
            case -530488375:
            case -530488374:
            case -530488373:
            case -530488372:
            case -530488371:
            case -530488370:
            case -530488369:
                return 8;
            case -530485296:
                return 13;
            case -530485269:
                return 15;
            case -530485255:
            case -530485253:
                return 7;
            case 0:
                return 0;
            default:
                return 2;
        }
    }

    /**
     * Always one of the values mapErrorToIndex can return: 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13
     * or 15.
     */
    public int getErrorIndex() {
        return errorIndex;
    }

    public String getErrorMessage() {
        // Every index that mapErrorToIndex returns must have an entry in MESSAGES.
        return ApiConstants.MESSAGES[errorIndex];
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Named code values, implicitly public static final as interface fields. A name listed here
     * does not guarantee its own case in mapErrorToIndex; names without one fall to index 2.
     */
    public interface ErrorCodes {
        int ERROR_E0616FFF = -530485249;
        int ERROR_E06163CF = -530488369;
        int ERROR_E06163CE = -530488370;
        int ERROR_E06163CD = -530488371;
        int ERROR_E06163CC = -530488372;
        int ERROR_E06163CB = -530488373;
        int ERROR_E06163CA = -530488374;
        int ERROR_E06163C9 = -530488375;
        int ERROR_E06163C8 = -530488376;
        int ERROR_E06163C7 = -530488377;
        int ERROR_E06163C6 = -530488378;
        int ERROR_E06163C5 = -530488379;
        int ERROR_E06163C4 = -530488380;
        int ERROR_E06163C3 = -530488381;
        int ERROR_E06163C2 = -530488382;
        int ERROR_E06163C1 = -530488383;
        int ERROR_E06163C0 = -530488384;
        int ERROR_E0616983 = -530486909;
        int ERROR_E0616FD0 = -530485296;
        int ERROR_E0603004 = -530567164;
        int ERROR_E0603005 = -530567163;
        int ERROR_E0603007 = -530567161;
        int ERROR_E0603008 = -530567160;
        int ERROR_E060300C = -530567156;
        int ERROR_E060300D = -530567155;
        int ERROR_E060300E = -530567154;
        int ERROR_NONE = 0;
        int ERROR_E0601703 = -530573565;
        int ERROR_E0601704 = -530573564;
        int ERROR_E0601801 = -530573311;
        int ERROR_60606003 = 1616928771;
        int ERROR_C0600007 = -1067450361;
        int ERROR_E0616F01 = -530485503;
        int ERROR_E0603011 = -530567151;
        int ERROR_E0603012 = -530567150;
        int ERROR_E0603013 = -530567149;
        int ERROR_E0603014 = -530567148;
        int ERROR_E0603015 = -530567147;
        int ERROR_E0603016 = -530567146;
        int ERROR_E0603017 = -530567145;
        int ERROR_E0603018 = -530567144;
        int ERROR_E0603019 = -530567143;
        int ERROR_E0603020 = -530567136;
        int ERROR_E0603021 = -530567135;
        int ERROR_E0601500 = -530574080;
        int ERROR_E0601501 = -530574079;
        int ERROR_E0601502 = -530574078;
        int ERROR_E0601503 = -530574077;
        int ERROR_E0601504 = -530574076;
        int ERROR_E0601505 = -530574075;
        int ERROR_E0601506 = -530574074;
        int ERROR_E0601507 = -530574073;
        int ERROR_E0601508 = -530574072;
        int ERROR_E0601509 = -530574071;
        int ERROR_E060150A = -530574070;
        int ERROR_E060150B = -530574069;
        int ERROR_E0601700 = -530573568;
        int ERROR_E0601701 = -530573567;
        int ERROR_E0601702 = -530573566;
        int ERROR_E0616981 = -530486911;
        int ERROR_E0616982 = -530486910;
        int ERROR_E0616984 = -530486908;
        int ERROR_E0616985 = -530486907;
        int ERROR_E0616986 = -530486906;
        int ERROR_E0616987 = -530486905;
        int ERROR_E0616988 = -530486904;
        int ERROR_E0616A80 = -530486656;
        int ERROR_E0616A81 = -530486655;
        int ERROR_E0616A82 = -530486654;
        int ERROR_E0616A83 = -530486653;
        int ERROR_E0616A84 = -530486652;
        int ERROR_E0616A85 = -530486651;
        int ERROR_E0616A86 = -530486650;
        int ERROR_E0616A88 = -530486648;
        int ERROR_E0616B00 = -530486528;
        int ERROR_E0616D00 = -530486016;
        int ERROR_E0616E00 = -530485760;
        int ERROR_E0616FEB = -530485269;
        int ERROR_E0616FF0 = -530485264;
        int ERROR_E0616FFB = -530485253;
        int ERROR_E0619403 = -530476029;
        int ERROR_E0616FF8 = -530485256;
        int ERROR_E0616FF9 = -530485255;
        int ERROR_E0616FFE = -530485250;
    }
}
