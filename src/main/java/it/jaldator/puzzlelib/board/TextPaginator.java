/*
 * Breaks text into pages that fit a pixel width and height, measuring words with a given
 * TextPaint. paginate splits the text on newlines and lays out each paragraph word by word into an
 * open line. Full lines are committed to the current page, adding their height, and the page is
 * closed once the next line would exceed the height. A word too wide for a line is first split by
 * character. getPages returns the finished pages plus the open page and line without changing any
 * state.
 */
package it.jaldator.puzzlelib.board;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility responsible for turning a string into a list of pages that fit a
 * specific viewport using a provided {@link TextPaint}.
 */
public class TextPaginator {

    private final int maxWidth;
    private final int maxHeight;
    private final float lineSpacingMultiplier;
    private final int extraSpacing;

    private final List<CharSequence> pages = new ArrayList<>();

    private SpannableStringBuilder currentLine = new SpannableStringBuilder();
    private SpannableStringBuilder currentPage = new SpannableStringBuilder();

    /**
     * usedHeight is the summed height of the lines already on the current page; currentLineHeight
     * is the height the open line will take; pendingLineHeight is one line's height for the
     * current paint.
     */
    private float usedHeight;
    private float currentLineHeight;
    private float pendingLineHeight;

    public TextPaginator(int maxWidthPx, int maxHeightPx, float lineSpacingMultiplier, int extraSpacingPx) {
        this.maxWidth = maxWidthPx;
        this.maxHeight = maxHeightPx;
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        this.extraSpacing = extraSpacingPx;
    }

    private void layoutParagraph(String paragraph, TextPaint paint) {
        String[] words = paragraph.split("\\s+");
        List<String> tempWords = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            tempWords.add(words[i]);
        }

        // A plain-text copy of the open line, used only to measure whether the next word still
        // fits; it shadows the spanned field of the same name.
        String currentLine = "";
        int i = 0;
        while (i < tempWords.size()) {
            String word = tempWords.get(i);
            String testLine;
            if (currentLine.isEmpty()) {
                testLine = word;
            } else {
                testLine = String.format("%s %s", currentLine, word);
            }

            int lineWidth = (int) Math.ceil(paint.measureText(testLine));

            // A single character wider than the width can't be split, so it takes an empty line.
            if (lineWidth > maxWidth && !(currentLine.isEmpty() && word.length() == 1)) {
                flushPageIfFull();

                // word too long for the available width, we attempt to split it on multiple lines
                String[] splittedWord = splitWord(word, paint);
                // The pieces replace the word in place, and the loop re-examines the first piece
                // without advancing i, so that piece may still land on the current line if it
                // fits.
                if (splittedWord != null && splittedWord.length>1) {
                    tempWords.remove(i);
                    for (int y=0; y<splittedWord.length; y++) {
                        tempWords.add(y+i, splittedWord[y]);
                    }
                    continue;
                }
                // the word is retried on a fresh line
                commitLine(pendingLineHeight);
                // Resetting the local copy keeps the measured text in step with the freshly
                // committed spanned line; i is not advanced, so the same word is tried again.
                currentLine = "";
            } else {
                i++;
                appendWord(word, paint, lineWidth);
                currentLine = testLine;
            }
        }
    }

    /**
     * The height of the line being closed is added to the page, and the new line starts with
     * nextLineHeight already set.
     */
    private void commitLine(float nextLineHeight) {
        currentPage.append(currentLine);
        usedHeight += currentLineHeight;

        currentLine = new SpannableStringBuilder();
        currentLineHeight = nextLineHeight;
    }

    private void appendWord(String word, TextPaint paint, int measuredWidth) {
        currentLineHeight = Math.max(currentLineHeight, pendingLineHeight);
        currentLine.append(createSpannable(word, paint)).append(" ");
    }

    private SpannableString createSpannable(String text, TextPaint paint) {
        SpannableString spannableString = new SpannableString(text);
        // Fake bold on the paint is carried into the output as a bold span, so the pages render
        // like the text that was measured.
        if (paint.isFakeBoldText()) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
        }
        return spannableString;
    }

    private void newLine() {
        currentLine.append("\n");
        flushPageIfFull();
        commitLine(pendingLineHeight);
    }

    private void flushPageIfFull() {
        // Example: maxHeight 100, usedHeight 84 and a 28-pixel line give 112, so the page is
        // closed and the line opens the next page.
        if (usedHeight + currentLineHeight > maxHeight) {
            pages.add(currentPage);
            currentPage = new SpannableStringBuilder();
            usedHeight = 0;
        }
    }

    public void paginate(String text, TextPaint paint) {

        // Example: a font spacing of 20 from getFontMetrics, a multiplier of 1.2 and an extra of 4
        // give ceil(24 + 4) = 28 pixels per line.
        pendingLineHeight = ((float) Math.ceil(paint.getFontMetrics(null) * lineSpacingMultiplier + extraSpacing));

        // The limit of -1 keeps trailing empty strings, so "a\n" gives "a" and "", and the final
        // newline still produces a line break.
        String[] hardBreaks = text.split("\n", -1);
        for (int x = 0; x < hardBreaks.length - 1; x++) {
            layoutParagraph(hardBreaks[x], paint);
            newLine();
        }
        layoutParagraph(hardBreaks[hardBreaks.length - 1], paint);
    }

    public List<CharSequence> getPages() {
        List<CharSequence> result = new ArrayList<>(pages);
        SpannableStringBuilder page = new SpannableStringBuilder(currentPage);
        // Applies the same check as flushPageIfFull to copies, so the open line goes onto a page
        // of its own if it would not fit, and the paginator's state is left unchanged.
        if (usedHeight + currentLineHeight > maxHeight) {
            result.add(page);
            page = new SpannableStringBuilder();
        }
        page.append(currentLine);
        result.add(page);
        return result;
    }

    public void reset() {
        if (currentLine!=null) currentLine.clear();
        if (currentPage!=null) currentPage.clear();
        if (pages!=null) pages.clear();
        usedHeight = 0;
        currentLineHeight = 0;
    }

    /**
     * Greedy split by character. For example, if four characters fit, "abcdefghij" becomes "abcd",
     * "efgh", "ij". A character wider than the width is a piece of its own. It returns null only
     * for an empty word.
     */
    private String[] splitWord(String word, TextPaint paint) {
        List<String> result = new ArrayList<>();
        String temp = "";
        int i = 0;
        while (i < word.length()) {
            String testLine = String.valueOf(word.charAt(i));
            if (!temp.isEmpty()) {
                testLine = String.format("%s%s", temp, testLine);
            }

            int lineWidth = (int) Math.ceil(paint.measureText(testLine));

            if (lineWidth > maxWidth && !temp.isEmpty()) {
                result.add(temp);
                temp = "";
            } else {
                temp = testLine;
                i++;
            }
        }
        if (!temp.isEmpty()) {
            result.add(temp);
        }

        if ((result.isEmpty())) return null;
        String[] tempArray = new String[result.size()];
        for (int x=0; x<result.size(); x++) {
            tempArray[x] = result.get(x);
        }
        return tempArray;
    }

}
