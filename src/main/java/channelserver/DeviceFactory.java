/*
 * Keeps the server's device and user records in an SQLite database and keeps the virtual COM pairs
 * and worker threads in step with those records. connect must run first: it sets the shared
 * connection, applies the schema scripts, adds missing device columns and seeds an admin user when
 * the users table is empty. The device methods read and write the devices table. Adding, editing
 * or removing a device also calls Com0Com, WorkerThread, NIOAppServer and NIOServer, so that
 * serial devices get a virtual port pair and network devices get a listening address. The user
 * methods store passwords as MD5 digests and compare digests on login.
 */
package channelserver;

import gui.ConfigurationFrame;
import gui.ErrorDialog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;

import utils.Com0Com;
import utils.Report;
import utils.SetAddress;

public class DeviceFactory {
	/**
	 * Shared by every method; connect must set it before any other method runs.
	 */
	private static Connection cn;
	/**
	 * Virtual pair removals for which Com0Com asked for a stop or reboot. Each entry is {pair
	 * index, first COM number}, and it is added just before WorkerThread.removeComTimer is started
	 * if that timer is not running.
	 */
	public static ArrayList<Integer[]> comsToRemove = new ArrayList<>();
	/**
	 * Written as the password of a device whose password is empty in addDevice, and used for the
	 * admin user that connect creates when the users table is empty.
	 */
	static final String defaultPass = "5492";
	
