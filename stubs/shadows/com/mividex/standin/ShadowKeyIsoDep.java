/*
 * Stand-in for the NFC field between the phone and the key's tag: transceive on an IsoDep that a
 * stand-in key is tapped to goes to the key; any other IsoDep keeps ShadowIsoDep's set responses.
 */
package com.mividex.standin;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@Implements(IsoDep.class)
public class ShadowKeyIsoDep extends ShadowIsoDep {
    private StandInKey key;

    /** An IsoDep of the key's tag, as the app gets it when the key is tapped. */
    public static IsoDep tap(StandInKey key) {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ((ShadowKeyIsoDep) shadowOf(isoDep)).key = key;
        return isoDep;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return key == null ? super.transceive(data) : key.transmit(data);
    }
}
