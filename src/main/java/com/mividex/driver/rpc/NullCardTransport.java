/*
 * Cipher callback whose every operation returns -1 and leaves the output arrays untouched. A
 * dispatcher using it therefore reports failure with whatever lengths the caller had already
 * zeroed.
 */
package com.mividex.driver.rpc;

class NullCardTransport implements CommandServer.CipherCallback {

    @Override
    public int encrypt(byte[] plaintext, int plaintextLen, byte[] cipherOut, int[] cipherLen) {
        return -1;
    }

    @Override
    public int decrypt(byte[] cipherData, int cipherLen, byte[] plaintextOut, int[] plaintextLen) {
        return -1;
    }

    @Override
    public int getLength(byte[] lengthOut, int[] lengthLen) {
        return -1;
    }

    @Override
    public int open(int uid, byte[] ticket, int[] ticketLen) {
        return -1;
    }

    @Override
    public int sign(byte[] digest, int digestLen, byte[] signatureOut, int[] signatureLen) {
        return -1;
    }
}
