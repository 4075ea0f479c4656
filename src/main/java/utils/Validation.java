package utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * проверка вводимых данных
 *
 */
public class Validation {

    /**
     * values are flat pairs (ip, port, ip, port, ...) and must have even length; the result is
     * true when two complete pairs share an ip and a numeric port, so "80" and "080" count as
     * equal.
     */
    public static boolean crossEachOther(String... values) {
        for (int i = 0; i < values.length; i += 2) {
            if (!values[i].isEmpty() && !values[i + 1].isEmpty()) {
                for (int j = i + 2; j < values.length; j += 2) {
                    if (!values[j].isEmpty() && !values[j + 1].isEmpty()) {
                        if (values[i].equals(values[j])) {
                            if (Integer.parseInt(values[i + 1]) == Integer.parseInt(values[j + 1])) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * rules follow the getRules layout; the ip must equal one rule end exactly, and the port is
     * checked against both bounds inclusively.
     */
    public static boolean confCross(String ip, String port, String... rules) {
        if (!ip.isEmpty() && !port.isEmpty()) {
            int portNum = Integer.parseInt(port);
            if (!(ip.equals(rules[0]) || ip.equals(rules[1]))) {
                return false;
            }

            return portNum >= Integer.parseInt(rules[2]) && portNum <= Integer.parseInt(rules[3]);
        } else {
            return false;
        }
    }

    public static boolean isIP(String ip) {
        try {
            // Only text read as an IPv6 literal (an optional "[", hex digits, then a colon) goes to
            // getByName, which then parses it and looks up no name; the rest, host names and the
            // empty string among them, is checked by hand below.
            if (ip == null || !ip.matches("\\[?[0-9a-fA-F]*:.*")) {
                throw new UnknownHostException(ip);
            }
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            // запасная проверка вручную
            if (ip == null || ip.trim().equals("") || ip.length() < 7) {
                return false;
            }
            String[] parts = ip.split("\\.");

            if (parts.length == 4) {
                for (int i = 0; i < 4; i++) {
                    try {
                        int value = Integer.parseInt(parts[i]);
                        if (value < 0 || value > 255) {
                            return false;
                        }
                    } catch (NumberFormatException numberFormatException) {
                        return false;
                    }
                }
                return true;

            }
            //            ipv6...
            if (ip.charAt(0) == '[' && ip.charAt(ip.length() - 1) == ']') {
//                    разбиваем на квартеты
                parts = ip.substring(1, ip.length() - 1).split(":", -1);
                int counter = 0;
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i] == null || parts[i].equals("")) {
                        counter++;
                        continue;
//                        допускается не более одной лакуны в выборке квартета
                    }
                    try {
                        int value = Integer.parseInt(parts[i], 16);
                        // Catches a sign parsed from hex, such as "-1", which parseInt accepts.
                        if (value < 0 || value > 65535) {
                            return false;
                        } else {
                            continue;
                        }
                    } catch (NumberFormatException numberFormatException) {
                        return false;
                    }
                }
                if (counter > 1) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    public static boolean isPort(String port) {
        try {
            int portNum = Integer.parseInt(port);
            // Accepts 0 through 65535.
            if (portNum <= -1 || portNum >= 65536) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isComStart(String com) {
        try {
            int comNum = Integer.parseInt(com);
            // The accepted range 1–256 matches the upper bound Com0Com scans to.
            return comNum > 0 && comNum < 257;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isUser(String name) {
        // Four to sixteen letters or digits; \w without the Unicode flag is ASCII only.
        return name.matches("[\\w]{4,16}") && !name.contains("_");// символ "_" не допускается
    }

    public static boolean isUserPassword(String pass) {
//        те же требования к паролю что и к имени
        return isUser(pass);
    }

    public static boolean isDevicePass(String pass) {
//        те же требования к паролю что и к имени
        return isUser(pass);
    }

    public static boolean isTimetable(String tt) {
        if (tt.length() == 0) {
            return true;
        }
        // Accepts "12." or "12.5", or "9:00" with an optional "-18:30"; hour and minute values are
        // not range-checked, so "99:99" passes.
        return tt.matches("[\\d]+\\.([\\d]+)?") || tt.matches("[\\d]{1,2}:[\\d]{1,2}(-[\\d]{1,2}:[\\d]{1,2})?");
    }

    public static boolean isBalance(String balance) {
        if (balance.length() == 0) {
            return true;
        }
        // An optional minus, then digits, then an optional "." or "," followed by digits: "-12,50"
        // and "12." pass, ".5" does not.
        return balance.matches("-?\\d+[\\.,]?\\d*");
    }
}

//* \d любая цифра 
//* \D любой не цифровой символ 
//* \w любая цифра, буква или знак “_” 
//* \W любой незначительный символ типа знаков препинания и т.п. 
//* \s пробельный символ 
//* \S не пробельный символ 
//* \\ экранированый слеш, типа “\” 
//* \. экранированый символ точки, типа “.” 
//* [] определяет класс символов, любой из которых может быть на этом месте 
//* и еще: 
//* x* - любое количество 
//* x+ - любое, но не менее одного 
//* x? - ноль или один
