package pt.torvelio.pdv.printing.markup;

import android.graphics.Bitmap;

import pt.torvelio.pdv.printer.escpos.EscPosImageEncoder;

/**
 * The img text for the built-in printer, which takes the same raster bytes as ESC/POS printers.
 */
public class XchengImageEncoder {
    public static String encode(Bitmap bitmap, int widthPx) {
        return EscPosImageEncoder.encode(bitmap, widthPx);
    }
}
