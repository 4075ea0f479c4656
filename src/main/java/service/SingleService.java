/*
 * Serves one client of the service protocol on its own thread, from the first message until the
 * connection closes. The first message either hands the connection to a ForeignService thread or
 * must carry a name and password; once DeviceFactory accepts these, the access level is sent back.
 * Each later message is dispatched by type to DeviceFactory, Report, ModemThread, WorkerThread,
 * ParseFiles or ForeignService, and the answer is written straight to the socket. Long modem jobs
 * set the public need/ready flags, and the ready flags are reported on the next DEVICELIST
 * request. readMessage and cutShort collect the bytes of one serialized message, and close ends
 * the session.
 */
package service;

import channelserver.Device;
import channelserver.DeviceFactory;
import channelserver.Ex;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

import utils.ParseFiles;
import utils.Report;

/**
 * One thread per accepted service socket; ServiceThread.singleThreads holds the running instances,
 * and close or a FOREIGNAUTH hand-off removes this one from it.
 */
public class SingleService extends Thread {
    private Socket socket;
    InputStream is;
    OutputStream os;
    /**
     * Read timeout in seconds for one message: readMessage polls seconds * 2 times at 500 ms each,
     * so 200 gives about 200 s of silence before it gives up.
     */
    int seconds = 200;    
    
    /**
     * Set when a CALLDEVICES operation was started and its report is expected.
     */
    public boolean needCallReport = false;
    /**
     * Indicates whether CALLDEVICES operation finished.
     */
    public boolean callReportReady = false;
    /**
     * Set when a PDUSMSDEVICES or FIRMWAREUPDATE operation was started and its report is expected.
     */
    public boolean needUpdReport = false;
    /**
     * Indicates whether PDUSMSDEVICES or FIRMWAREUPDATE operation finished.
     */
    public boolean updReportReady = false;
    /**
     * Set when a REMOTESETTINGS operation was started and its report is expected.
     */
    public boolean needSettingsReport = false;
    /**
     * Indicates whether REMOTESETTINGS operation finished.
     */
    public boolean settingsReportReady = false;
    /**
     * Set when a SMSDEVICES operation was started and its report is expected.
     */
    public boolean needSMSReport = false;
    /**
     * Indicates whether SMSDEVICES operation finished.
     */
    public boolean SMSReportReady = false;
    /**
     * Set when a SMSDEVICES operation was started and its raw report is expected.
     */
    public boolean needRawSmsReport = false;
    /**
     * Indicates whether SMSDEVICES operation finished.
     */
    public boolean rawSmsReportReady = false;
    /**
     * Value stored in FirmUpdate.attempts for each device when a firmware update is queued.
     */
    public static int ATTEMPTSUNKNOWN = -9999;
    
    /**
     * Raw bytes, not a serialized ServiceMessage, written just before closing whenever a received
     * message cannot be deserialized.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();

    /**
     * Создает экземпляр сервис-потока
     * @param socket сокет, на основе которого создается this
     */
    public SingleService(Socket socket)  {
        // Only stores the socket; the streams are opened in run, on the new thread.
        this.socket  = socket;
    }//SingleService

