package gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PasswordView;
import javax.swing.text.View;

/**
 * Text field UI that paints the background with rounded corners, to sit inside a RoundBorder.
 */
public class RoundFieldUI extends BasicTextFieldUI {

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // the corners outside the rounded background show the panel behind
        c.setOpaque(false);
    }

    @Override
    protected void paintSafely(Graphics g) {
        JTextComponent c = getComponent();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c.getBackground());
        g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
        g2.dispose();
        super.paintSafely(g);
    }

    @Override
    public View create(Element elem) {
        // a password field keeps showing echo characters
        if (getComponent() instanceof JPasswordField) {
            return new PasswordView(elem);
        }
        return super.create(elem);
    }
}