	/**
	 * Opens the database file named ChannelServer under the application directory and hands the
	 * connection to Report. It then runs the schema, user and report scripts and adds any missing
	 * device columns. An IOException while reading the scripts is logged and rethrown as an
	 * SQLException, and every statement created here is closed in the finally block.
	 */
	public static void connect() throws SQLException, ClassNotFoundException {
		Class.forName("org.sqlite.JDBC");
		cn = DriverManager.getConnection("jdbc:sqlite:" + NIOServer.getAppDir() + "ChannelServer");

		Report.connect(cn);
		NIOServer.out("connection");
		Statement stat = cn.createStatement();
		Statement stat2 = cn.createStatement();
		Statement stat3 = cn.createStatement();
		Statement stat4 = cn.createStatement();
		Statement[] rep = new Statement[6];
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		PreparedStatement prep3 = null;
		PreparedStatement prep4 = null;
		PreparedStatement prep5 = null;
		PreparedStatement prep6 = null;
		PreparedStatement prep7 = null;
		PreparedStatement prep8 = null;
		PreparedStatement prep9 = null;

		StringBuilder sb = new StringBuilder(2048);
		String creation = "";
		try {
			// The whole schema file is joined with newlines and executed as one update on every
			// start, so its statements must be valid to run again on an existing database.
			try (BufferedReader schemaReader = new BufferedReader(new FileReader("src/DB/db_schema"))) {
				String str;
				while ((str = schemaReader.readLine()) != null) {
					sb.append("\n").append(str);
				}
				creation += sb.toString();
			}
			
			stat.executeUpdate(creation);
			creation = "";
			sb.setLength(0);
			// The users script is read and executed the same way once the buffer has been cleared.
			try (BufferedReader usersReader = new BufferedReader(new FileReader("src/DB/users"))) {
				String str;
				while ((str = usersReader.readLine()) != null) {
					sb.append("\n").append(str);
				}
				creation += sb.toString();
			}
			
			stat2.executeUpdate(creation);

			// Seeds the admin account with access 0, but only when the users table has no rows;
			// addUser hashes defaultPass before storing it.
			if(usersEmpty()) {
				addUser("admin", defaultPass, 0);
			}

			ResultSet rs = stat3.executeQuery("SELECT * FROM devices LIMIT 1;");
			boolean contMode = true;
			if(rs!=null) {
				int ccount = rs.getMetaData().getColumnCount();
				// A devices table with fewer than 16 columns is taken as lacking all of the later
				// columns, so they are all added, together with two columns on the gprs table.
				if(ccount < 16) { //if mode column not exists -> adding column
					contMode = false;
				}
			}
			
			if (!contMode) {
				prep = cn.prepareStatement("ALTER TABLE devices ADD COLUMN mode BOOL");
				prep.execute();
				prep2 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN serveraddress TEXT");
				prep2.execute();
				prep3 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN delivery BOOL");
				prep3.execute();
				prep5 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN revision INTEGER");
				prep5.execute();
				prep6 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN interf TEXT");
				prep6.execute();
				prep8 = cn.prepareStatement("ALTER TABLE gprs ADD COLUMN firmware INTEGER");
				prep8.execute();
				prep7 = cn.prepareStatement("ALTER TABLE gprs ADD COLUMN revision INTEGER");
				prep7.execute();
				prep9 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN hardware TEXT");
				prep9.execute();
			} else {
				// With 16 or more columns, delivery and revision are looked up by name, and a
				// missing revision also brings interf, hardware and the two gprs columns. Each
				// ALTER group here logs its own SQLException, so start-up continues.
				ResultSet rs2 = cn.createStatement().executeQuery("SELECT * FROM devices LIMIT 1;");
				if(rs2 != null) {
					ResultSetMetaData rsmd = rs.getMetaData();
					boolean cont = false, contRev = false;
					for (int i = 1; i <=rsmd.getColumnCount(); ++i) {
						if (rsmd.getColumnName(i).equalsIgnoreCase("delivery")) {
							cont = true;
						} else if (rsmd.getColumnName(i).equalsIgnoreCase("revision")) {
							contRev = true;
						}
					}
					if (!cont) {
						try {
							prep4 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN delivery BOOL");
							prep4.execute();
						} catch (SQLException ex) {
							ex.printStackTrace();
						}
					}
					if (!contRev) {
						try {
							prep5 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN revision INTEGER");
							prep5.execute();
							prep6 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN interf TEXT");
							prep6.execute();
							prep9 = cn.prepareStatement("ALTER TABLE devices ADD COLUMN hardware TEXT");
							prep9.execute();
							prep8 = cn.prepareStatement("ALTER TABLE gprs ADD COLUMN firmware INTEGER");
							prep8.execute();
							prep7 = cn.prepareStatement("ALTER TABLE gprs ADD COLUMN revision INTEGER");
							prep7.execute();
						} catch (SQLException ex) {
							ex.printStackTrace();
						}
					}
					rs2.getStatement().close();
				}
			}
			boolean needImport;
			// Checked before the reports script runs, so needImport is true only when the
			// devactions table did not exist yet on this start.
			try(ResultSet rs4 = stat4.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';")) {
				needImport = rs4.getInt(1) == 0;
			}
			// The reports file is read whole as UTF-8 and split on newlines, and each line runs as
			// its own statement. rep holds six statements, so the file may hold at most six lines.
			try (FileInputStream bufStr = new FileInputStream("src/DB/reports")) {
				byte[] b = new byte[bufStr.available()];
				bufStr.read(b);
				String str = new String(b, "UTF-8");
				String[] tables = str.split("\n");
				for(int i = 0; i < tables.length; ++i) {
					rep[i] = cn.createStatement();
					rep[i].executeUpdate("\n" + tables[i]);
					if(rep[i] != null) {
						rep[i].close();
					}
				}
			}
			// The import into the report tables runs on a separate thread after a ten-second
			// pause, so connect returns without waiting for it.
			if(needImport) {
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException ignored) {
						}
						Report.importRepsToDB();
					}
				}.start();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			NIOServer.log(Level.INFO, "{0}", new Object[]{Ex.stack(ex)});
			// Read failures reach the caller as an SQLException, keeping connect's declared
			// exceptions to SQLException and ClassNotFoundException.
			throw new SQLException(ex);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw e1;
		} finally {
			stat.close();
			stat2.close();
			stat3.close();
			stat4.close();
			for (Statement r : rep) {
				if (r != null) {
					r.close();
				}
			}
			if(prep != null) {
				prep.close();
			}
			if(prep2 != null) {
				prep2.close();
			}
			if(prep3 != null) {
				prep3.close();
			}
			if(prep4 != null) {
				prep4.close();
			}
			if(prep5 != null) {
				prep5.close();
			}
			if(prep6 != null) {
				prep6.close();
			}
			if(prep7 != null) {
				prep7.close();
			}
			if(prep8 != null) {
				prep8.close();
			}
			if(prep9 != null) {
				prep9.close();
			}
		}
	}

	//returns "IP:Port" (or "COM@COM" for serial devices), null if authentication failed
	public static String doAuthetification(String imei, String password, enums.State state, Integer firmware
	, Boolean sim, String timetable, boolean tc65, boolean server, String serveraddress, Integer revision, String interf, String hardware)
	throws SQLException {
		PreparedStatement prep = null;
		String result = null;
		try {
			// The row is updated only when both imei and password match. The update count
			// therefore tells whether the device authenticated, and only then is the stored
			// address looked up through getPortAndIP.
			prep = cn.prepareStatement("update devices set state=?, firmware=?, sim=?, timetable=?, tc65=?, mode=?" +
					", serveraddress=?, revision=?, interf=?, hardware=? where (imei=? AND password=?);");
			// The state is stored as its enum ordinal, so reordering enums.State changes what
			// stored rows mean.
			prep.setInt(1, state.ordinal());
			// firmware and revision are unboxed by setInt, so neither may be null.
			prep.setInt(2, firmware);
			// The sim column receives the inverse of the sim argument.
			prep.setBoolean(3, !sim);
			prep.setString(4, timetable);
			prep.setBoolean(5, tc65);
			prep.setBoolean(6, server);
			prep.setString(7, serveraddress);
			prep.setInt(8, revision);
			prep.setString(9, interf);
			prep.setString(10, hardware);
			prep.setString(11, imei);
			prep.setString(12, password);
			int q = prep.executeUpdate();
			if(q>0) {
				result = getPortAndIP(imei);
			}
		} finally {
			try {
				// If prepareStatement failed, prep is null and close raises a
				// NullPointerException, which is reported as SQLException "null rs".
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				throw new SQLException("null rs");
			}
		}
		return result;
	}

	public static void setState(Device dev, enums.State state) throws SQLException {
		// Updates by the device's IMEI.
		setState(dev.getImei(), state);
	}
	public static void setState(String imei, enums.State state) throws SQLException {
		PreparedStatement prep = null;
		try {
			prep = cn.prepareStatement("update devices set state=? where imei=?;");
			prep.setInt(1, state.ordinal());
			prep.setString(2, imei);
			prep.executeUpdate();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
	}

	/**
	 * Sets OTAP, timetable and password for one IMEI. A null OTAP or timetable is stored as an
	 * empty string, while the password is passed to setString unchanged.
	 */
	public static void setOTAPandTimetable(String imei, String otap, String timetable, String password)
	throws SQLException {
		PreparedStatement prep = null;
		try {
			prep = cn.prepareStatement("update devices set otap=?, timetable=?, password=? where imei=?;");
			if (otap != null) {
				prep.setString(1, otap);
			} else {
				prep.setString(1, "");
			}
			if (timetable != null) {
				prep.setString(2, timetable);
			} else {
				prep.setString(2, "");
			}
			prep.setString(3, password);
			prep.setString(4, imei);
			prep.executeUpdate();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			}
		}
	}

	/**
	 * Returns the device whose IMEI matches, or null when no row matches. Null phone2 and otap
	 * columns become empty strings before the Device is built.
	 */
	public static Device getDevice(String imei) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		Device device = null;
		try {
			stat = cn.prepareStatement("select * from devices where imei=?;");
			stat.setString(1, imei);
			rs = stat.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					String phone2 = "";
					if(rs.getString("phone2") != null) {
						phone2 = rs.getString("phone2");
					}
					device = new Device(rs.getString("imei"), rs.getString("ip")
							, rs.getString("description"), rs.getInt("state"), rs.getInt("port")
							, rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim")
							, rs.getString("phone1"), phone2, rs.getString("otap") == null ? "" : rs.getString("otap")
							, rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65")
							, rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery")
							, rs.getInt("revision"), rs.getString("interf") , rs.getString("hardware"));
				}
			}
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return device;
	}

	/**
	 * Returns false both when the column is false and when no row matches the IMEI; errors while
	 * closing are ignored.
	 */
	public static boolean isDevDeliver(String imei) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		boolean deliver = false;
		try {
			stat = cn.prepareStatement("select delivery from devices where imei=?;");
			stat.setString(1, imei);
			rs = stat.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					deliver = rs.getBoolean("delivery");
				}
			}
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			} catch (NullPointerException rse) {
			}
		}
		return deliver;
	}

	/**
	 * Loads devices for a semicolon-separated IMEI list, with one OR clause per entry. For
	 * example, "a;b;c" gives "imei=? or imei=? or imei=?;" with a, b and c bound to parameters 1
	 * to 3.
	 */
	public static Device[] getDevices(String imeis) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		ArrayList<Device> devs = new ArrayList<>();
		// split with limit 0 drops trailing empty strings, so "a;b;" binds only a and b.
		String[] ims = imeis.split(";", 0);
		String tail = "imei=?";
		for (int i = 1; i < ims.length; ++i) {
			tail += " or imei=?";
		}
		tail += ";";
		try {
			stat = cn.prepareStatement("select * from devices where " + tail);
			for (int i = 0; i < ims.length; ++i) {
				stat.setString(i + 1, ims[i]);
			}
			rs = stat.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					String phone2 = "";
					if(rs.getString("phone2") != null) {
						phone2 = rs.getString("phone2");
					}
					Device device = new Device(rs.getString("imei"), rs.getString("ip")
							, rs.getString("description"), rs.getInt("state"), rs.getInt("port")
							, rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim")
							, rs.getString("phone1"), phone2, rs.getString("otap") == null ? "" : rs.getString("otap")
							, rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65")
							, rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery")
							, rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"));
					devs.add(device);
				}
			}
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}

		Device[] res = new Device[devs.size()];
		devs.toArray(res);

		return res;
	}

	/**
	 * Matches the number against either phone column and builds a Device from the first matching
	 * row only; null is returned when no row matches.
	 */
	public static Device getDeviceByPhone(String phone) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		Device device = null;
		try {
			stat = cn.prepareStatement("select * from devices where phone1=? OR phone2=?;");
			stat.setString(1, phone);
			stat.setString(2, phone);
			rs = stat.executeQuery();
			if (rs.next()) {
				String phone2 = "";
				if(rs.getString("phone2") != null) {
					phone2 = rs.getString("phone2");
				}
				device = new Device(rs.getString("imei"), rs.getString("ip")
						, rs.getString("description"), rs.getInt("state"), rs.getInt("port")
						, rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim")
						, rs.getString("phone1"), phone2, rs.getString("otap") == null ? "" : rs.getString("otap")
						, rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65")
						, rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery")
						, rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"));
			}
		} finally {
			try {
				stat.close();
				rs.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return device;
	}

	/**
	 * Runs two queries: a count sizes the array, then each row becomes "ip:port" for Report.IP
	 * devices or "ip@port" for any other type, in the order the second query returns them.
	 */
	public static String[] getPortsAndIPs() throws SQLException {
		Statement stat = null;
		ResultSet rs = null;
		String[] ports = null;
		try {
			stat = cn.createStatement();
			Integer q = 0;
			rs = stat.executeQuery("select count(*) from devices;");
			// count(*) always yields one row, so the result of next is not checked.
			rs.next();
			q = rs.getInt(1);
			ports = new String[q];
		} finally {
			try {
				stat.close();
				rs.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		try {
			stat = cn.createStatement();
			rs = stat.executeQuery("select type, ip, port from devices;");
			int i = 0;
			while (rs.next()) {
				if (rs.getInt(1) == Report.IP) {
					ports[i] = rs.getString(2) + ":" + rs.getString(3);
				} else {
					ports[i] = rs.getString(2) + "@" + rs.getString(3);
				}
				++i;
			}
		} finally {
			try {
				rs.close();
				stat.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return ports;
	}

	/**
	 * Returns the ip and port columns of every type 0 device flattened into one array. For
	 * example, two such rows give [ip1, port1, ip2, port2].
	 */
	public static int[] getBusyComs() throws SQLException {
		Statement stat = null;
		ResultSet rs = null;
		int[] ports = null;
		try {
			stat = cn.createStatement();
			Integer q = 0;
			rs = stat.executeQuery("select count(*) from devices where type=0;");
			rs.next();
			q = rs.getInt(1);
			ports = new int[q*2];
		} finally {
			try {
				stat.close();
				rs.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		try {
			stat = cn.createStatement();
			rs = stat.executeQuery("select ip, port from devices where type=0;");
			int i = 0;
			while (rs.next()) {
				// The ip column of these rows must hold an integer string, since it is parsed with
				// Integer.parseInt.
				ports[i] = Integer.parseInt(rs.getString(1));
				ports[i+1] = rs.getInt(2);
				i+=2;
			}
		} finally {
			try {
				rs.close();
				stat.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return ports;
	}

	/**
	 * Builds the same text form as getPortsAndIPs for one IMEI; for example, ip 5 and port 6 of a
	 * non-IP row give "5@6". Returns null when the IMEI is unknown.
	 */
	public static String getPortAndIP(String imei) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		String portAndIp = null;
		try {
			stat = cn.prepareStatement("select type, ip, port from devices where imei=?;");
			stat.setString(1, imei);
			rs = stat.executeQuery();
			if(rs.next()) {
				if (rs.getInt(1) == Report.IP) {
					portAndIp = rs.getString(2) + ":" + rs.getString(3);
				} else {
					portAndIp = rs.getString(2) + "@" + rs.getString(3);
				}
			}
		} finally {
			try {
				rs.close();
				stat.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return portAndIp;
	}

	/**
	 * Inserts a new device, or, when its IMEI already exists, settles the address it keeps or
	 * receives and updates the row through updateParams. Returns false, leaving the row unchanged,
	 * when no virtual pair or free address is available or the pair cannot be installed.
	 */
	public static boolean addDevice(Device newDevice) throws SQLException {
		Device oldDevice = getDevice(newDevice.getImei());
		
		if(oldDevice == null) {
			Integer[] pair = null;
			if (newDevice.getType() == Report.COM) {
				// A serial device gets a free virtual pair, which is installed and given a 300 ms
				// pause before its application-side thread is started on it.
				pair = Com0Com.getFreePair();
				if(pair != null) {
					try {
						Com0Com.install(pair[0], pair[1]);
					} catch (IOException ex) {
						NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
						return false;
					}
					NIOServer.out("ports installed");
					try {
						Thread.sleep(300);
					} catch (InterruptedException ex) {
					}
				} else {
					return false;
				}
				WorkerThread.startAppCOMThread(pair[0], pair[1], null);
				NIOServer.out("appCOM thread started");
			} else {
				// A null, empty or "0" IP asks SetAddress for a free address; the returned list
				// holds the IP at index 0 and the port at index 1.
				if (newDevice.getIP() == null || newDevice.getIP().equals("") || newDevice.getIP().equals("0")) {
					LinkedList l = SetAddress.getFreeIpAndPort();
					if(l == null) {
						new ErrorDialog().show(ConfigurationFrame.language[36], ConfigurationFrame.language[22]);
						return false;
					}
					newDevice.setIP(l.get(0).toString());
					newDevice.setPort(Integer.parseInt(l.get(1).toString()));
				}
				try {
					// An IOException while opening the listening socket is ignored, and the row is
					// still inserted.
					NIOAppServer.addServerSocket(newDevice.getIP() + ":" + newDevice.getPort());
				} catch (IOException ignored) {
				}
			}
			PreparedStatement prep = null;
			try {
				prep = cn.prepareStatement("insert into devices (IMEI, Description, port, state, ip, type, firmware"
						+ ", sim, phone1, phone2, timetable, otap, password, tc65, delivery) values"
						+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
				prep.setString(1, newDevice.getImei());
				prep.setString(2, newDevice.getDescription());
				// For a serial device, the first COM number is stored in the ip column and the
				// second in the port column. This is the layout that getBusyComs and
				// removeComDifferences read back.
				if (newDevice.getType() == Report.COM) {
					prep.setString(3, pair[1].toString());
					prep.setString(5, pair[0].toString());
				} else {
					prep.setString(3, newDevice.getPort().toString());
					prep.setString(5, newDevice.getIP()+"");
				}
				prep.setString(4, newDevice.getState()+"");
				prep.setString(6, newDevice.getType()+"");
				prep.setString(7, newDevice.getFirmware().toString());
				// New rows always start with sim set to 1; a blank OTAP is stored as NULL and an
				// empty password as defaultPass.
				prep.setString(8, 1 + "");
				prep.setString(9, newDevice.getPhone1());
				prep.setString(10, newDevice.getPhone2());
				prep.setString(11, newDevice.getTimetable());
				prep.setString(12, newDevice.getOTAP().trim().equals("") ? null : newDevice.getOTAP());
				prep.setString(13, newDevice.getPassword().equals("") ? defaultPass : newDevice.getPassword());
				prep.setString(14, newDevice.isTC65() ? "1" : "0");
				prep.setBoolean(15, newDevice.getDelivery());
				prep.addBatch();
				prep.executeBatch();
			} finally {
				try {
					prep.close();
				} catch (SQLException e) {
					NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
				} catch (NullPointerException rse) {
					NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
					throw new SQLException("null rs");
				}
			}
		} else {
			// For an existing IMEI there are three cases. A network device without an IP keeps the
			// old address. A device whose stored row is already serial keeps its pair. A serial
			// device that was networked gets a new pair, and the socket channel taken from the
			// stopped TCP thread is handed to the new COM thread.
			if (newDevice.getType() == Report.IP) {
				if (newDevice.getIP() == null || newDevice.getIP().isEmpty()) {
					newDevice.setIP(oldDevice.getIP());
					newDevice.setPort(oldDevice.getPort());
				}
			} else if (oldDevice.getType() == Report.COM) {
				newDevice.setIP(oldDevice.getIP());
				newDevice.setPort(oldDevice.getPort());
			} else {
				Integer[] freeComs = Com0Com.getFreePair();
				if (freeComs == null) {
					return false;
				}
				try {
					Com0Com.install(freeComs[0], freeComs[1]);
				} catch (IOException ex) {
					NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
					return false;
				}
				WorkerThread.startAppCOMThread(freeComs[0], freeComs[1],
						WorkerThread.stopAppTCPThread(oldDevice.getIP() + ":" + oldDevice.getPort()));
				newDevice.setIP(freeComs[0].toString());
				newDevice.setPort(freeComs[1]);
			}
			// An empty description keeps the stored one before updateParams writes the row.
			if (newDevice.getDescription() == null || newDevice.getDescription().isEmpty()) {
				newDevice.setDescription(oldDevice.getDescription());
			}
			updateParams(newDevice);
		}
		return true;
	}

	/**
	 * Writes password, description, type, TC65 flag and address of an existing row by IMEI,
	 * storing a null description as an empty string. A NullPointerException on close is logged
	 * here but not rethrown.
	 */
	public static void updateParams(Device device) throws SQLException {
		PreparedStatement prep = null;
		try {
			prep = cn.prepareStatement("update devices set password=?, description=?, type=?, tc65=?, ip=?, port=? where imei=?;");
			prep.setString(1, device.getPassword());
			if(device.getDescription()!=null) {
				prep.setString(2, device.getDescription());
			} else {
				prep.setString(2, "");
			}
			prep.setInt(3, device.getType());
			prep.setBoolean(4, device.isTC65());
			prep.setString(5, device.getIP());
			// getPort is unboxed by setInt, so the port must be set before this call.
			prep.setInt(6, device.getPort());
			prep.setString(7, device.getImei());
			prep.execute();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
			}
		}
	}
	
	/**
	 * Loads every device. Unlike getDevice, null phone2 and otap values are passed to Device as
	 * null rather than replaced with empty strings.
	 */
	public static ArrayList<Device> getDevices() throws SQLException {
		ArrayList<Device> devices = new ArrayList<>();
		Statement stat = null;
		ResultSet rs = null;
		try {
			stat = cn.createStatement();
			rs = stat.executeQuery("select * from devices;");
			if (rs != null) {
				while (rs.next()) {
					Device device = new Device(rs.getString("IMEI"), rs.getString("IP")
							, rs.getString("Description"), rs.getInt("state"), rs.getInt("port")
							, rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim")
							, rs.getString("phone1"), rs.getString("phone2"), rs.getString("otap")
							, rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65")
							, rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery")
							, rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"));
					devices.add(device);
				}
			}
		} finally {
			try {
				stat.close();
				rs.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return devices;
	}

	/**
	 * Moves a device between serial and network transport when its type changes, or restarts its
	 * TCP listener when its address changes, then writes the row. The row for the IMEI must
	 * already exist, since its columns are read right after rs.next.
	 */
	public static boolean editDevice(Device device) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		String ipAndPort = null;
		int state;
		String oldIp;
		String oldPort;
		try {
			stat = cn.prepareStatement("select * from devices where imei=?;");
			stat.setString(1, device.getImei());
			rs = stat.executeQuery();
			rs.next();
			// The separator records the old transport: ":" for a Report.IP row and "@" otherwise.
			// For example, ip 5 and port 6 of a serial row give "5@6".
			if (rs.getInt("type") == Report.IP) {
				ipAndPort = rs.getString("ip") + ":" + rs.getString("port");
			} else {
				ipAndPort = rs.getString("ip") + "@" + rs.getString("port");
			}
			state = rs.getInt("state");
			oldIp = rs.getString("ip");
			oldPort = rs.getString("port");
		} finally {
			try {
				stat.close();
				rs.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		// Network to serial: a free pair is chosen and the TCP thread is stopped. Its socket
		// channel is then passed to the COM thread started on the newly installed pair.
		if (ipAndPort.contains(":") && device.getType() == Report.COM) {
			Integer[] pair = Com0Com.getFreePair();
			if(pair != null) {
				device.setIP(pair[0].toString());
				device.setPort(pair[1]);
			} else {
				return false;
			}
			SocketChannel sc = WorkerThread.stopAppTCPThread(ipAndPort);
			try {
				Com0Com.install(pair[0], pair[1]);
			} catch (IOException ex) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
				return false;
			}
			WorkerThread.startAppCOMThread(pair[0], pair[1], sc);
		} else if (ipAndPort.contains("@") && device.getType() == Report.IP) {
			// Serial to network: the COM thread is stopped and its pair is removed from Com0Com. A
			// TCP thread is then started, with the same socket channel, on the given address or on
			// a newly found free one.
			SocketChannel sc = WorkerThread.stopAppCOMThread(Integer.parseInt(ipAndPort.split("@")[0]), Integer.parseInt(ipAndPort.split("@")[1]));
			String list;
			try {
				list = Com0Com.getList();
			} catch (IOException ex) {
				return false;
			}
			// If a COM name is missing from the list, indexOf yields -1 and substring can throw a
			// StringIndexOutOfBoundsException. That exception is caught, and the switch continues
			// without removing the pair.
			try {
				if (list != null) {
					// Takes a fixed-offset window of the Com0Com list around the two COM names and
					// parses the number between the window's first "A" and " PortName" as the pair
					// index to remove.
					String cnca = list.substring(list.indexOf("COM" + ipAndPort.split("@")[0]) - 17,
							list.indexOf("COM" + ipAndPort.split("@")[1]) - 10);
					int com = Integer.parseInt(cnca.substring(cnca.indexOf("A") + 1, cnca.indexOf(" PortName")));
					try {
						String reply = Com0Com.remove(com);
						// A reply asking for a stop or reboot queues {index, first COM number} in
						// comsToRemove and starts the removal timer if it is idle.
						if (reply.contains("Can't stop device") || reply.contains("Reboot")) {
							Integer[] i = new Integer[2];
							i[0] = com;
							i[1] = Integer.parseInt(ipAndPort.split("@")[0]);
							comsToRemove.add(i);
							if (!WorkerThread.removeComTimer.isRunning()) {
								WorkerThread.removeComTimer.start();
							}
						}
					} catch (IOException ex) {
						return false;
					}
				}
			} catch (StringIndexOutOfBoundsException sioobe) {
			}
			if (device.getIP() == null || device.getIP().equals("") || device.getIP().equals("0")) {
				NIOServer.out("1st free ip:port");
				LinkedList l = SetAddress.getFreeIpAndPort();
				if(l == null) {
					new ErrorDialog().show(ConfigurationFrame.language[36], ConfigurationFrame.language[22]);
					return false;
				}
				device.setIP(l.get(0).toString());
				device.setPort(Integer.parseInt(l.get(1).toString()));
			}
			try {
				WorkerThread.startAppTCPThread(device.getIP() + ":" + device.getPort(), sc);
			} catch (IOException ex) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
			}
		} else if (device.getIP() != null && !device.getIP().isEmpty() && device.getPort() != 0 &&
				(!oldIp.equalsIgnoreCase(device.getIP()) || !oldPort.equalsIgnoreCase(device.getPort().toString()))) {
			// With no transport switch, when a non-empty IP and a non-zero port differ from the
			// stored ones, the thread at the old address is stopped and a TCP thread is started at
			// the new address with the same channel.
			SocketChannel sc = WorkerThread.stopAppTCPThread(ipAndPort);
			try {
				WorkerThread.startAppTCPThread(device.getIP() + ":" + device.getPort(), sc);
			} catch (IOException ex) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
			}
		} else {
			// Otherwise the stored address is kept, so an empty or unchanged address in the edit
			// never clears it.
			device.setIP(oldIp);
			device.setPort(Integer.parseInt(oldPort));
		}
		PreparedStatement prep = cn.prepareStatement("update devices set ip=?, description=?, "
				+ "port=?, state=?, type=?, phone1=?, phone2=?, timetable=?, otap=?, password=?"
				+ ", tc65=?, delivery=? where imei=?;");

		prep.setString(1, device.getIP());
		prep.setString(2, device.getDescription());
		prep.setInt(3, device.getPort());
		// state is written as a boolean of the stored state, so any non-zero state becomes true;
		// type is written as true for every non-COM device.
		prep.setBoolean(4, (state != 0));
		prep.setBoolean(5, (device.getType() != Report.COM));
		prep.setString(6, device.getPhone1());
		if(device.getPhone2() != null) {
			prep.setString(7, device.getPhone2());
		} else {
			prep.setString(7, "");
		}
		if(device.getTimetable() != null) {
			prep.setString(8, device.getTimetable());
		} else {
			prep.setString(8, "");
		}
		if(device.getOTAP() != null) {
			prep.setString(9, device.getOTAP());
		} else {
			prep.setString(9, "");
		}
		if(device.getPassword() != null) {
			prep.setString(10, device.getPassword());
		} else {
			prep.setString(10, "");
		}
		prep.setBoolean(11, device.isTC65());
		prep.setBoolean(12, device.getDelivery());
		prep.setString(13, device.getImei());

		try {
			prep.executeUpdate();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
				// A failure to close the statement is logged and still reported as success, since
				// the update has already run.
				return true;
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		return true;
	}

	/**
	 * Stops the device's worker thread and connection and, for a type 0 device, removes its
	 * virtual pair before deleting the row. The row must exist, since its columns are read right
	 * after rs.next.
	 */
	public static void removeDevice(String imei) throws SQLException {
		PreparedStatement stat = null;
		ResultSet rs = null;
		try {
			stat = cn.prepareStatement("select * from devices where imei=?;");
			stat.setString(1, imei);
			rs = stat.executeQuery();
			rs.next();

			if (rs.getInt("type") == 0) {
				NIOServer.out("type == 0");
				// For type 0 rows the ip and port columns hold the two COM numbers and are read as
				// integers.
				WorkerThread.stopAppCOMThread(rs.getInt("ip"), rs.getInt("port"));
				NIOServer.breakConnection(imei);
				WorkerThread.deleteRemoteEntries(imei);
				try {
					String list = Com0Com.getList();
					if (list != null) {
						// The pair index is parsed from a fixed-offset window of the Com0Com list
						// just before the device's first COM name, taking the text from after the
						// window's first "A" to its end.
						String cnca = list.substring(list.indexOf("COM" + rs.getString("ip")) - 17
								, list.indexOf("COM" + rs.getString("ip")) - 10);
						NIOServer.out("list " + list);
						int com = Integer.parseInt(cnca.substring(cnca.indexOf("A") + 1, cnca.length()));
						String reply = Com0Com.remove(com);
						NIOServer.out("reply " + reply);
						if (reply.contains("Can't stop device") || reply.contains("Reboot")) {
							Integer[] i = new Integer[2];
							i[0] = com;
							i[1] = rs.getInt("ip");
							comsToRemove.add(i);
							if (!WorkerThread.removeComTimer.isRunning()) {
								WorkerThread.removeComTimer.start();
							}
						}
					}
				} catch (IOException ignored) {
				}
			} else {
				// Network devices have no virtual pair, so only the TCP thread, the connection and
				// the remote entries are dropped.
				WorkerThread.stopAppTCPThread(rs.getString("ip") + ":" + rs.getString("port"));
				NIOServer.breakConnection(imei);
				WorkerThread.deleteRemoteEntries(imei);
			}
		} finally {
			try {
				stat.close();
				rs.close();
			} catch (SQLException ex) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		PreparedStatement prep = null;
		try {
			// The row is deleted only after the cleanup above, and only if reading the row did not
			// throw.
			prep = cn.prepareStatement("DELETE FROM devices where imei=?;");
			prep.setString(1, imei);
			prep.execute();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
	}

	/**
	 * Deletes several devices given as a semicolon-separated IMEI list. The Device objects are
	 * loaded first because their addresses are still needed for cleanup after the rows are gone.
	 */
	public static void removeDevices(String imeis) throws SQLException {
		try {
			Device[] dev = getDevices(imeis);
			String[] ims = imeis.split(";", 0);
			String tail = "imei=?";
			for (int i = 1; i < ims.length; ++i) {
				tail += " or imei=?";
			}
			tail += ";";
			PreparedStatement prep = null;
			try {
				// One OR clause per IMEI, built the same way as in getDevices(String).
				prep = cn.prepareStatement("DELETE FROM devices where " + tail);
				for (int i = 0; i < ims.length; ++i) {
					prep.setString(i + 1, ims[i]);
				}
				prep.execute();
			} finally {
				try {
					prep.close();
				} catch (SQLException e) {
					NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
				}
			}
			// Cleanup follows the same serial and network paths as removeDevice, but chooses the
			// path by Report.COM and takes the COM numbers from the Device's IP and port.
			for (int i = 0; i < dev.length; ++i) {
				String imei = dev[i].getImei();
				if (dev[i].getType() == Report.COM) {
					NIOServer.out("type == 0");
					WorkerThread.stopAppCOMThread(Integer.parseInt(dev[i].getIP()), dev[i].getPort());
					NIOServer.breakConnection(imei);
					WorkerThread.deleteRemoteEntries(imei);
					try {
						String list = Com0Com.getList();
						if (list != null) {
							String cnca = list.substring(list.indexOf("COM" + dev[i].getIP()) - 17
									, list.indexOf("COM" + dev[i].getIP()) - 10);
							int com = Integer.parseInt(cnca.substring(cnca.indexOf("A") + 1, cnca.length()));
							String reply = Com0Com.remove(com);
							NIOServer.out("reply " + reply);
							if (reply.contains("Can't stop device") || reply.contains("Reboot")) {
								Integer[] j = new Integer[2];
								j[0] = com;
								j[1] = Integer.parseInt(dev[i].getIP());
								comsToRemove.add(j);
								if (!WorkerThread.removeComTimer.isRunning()) {
									WorkerThread.removeComTimer.start();
								}
							}
						}
					} catch (IOException ignored) {
					}
				} else {
					WorkerThread.stopAppTCPThread(dev[i].getIP() + ":" + dev[i].getPort());
					NIOServer.breakConnection(imei);
					WorkerThread.deleteRemoteEntries(imei);
				}
			}
		} catch (SQLException ex) {
			// SQL failures are logged here and rethrown to the caller.
			NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
			throw ex;
		}
	}

	public static void setAllOffline() throws SQLException {
		PreparedStatement prep = null;
		try {
			// Sets state 0 on every row.
			prep = cn.prepareStatement("update devices set state=0;");
			prep.execute();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
	}

	public static void setOnline(String imei) throws SQLException {
		PreparedStatement prep = null;
		try {
			// Sets state 1 for one IMEI; an unknown IMEI simply updates no row.
			prep = cn.prepareStatement("update devices set state=1 where imei=?;");
			prep.setString(1, imei);
			prep.execute();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
	}

	/**
	 * Aligns the installed virtual pairs with the serial devices in the database: pairs that no
	 * device uses are removed, and device pairs missing from the Com0Com list are installed. When
	 * no list is returned, every device pair is installed; when there are no serial devices, every
	 * listed pair is removed.
	 */
	public static void removeComDifferences() throws SQLException {
		Statement stat = null;
		ResultSet rs = null;
		ArrayList<Integer[]> dbcoms = new ArrayList<>();
		try {
			stat = cn.createStatement();
			// Each row gives {first COM, second COM}, taken from the ip and port columns.
			rs = stat.executeQuery("select ip, port from devices where type=0 order by ip asc;");
			while (rs.next()) {
				Integer[] b = new Integer[2];
				b[0] = rs.getInt(1);
				b[1] = rs.getInt(2);
				dbcoms.add(b);
			}
		} finally {
			try {
				rs.close();
				stat.close();
			} catch (SQLException ex) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
			} catch (NullPointerException rse) {
				NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(rse)});
				throw new SQLException("null rs");
			}
		}
		String list;
		try {
			// If the list cannot be read, nothing is changed.
			list = Com0Com.getList();
		} catch (IOException ex) {
			Ex.stack(ex);
			return;
		}
		if (list != null && !dbcoms.isEmpty()) {
			// Splitting on "CNC" puts the two ends of each pair in consecutive chunks. Each odd
			// chunk gives the pair index before " PortName" and one COM number after "=COM" up to
			// the first comma; the next chunk gives the other COM number.
			String[] ports = list.split("CNC");
			ArrayList<Integer[]> vcoms = new ArrayList();
			for (int i = 1; i < ports.length; i += 2) {
				if (ports[i].indexOf(" PortName") >= 0) {
					Integer[] m = new Integer[3];
					m[0] = Integer.parseInt(ports[i].substring(1, ports[i].indexOf(" PortName")));
					m[1] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')));
					m[2] = Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')));
					NIOServer.out("VCOM pair. number:" + m[0] + " 1st:" + m[1] + " 2nd:" + m[2]);
					vcoms.add(m);
				}
			}
			for (int i = 0; i < vcoms.size(); ++i) {
				boolean flag = false;
				for (int j = 0; j < dbcoms.size(); ++j) {
					// A listed pair matches a device in either order; for example, a listed pair
					// of 5 and 6 matches a device row of 5,6 or 6,5.
					if ((vcoms.get(i)[1].equals(dbcoms.get(j)[0]) && vcoms.get(i)[2].equals(dbcoms.get(j)[1]))
							|| (vcoms.get(i)[1].equals(dbcoms.get(j)[1]) && vcoms.get(i)[2].equals(dbcoms.get(j)[0]))) {
						flag = true;
					}
				}
				if (!flag) {
					NIOServer.out("unused VCOMs " + vcoms.get(i)[0] + " " + vcoms.get(i)[1] + " " + vcoms.get(i)[2]);
					try {
						// Removal is done by pair index, and a stop or reboot reply queues {index,
						// first COM} in comsToRemove.
						String reply = Com0Com.remove(vcoms.get(i)[0]);
						NIOServer.out("reply " + reply);
						if (reply.contains("Can't stop device") || reply.contains("Reboot")) {
							Integer[] k = new Integer[2];
							k[0] = vcoms.get(i)[0];
							k[1] = vcoms.get(i)[1];
							comsToRemove.add(k);
							if (!WorkerThread.removeComTimer.isRunning()) {
								WorkerThread.removeComTimer.start();
							}
						}
					} catch (IOException ignored) {
					}
				}
			}
			// Second pass: device pairs with no listed match are installed, and install errors are
			// ignored.
			for (int i = 0; i < dbcoms.size(); ++i) {
				boolean flag = false;
				for (int j = 0; j < vcoms.size(); ++j) {
					if ((vcoms.get(j)[1].equals(dbcoms.get(i)[0]) && vcoms.get(j)[2].equals(dbcoms.get(i)[1]))
							|| (vcoms.get(j)[1].equals(dbcoms.get(i)[1]) && vcoms.get(j)[2].equals(dbcoms.get(i)[0]))) {
						flag = true;
					}
				}
				if (!flag) {
					try {
						Com0Com.install(dbcoms.get(i)[0], dbcoms.get(i)[1]);
					} catch (IOException ignored) {
					}
				}
			}
		} else if (list == null && !dbcoms.isEmpty()) {
			// With no list returned, every device pair is installed.
			for (int i = 0; i < dbcoms.size(); ++i) {
				try {
					Com0Com.install(dbcoms.get(i)[0], dbcoms.get(i)[1]);
				} catch (IOException ignored) {
				}
			}
		} else if (list != null && dbcoms.isEmpty()) {
			// With no serial devices, every listed pair is parsed and removed.
			String[] ports = list.split("CNC");
			ArrayList<Integer[]> vcoms = new ArrayList();
			for (int i = 1; i < ports.length; i += 2) {
				if (ports[i].indexOf(" PortName") >= 0) {
					Integer[] m = new Integer[3];
					m[0] = Integer.parseInt(ports[i].substring(1, ports[i].indexOf(" PortName")));
					m[1] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')));
					m[2] = Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')));
					NIOServer.out("VCOM pair. number:" + m[0] + " 1st:" + m[1] + " 2nd:" + m[2]);
					vcoms.add(m);
				}
			}
			for (int i = 0; i < vcoms.size(); ++i) {
				try {
					String reply = Com0Com.remove(vcoms.get(i)[0]);
					if (reply.contains("Can't stop device") || reply.contains("Reboot")) {
						Integer[] k = new Integer[2];
						k[0] = vcoms.get(i)[0];
						k[1] = vcoms.get(i)[1];
						comsToRemove.add(k);
						if (!WorkerThread.removeComTimer.isRunning()) {
							WorkerThread.removeComTimer.start();
						}
					}
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static ArrayList<String[]> getUsers() { // name, password , access
		ArrayList<String[]> res = new ArrayList();
		Statement stat = null;
		ResultSet rs = null;
		// Errors are swallowed, and the return inside finally hands back whatever rows were read.
		// An empty list can therefore mean either no users or a failure, and the password element
		// is the stored digest.
		try {
			stat = cn.createStatement();
			rs = stat.executeQuery("select * from users;");
			if (rs != null) {	
				if(rs.next()) {
					do {
						String[] user = new String[3];
						user[0] = rs.getString("name");
						user[1] = rs.getString("password");
						user[2] = rs.getString("access");
						res.add(user);
					} while (rs.next());
				}
			}
		} catch (SQLException e) {
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			} catch (NullPointerException rse) {
			}
			return res;
		}
	}

	/**
	 * Stores the MD5 digest of the password, turned into a String by decoding its bytes as UTF-8;
	 * checkUser and editUser produce the same form. Access is stored as text. Returns true
	 * whenever the insert succeeds, and insert failures are thrown.
	 */
	public static boolean addUser(String name, String password, int access) throws SQLException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				// getBytes without a charset is used only when UTF-8 is reported as unsupported.
				password  = new String(md.digest(password.getBytes("UTF-8")),"UTF-8");
			} catch (UnsupportedEncodingException ex) {
				password  = new String(md.digest(password.getBytes()));
			}
		} catch (NoSuchAlgorithmException ignored) {
		}
		PreparedStatement prep = null;
		try {
		prep = cn.prepareStatement("insert into users (name, password, access) values (?, ?, ?);");
		prep.setString(1, name);
		prep.setString(2, password);
		prep.setString(3, access +"");
		prep.addBatch();
		prep.executeBatch();
		} finally {
			try {
				prep.close();
			} catch (SQLException ignored) {
			}  catch (NullPointerException rse) {
			}
		}
		return true;
	}

	/**
	 * Returns false when the user does not exist or the update fails. A password equal to the
	 * stored digest is kept as is, so passing back the value from getHashedPassword or getUsers
	 * changes only the access level; any other value is hashed as in addUser.
	 */
	public static boolean editUser(String name, String password, int access) {
		String passInDB = getHashedPassword(name);
		if(passInDB == null) {
			return false;
		}
		if(!passInDB.equals(password)) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				try {
					password  = new String(md.digest(password.getBytes("UTF-8")),"UTF-8");
				} catch (UnsupportedEncodingException ex) {
					password  = new String(md.digest(password.getBytes()));
				}
			} catch (NoSuchAlgorithmException ignored) {
			}
		}
		PreparedStatement prep = null;
		try {
			prep = cn.prepareStatement("update users set password=?, access=? where name=?;");
			prep.setString(1, password);
			prep.setInt(2, access);
			prep.setString(3, name);
			prep.execute();
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				prep.close();
			} catch (SQLException ignored) {
			}  catch (NullPointerException rse) {
			}
		}
		return true;
	}

	/**
	 * Returns the stored digest for the name, or null when the name is unknown or the query fails.
	 */
	public static String getHashedPassword(String name) {
		PreparedStatement stat = null;
		ResultSet rs = null;
		String pass = null;
		try {
			stat = cn.prepareStatement("select password from users where name=?;");
			stat.setString(1, name);
			rs = stat.executeQuery();
			if (rs != null) {
				if(rs.next()) {
					pass = rs.getString("password");
				}
			}
		} catch (SQLException e) {
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			} catch (NullPointerException rse) {
			}
			return pass;
		}
	}

	/**
	 * Returns false only on an SQL error; deleting an unknown name still returns true.
	 */
	public static boolean deleteUser(String name) {
		PreparedStatement prep = null;
		try {
			prep = cn.prepareStatement("DELETE FROM users where name=?;");
			prep.setString(1, name);
			prep.execute();
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				prep.close();
			} catch (SQLException ignored) {
			} catch (NullPointerException rse) {
			}
		}
		return true;
	}

	/**
	 * Hashes the supplied password exactly as addUser does and authenticates when a row matches
	 * both the name and the digest; any SQL error yields false.
	 */
	public static boolean checkUser(String name, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			try {
				password  = new String(md.digest(password.getBytes("UTF-8")),"UTF-8");
			} catch (UnsupportedEncodingException ex) {
				password  = new String(md.digest(password.getBytes()));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		PreparedStatement stat = null;
		ResultSet rs = null;
		boolean authenticated = false;
		try {
			stat = cn.prepareStatement("select * from users where name=? AND password=?;");
			stat.setString(1, name);
			stat.setString(2, password);
			rs = stat.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					authenticated = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (NullPointerException rse) {
				rse.printStackTrace();
			}
		}
		return authenticated;
	}

	/**
	 * True only when the query succeeds and returns no row. On an SQL error it returns false, so
	 * connect then seeds no admin user.
	 */
	private static boolean usersEmpty() {
		Statement stat = null;
		ResultSet rs = null;
		boolean empty = false;
		try {
			stat = cn.createStatement();
			rs = stat.executeQuery("select * from users;");
			if (rs != null && rs.next()) {
				empty = false;
			} else {
				empty = true;
			}
		} catch (SQLException e) {

		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			} catch (NullPointerException rse) {
			}
		}
		return empty;
	}

	/**
	 * Returns the access column for the name, or -1 when the name is unknown or the query fails.
	 */
	public static int getUserAccess(String name) {
		PreparedStatement stat = null;
		ResultSet rs = null;
		int accessLevel = -1;
		try {
			stat = cn.prepareStatement("select access from users where name=?;");
			stat.setString(1, name);
			rs = stat.executeQuery();
			if (rs != null) {
				if (rs.next()) {
					accessLevel = rs.getInt(1);
				}
			}
		} catch (SQLException e) {
		} finally {
			try {
				stat.close();
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			} catch (NullPointerException rse) {
			}
		}
		return accessLevel;
	}
	
	/**
	 * Closes the shared connection if one was opened; errors are logged, not thrown.
	 */
	public static void close() {
		try {
			if (cn != null) {
				cn.close();
			}
		} catch (SQLException ex) {
			NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
		}
	}
}
