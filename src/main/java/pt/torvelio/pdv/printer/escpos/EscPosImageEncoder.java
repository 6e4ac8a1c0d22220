/*
 * Converts a bitmap into a GS v 0 raster image as hex text. It reads every pixel once, gets the
 * header bytes from PrinterCommands.rasterImageHeader, and sets one bit for each opaque dark
 * pixel. Pixels that fall outside the canvas are dropped. The filled buffer is passed to
 * PrintJob.toHex.
 */
package pt.torvelio.pdv.printer.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

import pt.torvelio.pdv.printer.PrintJob;
import pt.torvelio.pdv.printer.PrinterCommands;

/**
 * Turns a bitmap into the hex text of a GS v 0 raster image, dark pixels black, centred on a canvas
 * of the given width.
 */
public class EscPosImageEncoder {
    public static String encode(Bitmap bitmap, int widthPx) {
        // Rounds the canvas up to whole bytes: 380 px gives (380 + 7) / 8 = 48 bytes, which is 384
        // dots.
        int byteWidth = (widthPx + 7) / 8;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] image = PrinterCommands.rasterImageHeader(byteWidth, height);
        // Centring offset: on a 384-dot canvas a 300 px bitmap starts at 42. A bitmap wider than
        // the canvas gives a negative offset, and the range test below drops its overhanging
        // pixels.
        int left = (byteWidth * 8 - width) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int px = left + x;
                int color = pixels[y * width + x];
                // Integer luma on a 0 to 255 scale: pure white gives 255 and pure black gives 0.
                // Below 128 counts as dark.
                int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                if (px >= 0 && px < byteWidth * 8 && Color.alpha(color) >= 128 && luminance < 128) {
                    // The row data starts after the 8 header bytes. The leftmost dot is the high
                    // bit, so px 10 sets 0x80 >> 2 = 0x20 in byte 1 of its row.
                    image[8 + y * byteWidth + px / 8] |= (byte) (0x80 >> (px % 8));
                }
            }
        }
        return PrintJob.toHex(image);
    }
}
