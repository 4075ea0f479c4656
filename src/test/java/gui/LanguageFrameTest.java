/*
 * Picks english in the language window with a synthetic click, then checks three things: the
 * configuration window, the first tray item and the language window are relabelled, and the choice
 * is saved to lang/selected.ini. A fresh ConfigurationFrame then loads the saved language and
 * lists it first, with its picture.
 */
package gui;

import static org.junit.Assert.assertEquals;

import channelserver.NIOServer;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

import testutil.Program;
import testutil.WorkDir;

public class LanguageFrameTest {

    @ClassRule
    public static WorkDir workDir = new WorkDir();

    @Test
    public void choosingEnglishRelabelsAndIsKeptForTheNextStart() throws Exception {
        Program.start("127.0.0.1", 21021, "127.0.0.1", 21022, "", 0, "", 1);
        // Before any choice, the configuration window shows its title in the default language.
        assertEquals("Настройки", Tray.confFrame.getTitle());
        Ui.menu(2);
        LanguageFrame frame = Ui.field(NIOServer.tray, "langFrame");
        Ui.waitFor(frame::isShowing);
        Ui.edt(() -> {
            frame.langList.setSelectedValue("english", false);
            // After the selection is made, a one-click MOUSE_CLICKED event at (5,5) is sent to the
            // list, the same event path a user's click takes.
            frame.langList.dispatchEvent(new MouseEvent(frame.langList, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false));
        });
        assertEquals("Configuration", Tray.confFrame.getTitle());
        assertEquals("Configuration", Tray.popup.getItem(0).getLabel());
        assertEquals("Language", frame.getTitle());
        assertEquals(Arrays.asList("english"), Files.readAllLines(new File("lang/selected.ini").toPath(), StandardCharsets.UTF_8));

        // the next start reads the choice and puts it first
        ConfigurationFrame.language[2] = null;
        Ui.edt(() -> new ConfigurationFrame());
        assertEquals("Configuration", ConfigurationFrame.language[2]);
        assertEquals("english", ConfigurationFrame.langs[0]);
        assertEquals("pic/english.png", ConfigurationFrame.langpics[0].getDescription());
    }
}
