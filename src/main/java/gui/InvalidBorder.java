package gui;

import java.awt.Color;

/**
 * The rounded border in red: marks a field that failed a check.
 */
public class InvalidBorder extends RoundBorder {

    public InvalidBorder() {
        color = new Color(220, 40, 40);
    }

    /**
     * Combo boxes take the border bare, without the padding of text fields; it looks the same.
     */
    public InvalidBorder(boolean combo) {
        this();
    }
}
