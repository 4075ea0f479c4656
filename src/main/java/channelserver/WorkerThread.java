/*
 * Receives raw byte buffers from device sockets, sorts them into typed DeviceMessage events and
 * hands them to one consumer loop. That loop authenticates devices, routes their data to virtual
 * COM or TCP application endpoints, and drives remote firmware and settings sessions.
 * processMessage runs on the caller's thread and only enqueues onto queueEvent; run takes the
 * events one at a time and dispatches them by MessageType. The static maps are shared with the
 * network server, the service threads and two Swing timers, and they tie sockets to IMEIs,
 * endpoint keys and pending remote jobs. A socket must appear in NIOServer.imeiOnline before its
 * later buffers are treated as anything but start-line fragments.
 */
package channelserver;

import enums.MessageType;
import enums.State;

import gui.ConfigurationFrame;
import gui.Tray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import javax.swing.Timer;

import service.FirmUpdate;
import service.ForeignService;
import service.ModemThread;
import service.RemoteSettings;
import service.RemoteSettingsATM;
import service.ServiceThread;
import service.SingleService;

import utils.Com0Com;
import utils.ParseFiles;
import utils.Report;
import utils.Validation;

public class WorkerThread implements Runnable {
    /**
     * Single hand-off point between processMessage, which puts, and run, which takes. The queue is
     * created without a capacity, so it is bounded only by Integer.MAX_VALUE and put does not wait
     * for space in practice.
     */
    public static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    
    /**
     * Maps an endpoint key to the device socket that owns it. Keys with a colon are "ip:port" TCP
     * endpoints, and keys with "@" are "port@pair" virtual COM endpoints. run looks up keys in
     * reverse through getPortAndIp to route DATA.
     */
    public static final ConcurrentHashMap<String, SocketChannel> portsForDevices = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * The exact frame a device sends as a heartbeat. isKeepalive compares the whole buffer with
     * it, so the frame only counts when it arrives alone in one read.
     */
    public static final byte[] keepalive = new byte[]{-75,-68,-67,-66,-65};
    
    /**
     * Running virtual COM threads, keyed the same way as portsForDevices. run forwards device data
     * to the entry found here.
     */
    public static final ConcurrentHashMap<String, SingleVCOMThread> singleThreads = new ConcurrentHashMap<>(10,0.75f,2);
    
    /**
     * Sockets of devices without a database entry, parked with their IMEI until approved.
     * processMessage drops their non-keepalive input, and allowedImsTimer approves them once they
     * appear on the allowed list.
     */
    public static final ConcurrentHashMap<SocketChannel,String> waitImei = new ConcurrentHashMap<>(20,0.75f,2);
    
    /**
     * Start-line fragments per still-unidentified socket, joined once a fragment contains a
     * newline.
     */
    public static final ConcurrentHashMap<SocketChannel,ArrayList<String>> notAuthYet = new ConcurrentHashMap<>(100,0.75f,2);
    
    /**
     * Policy values for newMode, applied in authenticateDevice to a device that has no database
     * entry.
     */
    public static final int AUTOADD = 0;
    public static final int REQUESTADD = 1;
    public static final int NOADD = 2;
    /**
     * Type codes stored in ServiceThread.newTypes; deviceApproved turns TC65 into the device's
     * TC65 flag.
     */
    public static final Integer ATM2 = 0;
    public static final Integer TC65 = 1;
    
    /**
     * Read on every authentication of an unknown device, so a change applies from the next
     * connection on.
     */
    public static int newMode = REQUESTADD;

    /**
     * Pending TC65 settings jobs by IMEI. While an IMEI is present, formMode asks the device for
     * settings mode, and processMessage routes its non-keepalive replies as TC65SETTINGS.
     */
    public static final ConcurrentHashMap<String,RemoteSettings> tc65Settings = new ConcurrentHashMap<>(20, 0.75f, 3);
    
    /**
     * Pending ATM settings jobs by IMEI. processMessage checks this map before tc65Settings, while
     * formMode checks it after.
     */
    public static final ConcurrentHashMap<String, RemoteSettingsATM> atmSettings = new ConcurrentHashMap<>(20, 0.75f, 3);
    
    /**
     * Pending firmware updates by IMEI. processMessage and formMode both check this map before
     * either settings map, so an update takes precedence.
     */
    public static final ConcurrentHashMap<String, FirmUpdate> updateFirmware = new ConcurrentHashMap<>(20,0.75f,3);
    
    /**
     * Sockets whose non-keepalive input processMessage discards; only their keepalives reach run.
     */
    public static final ConcurrentHashMap<SocketChannel,String> serverDevices = new ConcurrentHashMap<>(20, 0.75f, 2);
    
    /**
     * Compared verbatim with the whole received buffer in switch statements, so any extra byte
     * makes a reply fall through to the default branch.
     */
    public static final String PASSOK = "PASSOK";
    public static final String PASSWRONG = "PASSWRONG";
    public static final String UPDATEFINISHED = "OK\r\n";
    
    /**
     * Replies expected in the TC65 settings exchange handled by processTC65Settings.
     */
    public static final String SETTINGSOK = "SETTINGSOK";
    public static final String SETTINGSERROR = "SETTINGSERROR";
    public static final String SETTINGSEND = "SETTINGSEND";
    
    /**
     * Expected first half of an "OK%%%n" page request in processPageRequest.
     */
    public static final String FIRMOK = "OK";
    
    /**
     * Age limit for queued jobs, measured from their queued timestamp in formMode.
     */
    public static final long remoteLifeTime = 86400000; // 24 hours 
    
    /**
     * Fragment limit for an unidentified socket. processMessage adds a fragment before checking,
     * so a sixth fragment makes the size 6 > 5 and drops the connection, even if that fragment
     * holds the newline.
     */
    public static final int maxStartParts = 5;
    
    /**
     * Cached allowed-IMEI list from ParseFiles. authenticateDevice refreshes it at most once per
     * minAllowedChecked, and allowedImsTimer refreshes it on every tick. It starts as null, but
     * lastAllowedChecked starts at 0, so the first REQUESTADD check always loads the list before
     * using it.
     */
    private static LinkedList<String> allowedIms;
    private static long lastAllowedChecked = 0;
    /**
     * 60000 ms, used both as the cache refresh interval and as allowedImsTimer's period.
     */
    private static final int minAllowedChecked = 60000;
    
    /**
     * Cancels every pending remote job for an IMEI. The attempt counters and service passwords
     * kept in FirmUpdate, RemoteSettings and RemoteSettingsATM are not touched here.
     */
    public static void deleteRemoteEntries(String imei){
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }
    
