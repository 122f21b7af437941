/*
 * Checks how BluetoothException reads library status codes: the wrong-PIN nibble, and the chain
 * from error index through CodeMapper and MobileKeyError to the code the page gets.
 */
package com.mividex.slotapi;

import static org.junit.Assert.assertEquals;

import com.mividex.ikey.task.CodeMapper;
import com.zalreria.ksrcb.utils.MobileKeyError;

import org.junit.Test;

public class BluetoothExceptionTest {
    @Test
    public void wrongPinStatusWordsGiveTheTriesLeft() {
        // A low status word 63Cx yields x: 63C5 gives 5 and 63C0 gives 0. 6983 also gives 0, while
        // 6982 and 63D5 give -1.
        assertEquals(5, BluetoothException.extractErrorNibble(0xE06163C5));
        assertEquals(0, BluetoothException.extractErrorNibble(0xE06163C0));
        assertEquals(0, BluetoothException.extractErrorNibble(0xE0616983));
        assertEquals(-1, BluetoothException.extractErrorNibble(0xE0616982));
        assertEquals(-1, BluetoothException.extractErrorNibble(0xE06163D5));
    }

    /** Library code, then error index, ErrorCode and the code the page gets. */
    @Test
    public void libraryCodesReachThePageAsItsCodes() {
        int[][] cases = {{0xE06163C5, 836}, {0xE0616983, 808}, {0xE0616FF8, 804}, {0xE0616FF9, 805},
                {0xE0601505, 810}, {0xE0603004, 837}, {0xE0616A82, 806}, {0x12345678, 801}};
        for (int[] c : cases) {
            // A code outside the table, such as 0x12345678, still maps, here to 801.
            int index = new BluetoothException(c[0]).getErrorIndex();
            int code = CodeMapper.toErrorCode(index).getCode();
            assertEquals(Integer.toHexString(c[0]), c[1], MobileKeyError.convertToErrorCode(code));
        }
    }
}
