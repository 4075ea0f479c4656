/*
 * Runs one serial port bridge on its own thread, opening "COM" + pair at 9600 baud, 8 data bits, 1
 * stop bit and no parity, then waiting for carrier detect. Once the carrier is up it polls about
 * every 100 ms. Bytes read from the port go to the socket channel stored in
 * WorkerThread.portsForDevices under the key com + "@" + pair. Byte arrays that other threads
 * queue through addDataToApp are written to the port in the order they were added. Port errors
 * send control back to the reopen loop, and an interrupt ends the thread after closing the
 * streams.
 */
package channelserver;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

/**
 * 
 * 
 * Class which opens single virtual com port. 
 * Polls the com port for data and writes the data queued for the app to it.
 * 
 */
public class SingleVCOMThread extends Thread {
    /**
     * com is used only as the first half of the lookup key, while pair picks the serial port that
     * is opened and also forms the second half of the key.
     */
    private Integer com = null;
    private Integer pair = null;
    /**
     * Shared between callers of addDataToApp and the run loop. It is cleared before each open and
     * again once the carrier is seen, so anything queued before that point is discarded.
     */
    private final List<byte[]> dataToApp = Collections.synchronizedList(new ArrayList());
    private SerialPort serialPort;

    /**
     * Expects "a@b" with two integers; for example "5@6" gives com 5 and pair 6. A string without
     * '@' throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public SingleVCOMThread(String ipAndPort) {
        this.com = Integer.parseInt(ipAndPort.split("@")[0]);
        this.pair = Integer.parseInt(ipAndPort.split("@")[1]);
    }

    public SingleVCOMThread(Integer com, Integer pair) {
        this.com = com;
        this.pair = pair;
    }

    /**
     * The array is queued as is; new String(data) is built only for the log line, using the
     * platform default charset.
     */
    public void addDataToApp(byte[] data) {
        NIOServer.out("single: data " + new String(data) + " added. destination COMport is " + this.pair);
        this.dataToApp.add(data);
    }
    
    /**
     * Can be called from another thread; it closes whichever port run last opened, and the field
     * keeps its reference.
     */
    public void portClose(){
        if (serialPort != null)
            serialPort.close();
    }

    @Override
    public void run() {
        System.out.println("Single VCOM started");
        OutputStream out = null;
        InputStream in = null;
        try {
            // Waits two seconds before the first open attempt.
            sleep(2000);
        
            while(true){
                // open the paired com port and wait for carrier detect
                Enumeration ports = CommPortIdentifier.getPortIdentifiers();
                
                while (ports.hasMoreElements()) {
                    ports.nextElement();
                }
                this.dataToApp.clear();
                try {
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier("COM" + pair);
                    // Waits up to 2000 ms for another owner to release the port; if it stays
                    // taken, PortInUseException leads to a 10 second pause.
                    CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

                    // A port that is not serial skips the body, so the outer loop tries again at
                    // once with no pause.
                    if (commPort instanceof SerialPort) {

                        serialPort = (SerialPort) commPort;
                        serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        System.out.println("got COM port: COM" + pair);
                        // Checks once a second until carrier detect is up.
                        while (!serialPort.isCD())
                            sleep(1000);
                        // Cleared a second time so only data queued after the carrier appeared is
                        // written.
                        this.dataToApp.clear();
                        System.out.println("pp is CD");
                        try {
                            in = serialPort.getInputStream();
                            out = serialPort.getOutputStream();
                            serialPort.setRTS(true);

                        } catch (IOException ex) {
                            NIOServer.log(Level.WARNING, "{0}", new Object[] {Ex.stack(ex)});
                            // continue runs the finally block first and then restarts the outer
                            // loop with a fresh open.
                            continue;
                        }

                        System.out.println("got streams");

                        while (true) {
                            try {
                                // Reads only when bytes are already buffered, so the loop never
                                // blocks here; the buffer is sized by available().
                                if (in.available() > 0) {
                                    // With com 5 and pair 6 the key is "5@6", the same string the
                                    // constructor was given.
                                    SocketChannel socketChannel = WorkerThread.portsForDevices.get(this.com + "@" + this.pair);
                                    NIOServer.out("com available");
                                    byte[] data = new byte[in.available()];
                                    in.read(data);
                                    NIOServer.out("com " + this.pair + " got " + new String(data));

                                    System.out.println("com " + this.pair + " got " + new String(data));
                                    // With no channel registered for the key, the bytes just read
                                    // are dropped.
                                    if (socketChannel == null) {
                                        NIOServer.out("sc is null");
                                        System.out.println("sc is null, ignore data");
                                    } else {
                                        NIOServer.send(socketChannel, data);
                                    }

                                }

                            } catch (IOException ex) {
                                NIOServer.log(Level.WARNING, "{0}", new Object[] {Ex.stack(ex)});
                            }
                            if (!this.dataToApp.isEmpty()) {
                                // Each entry is taken off the list (one synchronized call, so
                                // addDataToApp may add meanwhile) before its one write attempt, so
                                // a failed write is never retried.
                                while (!this.dataToApp.isEmpty()) {
                                    byte[] b = this.dataToApp.remove(0);
                                    NIOServer.out("single: writing to app com " + pair + " data " + new String(b));
                                    System.out.println("single: writing to app. com " + pair + " got data " + new String(b));
                                    try {
                                        out.write(b);

                                    } catch (IOException ex) {
                                        NIOServer.log(Level.WARNING, "{0}", new Object[] {Ex.stack(ex)});
                                    }
                                }
                            }
                            // This sleep sets the polling rate for both directions.
                            sleep(100);
                            // When the carrier drops, the loop checks once a second until it
                            // returns; the streams stay open and queued data waits.
                            if (!serialPort.isCD()){
                                System.out.println("!pp.isCD");
                                while (!serialPort.isCD())
                                    sleep(1000);
                            }
                        }
                    }

                } catch (NoSuchPortException ex) {
                    // An unknown port name waits 10 seconds before the next attempt.
                    ex.printStackTrace();
                    sleep(10000);
                } catch (PortInUseException e) {
                    e.printStackTrace();
                    sleep(10000);
                } catch (UnsupportedCommOperationException ee) {
                    // Unsupported port settings retry at once.
                    ee.printStackTrace();
                } catch (InterruptedException e) {
                    // stopAppCOMThread interrupts to end the thread
                    throw e;
                } catch (Exception e) {
                    // Any other exception is printed and the outer loop reopens the port.
                    e.printStackTrace();
                } finally {
                    // A non-null out means the streams were obtained, so both streams and the port
                    // are closed before the next attempt.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ex) {
                        }
                        try {
                            in.close();
                        } catch (IOException ex) {
                        }
                        serialPort.close();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Reached when an interrupt ends the thread; it closes the streams and port from the
            // last successful open.
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
                try {
                    in.close();
                } catch (IOException ex) {
                }
                serialPort.close();
            }
        }
    }
}
