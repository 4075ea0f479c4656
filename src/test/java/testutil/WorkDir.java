package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * Moves aside the files the program writes in its working directory (the repository root) and
 * puts them back after the test, so each test starts on a fresh working directory and leaves the
 * tree as it found it.
 */
public class WorkDir extends ExternalResource {

    private static final String[] WRITTEN = {"ChannelServer", "config.properties", "allowedImei.ini",
        "config/ports.ini", "config/ipport.ini", "config/com.ini", "config/license.ini", "config/short.ini",
        "config/showCom.ini", "config/delivery.ini", "lang/selected.ini", "reports"};

    private final File aside = new File("target/workdir-aside");

    @Override
    protected void before() throws IOException {
        FileUtils.deleteQuietly(aside);
        aside.mkdirs();
        for (String name : WRITTEN) {
            File f = new File(name);
            if (f.exists()) {
                File to = new File(aside, name);
                to.getParentFile().mkdirs();
                Files.move(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Override
    protected void after() {
        for (String name : WRITTEN) {
            FileUtils.deleteQuietly(new File(name));
            File from = new File(aside, name);
            if (from.exists()) {
                try {
                    Files.move(from.toPath(), new File(name).toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Writes a file of the working directory, one line each. */
    public static void write(String name, String... lines) throws IOException {
        FileUtils.writeLines(new File(name), StandardCharsets.UTF_8.name(), java.util.Arrays.asList(lines), "\n");
    }
}