    /**
     * Handles the whole session. The first message is either a foreign-auth hand-off or a login,
     * and only after a successful login does the request loop start. Any IOException, SQLException
     * or other exception that leaves the loop is logged or printed and ends in close.
     */
    @Override
    public void run() {
        NIOServer.out("service connection accepted");
        try{
            is = socket.getInputStream();
            os = socket.getOutputStream();
            ServiceMessage sm = null;
            try {
                // The first message must deserialize; an I/O, class or null-pointer failure gets
                // VERSIONERROR and the session ends.
                sm = ServiceMessage.Deserialize(readMessage());
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                os.write(VERSIONERROR);
                close();
                return;
            }
            // A null message is not answered; the connection is just closed.
            if(sm == null){
                close();
                return;
            }
            // A foreign client takes over the same socket and streams, so nothing is closed here.
            // The thread moves from singleThreads to foreignThreads, and this thread ends without
            // calling close.
            if(sm.getType() == ServiceMessageType.FOREIGNAUTH){
                Thread t = new ForeignService(socket, is, os, sm);
                ServiceThread.foreignThreads.add(t);
                t.start();
                ServiceThread.singleThreads.remove(this);
                return;
            }
            String data = new String(sm.getData());
            // Login data is "name@@@password" and must split into exactly two parts. String.split
            // drops trailing empty strings, so "name@@@" gives one part and is rejected, the same
            // as "a@@@b@@@c".
            if(data.split("@@@").length != 2){
                os.write(ServiceMessage.getRejectResponse().serialize());
                close();
                return;
            }
            String name  =  data.split("@@@")[0];
            String password = data.split("@@@")[1];
            // On success the reply carries the user's access level from DeviceFactory. On failure
            // a reject is sent and the session closes.
            if (DeviceFactory.checkUser(name, password)){
                os.write(ServiceMessage.getAccessMessage(DeviceFactory.getUserAccess(name)).serialize());
            }else {
                os.write(ServiceMessage.getRejectResponse().serialize());
                close();
                return;
            }//else
            // Request loop with no exit condition; it ends only through a return after a bad
            // message or through an exception caught below.
            while(true){
                try {
                    sm = ServiceMessage.Deserialize(readMessage());
                } catch (IOException | ClassNotFoundException | NullPointerException e) {
                    os.write(VERSIONERROR);
                    close();
                    return;
                }
                ArrayList<Device> devs;
                switch(sm.getType()){
                    case DEVICELIST:
                        // Finished-report notices take precedence over the device list, and each
                        // DEVICELIST request reports and clears at most one flag, in the order
                        // call, update, settings, SMS, raw SMS. With two flags set, the first
                        // request reports the call report, the second the update report, and the
                        // third gets the device list. This class only ever clears these flags.
                        if(callReportReady){
                            os.write(ServiceMessage.getCallReportReady().serialize());
                            callReportReady = false;
                            break;
                        }else if(updReportReady){
                            os.write(ServiceMessage.getUpdReportReady().serialize());
                            updReportReady = false;
                            break;
                        }else if(settingsReportReady){
                            os.write(ServiceMessage.getSettingsReportReady().serialize());
                            settingsReportReady = false;
                            break;
                        }else if(SMSReportReady){
                            os.write(ServiceMessage.getSMSReportReady().serialize());
                            SMSReportReady = false;
                            break;
                        }else if(rawSmsReportReady){
                            os.write(ServiceMessage.getRawSmsReportReady().serialize());
                            rawSmsReportReady = false;
                            break;
                        }
                        // With no report pending, the client gets the serialized device list, or a
                        // no-data reply when DeviceFactory has no devices.
                        devs = DeviceFactory.getDevices();
                        if(devs.isEmpty()){
                            os.write(ServiceMessage.getNoDataResponse().serialize());
                            break;
                        }
                        os.write(Device.serializeDevices(devs));
                        break;//DEVICELIST
                    case REGISTERDEVICE:
                        Device device = Device.deserialize(sm.getData());
                        DeviceFactory.addDevice(device);
                        // The device is read back from DeviceFactory after it is added, so
                        // ForeignService and the report get the stored copy rather than the one
                        // deserialized from the client.
                        device = DeviceFactory.getDevice(device.getImei());
                        ForeignService.addDevChanged(device);
			Report.addDeviceReportEntry(Report.ADD, device);
                        os.write(ServiceMessage.getOKResponse().serialize());
                        break; // REGISTERDEVICE
                    case UNREGISTERDEVICE:
                        // The OK is sent before the work is done. The devices are fetched before
                        // removeDevices so the DELETE report can still describe them. The data is
                        // a ";"-separated list that is also split for ForeignService.
                        os.write(ServiceMessage.getOKResponse().serialize());
                        String dims = new String(sm.getData());
                        Device[] devs2 = DeviceFactory.getDevices(dims);
                        ForeignService.addDevGone(dims.split(";"));
                        DeviceFactory.removeDevices(dims);
			Report.addDeviceReportEntries(Report.DELETE, devs2);
                        break; //UNREGISTERDEVICE
                    case EDITDEVICE:
                        Device dev = Device.deserialize(sm.getData());
                        // The previous state must be captured before editDevice replaces it,
                        // because both the foreign notifications and the EDIT report compare old
                        // with new.
                        Device prev = DeviceFactory.getDevice(dev.getImei());                       
                        DeviceFactory.editDevice(dev);
                        dev = DeviceFactory.getDevice(dev.getImei());
                        // Foreign clients are notified by type change: IP to COM means the device
                        // is gone, COM to IP means it changed, and IP to IP means it changed only
                        // when the IP or the port differs. COM to COM sends nothing.
                        if((dev.getType() == Report.COM) && (prev.getType() == Report.IP))
                            ForeignService.addDevGone(dev.getImei());
                        else if((dev.getType() == Report.IP) && (prev.getType() == Report.COM))                            
                            ForeignService.addDevChanged(dev);
                        else if((dev.getType() == Report.IP) && (prev.getType() == Report.IP))
                            if(!dev.getIP().equals(prev.getIP()) || !dev.getPort().equals(prev.getPort()))
                                ForeignService.addDevChanged(dev);                         
			Report.addDeviceReportEntry(Report.EDIT, prev, dev);
                        os.write(ServiceMessage.getOKResponse().serialize());
                        // After the OK, a device whose delivery is switched off has its state
                        // dropped from ModemThread.
                        if(!dev.getDelivery())
                            ModemThread.removeDevState(dev.getImei());
                        break; //EDITDEVICE
                    case SETOTAPTIMETABLE:
                        // Data is "imei;a;b;c". The -1 limit keeps trailing empty fields, so
                        // "123;x;y;" still gives four parts, with parts[3] equal to "".
                        String[] parts = new String(sm.getData()).split(";", -1);
                        prev = DeviceFactory.getDevice(parts[0]);
                        DeviceFactory.setOTAPandTimetable(parts[0], parts[1], parts[2], parts[3]);
                        Device cur = DeviceFactory.getDevice(parts[0]);
			Report.addDeviceReportEntry(Report.EDIT, prev, cur);
                        os.write(ServiceMessage.getOKResponse().serialize());
                        break; // SETOTAPTIMETABLE
                    case ADDDELETEREPORT:
                        parts = new String(sm.getData()).split(";", -1);
                        // Two dates as numbers for new Date(long): the start and end of the
                        // add/delete report, which Report writes directly to the socket.
                        Report.writeAddDeleteReport( new Date(Long.parseLong(parts[0])), new Date(Long.parseLong(parts[1])), os);
                        break;
                    case GPRSREPORT:
                        // Data is "from;to;imei", with the dates as numbers for new Date(long).
                        // Report writes the GPRS report directly to the socket.
                        String[] bounds = new String(sm.getData()).split(";");
                        Date d1 = new Date(Long.parseLong(bounds[0]));
                        Date d2 = new Date(Long.parseLong(bounds[1]));
                        String imei = bounds[2];                     
                        Report.writeGPRSReport(d1, d2, imei, os);               
                        break;
                    case NEW:
                        // Builds one line per pending new device as "key;value;description;+ or
                        // -;address;+ or -;". The first sign is "-" for COM and "+" otherwise, and
                        // the second sign is "+" for TC65. A COM address is "ip,port" and an IP
                        // address is "ip:port".
                        String newDevs = "";
                        for (Map.Entry<String, String> entry: ServiceThread.newDevices.entrySet()) {
                            Device devv = DeviceFactory.getDevice(entry.getKey());
                            newDevs += entry.getKey() + ";"  + entry.getValue() + ";";
                            if(devv == null){
                                newDevs += ";;;";
                                 // A device not yet in DeviceFactory gets three empty fields and a
                                 // TC65 or ATM2 sign taken from ServiceThread.newTypes. For
                                 // example, "k;v;;;;+;\n" is a TC65 device. A type that is neither
                                 // gets no sign and no line break.
                                 if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.TC65)){
                                    newDevs += "+;\n";
                                }else if (ServiceThread.newTypes.get(entry.getKey()).equals(WorkerThread.ATM2)){
                                    newDevs += "-;\n";
                                }
                                continue;
                            }//if
                            String phone = "";
                            String iptype = "+";
                            String address = devv.getIP() + ":" + devv.getPort();
                            String tc65 = "-";
                            if(devv.isTC65())
                                tc65 = "+";
                            if(devv.getType() == Report.COM){
                                 iptype = "-";
                                 address = devv.getIP() + "," + devv.getPort();
                            }//if
                            newDevs += devv.getDescription() + ";" + iptype + ";"+  address + ";" + tc65 + ";\n";
                        }//for
                        // No pending devices gives an empty string and so a no-data reply.
                        // Otherwise the text is sent as raw bytes, not as a ServiceMessage.
                        if(newDevs.isEmpty()){
                            os.write(ServiceMessage.getNoDataResponse().serialize());
                            break;
                        }//if
                        os.write(newDevs.getBytes());
                        break; // NEW
                    case ADDNEW:
                        // Approving a new device: the OK goes first, then
                        // WorkerThread.deviceApproved gets the imei (the text before the first
                        // ";") and all fields, with the imei again as pars[0]. The ADD report
                        // reads the device back from DeviceFactory.
                        os.write(ServiceMessage.getOKResponse().serialize());
                        data = new String(sm.getData());
                        String[]  pars = data.split(";",-1);
                        imei = data.substring(0, data.indexOf(";"));
                        WorkerThread.deviceApproved(imei, pars);
			Report.addDeviceReportEntry(Report.ADD, DeviceFactory.getDevice(imei));
                        break; //ADDNEW
                    case REJECTNEW:
                        os.write(ServiceMessage.getOKResponse().serialize());
                        imei = new String(sm.getData());
                        // Rejecting drops the imei from both pending maps, newDevices and
                        // newTypes, so NEW no longer lists it.
                        ServiceThread.newDevices.remove(imei);
                        ServiceThread.newTypes.remove(imei);
                        break;
                    case CALLDEVICES:
                        // The modem jobs CALLDEVICES, PDUSMSDEVICES and SMSDEVICES run only while
                        // ModemThread.isAlive(); otherwise a no-modem reply is sent. Here the
                        // ";"-separated imeis are queued as calls, and needCallReport marks the
                        // report as expected.
                        if(ModemThread.isAlive()){//check modem
                            os.write(ServiceMessage.getOKResponse().serialize());
                            data = new String(sm.getData());
                            String[] imeis = data.split(";");
                            ModemThread.addCall(new LinkedList<String>(Arrays.asList(imeis)));
                            this.needCallReport = true;
                            break;
                        }//if                    
                        //modem is not running
                        os.write(ServiceMessage.getNoModemResponse().serialize());
                        break;
                    case PDUSMSDEVICES:
                        if(ModemThread.isAlive()){//check modem
                            os.write(ServiceMessage.getOKResponse().serialize());
                            String list = new String(sm.getData());
                            // Data is a list of PDU entries separated by "%%%", queued as one
                            // batch. An update report is then expected.
                            String[] parrs = list.split("%%%");                            
                            ModemThread.addPDUSMS(new LinkedList<String>(Arrays.asList(parrs)));
                            this.needUpdReport = true;
                            break;
                        }//if                    
                        //modem is not running
                        os.write(ServiceMessage.getNoModemResponse().serialize());
                        break;
                    case SMSDEVICES:
                        if(ModemThread.isAlive()){//check modem
                            data = new String(sm.getData());
                            // Data is "text^^^number1%%%number2". For example, "Hi^^^+1%%%+2"
                            // sends "Hi" to "+1" and "+2". Without "^^^" the request is rejected
                            // before any OK is sent.
                            if(!data.contains("^^^")){
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }//if
                            os.write(ServiceMessage.getOKResponse().serialize());
                            String sms = data.substring(0, data.indexOf("^^^"));
                            String[] numbers = data.split("\\^\\^\\^")[1].split("%%%");
                            ModemThread.addSMS(sms, numbers);
                            // Both the summary SMS report and the raw per-number report are marked
                            // as expected for this job.
                            this.needSMSReport = true;
                            this.needRawSmsReport = true;
                            break;
                        }//if                    
                        //modem is not running
                        os.write(ServiceMessage.getNoModemResponse().serialize());
                        break;
                    case SMSREPORT:
                        bounds = new String(sm.getData()).split(";");
                        // The SMS, call, update and settings reports all take "from;to" as two
                        // longs and are written by Report directly to the socket.
                        Report.writeSMSReport(Long.parseLong(bounds[0]), Long.parseLong(bounds[1]), os);
                        break;
                    case CALLREPORT:
                        bounds = new String(sm.getData()).split(";");
                        Report.writeCallReport(Long.parseLong(bounds[0]), Long.parseLong(bounds[1]), os);
                        break;
                    case UPDREPORT:
                        bounds = new String(sm.getData()).split(";");
                        Report.writeUpdReport(Long.parseLong(bounds[0]), Long.parseLong(bounds[1]), os);
                        break;
                    case SETTINGSREPORT:                   
                        bounds = new String(sm.getData()).split(";");
                        Report.writeSettingsReport(Long.parseLong(bounds[0]), Long.parseLong(bounds[1]), os);                        
                        break;
                    case REMOTESETTINGS:
                        // The settings report is marked as expected before the data is checked, so
                        // this happens even on a reject.
                        this.needSettingsReport = true;
                        String[] ddata = new String(sm.getData()).split("@@@", 4);
                        // Data is "imei=pass;imei2=pass2@@@flag@@@settings". The limit of 4 lets a
                        // fourth part show up, so both too few and too many "@@@" separators fail
                        // the check for three parts.
                        if(ddata.length != 3){
                            os.write(ServiceMessage.getRejectResponse().serialize());
                            break;
                        }
                        String[] imsPass = ddata[0].split(";");
                        boolean tc65 = false;
                        // Only "1" selects the TC65 path; any other flag uses the ATM path.
                        if(ddata[1].equals("1"))
                            tc65 = true;
                        RemoteSettings rem = new RemoteSettings(ddata[2].getBytes());
                        // Every listed TC65 device shares the one RemoteSettings object. For each
                        // imei, attempts are reset to 0, the service password is stored, the
                        // settings are registered, and the device's current connection is broken
                        // via NIOServer.
                        if(tc65){
                            for(int i = 0; i < imsPass.length; i++){
                                RemoteSettings.attempts.put(imsPass[i].split("=")[0], 0);
                                RemoteSettings.servicePass.put(imsPass[i].split("=")[0], imsPass[i].split("=")[1]);
                                WorkerThread.tc65Settings.put(imsPass[i].split("=")[0], rem);
                                NIOServer.breakConnection(imsPass[i].split("=")[0]);
                            }//for
                            os.write(ServiceMessage.getOKResponse().serialize()); 
                            break;
                        }//if tc65
                        // On the ATM path, the settings text is parsed by ATMCommand separately
                        // for each imei, so each device gets its own RemoteSettingsATM. Each imei
                        // is otherwise handled as on the TC65 path.
                        try {
                            for(int i = 0; i < imsPass.length; i++){
                                RemoteSettingsATM.attempts.put(imsPass[i].split("=")[0], 0);
                                RemoteSettingsATM.servicePass.put(imsPass[i].split("=")[0], imsPass[i].split("=")[1]);
                                WorkerThread.atmSettings.put(imsPass[i].split("=")[0], new RemoteSettingsATM(ATMCommand.getCommandsFromString(ddata[2])));
                                NIOServer.breakConnection(imsPass[i].split("=")[0]);
                            }//for
                            os.write(ServiceMessage.getOKResponse().serialize());
                            break;
                        }catch (IOException e) {
                            // Only a format error from ATMCommand is answered, with an
                            // error-file-format reply, and the session goes on. Any other
                            // IOException is rethrown to the outer catch, which closes the
                            // session.
                            if (!e.getMessage().contains("ATMCommand: wrong format"))
                                throw e;
                            os.write(ServiceMessage.getErrorFileFormatResponse().serialize());                            
                            break;
                        }                       
                    case FIRMWAREUPDATE:
                        this.needUpdReport = true;
                        // The data holds the imei list in its first getLength() - 4 bytes and the
                        // firmware from offset getLength() to the end. For example, 1000 data
                        // bytes with getLength() 60 give a 56-byte list, skip bytes 56 to 59, and
                        // give 940 firmware bytes.
                        byte[] start = new byte[sm.getLength() - 4];
                        System.arraycopy(sm.getData(), 0, start, 0, start.length);
                        String imeis = new String(start);
                        os.write(ServiceMessage.getOKResponse().serialize());
                        // service passwords are stripped from the logged list
                        NIOServer.out("imeis in firmware update: " + imeis.replaceAll("=[^;]*", ""));
                        String[] ims = imeis.split(";", 0);                    
                        //-- get firmware bin
                        int binLength = sm.getData().length - sm.getLength();
                        byte[] firmware = new byte[binLength];
                        System.arraycopy(sm.getData(), sm.getLength(), firmware, 0, binLength);
                        // The message reference is dropped once its bytes are copied. One
                        // FirmUpdate built from the paged firmware is shared by all target
                        // devices.
                        sm = null;
                        FirmUpdate fu = new FirmUpdate(FirmUpdate.cutToPages(firmware));
                        for(int i = 0; i < ims.length; i++){
                            // For each "imei=pass" entry, the attempts are set to ATTEMPTSUNKNOWN,
                            // the password is stored, the update is registered in WorkerThread,
                            // and the current connection is broken.
                            FirmUpdate.attempts.put(ims[i].split("=")[0], ATTEMPTSUNKNOWN);
                            FirmUpdate.servicePass.put(ims[i].split("=")[0], ims[i].split("=")[1]);
                            WorkerThread.updateFirmware.put(ims[i].split("=")[0], fu);
                            NIOServer.breakConnection(ims[i].split("=")[0]);
                        }//clear all previous instances of updating and update
                        break;
                    case GETDEVICEADDRESS: 
                        // Addresses are joined with "%%%" and sent as raw bytes. A null list gives
                        // a no-data reply.
                        ArrayList<String> ar = ParseFiles.getDeviceAddress();
                        if(ar == null){
                            os.write(ServiceMessage.getNoDataResponse().serialize());
                            break;
                        }//if
                        String s = ar.get(0);
                        for(int i = 1; i < ar.size(); i++){
                            s += "%%%" + ar.get(i);
                        }//for
                        os.write(s.getBytes());
                    break;
                    case GETDELSET: 
                        // Both a null and an empty list of delivery settings give a no-data reply.
                        LinkedList<String> res = ParseFiles.getDeliverySettings();
                        if(res == null || res.isEmpty()){
                            os.write(ServiceMessage.getNoDataResponse().serialize());
                            break;
                        }//if
                        os.write(ServiceMessage.getDelSet(res).serialize());
                    break;
                    case SETDELSET: 
                        // The ";"-separated settings are acknowledged first, then saved through
                        // ParseFiles and applied to ModemThread, in that order.
                        String[] set = new String(sm.getData()).split(";");
                        os.write(ServiceMessage.getOKResponse().serialize());
                        LinkedList<String> resset = new LinkedList<>();
                        resset.addAll(Arrays.asList(set));
                        ParseFiles.setDeliverySettings(resset);
                        ModemThread.setDeliverySettings(resset);
                    break;
                    case GETSMSPROGRESS:
                        // Reports the number of devices that ModemThread still has left for the
                        // current SMS job.
                        os.write(ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft()).serialize());
                    break;
                    case RAWSMSREPORT:
                        // The shared raw SMS map is written and then cleared, so each entry is
                        // delivered to one RAWSMSREPORT request.
                        writeRawSMSReport(ModemThread.rawSmsReport, os);  
                        ModemThread.rawSmsReport.clear();
                    break;
                    default:
                        break;                   
                }//switch
            }//while
        }catch(IOException e){
            // A socket failure is only logged, since nothing more can be sent; then the session
            // closes.
            e.printStackTrace();
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            close();
        }catch(SQLException | ClassNotFoundException e){
            // Database and class errors are logged, and the client is sent a reject before the
            // session closes. Failing to send that reject is only printed.
            e.printStackTrace();
            NIOServer.log(Level.WARNING, "{0}", new Object[]{Ex.stack(e)});
            try {
                os.write(ServiceMessage.getRejectResponse().serialize());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            close();
        }catch(Exception e){
            e.printStackTrace();
           // Any other exception, such as a parse error on a malformed request, is printed and
           // ends the session without a reply.
           close();
        }
    }//run

    /**
     * Writes one UTF-8 line per map entry as "date;key;;res".
     */
    public static void writeRawSMSReport(HashMap<String, ModemThread.DateRes> map, OutputStream os) throws IOException{
            for (Map.Entry<String, ModemThread.DateRes> entry : map.entrySet()) {
                os.write((entry.getValue().date+";"+entry.getKey()+";;"+entry.getValue().res+"\n").getBytes("UTF-8"));
            }
    }
    /**
     * Читает byte[] из this в удобном для десериализации формате.
     * @return
     * @throws IOException 
     */
    private byte[] readMessage()  throws IOException{
        // Collects chunks as they arrive. Waiting resets to a full timeout each time cutShort
        // finds the collected bytes to be the start of a message.
        LinkedList<byte[]>  temp = new LinkedList<byte[]>();
        // Polls every 500 ms up to seconds * 2 times while no bytes are available. Once data
        // arrives, it reads until the stream is quiet.
        for(int i = 0; i < seconds * 2; i++){
            if(is.available() < 1){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {} 
                continue;
            }
            //data exists
            while(is.available() > 0){
                // Each chunk is sized to what is available right then. The 30 ms pause lets the
                // rest of a burst arrive before the inner loop checks again.
                byte buf[] = new byte[is.available()];
                is.read(buf);
                temp.add(buf);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ex) {} 
            }//while
            // Stops reading once the bytes form a whole message, or bytes that fail for any reason
            // other than end of data.
            if(!cutShort(temp))
                break;
            i = 0;//a message cut by a longer pause waits for the rest as for a new one
        }//for
        // A timeout with nothing received closes the session here and returns null.
        if(temp.isEmpty()){
            close();
            return null;
        }
        // Concatenates the chunks in arrival order into one array of the exact total length.
        int count = 0;
        for(int i = 0; i < temp.size(); i++)
            count += temp.get(i).length;
        byte[] buf = new byte[count];
        int copied = 0;
        for(int i = 0; i < temp.size(); i++){
            System.arraycopy(temp.get(i), 0, buf, copied, temp.get(i).length);
            copied += temp.get(i).length;
        }//for
        return buf;
    }
    
    /**
     * True while the bytes read so far are the start of a serialized message, not the whole of it.
     */
    private static boolean cutShort(LinkedList<byte[]> temp) {
        // Joins every chunk read so far and tries to deserialize the result, so it needs the whole
        // byte sequence and not just the last chunk.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for(byte[] part : temp)
            b.write(part, 0, part.length);
        try {
            ServiceMessage.Deserialize(b.toByteArray());
        } catch (EOFException e) {
            // An EOFException from Deserialize means the data ended too soon, so more bytes are
            // expected.
            return true;
        } catch (IOException | ClassNotFoundException e) {}
        // A successful parse, or any other I/O or class error, counts as complete, and the caller
        // stops reading and passes the bytes on.
        return false;
    }

    /**
    * Закрывает this, все потоки, сокет
    * Удаляет this из списка сервис-потоков
     */
    void close(){
        // Each close has its own try so that one failure does not leave the other stream or the
        // socket open.
        try{
            is.close();
        }catch(IOException ex){
            ex.printStackTrace();
        }
        try{
            os.close();
        }catch(IOException ex){
            ex.printStackTrace();
        }
        try{
            socket.close();
        }catch(IOException ex){
            ex.printStackTrace();
        }
        // Deregistration happens last, whether or not the closes succeeded.
        ServiceThread.singleThreads.remove(this);
    }//close
    
}//SingleService
