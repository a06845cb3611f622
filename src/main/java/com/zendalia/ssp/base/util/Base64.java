package com.zendalia.ssp.base.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64
 */
public final class Base64 {

    private static final byte[] ALPHABET = {(byte) 'A', (byte) 'B', (byte) 'C',
            (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
            (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M',
            (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
            (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W',
            (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
            (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
            (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q',
            (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
            (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0',
            (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
            (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
            (byte) '/'};

    public static String encodeUtf8(byte[] in) throws UnsupportedEncodingException {
        return encode(in, null);

    }

    /**
     * Base64 编码，charset 为 null 时使用 UTF-8
     */
    public static String encode(byte[] in, String charset) throws UnsupportedEncodingException {
        // byte []需要编码的数据
        // int iLen 长度

        int iLen = in.length;

        int oLen = (iLen << 2) / 3;// 输出长度

        byte[] out = new byte[oLen + (oLen / 76 + 3)];

        int ip = 0;
        int iEnd = iLen - iLen % 3;
        int op = 0;
        int cr = 0;
        while (ip < iEnd) {
            int i0 = in[ip++] & 0xff;
            int i1 = in[ip++] & 0xff;
            int i2 = in[ip++] & 0xff;
            int o0 = i0 >> 2;

            int o1 = ((i0 & 3) << 4) | (i1 >> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >> 6);
            int o3 = i2 & 0x3F;

            out[op++] = ALPHABET[o0];

            out[op++] = ALPHABET[o1];
            out[op++] = ALPHABET[o2];
            out[op++] = ALPHABET[o3];

            // 每76个字符换行
            if ((op - cr) % 76 == 0 && op != 0) {
                out[op++] = '\n';
                cr++;

            }

        }

        switch (iLen % 3) {
            case 1: {
                int i0 = in[iEnd] & 0xff;
                out[op++] = ALPHABET[(i0 >> 2)];
                out[op++] = ALPHABET[((i0 & 3) << 4)];
                out[op++] = (byte) '=';
                out[op++] = (byte) '=';
            }
            break;

            case 2: {
                int i0 = in[iEnd] & 0xff;
                int i1 = in[iEnd + 1] & 0xff;
                out[op++] = ALPHABET[i0 >> 2];
                out[op++] = ALPHABET[((i0 & 3) << 4) | (i1 >> 4)];
                out[op++] = ALPHABET[((i1 & 0xf) << 2)];
                out[op++] = (byte) '=';
            }
            break;
            default:
                break;
        }

        if (charset != null)
            return new String(out, 0, op, charset);
        return new String(out, 0, op, "UTF-8");
    }

    /**
     * base64解码
     * 将每四个Base64字符转化为三个8位的ASCII码。 获得base64字符串，将他解码为字节数组。
     */
    public static byte[] decode(byte[] data) {

        int length = data.length;
        int maxLength = length / 4 * 3;
        if (maxLength == 0)
            return new byte[0];
        byte[] buffer = new byte[maxLength];

        // 跳过末尾的空白字符，并统计填充符'='的个数
        int padding = 0;
        while (length > 0) {
            int last = data[(length - 1)];
            if ((last != 10) && (last != 13) && (last != 32) && (last != 9)) {
                if (last != 61)
                    break;
                padding++;
            }
            length--;
        }

        int bits = 0;
        int count = 0;
        int outPos = 0;
        for (int index = 0; index < length; ++index) {
            int c = data[index];
            if ((c == 10) || (c == 13) || (c == 32) || (c == 9))
                continue;
            if ((c >= 65) && (c <= 90))
                c -= 65;
            else if ((c >= 97) && (c <= 122))
                c -= 71;
            else if ((c >= 48) && (c <= 57))
                c += 4;
            else if (c == 43)
                c = 62;
            else if (c == 47)
                c = 63;
            else
                return null;

            bits <<= 6;

            bits = (byte) c | bits;
            if (count % 4 == 3) {
                buffer[(outPos++)] = (byte) (bits >> 16);
                buffer[(outPos++)] = (byte) (bits >> 8);
                buffer[(outPos++)] = (byte) bits;
            }
            ++count;
        }

        if (padding > 0) {
            bits <<= 6 * padding;
            buffer[(outPos++)] = (byte) (bits >> 16);
            if (padding == 1) {
                buffer[(outPos++)] = (byte) (bits >> 8);
            }

        }

        byte[] result = new byte[outPos];
        System.arraycopy(buffer, 0, result, 0, outPos);

        return result;
    }
}
