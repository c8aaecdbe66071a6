/*
 * Runs TextPaginator with native graphics so that TextPaint measures real glyphs. It checks two
 * page results: no character is lost when the width leaves no room, and a fake-bold paint becomes
 * bold spans on the page.
 */
package it.jaldator.puzzlelib.board;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pages that BiosFragment shows a bio on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPaginatorTest {
    @Test
    public void aWidthNarrowerThanOneCharacterStillPlacesEveryCharacter() {
        // The width a pager has before its layout.
        TextPaginator paginator = new TextPaginator(0, 0, 1.0f, 0);
        paginator.paginate("ab c", new TextPaint());
        StringBuilder text = new StringBuilder();
        for (CharSequence page : paginator.getPages()) {
            text.append(page);
        }
        // Whitespace is stripped before comparing, so only the order and count of the three
        // visible characters matter, not where lines or pages break.
        assertEquals("abc", text.toString().replaceAll("\\s", ""));
    }

    @Test
    public void aFakeBoldPaintGivesBoldWordsOnThePage() {
        TextPaint paint = new TextPaint();
        paint.setFakeBoldText(true);
        TextPaginator paginator = new TextPaginator(1000, 1000, 1.0f, 0);
        paginator.paginate("two words", paint);
        Spanned page = (Spanned) paginator.getPages().get(0);
        StyleSpan[] spans = page.getSpans(0, page.length(), StyleSpan.class);
        // Two spans for the two words, and 1000 by 1000 is room for both on the first page.
        assertEquals(2, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
    }
}
