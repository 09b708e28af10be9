/*
 * Static helpers for the fingerprint data: a 16-bit frame checksum, an array copy with the
 * destination first, a converter from packed 4-bit grey pixels to an in-memory 8-bit BMP file, and
 * PNG saving of a bitmap to a path.
 */
package com.fenlazo.rmtj.rmtj.util;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 指纹数据与图片处理
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * 帧校验和：前 len 个字节按无符号数相加，取低 16 位
     */
    public static int checksum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i] & 0xFF;
        }
        // Wraps past 16 bits: bytes 0xFF and 0x01 give 256 = 0x0100, and a total of 70000 gives
        // 70000 − 65536 = 4464.
        return sum & 0xFFFF;
    }

    /**
     * Arguments run destination first, the reverse of System.arraycopy.
     */
    public static void copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int len) {
        System.arraycopy(src, srcOffset, dst, dstOffset, len);
    }

    /**
     * 把每字节两个 4 位灰度像素（高 4 位在前，自上而下逐行）的数据转成 8 位灰度 BMP 文件
     */
    public static byte[] cropBytes(byte[] data, int width, int height) {
        // BMP rows are padded to a multiple of 4 bytes: width 150 gives 152, and the padding bytes
        // stay zero.
        int rowSize = (width + 3) / 4 * 4;
        // A 14-byte file header, a 40-byte info header and a 256-entry palette of 4 bytes each put
        // the pixels at byte 1078.
        int pixelOffset = 14 + 40 + 256 * 4;
        byte[] bmp = new byte[pixelOffset + rowSize * height];
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) 'B').put((byte) 'M').putInt(bmp.length).putInt(0).putInt(pixelOffset);
        header.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(rowSize * height).putInt(0).putInt(0).putInt(256).putInt(0);
        // Palette entry i is grey level i, so each pixel byte is its own grey.
        for (int i = 0; i < 256; i++) {
            header.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int y = 0; y < height; y++) {
            // BMP 的像素行自下而上存放
            int row = pixelOffset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int pixel = y * width + x;
                // Even pixels take the high nibble and odd ones the low, so byte 0x3A gives 3 then
                // 10; the input needs width × height / 2 bytes.
                int value = pixel % 2 == 0 ? data[pixel / 2] >> 4 : data[pixel / 2];
                // Multiplying by 17 maps 0..15 onto 0..255, so 3 becomes 51 and 15 becomes 255.
                bmp[row + x] = (byte) ((value & 0x0F) * 17);
            }
        }
        return bmp;
    }

    public static Bitmap prepareImage(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Returns a file Uri, or null when the file cannot be written.
     */
    public static Uri saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error(TAG, "Unable to save " + path + ": " + e);
            return null;
        }
        return Uri.fromFile(file);
    }
}
