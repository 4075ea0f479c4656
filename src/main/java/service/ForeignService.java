/*
 * Serves one outside client over a socket as its own thread. It first checks the login and
 * password carried in the opening ServiceMessage against DeviceFactory and replies "aok" or
 * "aerr". After that, it polls every 100 ms. Each pass answers any pending "state{...}" request,
 * then pushes the devices and IMEIs that other threads queued in the static devs map and gone list
 * through addDevChanged and addDevGone. Closing the channel removes the thread from
 * ServiceThread.foreignThreads. While that set is empty, the static add methods record nothing.
 */
package service;

import channelserver.Device;
import channelserver.DeviceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.Report;

public class ForeignService extends Thread {
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private ServiceMessage auth;
	private static final String AUTHERROR = "aerr", AUTHOK = "aok",
			GOODBYEMES = "goodbye", ALLSTATE = "all";
	private static final int resOK = 0, resErrorMes = 1, resGoodbye = 2;
	/**
	 * Keyed by IMEI, so a newer change to the same device replaces the older one and each device
	 * is sent once per pass.
	 */
	private static Map<String, Device> devs = new ConcurrentHashMap<String, Device>(100, 0.75f, 2);
	/**
	 * IMEIs of devices that went away, guarded by its own monitor in every method that touches it.
	 */
	private static final ArrayList<String> gone = new ArrayList<String>();

	public ForeignService(Socket socket, InputStream is, OutputStream os, ServiceMessage sm) {
		this.socket = socket;
		this.is = is;
		this.os = os;
		this.auth = sm;
	}

	/**
	 * The interrupt makes the sleep in run throw, which ends the loop; the streams are closed here
	 * rather than by run.
	 */
	public void close() {
		interrupt();
		closeChannel();
	}

