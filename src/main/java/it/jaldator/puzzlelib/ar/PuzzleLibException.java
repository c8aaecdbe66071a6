/*
 * Checked exception that keeps the message text it was built with and returns it from
 * getMessageText.
 */
package it.jaldator.puzzlelib.ar;

// Exception carrying an error message text
public class PuzzleLibException extends Exception {
    private String message = "";

    public PuzzleLibException(int error, String messageText) {
        super(messageText);
        this.message = messageText;
    }

    public String getMessageText() {
        return message;
    }
}
