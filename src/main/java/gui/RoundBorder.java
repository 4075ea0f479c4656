/*
 * Draws a one-pixel antialiased rounded rectangle and reports a one-pixel inset on every side;
 * subclasses change only the protected color.
 */
package gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Rounded grey line border of fields, buttons, combo boxes and tooltips.
 */
public class RoundBorder extends AbstractBorder {

    protected Color color = new Color(160, 160, 160);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // Width and height are reduced by one so the right and bottom strokes fall inside the
        // component; 8 is the corner arc width and height.
        g2.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(1, 1, 1, 1);
        return insets;
    }
}
