/*
 * Holds one device's configuration as a Serializable value. It is built either from "key=value"
 * strings or from every field at once, and read and changed through getters and setters. Java
 * object serialization turns single devices or whole lists into byte arrays and back. isEqual
 * compares a subset of fields against a second copy, normalizing a few placeholder values on both
 * sides first.
 */
package channelserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Device implements Serializable {

    private String imei;
    private String ip;
    private String description;
    private Integer port;
    private Integer firmware;
    private int state = 0;
    /**
     * Stored as a boolean but exposed by getType as 1 for true and 0 for false.
     */
    private boolean type = true;
    private boolean firstSim;
    private String phone1;
    /**
     * These empty-string defaults keep isEqual's equals calls from failing when a value was never
     * supplied.
     */
    private String phone2 = "";
    private String timetable = "";
    private String otap = "";
    private String password = "";
    private boolean tc65 = false;
    private boolean server = false;
    private String serverAddress = null;
    private boolean delivery = false;
    private Integer revision = 0;
    /**
     * "-" is the value both fields keep unless something else is supplied.
     */
    private String interf = "-";
    private String hardware = "-";

    /**
     * Each string is matched by substring, not by exact key, and the first branch of the chain
     * that matches wins, so the branch order matters. For example, "description=x" also contains
     * "ip", so description must be tested before ip. Only the lowercase, capitalized and uppercase
     * spellings match. The value is the text after the first "="; with no "=" present, indexOf
     * gives -1, so the whole string is used.
     */
    public Device(String[] kv) {
        description = "";
        for (int i = 0; i < kv.length; ++i) {
            if (kv[i].contains("imei") || kv[i].contains("Imei") || kv[i].contains("IMEI")) {
                imei = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("description") || kv[i].contains("Description") || kv[i].contains("DESCRIPTION")) {
                description = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("timetable") || kv[i].contains("Timetable") || kv[i].contains("TIMETABLE")) {
                timetable = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("type") || kv[i].contains("Type") || kv[i].contains("TYPE")) {
                // Unlike port and revision, a non-numeric type value is not caught, so its
                // NumberFormatException leaves the constructor.
                type = (Integer.parseInt(kv[i].substring(kv[i].indexOf("=") + 1)) == 1);
            } else if (kv[i].contains("phone2") || kv[i].contains("Phone2") || kv[i].contains("PHONE2")) {
                phone2 = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("phone1") || kv[i].contains("Phone1") || kv[i].contains("PHONE1")) {
                phone1 = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("otap") || kv[i].contains("Otap") || kv[i].contains("OTAP")) {
                otap = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("password") || kv[i].contains("Password") || kv[i].contains("PASSWORD")) {
                password = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("tc65") || kv[i].contains("Tc65") || kv[i].contains("TC65")) {
                // Only the exact value "1" enables it; any other text leaves it false.
                tc65 = false;
                if (kv[i].substring(kv[i].indexOf("=") + 1).equals("1")) {
                    tc65 = true;
                }
            } else if (kv[i].contains("ip") || kv[i].contains("Ip") || kv[i].contains("IP")) {
                ip = kv[i].substring(kv[i].indexOf("=") + 1);
            } else if (kv[i].contains("port") || kv[i].contains("Port") || kv[i].contains("PORT")) {
                // An unparsable port leaves port null, and an unparsable revision keeps 0.
                try {
                    port = Integer.parseInt(kv[i].substring(kv[i].indexOf("=") + 1));
                } catch (NumberFormatException ignore) {
                }
            } else if (kv[i].contains("revision") || kv[i].contains("Revision") || kv[i].contains("REVISION")) {
                try {
                    revision = Integer.parseInt(kv[i].substring(kv[i].indexOf("=") + 1));
                } catch (NumberFormatException ignore) {
                }
            } else if (kv[i].contains("interf") || kv[i].contains("Interf") || kv[i].contains("INTERF")) {
                interf = kv[i].substring(kv[i].indexOf("=") + 1);
            }
        }
        // These three are fixed whatever the input says. hardware, server, serverAddress and
        // delivery keep their field defaults.
        firmware = 0;
        state = 0;
        firstSim = true;
    }

    /**
     * currentSIM is stored as firstSim. A null otap, timetable or interf keeps its default ("" or
     * "-"); every other argument, including null, is stored as given.
     */
    public Device(String imei, String ip, String description, int state, int port, boolean type, Integer firmware, boolean currentSIM, String phone1, String phone2, String otap, String timetable, String password, boolean tc65, boolean server, String serverAddress, boolean delivery, Integer revision, String interf, String hardware) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.state = state;
        this.port = port;
        this.type = type;
        this.firmware = firmware;
        this.firstSim = currentSIM;
        this.phone1 = phone1;
        this.phone2 = phone2;
        if (otap != null) {
            this.otap = otap;
        }
        if (timetable != null) {
            this.timetable = timetable;
        }
        this.password = password;
        this.tc65 = tc65;
        this.server = server;
        this.serverAddress = serverAddress;
        this.delivery = delivery;
        this.revision = revision;
        if (interf != null) {
            this.interf = interf;
        }
        this.hardware = hardware;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIP() {
        return ip;
    }

    public boolean getFirstSim() {
        return firstSim;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public int getState() {
        return state;
    }

    public boolean isTC65() {
        return this.tc65;
    }

    public void setTC65(boolean tc65) {
        this.tc65 = tc65;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Integer getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getType() {
        if (type) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setType(boolean type) {
        this.type = type;
    }

    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }

    public Integer getFirmware() {
        return this.firmware;
    }

    /**
     * Returns the same field as getFirstSim.
     */
    public boolean useFirstSim() {
        return this.firstSim;
    }

    public void setFirstSim(boolean currentSIM) {
        this.firstSim = currentSIM;
    }

    public String getPhone1() {
        return this.phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return this.phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }

    public String getOTAP() {
        return otap;
    }

    public void setOTAP(String otap) {
        this.otap = otap;
    }

    public void setServMode(boolean server) {
        this.server = server;
    }

    public boolean isServerMode() {
        return server;
    }

    public void setServAddress(String address) {
        serverAddress = address;
    }

    public String getServAddress() {
        return serverAddress;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean getDelivery() {
        return delivery;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public String getInterface() {
        return interf;
    }

    public void setInterface(String interf) {
        this.interf = interf;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    /**
     * Writes this object and everything it references. The flush pushes ObjectOutputStream's
     * buffered block data into the byte stream before the bytes are taken.
     */
    public byte[] serialize() throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(this);
            oos.flush();
            return os.toByteArray();
        }
    }

    /**
     * Bytes holding any other class make the cast throw ClassCastException.
     */
    public static Device deserialize(byte[] b) throws IOException, ClassNotFoundException {
        try (ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(b))) {
            return (Device) iis.readObject();
        }
    }

    public static byte[] serializeDevices(ArrayList<Device> v) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(v);
            oos.flush();
            return os.toByteArray();
        }
    }

    /**
     * The cast is unchecked: element types are only checked when the elements are used.
     */
    public static ArrayList<Device> deserializeDevices(byte[] b) throws IOException, ClassNotFoundException {
        try (ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(b))) {
            return (ArrayList<Device>) iis.readObject();
        }
    }

    /**
     * Mutates its argument and possibly this object before comparing: a "-" timetable on dbDevice
     * becomes "", and a null phone2 on either side becomes "". Only type, description, imei, ip,
     * otap, phone1, phone2, port, timetable and delivery take part. State, firmware, password,
     * tc65, the server settings, revision, interface, hardware and SIM choice are ignored. For
     * example, db timetable "-" against local "" counts as equal. A null in one of dbDevice's
     * compared reference fields throws NullPointerException.
     */
    public boolean isEqual(Device dbDevice) {
        if (dbDevice.timetable.equals("-")) {
            dbDevice.setTimetable("");
        }

        if (dbDevice.phone2 == null) {
            dbDevice.setPhone2("");
        }
        if (this.phone2 == null) {
            this.phone2 = "";
        }

        if (dbDevice.type == this.type
                && dbDevice.description.equals(this.description)
                && dbDevice.imei.equals(this.imei)
                && dbDevice.ip.equals(this.ip)
                && dbDevice.otap.equals(this.otap)
                && dbDevice.phone1.equals(this.phone1)
                && dbDevice.phone2.equals(this.phone2)
                && dbDevice.port.equals(this.port)
                && dbDevice.timetable.equals(this.timetable)
                && dbDevice.delivery == this.delivery) {
            return true;
        }
        return false;
    }

}
