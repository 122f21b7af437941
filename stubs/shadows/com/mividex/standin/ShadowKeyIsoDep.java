/*
 * Stand-in for the NFC field between the phone and a tag: transceive on an IsoDep that a stand-in
 * key or card (a Peer) is tapped to goes to it; any other IsoDep keeps ShadowIsoDep's set responses.
 */
package com.mividex.standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(IsoDep.class)
public class ShadowKeyIsoDep extends ShadowIsoDep {
    /** What answers the APDUs of a tapped tag: one command in, its response (data, SW1 SW2) out. */
    public interface Peer {
        byte[] transmit(byte[] apdu);
    }

    private static final Map<String, Peer> TAGS = new HashMap<String, Peer>();
    private Peer key;

    /** An IsoDep of the key's tag, as the app gets it when the key is tapped. */
    public static IsoDep tap(Peer key) {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        ((ShadowKeyIsoDep) shadowOf(isoDep)).key = key;
        return isoDep;
    }

    /** The peer's tag (IsoDep technology), as NFC discovery hands it to the app. */
    public static synchronized Tag tag(Peer peer) {
        byte[] id = {4, (byte) TAGS.size(), (byte) (TAGS.size() >> 8), 0x21};
        TAGS.put(Arrays.toString(id), peer);
        return Tag.createMockTag(id, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        synchronized (ShadowKeyIsoDep.class) {
            key = tag == null ? null : TAGS.get(Arrays.toString(tag.getId()));
        }
    }

    /**
     * A peer answers even if connect() was never called; Android's IsoDep throws
     * IllegalStateException when transceive comes before connect.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return key == null ? super.transceive(data) : key.transmit(data);
    }
}
