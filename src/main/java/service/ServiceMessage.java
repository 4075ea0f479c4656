/*
 * Carries one typed message with a byte payload between the server and a management client.
 * serialize writes the whole object with Java serialization, and Deserialize reverses that unless
 * the bytes, read as UTF-8 text, begin with the FOREIGNAUTH prefix; in that case the raw bytes
 * become the payload of a FOREIGNAUTH message. The static factories build the common replies. Most
 * carry an empty payload, while ACCESS, SMSPROGRESS and DELSET carry decimal text or joined
 * entries encoded with the platform default charset.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * Сообщение между сервером и клиентом управления, передается Java-сериализацией.
 * Текстовое "auth{login=...;pass=...}" стороннего клиента читается как FOREIGNAUTH.
 */
public class ServiceMessage implements Serializable {

    /**
     * Compared against the start of the decoded text, so the brace is part of the match.
     */
    private static final String FOREIGNAUTH = "auth{";

    private ServiceMessageType type;
    private byte[] data;
    /**
     * Equals data.length unless the three-argument constructor sets it otherwise; with the
     * two-argument constructor, null data throws NullPointerException.
     */
    private int length;

    public ServiceMessage(ServiceMessageType type, byte[] data) {
        this(type, data, data.length);
    }

    public ServiceMessage(ServiceMessageType type, byte[] data, int length) {
        this.type = type;
        this.data = data;
        this.length = length;
    }

    public ServiceMessageType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public byte[] serialize() throws IOException {
        // The resources close in reverse order, oos first and then os; flush runs before
        // toByteArray so the block data buffered in oos reaches os.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(this);
            oos.flush();
            return os.toByteArray();
        }
    }

    public static ServiceMessage Deserialize(byte[] b) throws IOException, ClassNotFoundException {
        // The whole array is decoded only to test the prefix. A Java serialization stream opens
        // with its fixed binary header, so it does not take this branch.
        if (new String(b, "UTF-8").startsWith(FOREIGNAUTH)) {
            // Payload and length are the full received bytes, including the prefix.
            return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, b);
        }
        try (ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(b))) {
            // If the stream holds an object of another class, the cast throws ClassCastException.
            return (ServiceMessage) iis.readObject();
        }
    }

    public static ServiceMessage getOKResponse() {
        return new ServiceMessage(ServiceMessageType.OK, new byte[0]);
    }

    public static ServiceMessage getRejectResponse() {
        return new ServiceMessage(ServiceMessageType.REJECT, new byte[0]);
    }

    public static ServiceMessage getNoDataResponse() {
        return new ServiceMessage(ServiceMessageType.NODATA, new byte[0]);
    }

    public static ServiceMessage getNoModemResponse() {
        return new ServiceMessage(ServiceMessageType.NOMODEM, new byte[0]);
    }

    public static ServiceMessage getErrorFileFormatResponse() {
        return new ServiceMessage(ServiceMessageType.ERRORFILEFORMAT, new byte[0]);
    }

    public static ServiceMessage getAccessMessage(int access) {
        // An access of 3, for example, gives the one-byte payload "3".
        return new ServiceMessage(ServiceMessageType.ACCESS, String.valueOf(access).getBytes());
    }

    public static ServiceMessage getCallReportReady() {
        return new ServiceMessage(ServiceMessageType.CALLREPORTREADY, new byte[0]);
    }

    public static ServiceMessage getUpdReportReady() {
        return new ServiceMessage(ServiceMessageType.UPDREPORTREADY, new byte[0]);
    }

    public static ServiceMessage getSettingsReportReady() {
        return new ServiceMessage(ServiceMessageType.SETTINGSREPORTREADY, new byte[0]);
    }

    public static ServiceMessage getSMSReportReady() {
        return new ServiceMessage(ServiceMessageType.SMSREPORTREADY, new byte[0]);
    }

    public static ServiceMessage getRawSmsReportReady() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, new byte[0]);
    }

    /**
     * Настройки рассылки, записи через ";".
     */
    public static ServiceMessage getDelSet(LinkedList<String> set) {
        // For example, ["a", "b"] gives "a;b", and an empty list gives an empty payload.
        return new ServiceMessage(ServiceMessageType.DELSET, String.join(";", set).getBytes());
    }

    public static ServiceMessage getProgressMessage(int left) {
        // The count is sent as decimal text, so 42 gives "42".
        return new ServiceMessage(ServiceMessageType.SMSPROGRESS, String.valueOf(left).getBytes());
    }
}
