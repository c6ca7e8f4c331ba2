// Part of the PDF renderer's stand-in (see ShadowPdfDocument.kt): LEGACY graphics measures a text as
// one unit a character (Paint.measureText) but its breakText always answers the whole text; this
// shadow breaks it at that same measure, so the page text can be laid out in lines.
package stubs;

import android.graphics.Paint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowPdfPaint extends ShadowPaint {
    @Implementation
    protected static int nBreakText(long paint, String text, boolean forwards, float maxWidth, int bidiFlags,
            float[] measured) {
        int count = Math.min(text.length(), (int) maxWidth);
        if (measured != null) {
            measured[0] = count;
        }
        return count;
    }
}