    /**
     * Startup work. When COM ports are in use, it starts the COM cleanup timer and calls
     * DeviceFactory.removeComDifferences. It then starts one SingleVCOMThread per stored endpoint
     * key without a colon, so "ip:port" endpoints get no thread here. An SQLException in either
     * step is logged and construction continues.
     */
    public WorkerThread(){
        if(NIOServer.useComs){
            try {
                removeComTimer.start();
                DeviceFactory.removeComDifferences();
            } catch (SQLException ex) {
                NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(ex)});
            }
        }
        try {
            String[] ports = DeviceFactory.getPortsAndIPs();
            for(int i=0;i<ports.length;i++){
                // add only com ports. 
                if(ports[i].indexOf(":")<0){
                    SingleVCOMThread single= new SingleVCOMThread(ports[i]);            
                    singleThreads.put(ports[i],single);
                    single.start();
                }
            }
        } catch (SQLException ex) {
            NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(ex)});
        }
    }
    
    /**
     * Reverse lookup by scanning every entry, so its cost grows with the number of endpoints. It
     * returns the first key whose socket equals the argument, or null when the socket owns no
     * endpoint.
     */
    public static String getPortAndIp(SocketChannel socketChannel){
        for (Map.Entry<String, SocketChannel> entry : portsForDevices.entrySet()) {
            if(entry.getValue().equals(socketChannel)){
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * The endpoint key is built as "port@pair"; for example, port 3 and pair 4 give "3@4". The
     * method removes the mapping, closes and interrupts the thread, and returns the socket that
     * was mapped (or null), so a caller can attach that socket to a new endpoint with
     * startAppCOMThread.
     */
    public static SocketChannel stopAppCOMThread(Integer port, Integer pair){
        NIOServer.out("port and pair " + port + " " + pair);
        SocketChannel sc = portsForDevices.get(port + "@" + pair);
        portsForDevices.remove(port + "@" + pair);
        if(singleThreads.get(port + "@" + pair)!=null){
            singleThreads.get(port + "@" + pair).portClose();
            singleThreads.get(port + "@" + pair).interrupt();
            singleThreads.remove(port + "@" + pair);
        }
        NIOServer.out("Thread " + pair + "stopped");
        return sc;
    }
    
    /**
     * Starts a virtual COM thread for "port@pair". When a socket is given, it also maps the
     * endpoint to that socket so the device's DATA is routed here.
     */
    public static void startAppCOMThread(Integer port, Integer pair, SocketChannel sc){
        SingleVCOMThread single= new SingleVCOMThread(port,pair);            
        singleThreads.put(port + "@" + pair,single);
        single.start();
        NIOServer.out("Thread " + port + "started");
        if(sc!=null){
            portsForDevices.put(port + "@" + pair,sc);
        }
    }
    
    /**
     * Closes the client and server channels for an "ip:port" endpoint, removes them along with the
     * thread entry, and returns the socket previously mapped there. An IOException while closing
     * skips the remaining removals in the try block, but the port mapping below is still removed.
     */
    public static SocketChannel stopAppTCPThread(String ipAndPort){
        try{
            if(WorkerAppThread.getClientChannel(ipAndPort)!=null){
                WorkerAppThread.getClientChannel(ipAndPort).close();
                WorkerAppThread.clientChannels.remove(ipAndPort);
            }
            if(WorkerAppThread.getServerChannel(ipAndPort)!=null){
                WorkerAppThread.getServerChannel(ipAndPort).close();
                WorkerAppThread.serverChannels.remove(ipAndPort);
            }
            singleThreads.remove(ipAndPort);
        }catch(IOException ex){}
            
        SocketChannel sc = portsForDevices.get(ipAndPort);
        portsForDevices.remove(ipAndPort);
        
        
        NIOServer.out("Thread " + ipAndPort + "stopped");
        return sc;
    }
    
    /**
     * Opens the application-side listener through NIOAppServer first, so if that throws, no
     * mapping is added. A null socket opens the listener without routing any device to it.
     */
    public static void startAppTCPThread(String ipAndPort, SocketChannel sc) throws IOException{
        NIOAppServer.addServerSocket(ipAndPort);
        if(sc!=null){
            portsForDevices.put(ipAndPort,sc);
        }else{
            NIOServer.out("sc is null in startAppTCP");
        }
        NIOServer.out("new ipAndPort " + ipAndPort);        
    }
    
    /**
     * Runs on the network thread and never handles data itself. It classifies a buffer by the
     * socket's state and enqueues it for run. An InterruptedException from put is swallowed, and
     * that buffer is lost.
     */
    public static void processMessage(SocketChannel socket, byte[] buf){
        try {
            String imei = NIOServer.imeiOnline.get(socket);
            // not authorized device. 
            if(imei==null){
                // Fragments accumulate until one contains a newline. The joined text is then
                // queued as a single AUTHENTICATION message; for example, "AT$IMEI=12" followed by
                // "34,PSW=...\n" reaches run as one start line.
                if(notAuthYet.get(socket)==null){
                    notAuthYet.put(socket, new ArrayList<String>(2));
                }
                // new String(buf) decodes with the platform default charset, here and in every
                // handler below.
                String piece = new String(buf);
                notAuthYet.get(socket).add(piece);
                if(notAuthYet.get(socket).size()>maxStartParts){
                    notAuthYet.remove(socket);
                    // imei is null on this path, so the connection is broken by socket alone.
                    NIOServer.breakConnection(imei,socket);
                    return;
                }
                if(piece.contains("\n")){
                    ArrayList<String> temp = notAuthYet.get(socket);
                    String startLog = "";
                    for(int i=0;i<temp.size();i++){
                        startLog = startLog + temp.get(i);
                    }    
                    queueEvent.put(new DeviceMessage(socket, startLog.getBytes(), MessageType.AUTHENTICATION));
                    notAuthYet.remove(socket);
                }
                return;
            }
            // Passes only when the socket is neither waiting for approval nor a server device, or
            // when the buffer is a keepalive. Non-keepalive input from waiting or server sockets
            // is dropped without an event.
            if(!(waitImei.containsKey(socket) && !isKeepalive(buf))
                    && !(serverDevices.containsKey(socket) && !isKeepalive(buf))){
                // Server devices only ever produce KEEPALIVE events.
                if(serverDevices.containsKey(socket) && isKeepalive(buf)){
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE));
                    return;
                }
                // Routing order for an authenticated socket is firmware update, then ATM settings,
                // then TC65 settings, then plain data. During a remote session, keepalives are
                // filtered instead of queued, so keepAlives is not refreshed. A waiting socket's
                // keepalive skips these branches and is recorded at the end.
                if(!waitImei.containsKey(socket) && imei != null && updateFirmware.containsKey(imei)){
                    if(!isKeepalive(buf)){
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.PAGEREQUEST));
                    } else {
                        NIOServer.out("haha, keepalive came, filter it");
                    }
                    return;
                }
                if(!waitImei.containsKey(socket) && imei != null && atmSettings.containsKey(imei)){
                    if(!isKeepalive(buf)){
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.ATMSETTINGS));
                    }
                    return;
                }
                if(!waitImei.containsKey(socket) && imei != null && tc65Settings.containsKey(imei)){
                    if(!isKeepalive(buf)){
                        queueEvent.put(new DeviceMessage(socket, buf, MessageType.TC65SETTINGS));
                    }
                    return;
                }
                if(isKeepalive(buf)){
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.KEEPALIVE));
                }else{
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA));
                }
            }
        } catch (InterruptedException ex){}
    }
    
    /**
     * Consumer loop. It marks all devices offline once, then blocks on queueEvent forever, fully
     * handling each message before taking the next. An interrupt is ignored, and the loop simply
     * waits again.
     */
    public void run() {
        try{
            DeviceFactory.setAllOffline();
        }catch(SQLException ex){
            NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(ex)});
        }
        DeviceMessage dataEvent = null;

        while (true) {
            try{
                dataEvent = queueEvent.take();
            } catch (InterruptedException ex) {
                continue;
            }
            switch (dataEvent.getType()) {
                case AUTHENTICATION:
                    authenticateDevice(dataEvent);
                    break;
                case TC65SETTINGS:
                    // The socket may have been deregistered between enqueue and take. A settings
                    // reply without an IMEI breaks the connection instead of being processed.
                    String imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    if(imei == null) {
                        NIOServer.breakConnection(null, dataEvent.socket);
                        break;
                    }
                    processTC65Settings(dataEvent, imei);
                    break;
                case ATMSETTINGS:
                    imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    if(imei == null) {
                        NIOServer.breakConnection(null, dataEvent.socket);
                        break;
                    }
                    processATMSettings(dataEvent, imei);
                    break;
                case DATA:
                    // The destination depends on the form of the endpoint key. "ip:port" forwards
                    // to the TCP client channel; any other key is handed to the virtual COM thread
                    // with that key. Data from a socket with no endpoint mapping is discarded.
                    String portAndIp = getPortAndIp(dataEvent.socket);
                    System.out.println("port and ip: " + portAndIp);
                    if(portAndIp==null){
                        break;
                    }
                    if(portAndIp.contains(":")){
                        SocketChannel dest = WorkerAppThread.getClientChannel(portAndIp);
                        NIOAppServer.send(dest, dataEvent.getData());
                    }else{
                        System.out.println("adding data to app");
                        singleThreads.get(portAndIp).addDataToApp(dataEvent.getData());
                    }
                    break;
                case PAGEREQUEST:
                    // With a null IMEI, processPageRequest returns at once, so the message is
                    // ignored rather than breaking the connection.
                    imei = NIOServer.imeiOnline.get(dataEvent.socket);
                    processPageRequest(dataEvent, imei);
                    break;
                case KEEPALIVE:
                    // Stores the arrival time of the latest keepalive for this socket.
                    NIOServer.keepAlives.put(dataEvent.socket, new Date());
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Parses a start line of KEY=value fields, where each value runs from its key to the next
     * comma. It then either authenticates a known device or applies newMode to an unknown one,
     * replying with a timestamp plus the ",MOD=..." suffix from formMode. A
     * StringIndexOutOfBoundsException or IllegalArgumentException, including a
     * NumberFormatException from a numeric field or a rejected password, ends in
     * closeSocketChannel.
     */
    private void authenticateDevice(DeviceMessage dataEvent){
        byte[] arr = dataEvent.getData();
        String s = new String(arr);  
        // Drops the last character of the joined fragments before parsing. A field value is only
        // found when a comma follows it.
        s = s.substring(0,s.length()-1);
        NIOServer.out("authentication: " + hidePasswords(s));
        try {
            // If AT$IMEI= is absent, indexOf gives -1 and parsing starts at index 7, so that text
            // must still parse as a long or the start line is rejected. The parsed long is used
            // only for logging in formMode; the string im is the key everywhere else.
            String im = s.substring(s.indexOf("AT$IMEI=")+8);
            im = im.substring(0,im.indexOf(","));
            long imei = Long.parseLong(im);

            Device device;
            try {
                // A null device selects the new-device branch below, while a database error closes
                // the socket before any reply is sent.
                device = DeviceFactory.getDevice(im);
            } catch (SQLException ex) {
                ex.printStackTrace();
                closeSocketChannel(dataEvent.socket);
                NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(ex)});
                return;
            }
            String time = "";
            // Builds a yyyyMMddHHmmss-style prefix by zero-padding each single-digit part; for
            // example, month 3 gives "03" and second 7 gives "07". Outside mainMode the prefix
            // stays empty.
            if(NIOServer.mainMode){
                // add time and date
                Calendar cal = Calendar.getInstance();
                time+=cal.get(Calendar.YEAR);
                if((""+(cal.get(Calendar.MONTH)+1)).length()==1){
                    time+="0";
                }
                time+=cal.get(Calendar.MONTH)+1;
                if((""+cal.get(Calendar.DAY_OF_MONTH)).length()==1){
                    time+="0";
                }
                time += cal.get(Calendar.DAY_OF_MONTH);                
                if((""+cal.get(Calendar.HOUR_OF_DAY)).length()==1){
                    time+="0";
                }
                time += cal.get(Calendar.HOUR_OF_DAY);
                if((""+cal.get(Calendar.MINUTE)).length()==1){
                    time+="0";
                }
                time += cal.get(Calendar.MINUTE);
                if((""+cal.get(Calendar.SECOND)).length()==1){
                    time+="0";
                }
                time += cal.get(Calendar.SECOND);
            }
            
                        
            String password = "";
            if(s.contains("PSW=")){
                password = s.substring(s.indexOf("PSW=")+4);
                password = password.substring(0,password.indexOf(","));
            }      
            
            // An absent PSW= leaves the empty string for Validation.isDevicePass to judge. A
            // rejection throws IllegalArgumentException, which the outer catch turns into closing
            // the socket.
            if(!Validation.isDevicePass(password)){
                throw new IllegalArgumentException("wrong device password");
            }
            
            // Absent optional keys keep the defaults set before each block. The CSQ value is used
            // only in the connection report written by authOk.
            Integer csq=0;
            if(s.contains("CSQ=")){
                String signal = s.substring(s.indexOf("CSQ=")+4);
                signal = signal.substring(0,signal.indexOf(","));
                csq = Integer.parseInt(signal);
            }
            
            Integer firmware=0;
            if(s.contains("VER=")){
                String firm = s.substring(s.indexOf("VER=")+4);
                firm = firm.substring(0,firm.indexOf(","));
                firmware = Integer.parseInt(firm);
            }
            
            // Only SIM=1 sets secondSim; authOk passes the inverse flag to the connection report.
            Boolean secondSim = false;
            if(s.contains("SIM=")){
                String sim = s.substring(s.indexOf("SIM=")+4);
                sim = sim.substring(0,sim.indexOf(","));
                if(sim.equals("1"))
                    secondSim=true;
            }

            String timetable = "";
            if(s.contains("TIM=")){
                timetable = s.substring(s.indexOf("TIM=")+4);
                timetable = timetable.substring(0,timetable.indexOf(","));
            }
            // An invalid or missing timetable is stored as empty instead of failing
            // authentication.
            if(!Validation.isTimetable(timetable))
                timetable="";
            
            String balance = "";
            // Unlike the other fields, a BLN value with no following comma keeps the rest of the
            // line instead of rejecting the start. The value is then cleared unless
            // Validation.isBalance accepts it.
            if(s.contains("BLN=")){
                balance = s.substring(s.indexOf("BLN=")+4);
                try{
                    balance = balance.substring(0,balance.indexOf(","));
                }catch(IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
            if(!Validation.isBalance(balance))
                balance="";
            
            boolean tc65 = false;
            // Only the exact value TC65 marks a TC65 device. For an unknown device, this flag
            // chooses TC65 or ATM2 in newTypes.
            if(s.contains("TYP=")){
                String tc = s.substring(s.indexOf("TYP=")+4);
                tc = tc.substring(0,tc.indexOf(","));
                if(tc.equals("TC65"))
                    tc65=true;
            }
            
            boolean server = false;
            // Only the exact value SRV sets the server flag.
            if(s.contains("MOD=")){
                String tc = s.substring(s.indexOf("MOD=")+4);
                tc = tc.substring(0,tc.indexOf(","));
                if(tc.equals("SRV")){
                    server=true;
                }
            }
            
            String serveraddress = "";
            // serveraddress is set only when the IP resolves through InetAddress.getByName and the
            // PORT= value parses as an int; either failure leaves it empty. For a host name,
            // getByName may do a DNS lookup on this thread. A missing comma after IP= or PORT=
            // still throws and rejects the start.
            if(s.contains("IP=")){
                String ip = s.substring(s.indexOf("IP=")+3);
                ip = ip.substring(0,ip.indexOf(","));
                
                try{
                    InetAddress.getByName(ip);                    
                    String port = s.substring(s.indexOf("PORT=")+5);
                    port = port.substring(0,port.indexOf(","));
                    Integer.parseInt(port);
                    serveraddress = ip+":"+port;
                }catch(UnknownHostException | NumberFormatException e){}
            }
            
            Integer revision=0;
            if(s.contains("REV=")){
                String firm = s.substring(s.indexOf("REV=")+4);
                firm = firm.substring(0,firm.indexOf(","));
                revision = Integer.parseInt(firm);
            }
            
            String interf="-";
            // A non-numeric INT= value becomes empty, while an absent key keeps "-".
            if(s.contains("INT=")){
                interf = s.substring(s.indexOf("INT=")+4);
                interf = interf.substring(0,interf.indexOf(","));
                try{
                    Integer.parseInt(interf);
                }catch(NumberFormatException e){
                    interf = "";
                }
            }
            
            String hardware = "-";
            // HDW= is checked with the same validator as the balance and cleared when rejected.
            if(s.contains("HDW=")){
                hardware = s.substring(s.indexOf("HDW=")+4);
                hardware = hardware.substring(0,hardware.indexOf(","));
                if(!Validation.isBalance(hardware)){
                    hardware="";
                }
            }
            
            String portAndIp = null;
            
            // For a known device, doAuthetification returns its endpoint key. A null result is
            // logged as a failed authentication and the socket is closed; a database error also
            // closes it.
            if(device!=null){
                try {
                    portAndIp = DeviceFactory.doAuthetification(device.getImei(), password, State.ONLINE, firmware, secondSim, timetable, tc65,server,serveraddress,revision,interf,hardware);                    
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(ex)});
                    closeSocketChannel(dataEvent.socket);
                    return;
                }
                if(portAndIp==null){
                    NIOServer.log(Level.INFO, "Authentication failed for device {0}.", new Object[]{im});
                    closeSocketChannel(dataEvent.socket);
                    return;
                }
                device.setState(1);
                ForeignService.addDevChanged(device);
            }
            
            // imei is absent in main db.
            if((device==null)||(portAndIp==null)){
                Integer tc = ATM2;
                if(tc65)
                    tc = TC65;
                switch(newMode){
                    // request of user required.
                    case REQUESTADD:
                        
                        // Reloads the allowed list only if more than minAllowedChecked ms have
                        // passed; for example, a second unknown device 20 s after the first reuses
                        // the cached list.
                        if(System.currentTimeMillis() - lastAllowedChecked > minAllowedChecked){                            
                            allowedIms = ParseFiles.getAllowedIms();
                            lastAllowedChecked = System.currentTimeMillis();
                        }
                        // An allowed IMEI is registered and logged in on this same socket. The
                        // type is stored before deviceApproved because that method reads it from
                        // newTypes. The device is added without breaking the connection,
                        // authenticated, and passed to authOk with an "ip:port" key. A database
                        // error closes the socket.
                        if(allowedIms.contains(im)){
                            time+=formMode(s, im, imei);
                            if(NIOServer.mainMode){
                                NIOServer.send(dataEvent.socket,time.getBytes());
                                NIOServer.out("send mode: " + hidePasswords(time));
                            }
                            
                            ServiceThread.newTypes.put(im, tc);
                            
                            try {
                                deviceApproved(im,"",password,false);
                                DeviceFactory.doAuthetification(im, password, State.ONLINE, firmware, secondSim, timetable, tc65,server,serveraddress,revision,interf,hardware);
                                device = DeviceFactory.getDevice(im);
                                ForeignService.addDevChanged(device);
                                String pAi = device.getIP() + ":" + device.getPort();
                                authOk(im, csq, secondSim, pAi, dataEvent,balance, firmware,revision);
                            } catch (SQLException ex) {
                                ex.printStackTrace();
                                closeSocketChannel(dataEvent.socket);
                                return;
                            }
                        }else{
                            // A device not yet allowed is told to stay in data mode. It is parked
                            // in waitImei with its password kept in newDevices for later approval,
                            // and the timer is started so the allowed list is rechecked every
                            // minute.
                            time+=",MOD=DAT,\r";
                            waitImei.put(dataEvent.socket, im);
                            ServiceThread.newDevices.put(im, password);
                            ServiceThread.newTypes.put(im, tc);
                            if(NIOServer.mainMode){
                                NIOServer.send(dataEvent.socket,time.getBytes());
                                NIOServer.out("send mode: " + hidePasswords(time));
                            }
                            
                            if(!allowedImsTimer.isRunning()){
                                allowedImsTimer.start();
                            }
                        }
                        break;
                    //add device automatically.
                    case AUTOADD:
                        // Same registration sequence as the allowed REQUESTADD path, without
                        // consulting the allowed list.
                        time+=formMode(s, im, imei);
                        if(NIOServer.mainMode){
                            NIOServer.send(dataEvent.socket,time.getBytes());
                            NIOServer.out("send mode: " + hidePasswords(time));
                        }

                        ServiceThread.newTypes.put(im, tc);
                        
                        try {
                            deviceApproved(im,"",password,false);
                            DeviceFactory.doAuthetification(im, password, State.ONLINE, firmware, secondSim, timetable, tc65,server,serveraddress,revision,interf,hardware);
                            device = DeviceFactory.getDevice(im);
                            String pAi = device.getIP() + ":" + device.getPort();
                            ForeignService.addDevChanged(device);
                            authOk(im, csq, secondSim, pAi, dataEvent,balance, firmware,revision);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                            closeSocketChannel(dataEvent.socket);
                            return;
                        }
                        
                        
                        break;
                    // device without main db entry is not allowed. 
                    case NOADD:
                        // Replies with data mode and keeps no pending approval; the socket itself
                        // stays open.
                        time+=",MOD=DAT,\r";
                        if(NIOServer.mainMode){
                            NIOServer.send(dataEvent.socket,time.getBytes());
                            NIOServer.out("send mode: " + hidePasswords(time));
                        }
                        ServiceThread.newDevices.remove(im);
                        break;
                }
                // Each new-device branch that did not return registers the socket under its IMEI,
                // so later buffers skip the fragment stage in processMessage. For a parked socket,
                // this means only its keepalives get through.
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                
            }else{  
                // Known device: the reply is sent whether or not mainMode is set, unlike the
                // new-device branches.
                time+=formMode(s, im, imei);
                NIOServer.out("send mode: " + hidePasswords(time));
                NIOServer.send(dataEvent.socket,time.getBytes());
                authOk(im, csq, secondSim, portAndIp, dataEvent,balance, firmware,revision);
            }

        

        } catch (StringIndexOutOfBoundsException | IllegalArgumentException e){
            e.printStackTrace();
            NIOServer.log(Level.INFO, "Error authenticating device, start log: {0}. Exception {1}.", new Object[]{hidePasswords(s), Ex.stack(e)});
            closeSocketChannel(dataEvent.socket);
        }
    }
    
    /**
     * Completes a successful login. An older socket already registered for the same IMEI is
     * deregistered, has its traffic reported, has its selector key cancelled and is closed.
     * Pending-approval state for the IMEI is then cleared and the connection is reported. Finally,
     * the endpoint key is pointed at the new socket and the socket is registered in imeiOnline
     * before ModemThread is told the device is up.
     */
    private static void authOk(String im, int csq, boolean secondSim, String portAndIp, DeviceMessage dataEvent,String balance, Integer firm,Integer revision){
        try{
            
            SocketChannel dest=null;
            // The scan stops at the first socket found for this IMEI.
            for(Map.Entry<SocketChannel,String> entry : NIOServer.imeiOnline.entrySet()){
                if(entry.getValue()!=null && entry.getValue().equals(im)){
                    NIOServer.out("socketchannel for such imei already exists");
                    dest=entry.getKey();
                    break;
                }
            }
            if(dest!=null){
                NIOServer.imeiOnline.remove(dest);
                try {
                    // Reports the old socket's traffic before its counter is removed below.
                    Report.addGPRSConnectionEntry(im, NIOServer.traffic.get(dest));
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                NIOServer.traffic.remove(dest);
                NIOServer.keepAlives.remove(dest);
                
                if(dest.keyFor(NIOServer.selector)!=null){
                    dest.keyFor(NIOServer.selector).cancel();
                }
                try {
                    dest.close();
                } catch (IOException ex) {}
            }
            
            ServiceThread.newDevices.remove(im);
            
            ServiceThread.newDescriptions.remove(im);
            
            // Removes only the first waitImei entry holding this IMEI.
            if(waitImei.containsValue(im)){
                Iterator<Map.Entry<SocketChannel,String>> it = waitImei.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<SocketChannel,String> entry = it.next();
                    if(entry.getValue().equals(im)){                        
                        it.remove();
                        break;
                    }
                }
            }

            try {
                Report.addGPRSConnectionEntry(im,csq,!secondSim,balance,firm,revision);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            
            // Replaces any earlier socket for this endpoint, which makes DATA routing follow the
            // new connection.
            portsForDevices.put(portAndIp,dataEvent.socket);

            NIOServer.imeiOnline.put(dataEvent.socket, im);

            ModemThread.addDevStateChanged(im,System.currentTimeMillis(),true);
        }catch(NumberFormatException ex) {
            ex.printStackTrace();
            NIOServer.log(Level.INFO, "Error authenticating device {0}: {1}.", new Object[]{im,Ex.stack(ex)});
            closeSocketChannel(dataEvent.socket);
        }
    }
    
    /**
     * Chooses the mode suffix for the authentication reply; outside mainMode it is always
     * ",MOD=DAT,\r". Otherwise a firmware update wins over TC65 settings, which win over ATM
     * settings. Each job falls back to DAT and is dropped after remoteLifeTime, and falls back to
     * DAT once its attempt count exceeds NIOServer.maxRemAttempts. Every call while a job is
     * pending counts one attempt.
     */
    private String formMode(String s, String im, long imei){
        String mode = ",MOD=";
        if(NIOServer.mainMode){

            // send firmware update request
            if(updateFirmware.containsKey(im)){                
                boolean prog = true;
                if(s.contains("VER=")){
                    // Takes the two characters after VER=; for example, VER=12,... gives "12".
                    // "01" or anything starting with "1" clears prog, so the first counted attempt
                    // is stored as 1 instead of 0. If fewer than two characters follow VER=,
                    // substring throws up to authenticateDevice.
                    String sector = s.substring(s.indexOf("VER=")+4,s.indexOf("VER=")+6);
                    if(sector.equals("01")||sector.startsWith("1")){
                        prog = false;
                    }
                }
                FirmUpdate fu = updateFirmware.get(im);
                if(new Date().getTime() - fu.queued > remoteLifeTime){
                    NIOServer.out("imei: " + imei + " fu.queued>remoteLifeTime");
                    mode+="DAT,\r";
                    RemoteSettings.servicePass.remove(im);
                    updateFirmware.remove(im);
                }else{
                    NIOServer.out("imei: " + imei + " attempts " + FirmUpdate.attempts.get(im)+". prog: "+prog);
                    // ATTEMPTSUNKNOWN marks an update whose attempts have not been counted yet.
                    if(FirmUpdate.attempts.get(im)==SingleService.ATTEMPTSUNKNOWN){
                        if(prog){
                            FirmUpdate.attempts.put(im, 0);
                        }else{
                            FirmUpdate.attempts.put(im, 1);
                        }
                    }else{
                        FirmUpdate.attempts.put(im, FirmUpdate.attempts.get(im)+1);
                    }
                    if(FirmUpdate.attempts.get(im)>NIOServer.maxRemAttempts){
                        NIOServer.manageRemoteUpdateErrorOccured(im, false);
                        
                        mode+="DAT,\r";
                    }else{                    
                    
                    
                        updateFirmware.put(im, fu);
                        // The reply carries the service password after PSW=, which the send logs
                        // in authenticateDevice mask through hidePasswords.
                        mode+="FRM,PSW="+FirmUpdate.servicePass.get(im)+",PAG=0000,\r";
                    }
                }
            }else{
                // send remote settings update request
                if(tc65Settings.containsKey(im)){
                    RemoteSettings rem = tc65Settings.get(im);
                    if(new Date().getTime() - rem.queued > remoteLifeTime){
                        mode+= "DAT,\r";
                        tc65Settings.remove(im);
                        RemoteSettings.servicePass.remove(im);
                    }else{
                        // Unlike the firmware branch, there is no first-attempt rule: the stored
                        // count is simply incremented, and the job fails once it goes past
                        // maxRemAttempts.
                        int at = RemoteSettings.attempts.get(im);
                        at++;
                        RemoteSettings.attempts.put(im, at);
                        tc65Settings.put(im, rem);
                        if(at>NIOServer.maxRemAttempts){
                            NIOServer.manageRemoteSettingsErrorOccured(im, false);
                            mode+="DAT,\r";
                        }else{
                            mode+="SET,PSW="+RemoteSettings.servicePass.get(im)+",\r";
                        }
                    }
                }else{
                    if(atmSettings.containsKey(im)){
                        NIOServer.out("atmSettings contains imei " + im);
                        RemoteSettingsATM rem = atmSettings.get(im);
                        // The same expiry and attempt rules as the TC65 branch apply to ATM jobs.
                        if(new Date().getTime() - rem.queued > remoteLifeTime){
                            mode+="DAT,\r";

                            RemoteSettingsATM.servicePass.remove(im);
                            atmSettings.remove(im);
                        }else{
                            int at = RemoteSettingsATM.attempts.get(im);
                            at++;
                            RemoteSettingsATM.attempts.put(im, at);
                            if(at>NIOServer.maxRemAttempts){
                                NIOServer.manageRemoteSettingsErrorOccured(im, false);
                                mode+="DAT,\r";
                            }else{
                                mode+="SET,PSW="+RemoteSettingsATM.servicePass.get(im)+",\r";
                            }
                        }
                    }else{
                        NIOServer.out("atmSettings and firmwareUpdate NOT contain imei " + imei);
                        mode+="DAT,\r";
                    }
                }
            }
        }else{
            mode+="DAT,\r";
        }
        return mode;
    }

    
    /**
     * Drives the firmware transfer after the device enters update mode. PASSOK starts it with page
     * 0, each "OK%%%n" asks for page n, and "OK\r\n" ends it successfully. The success,
     * wrong-password and out-of-range endings remove the job, and ServiceThread.updReportReady is
     * called when no update remains pending.
     */
    private void processPageRequest(DeviceMessage dataEvent, String imei) {
        if(imei==null)
            return;
        FirmUpdate fu = updateFirmware.get(imei);
        String answer = new String(dataEvent.getData());
        switch(answer){
            case PASSOK:
                NIOServer.send(dataEvent.socket, fu.firmPages.get(0));
                break;
            case PASSWRONG:
                updateFirmware.remove(imei);
                try {
                    Report.addUpdFirmEntry(DeviceFactory.getDevice(imei),Report.UPD_PASSERROR);
                } catch (IOException | SQLException e) {
                    NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(e)});
                }
                NIOServer.breakConnection(imei);
                if(updateFirmware.isEmpty())
                    ServiceThread.updReportReady();
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei);
                try {
                    Report.addUpdFirmEntry(DeviceFactory.getDevice(imei),Report.UPD_OK);
                } catch (SQLException | IOException e) {
                    NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(e)});
                }
                updateFirmware.remove(imei);
                FirmUpdate.servicePass.remove(imei);
                FirmUpdate.attempts.remove(imei);
                if(updateFirmware.isEmpty()){
                    NIOServer.out("updateFirmware is empty");
                    ServiceThread.updReportReady();
                }
                break;
            default:
                try {
                    // With 5 pages, "OK%%%3" sends firmPages.get(3), while "OK%%%5" is past the
                    // end and finishes with UPD_ERROR. Any other shape, a non-numeric index or a
                    // first part other than OK is logged and handed to
                    // manageRemoteUpdateErrorOccured.
                    String[] resp = answer.split("%%%");
                    if(resp.length!=2){
                        throw new NumberFormatException("wrong page request: " + answer);
                    }
                    int next = Integer.parseInt(resp[1]);
                    if(resp[0].equals(FIRMOK)){
                        if(fu.firmPages.size()>next){
                            NIOServer.send(dataEvent.socket, fu.firmPages.get(next));
                        }else{
                            NIOServer.breakConnection(imei);
                            try {
                                Report.addUpdFirmEntry(DeviceFactory.getDevice(imei),Report.UPD_ERROR);
                            } catch (SQLException|IOException e) {}
                            updateFirmware.remove(imei);
                            if(updateFirmware.isEmpty())
                                ServiceThread.updReportReady();
                        }
                    }else{
                        throw new IOException("wrong device's answer: " + answer);
                    }
                } catch (NumberFormatException |IOException e) {
                    NIOServer.log(Level.INFO, "Error processing page request: {0}. Request came: {1}", new Object[]{Ex.stack(e),answer});
                    NIOServer.breakConnection(imei);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    break;
                }
            
        }
    }     
    
    /**
     * PASSOK sends the whole settings file in one write. PASSWRONG and SETTINGSOK remove the job,
     * report the result, and call settingsReportReady once tc65Settings is empty. SETTINGSERROR
     * and any unknown reply hand the IMEI to manageRemoteSettingsErrorOccured. An unknown reply
     * also reaches the catch, which logs it and breaks the connection again.
     */
    private void processTC65Settings(DeviceMessage dataEvent, String imei){
        RemoteSettings o = tc65Settings.get(imei);
        try {
            String answer = new String(dataEvent.getData());
            switch(answer){
                case PASSOK:
                        NIOServer.send(dataEvent.socket, o.file);
                    break;
                case PASSWRONG:
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei);
                    try {
                        Report.addSettingsEntry (DeviceFactory.getDevice(imei),Report.SETTINGS_PASSERROR);
                    } catch (IOException e) {}
                    if(tc65Settings.isEmpty())
                        ServiceThread.settingsReportReady();
                    break;
                case SETTINGSOK:
                    tc65Settings.remove(imei);
                    NIOServer.breakConnection(imei);
                    RemoteSettings.servicePass.remove(imei);
                    try {
                        Report.addSettingsEntry (DeviceFactory.getDevice(imei),Report.SETTINGS_OK);
                    } catch (IOException e) {}
                    if(tc65Settings.isEmpty())
                        ServiceThread.settingsReportReady();
                    break;
                case SETTINGSERROR:
                    NIOServer.breakConnection(imei);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                default:
                    NIOServer.breakConnection(imei);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    throw new IOException("unknown tc65 answer during settings change: " + answer);
            }
            } catch (SQLException|IOException e) {
                NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(e)});
                NIOServer.breakConnection(imei);
            }
    }
    
    /**
     * Sends the command list one command at a time. The device answers "answer%%%n", where n is
     * the next index wanted; for n>0, the answer must match the okAnswer of command n-1, ignoring
     * case. With three commands, "X%%%0" sends command 0 unchecked, "ok%%%2" sends command 2, and
     * "ok%%%3" finds no command 3 and ends with SETTINGS_ERROR. "OK\r\n" ends with SETTINGS_OK.
     */
    private void processATMSettings(DeviceMessage dataEvent, String imei){
        RemoteSettingsATM ar = atmSettings.get(imei);
        String response = new String(dataEvent.getData());
        switch(response){
            case PASSOK:
                NIOServer.send(dataEvent.socket, ar.commands.get(0).command.getBytes());
                break;
            case PASSWRONG:
                atmSettings.remove(imei);
                try {
                    Report.addSettingsEntry(DeviceFactory.getDevice(imei),Report.SETTINGS_PASSERROR);
                } catch (SQLException|IOException e) {}
                NIOServer.breakConnection(imei);
                if(atmSettings.isEmpty())
                    ServiceThread.settingsReportReady();
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei);
                try {
                    Report.addSettingsEntry(DeviceFactory.getDevice(imei),Report.SETTINGS_OK);
                } catch (SQLException | IOException e) {
                    NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(e)});
                }
                atmSettings.remove(imei);
                if(atmSettings.isEmpty()){
                    NIOServer.out("atmSettings is empty");
                    ServiceThread.settingsReportReady();
                }
                break;
            default:
                try {
                    String[] resp = response.split("%%%");
                    if(resp.length!=2){
                        throw new IOException("wrong device response: " + response);
                    }
                    int next = Integer.parseInt(resp[1]);
                    boolean okAns = true;
                    if(next!=0){
                        // Looks up the okAnswer of the command sent before index next.
                        okAns = resp[0].equalsIgnoreCase(ar.commands.get(next-1).okAnswer);
                    }
                    if(okAns){
                        if(ar.commands.size()>next){
                            NIOServer.send(dataEvent.socket, ar.commands.get(next).command.getBytes());
                        }else{
                            NIOServer.breakConnection(imei);
                            try {
                                Report.addSettingsEntry (DeviceFactory.getDevice(imei),Report.SETTINGS_ERROR);
                            } catch (SQLException|IOException e) {}
                            atmSettings.remove(imei);
                            RemoteSettingsATM.servicePass.remove(imei);
                            if(atmSettings.isEmpty())
                                ServiceThread.settingsReportReady();
                        }
                    }else{
                        throw new IOException("wrong device's response: " + response);
                    }
                } catch (NumberFormatException |IOException e) {
                    NIOServer.log(Level.INFO, "Error processing ATMSettings: {0}", new Object[]{Ex.stack(e)});
                    NIOServer.breakConnection(imei);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                }
            
        }
    }
    
    /**
     * True only when the buffer equals the whole keepalive frame byte for byte, with no extra
     * bytes before or after.
     */
    private static boolean isKeepalive(byte[] buf){
        return Arrays.equals(buf,WorkerThread.keepalive);
    }
    
    // masks PSW= values so passwords don't end up in logs
    private static String hidePasswords(String text){
        // The value runs up to the next comma, so PSW=abc,VER=1 becomes PSW=***,VER=1; a value at
        // the end of the text is masked as well.
        return text.replaceAll("PSW=[^,]*", "PSW=***");
    }
    
    /**
     * Tears down one socket: deregisters it, cancels its selector key, closes it, then drops its
     * endpoint mapping and any pending approval. If close throws, the exception is swallowed and
     * the endpoint and approval cleanup after it is skipped.
     */
    private static void closeSocketChannel(SocketChannel sc){
        
        try {
            NIOServer.imeiOnline.remove(sc);
            NIOServer.keepAlives.remove(sc);
            
            if(sc.keyFor(NIOServer.selector)!=null){
                sc.keyFor(NIOServer.selector).cancel();
            }
            sc.close();
            
            
            // Closing first does not affect this lookup, because getPortAndIp compares socket
            // objects rather than open connections.
            if(getPortAndIp(sc) !=null){
                portsForDevices.remove(getPortAndIp(sc));
            }            
            String imei = waitImei.get(sc);
            if(imei!=null){
                waitImei.remove(sc);
                ServiceThread.newDevices.remove(imei);
            }
                
            
        } catch (IOException e) {
            
        }
    }
    
    ///////////////////////////////////////   ADD DEVICES    ///////////////////////////////////
    public static void deviceApproved(String imei, String[] pars) throws SQLException{
        // Approves a waiting device from a parameter array. pars[2] is the description; pars[3]
        // equal to "+" selects the IP type, anything else COM; pars[4] "ip:port" is split for IP
        // devices; pars[5] equal to "+" gives tc65 0, anything else 1. The password comes from
        // newDevices. After adding, every pending entry for the IMEI is removed and its connection
        // is broken.
        int iptype = Report.IP;
        
        
        if(!pars[3].equals("+")){
            iptype = Report.COM;
        }
        
        String ip = "";
        String port = "";
        // An empty pars[4] leaves ip and port empty, while a value without a colon makes
        // split(":")[1] throw ArrayIndexOutOfBoundsException.
        if(iptype==Report.IP && !pars[4].isEmpty()){
            ip=pars[4].split(":")[0];
            port = pars[4].split(":")[1];
        }
        
        int tc65 = 1;
        
        if(pars[5].equals("+"))
            tc65=0;
        
        // Logs only whether a password is held, never its value.
        NIOServer.out("newDevices.get(imei): "+(ServiceThread.newDevices.get(imei)==null ? "null" : "***"));
        
        // Fields are joined with "~", and split with limit -1 keeps the trailing empty fields, so
        // every key=value position reaches Device.
        String params = "imei=" + imei + "~description=" + pars[2] + "~timetable=~type=" + iptype + "~phone1=" +
                "~phone2=" + "~modbus=" + "~otap=" + "~password=" +
                ServiceThread.newDevices.get(imei) + "~ip=" + ip + "~port=" +port + "~tc65=" + tc65;
        
        Device dev = new Device(params.split("~",-1));
        DeviceFactory.addDevice(dev);
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        
        Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<SocketChannel, String> entry = it.next();
            if(imei.equals(entry.getValue())){                
                it.remove();
            }
        }
        
        NIOServer.breakConnection(imei);
    }
    
    /**
     * Adds a device with only an IMEI and a description, then sets its password and its TC65 flag
     * from newTypes, so newTypes must already hold the IMEI. Returns the stored endpoint key:
     * "ip@port" for COM devices, "ip:port" otherwise. With breakConn false, the caller's socket
     * stays open, which authenticateDevice needs in order to finish the login on it.
     */
    public static String deviceApproved(String imei, String descr, String pass, boolean breakConn) throws SQLException{
        String params = "imei=" + imei + "~description=" + descr;        
        Device dev = new Device(params.split("~",-1));
        dev.setPassword(pass);
        dev.setTC65(ServiceThread.newTypes.get(imei).equals(TC65));
        // A false result from addDevice becomes an SQLException, so newDevices and newTypes keep
        // their entries and callers handle it like a database failure.
        if(!DeviceFactory.addDevice(dev)){
            throw new SQLException("device " + imei + " not added");
        }
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        
        if(breakConn){
            Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<SocketChannel, String> entry = it.next();
                if(imei.equals(entry.getValue())){                
                    it.remove();
                }
            }

            NIOServer.breakConnection(imei);
        }
        // Re-reads the stored device so the endpoint key reflects what the database assigned.
        dev = DeviceFactory.getDevice(imei);
        String portAndIp;
        if(dev.getType()==Report.COM){
            portAndIp = dev.getIP() + "@" + dev.getPort();
        }else{
            portAndIp = dev.getIP() + ":" + dev.getPort();
        }
        return portAndIp;
    }
    /**
     * Approval path used by allowedImsTimer; it always breaks the device's current connection
     * after adding it.
     */
    public static String deviceApproved(String imei, String descr, String pass) throws SQLException{
        return deviceApproved(imei,descr,pass,true);
    }
    
    /**
     * Every 30 s, retries removing the virtual COM pairs queued in DeviceFactory.comsToRemove
     * through Com0Com and lists the pending ones in the tray tooltip. Element [0] of an entry is
     * passed to Com0Com.remove, and element [1] is shown after "COM". The timer stops itself once
     * the list is empty. As a Swing timer, it runs this on the event dispatch thread.
     */
    public static Timer removeComTimer = new Timer(30000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if(!DeviceFactory.comsToRemove.isEmpty()){
                    String tip = Tray.trayIcon.getToolTip();
                    if(tip == null)
                        tip = "";
                    tip = tip.trim();
                    if(!tip.equals(""))
                        tip = tip + "\r\n";
                    tip = tip + ConfigurationFrame.language[15];
                    for(int i=0;i<DeviceFactory.comsToRemove.size();i++){
                        tip = tip + " COM" + DeviceFactory.comsToRemove.get(i)[1];
                    }
                    Tray.setTrayIcon(true);
                    Tray.trayIcon.setToolTip(tip);
                    
                    NIOServer.out("coms to remove not empty");
                    for(int i=0;i<DeviceFactory.comsToRemove.size();i++){
                        String reply;
                        try {
                            // An entry stays queued if the reply mentions a required reboot or a
                            // device that could not stop. Otherwise it is removed, and i is
                            // stepped back so the element shifted into slot i is not skipped. An
                            // IOException ends this tick and leaves the rest for the next one.
                            reply = Com0Com.remove(DeviceFactory.comsToRemove.get(i)[0]);
                            NIOServer.out("timer reply " + reply);
                        } catch (IOException ex) {
                            return;
                        }
                        
                        if(!reply.contains("Reboot required") && !reply.contains("Can't stop device")){
                            DeviceFactory.comsToRemove.remove(i);
                            i--;
                        }
                    }
                }
                
                String tip = Tray.trayIcon.getToolTip();
                if(tip == null)
                    tip = "";
                // When nothing is left to remove, a tooltip containing the text at language[35] is
                // reduced to that text; otherwise the tooltip resets to language[44] plus the
                // version, and the tray icon flag is cleared.
                if(DeviceFactory.comsToRemove.isEmpty()){
                    if(tip.contains(ConfigurationFrame.language[35])){
                        tip = ConfigurationFrame.language[35];
                        Tray.setTrayIcon(true);
                        Tray.trayIcon.setToolTip(tip);
                    }else{
                        Tray.setTrayIcon(false);
                        Tray.trayIcon.setToolTip(ConfigurationFrame.language[44] + " " + NIOServer.version);
                    }
                    removeComTimer.stop();
                }else{
                    // While entries remain, the language[35] text is kept ahead of the pending COM
                    // list, if it was already shown.
                    if(tip.contains(ConfigurationFrame.language[35])){
                        tip = ConfigurationFrame.language[35] + "\r\n" + ConfigurationFrame.language[15];
                        for(int i=0;i<DeviceFactory.comsToRemove.size();i++){
                            tip = tip + " COM" + DeviceFactory.comsToRemove.get(i)[1];
                        }
                    }else{
                        tip = ConfigurationFrame.language[15];
                        for(int i=0;i<DeviceFactory.comsToRemove.size();i++){
                            tip = tip + " COM" + DeviceFactory.comsToRemove.get(i)[1];
                        }
                    }
                    
                    Tray.trayIcon.setToolTip(tip);
                    Tray.setTrayIcon(true);
                }

            }
        });
    
    /**
     * Every minAllowedChecked ms, rereads the allowed list and approves each waiting IMEI now on
     * it, which breaks that device's connection and adds a report entry. deviceApproved removes
     * waitImei entries during this loop, which ConcurrentHashMap's weakly consistent iterators
     * allow. The timer stops when nobody is waiting, and authenticateDevice restarts it.
     */
    public static Timer allowedImsTimer = new Timer(minAllowedChecked, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {      
                allowedIms = ParseFiles.getAllowedIms();
                lastAllowedChecked = System.currentTimeMillis();
                for(Map.Entry<SocketChannel,String> ent : waitImei.entrySet()){
                    if(allowedIms.contains(ent.getValue())){
                        try {
                            // Uses the password kept in newDevices when the device was parked.
                            WorkerThread.deviceApproved(ent.getValue(),"",ServiceThread.newDevices.get(ent.getValue()));
                            Report.addDeviceReportEntry(Report.ADD, DeviceFactory.getDevice(ent.getValue()));
                        } catch (SQLException ex) {
                            NIOServer.log(Level.WARNING,"{0}",new Object[]{Ex.stack(ex)});
                        }
                    }
                }
                if(waitImei.isEmpty()){
                    allowedImsTimer.stop();
                }
            }
        });
}
