/*
 * An AuthKey whose type starts at 2 and whose wire bytes are its header followed by its body.
 */
package com.mividex.slotapi;

import java.io.ByteArrayOutputStream;

public class WritePacket extends BaseDevice.AuthKey {

    private byte[] header;
    private byte[] body;

    public WritePacket() {
        setStatus(2);
    }

    public void setKind(int level) {
        index = level;
    }

    public void setHeader(byte[] data) {
        header = data;
    }

    public void setStatus(int status) {
        this.type = status;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    @Override
    public byte[] getBytes() {
        // Both header and body must be set before this call, since their lengths size the buffer.
        // For example, a 2-byte header and a 3-byte body give 5 bytes, header first.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(header.length + body.length);
        try {
            bo.write(header);
            bo.write(body);
        } catch (Exception ex) {
        }
        return bo.toByteArray();
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }
}
