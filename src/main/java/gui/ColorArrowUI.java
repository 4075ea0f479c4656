/*
 * Gives combo boxes a flat arrow button with no border. createUI is the factory that UsersFrame
 * calls to install it.
 */
package gui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box UI with a plain flat arrow button in the window colours.
 */
public class ColorArrowUI extends BasicComboBoxUI {

    public static ComboBoxUI createUI(JComponent c) {
        return new ColorArrowUI();
    }

    @Override
    protected JButton createArrowButton() {
        // Background, shadow and highlight share one colour so the button edges disappear; the
        // fourth argument, the dark shadow, is the colour the arrow triangle is painted in.
        Color back = new Color(242, 245, 236);
        JButton button = new BasicArrowButton(BasicArrowButton.SOUTH, back, back, new Color(88, 99, 105), back);
        button.setBorder(BorderFactory.createEmptyBorder());
        return button;
    }
}