	public void run() {
		try {
			String au[] = getAuthData();
			// Null means the auth data could not be parsed; the channel is closed without any
			// reply.
			if (au == null) {
				closeChannel();
				return;
			}
			if (!DeviceFactory.checkUser(au[0], au[1])) {
				os.write(AUTHERROR.getBytes());
				closeChannel();
				return;
			} else
				os.write(AUTHOK.getBytes());
			while (true) {
				// Polling with available() keeps the loop from blocking on a read, so queued
				// updates are still pushed when the client is silent.
				if (is.available() > 0) {
					byte[] mes = readMessage();
					if (mes == null) {
						closeChannel();
						return;
					}
					int res = processMessage(mes);
					if (res == resGoodbye) {
						closeChannel();
						return;
					}
				}
				if (!devs.isEmpty()) {
					// A snapshot of the values, so the conditional removal below only drops
					// entries that were actually written.
					ArrayList<Device> d = new ArrayList<Device>();
					for (Map.Entry<String, Device> entry : devs.entrySet())
						d.add(entry.getValue());
					HashMap<String, String> bal = null, sig = null;
					// If the database fails, the maps stay null and the device lines are written
					// without balance or signal.
					try {
						bal = Report.getAllBalance();
						sig = Report.getAllSignals();
					} catch (SQLException ex) {
						;
					}
					writeDevInfo(d, bal, sig);
					// Removed after writing so each change is sent once; a change recorded meanwhile stays.
					for (Device dev : d)
						devs.remove(dev.getImei(), dev);
				}
				// Locked because addDevGone adds under the same lock.
				synchronized (gone) {
					if (!gone.isEmpty()) {
						writeGone();
						gone.clear();
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					// Reached after close(), which has already closed the channel.
					return;
				}
			}
		} catch (IOException e) {
			closeChannel();
			return;
		}
	}

	/**
	 * If one close throws, the later closes are skipped. The thread is still removed from
	 * foreignThreads.
	 */
	private void closeChannel() {
		try {
			is.close();
			os.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ServiceThread.foreignThreads.remove(this);
	}

	public static void addDevChanged(Device d) {
		// Nothing is queued when no client is connected, so the map cannot fill up with nobody to
		// read it.
		if (!ServiceThread.foreignThreads.isEmpty())
			devs.put(d.getImei(), d);
	}

	public static void addDevChanged(String imei) throws SQLException {
		if (!ServiceThread.foreignThreads.isEmpty()) {
			Device d = DeviceFactory.getDevice(imei);
			// An IMEI unknown to DeviceFactory is ignored.
			if (d != null)
				addDevChanged(d);
		}
	}

	public static void addDevGone(String imei) {
		synchronized (gone) {
			if (!ServiceThread.foreignThreads.isEmpty())
				gone.add(imei);
		}
	}

	public static void addDevGone(String ims[]) {
		synchronized (gone) {
			if (!ServiceThread.foreignThreads.isEmpty())
				gone.addAll(Arrays.asList(ims));
		}
	}

	/**
	 * A request is a type followed by braces. "state{all}" sends every device. "state{imei=123}"
	 * sends device 123. Text without "{" must be exactly "goodbye". run only acts on resGoodbye,
	 * so error results send nothing back.
	 */
	private int processMessage(byte[] mes) throws IOException {
		String m;
		try {
			m = new String(mes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return resErrorMes;
		}
		if (m.indexOf("{") < 0) {
			if (m.equals(GOODBYEMES)) {
				closeChannel();
				return resGoodbye;
			} else
				return resErrorMes;
		}
		String mt = m.substring(0, m.indexOf("{"));
		switch (mt) {
		case "state":
			if (!m.contains("}"))
				return resErrorMes;
			String l = m.substring(m.indexOf("{") + 1, m.indexOf("}"));
			if (l.equals(ALLSTATE)) {
				ArrayList<Device> curD = null;
				HashMap<String, String> bal = null, sig = null;
				try {
					curD = DeviceFactory.getDevices();
					bal = Report.getAllBalance();
					sig = Report.getAllSignals();
				} catch (SQLException ex) {
					;
				}
				writeDevInfo(curD, bal, sig);
			} else {
				if (!m.contains("imei=") || !m.contains("}"))
					return resErrorMes;
				// Takes everything from after "imei=" up to the first "}".
				String imei = m.substring(m.indexOf("imei=") + 5, m.indexOf("}"));
				Device d = null;
				String bal = null;
				try {
					d = DeviceFactory.getDevice(imei);
					bal = Report.getBalance(imei);
				} catch (SQLException ex) {
					;
				}
				writeDevInfo(d, bal);
			}
			return resOK;
		default:
			return resErrorMes;
		}
	}

	/**
	 * Writes "ms{" and then one bracketed entry per device, separated by ";", and finally "}". A
	 * null list gives "ms{}". The phone shown is that of the active SIM. Balance or signal values
	 * that are absent, empty or the text "null" are left out.
	 */
	private void writeDevInfo(ArrayList<Device> curD, HashMap<String, String> bal, HashMap<String, String> sig)
			throws IOException {
		if (curD == null) {
			os.write("ms{}".getBytes("UTF-8"));
			return;
		}
		// These flags mark a missing or empty map, so per-device lookups are skipped and curB or
		// curS stay null.
		boolean b = bal == null || bal.isEmpty(), s = sig == null || sig.isEmpty();
		String curB = null, curS = null;
		boolean first = true;

		os.write("ms{".getBytes("UTF-8"));
		for (Device d : curD) {
			// COM devices are never listed.
			if (d.getType() == Report.COM)
				continue;
			if (!first)
				os.write(";".getBytes());
			first = false;
			String phone = d.getPhone2();
			if (d.getFirstSim()) {
				phone = d.getPhone1();
			}
			if (!b) {
				curB = bal.get(d.getImei());
				if (curB != null && curB.equals("null"))
					curB = null;
			}
			if (!s) {
				curS = sig.get(d.getImei());
				if (curS != null && curS.equals("null"))
					curS = null;
			}
			os.write(("[imei=" + d.getImei() + ";" + "port=" + d.getIP() + ":" + d.getPort() + ";" + "status="
					+ ((d.getState() == 1) ? "online" : "offline") + ";" + "firmware=" + d.getFirmware()
					+ ";" + "numsim=" + (d.getFirstSim() ? "1" : "2") + ";" + "numtel=" + phone + ";" + "type="
					+ (d.isTC65() ? "TC65" : "ATM") + ((curS != null) && !curS.isEmpty() ? ";signal=" + curS : "")
					+ (curB != null && !curB.isEmpty() ? ";balance=" + curB : "") + "]")
							.getBytes());
		}
		os.write("}".getBytes());
	}

	/**
	 * Writes a single device wrapped as "ms{[...]}". A null or COM device gives "ms{}". Signal
	 * comes from Report.getSignalLevel and stays 99 if the query fails.
	 */
	private void writeDevInfo(Device d, String bal) throws IOException {
		if ((d == null) || (d.getType() == Report.COM)) {
			os.write("ms{}".getBytes("UTF-8"));
			return;
		}
		String phone = d.getPhone2();
		if (d.getFirstSim()) {
			phone = d.getPhone1();
		}
		int signal = 99;
		try {
			signal = Report.getSignalLevel(d.getImei());
		} catch (SQLException e) { ;
		}
		// An IP device shows IP and port; a COM device shows "COM" followed by getIP.
		os.write(("ms{[imei=" + d.getImei() + ";" + "port=" + ((d.getType() == Report.IP)
				? d.getIP() + ":" + d.getPort() : "COM" + d.getIP()) + ";" + "status="
				+ ((d.getState() == 1) ? "online" : "offline") + ";" + "firmware=" + d.getFirmware()
				+ ";" + "numsim=" + (d.getFirstSim() ? "1" : "2") + ";" + "numtel=" + phone + ";" + "type="
				+ (d.isTC65() ? "TC65" : "ATM") + ";" + "signal=" + signal
				+ ((bal != null && !bal.isEmpty()) ? ";balance=" + bal : "") + "]}").getBytes("UTF-8"));
	}

	/**
	 * Writes entries like "ms{[imei=a];[imei=b]}"; run calls this while holding the gone lock.
	 */
	private void writeGone() throws IOException {
		os.write("ms{".getBytes());
		for (String s : gone) {
			os.write(("[imei=" + s + "]").getBytes());
			if (!s.equals(gone.get(gone.size() - 1)))
				os.write(";".getBytes());
		}
		os.write("}".getBytes());
	}

	/**
	 * Reads whatever bytes are available, waiting 30 ms between chunks so the rest of a message
	 * can arrive. The chunks are then joined into one array. A message ends when no more bytes
	 * show up within that pause. If nothing was read, the current thread is removed from
	 * foreignThreads and null is returned, so run closes the channel.
	 */
	private byte[] readMessage() throws IOException {
		byte[] buf;
		LinkedList<byte[]> temp = new LinkedList<byte[]>();
		while (is.available() > 0) {
			buf = new byte[is.available()];
			is.read(buf);
			temp.add(buf);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				;
			}
		}
		if (temp.isEmpty()) {
			ServiceThread.foreignThreads.remove(Thread.currentThread());
			return null;
		}

		int count = 0, copied = 0;
		for (int i = 0; i < temp.size(); i++) {
			count += temp.get(i).length;
		}
		buf = new byte[count];

		for (int i = 0; i < temp.size(); i++) {
			System.arraycopy(temp.get(i), 0, buf, copied, temp.get(i).length);
			copied += temp.get(i).length;
		}
		return buf;
	}

	/**
	 * Expects text containing "login=X;" and "pass=Y}". For example "{login=u1;pass=p1}" gives
	 * ["u1", "p1"]. A missing ";" or "}" after a field makes substring throw, and any exception
	 * yields null.
	 */
	String[] getAuthData() {
		try {
			String au = new String(auth.getData(), "UTF-8");
			String login = au.substring(au.indexOf("login=") + 6);
			login = login.substring(0, login.indexOf(";"));
			String pass = au.substring(au.indexOf("pass=") + 5);
			pass = pass.substring(0, pass.indexOf("}"));

			String ss[] = new String[2];
			ss[0] = login;
			ss[1] = pass;
			return ss;
		} catch (Exception e) {
			return null;
		}
	}
}
