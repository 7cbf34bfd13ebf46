/*
 * Renders text as a PDF417 symbol into a new b_2. a checks the format and folds optional hints
 * into an encoder and three locals. c encodes, may turn the code to match the requested
 * orientation, and picks a whole-number scale. b copies the set cells into a b_2 padded by the
 * margin. Each call of a builds its own encoder, so calls share no state.
 */
package n9;

import f9.c_2;
import f9.g_2;

import i9.b_2;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import o9.d_2;

public final class a_2 implements g_2 {
    private static b_2 b(byte[][] code, int margin) {
        // Each dimension gains twice the margin: a 10-column, 4-row code with margin 30 gives 70
        // and 64.
        b_2 matrix = new b_2(code[0].length + (margin * 2), code.length + (margin * 2));
        matrix.b();
        int y = (matrix.e() - margin) - 1;
        for (int row = 0; row < code.length; row++) {
            byte[] rowBits = code[row];
            for (int x = 0; x < code[0].length; x++) {
                if (rowBits[x] == 1) {
                    matrix.g(x + margin, y);
                }
            }
            y--;
        }
        return matrix;
    }

    private static b_2 c(d_2 encoder, String text, int errorCorrectionLevel, int width, int height, int margin, boolean autoEci) {
        encoder.e(text, errorCorrectionLevel, autoEci);
        byte[][] code = encoder.f().b(1, 4);
        boolean rotated = false;
        // Turns the code when the requested orientation differs from the code's: width 200, height
        // 400 and a 10-row, 30-column code compare true with false.
        if ((height > width) != (code[0].length < code.length)) {
            code = d(code);
            rotated = true;
        }
        // With the turned 30-row, 10-column code this is min(200 / 10, 400 / 30) = min(20, 13) =
        // 13; a result of 0 or 1 keeps the unscaled code.
        int min = Math.min(width / code[0].length, height / code.length);
        if (min <= 1) {
            return b(code, margin);
        }
        byte[][] scaledCode = encoder.f().b(min, min * 4);
        // The earlier turn applied only to the first array, so the scaled one is turned again.
        if (rotated) {
            scaledCode = d(scaledCode);
        }
        return b(scaledCode, margin);
    }

    // Rotates the rows by 90 degrees.
    private static byte[][] d(byte[][] code) {
        int length = code[0].length;
        int length2 = code.length;
        byte[][] rotatedCode = (byte[][]) Array.newInstance((Class<?>) byte.class, length, length2);
        for (int row = 0; row < code.length; row++) {
            int targetColumn = (code.length - row) - 1;
            for (int column = 0; column < code[0].length; column++) {
                // Row r lands in column rows-1-r, so [[a,b,c],[d,e,f]] becomes
                // [[d,a],[e,b],[f,c]].
                rotatedCode[column][targetColumn] = code[row][column];
            }
        }
        return rotatedCode;
    }

    /**
     * Defaults are margin 30, error correction 2 and auto ECI off, and a null hints map keeps them
     * all. Hint values go through toString, so bad numbers, unknown compaction names or unknown
     * charsets throw.
     */
    @Override
    public b_2 a(String text, f9.a_2 format, int width, int height, Map hints) {
        int margin = 30;
        int errorCorrectionLevel = 2;
        boolean autoEci = false;
        if (format != f9.a_2.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        d_2 encoder = new d_2();
        if (hints != null) {
            if (hints.containsKey(c_2.PDF417_COMPACT)) {
                encoder.h(Boolean.parseBoolean(hints.get(c_2.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(c_2.PDF417_COMPACTION)) {
                encoder.i(o9.c_2.valueOf(hints.get(c_2.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(c_2.PDF417_DIMENSIONS)) {
                android.support.v4.media.session.b_2.a(hints.get(c_2.PDF417_DIMENSIONS));
                throw null;
            }
            if (hints.containsKey(c_2.MARGIN)) {
                margin = Integer.parseInt(hints.get(c_2.MARGIN).toString());
            }
            if (hints.containsKey(c_2.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(c_2.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(c_2.CHARACTER_SET)) {
                encoder.j(Charset.forName(hints.get(c_2.CHARACTER_SET).toString()));
            }
            // This hint can only switch auto ECI on.
            if (hints.containsKey(c_2.PDF417_AUTO_ECI) && Boolean.parseBoolean(hints.get(c_2.PDF417_AUTO_ECI).toString())) {
                autoEci = true;
            }
        }
        return c(encoder, text, errorCorrectionLevel, width, height, margin, autoEci);
    }
}
