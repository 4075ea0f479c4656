package utils;

import channelserver.DeviceFactory;
import channelserver.Ex;
import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * класс, предоставляющий управление виртуальными COM портами (com0com)
 *
 */
public class Com0Com {

    // номер, с которого начинается подбор свободных портов
    static int comStart = 16;

    public static void setComStartNumber(int num) {
        comStart = num;

    }

    public static int getComStart() {
        return comStart;
    }

    //setupc   --silent install portName=COM43,dcd=ropen portName=COM44,dcd=ropen

    public static String install(int comA, int comB) throws IOException {
        // Pairs the two given port numbers as one virtual link, with dcd=ropen on both ends.
        return execute("--silent", "install", "portName=COM" + comA + ",dcd=ropen", "portName=COM" + comB + ",dcd=ropen");
    }

    //setupc   --silent remove 22

    public static String remove(int com) throws IOException {
        return execute("--silent", "remove", "" + com);
    }
    //setupc    list

    public static String getList() throws IOException {
        return execute("list");
    }

    //    для исполнения команд setup; each option goes to the tool as an argument of its own
    private static String execute(String... command) throws IOException {
        ProcessBuilder pb;
        // The setupc path is relative, so it resolves against the process working directory, and
        // NIOServer.serv64 picks the 32- or 64-bit tool.
        if (NIOServer.serv64) {
            pb = new ProcessBuilder("com0com64/setupc.exe");
        } else {
            pb = new ProcessBuilder("com0com32/setupc.exe");
        }
        pb.command().addAll(Arrays.asList(command));
        Process process = pb.start();
        process.getOutputStream().close();
        InputStream is = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        char[] buffer = new char[10000];
        // даем setupc время вывести результат
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
        // A single read is made, so at most 10000 characters of output are returned and anything
        // after that first read is dropped; no output gives null. The streams are closed then.
        int count = br.read(buffer);
        br.close();
        process.getErrorStream().close();
        if (count < 1) {
            return null;
        }
        return new String(buffer, 0, count);
    }

    //получаем первую пару свободных портов (с comStart по 256)
    public static Integer[] getFreePair() {
        // -1 marks a slot not yet filled; the method returns null unless both are filled.
        Integer[] pair = {-1, -1};
        try {
            int[] numbers = DeviceFactory.getBusyComs();
            // Scans comStart through 256 inclusive, and the two free numbers need not be adjacent:
            // comStart 16 with 16, 17 and 19 busy gives {18, 20}.
            for (int i = comStart; i < 257; i++) {
                boolean flag = false;
                for (int j = 0; j < numbers.length; j++) {
                    try {
                        if (numbers[j] == i) {
                            flag = true;
                            break;
                        }
                    } catch (NumberFormatException numberFormatException) {
                    }
                }
                if (!flag) {
                    if (pair[0] == -1) {
                        pair[0] = i;
                    } else if (pair[1] == -1 && pair[0] != i) {
                        pair[1] = i;
                        return pair;
                    }
                }
            }
        } catch (SQLException e) {
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            // A database error returns null, the same result as finding no free pair.
            return null;
        }

        return null;
    }
}
