/*
 * Paints its own rounded gradient in place of the look-and-feel fill, then lets JButton draw the
 * text and icon over it.
 */
package gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button filled with a vertical gradient from top to bottom colour (reversed while pressed).
 */
public class GradientButton extends JButton {

    private final Color top;
    private final Color bottom;

    public GradientButton(String text, Icon icon, Color top, Color bottom) {
        super(text, icon);
        this.top = top;
        this.bottom = bottom;
        // Without turning off the default fill, the look-and-feel background would cover the
        // gradient.
        setContentAreaFilled(false);
        setFocusPainted(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy of the graphics is used, so the antialiasing hint and gradient paint do not carry
        // over into super.paintComponent, which gets the original g.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean pressed = getModel().isPressed();
        // Swapping the two colours while the model is pressed turns the gradient upside down, and
        // that is the only pressed feedback, since the content fill is off.
        g2.setPaint(new GradientPaint(0, 0, pressed ? bottom : top, 0, getHeight(), pressed ? top : bottom));
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
        g2.dispose();
        super.paintComponent(g);
    }
}
