/*
 * An AuthKey whose type starts at 1 and whose wire bytes are its data array alone. extra is stored
 * and returned but is not part of getBytes.
 */
package com.mividex.slotapi;

public class ReadPacket extends BaseDevice.AuthKey {
    private byte[] extra;
    private byte[] data;

    public ReadPacket() {
        setStatus(1);
    }

    public void setKind(int level) {
        index = level;
    }

    public void setExtra(byte[] data) {
        extra = data;
    }

    public void setStatus(int status) {
        this.type = status;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * setData must be called first, because data.length is read here. The result is a copy, while
     * getData returns the stored array itself.
     */
    @Override
    public byte[] getBytes() {
        byte[] buffer = new byte[data.length];
        System.arraycopy(data, 0, buffer, 0, data.length);
        return buffer;
    }

    public byte[] getExtra() {
        return extra;
    }

    public byte[] getData() {
        return data;
    }
}
