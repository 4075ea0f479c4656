package gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer with a left indent; with icons it shows the language picture of the row
 * (ConfigurationFrame.langpics, in the order of ConfigurationFrame.langs).
 */
public class IndentedRenderer extends DefaultListCellRenderer {

    private final boolean icons;

    public IndentedRenderer(boolean icons) {
        this.icons = icons;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 2));
        if (icons) {
            setIcon(ConfigurationFrame.langpics[index]);
        }
        return this;
    }
}
