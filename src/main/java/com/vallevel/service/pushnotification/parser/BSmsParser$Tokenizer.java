package com.vallevel.service.pushnotification.parser;

import java.io.UnsupportedEncodingException;

class BSmsParser$Tokenizer {

    private final byte[] data;
    private int position;

    public BSmsParser$Tokenizer(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public final void skip(int toSkip) {
        this.position += toSkip;
    }

    public final int readInt(int toReadLen) {
        int res = 0;
        for (int i = position; i < position + toReadLen; i++) {
            res |= data[i] & 0xFF;
            if (i < position + toReadLen - 1) {
                res <<= 8;
            }
        }
        position += toReadLen;
        return res;
    }

    public final String readString(int toReadLen) throws UnsupportedEncodingException {
        final String res = new String(data, position, toReadLen, "UTF-8");
        position += toReadLen;
        return res;
    }

    public final boolean readBoolean(int toReadLen) {
        final boolean res = data[position] != 0;
        position += toReadLen;
        return res;
    }
}
