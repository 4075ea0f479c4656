package channelserver;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text for the log.
 */
public class Ex {

    public static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
