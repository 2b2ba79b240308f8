/*
 * Bridges HID devices with vendor id 0x15CD to the application through blocking loops chosen by
 * product id. For product 0x21, sendInitialise exchanges 64-byte packets with the gage, proxies
 * its HTTP requests over a socket, relays desktop-proxy messages and sends calibration or template
 * text in 61-byte chunks paced by ACKs. For product 0x99, pcMainLoop runs whatever operation
 * pcSendData or pcGetReadings put in the shared pcProbe state: a bootloader firmware flash or a
 * readings download. The idle loop and the gage loop poll importCheck, which turns readings from a
 * product 0x01-0x03 device into batch files, while the listener callbacks swap the device handles
 * those loops read.
 */
package com.taltevik.pdm;

import com.taltevik.posisoft.connectedDevices;
import com.taltevik.posisoft.main;
import com.taltevik.posisoft.threadHIDCheckUpdate;
import com.taltevik.posisoft.threadPDM;
import com.taltevik.posisoft.utilOldAT;
import com.taltevik.posisoft.utilPC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

public class pdm implements HidServicesListener {

    /**
     * Shared state for the product 0x99 session; it is static, so the listener callbacks, the
     * static bootloader helpers and pcMainLoop all work on the same instance.
     */
    public static pcProbe pc = new pcProbe();

    /**
     * Every HID report here is 64 bytes: a 3-byte header (type, payload length, sequence) followed
     * by up to 61 payload bytes.
     */
    static final int PACKET_LENGTH = 64;

    /**
     * Obtained in executeExample before any lookup; getBatch, pcMainLoop and the attach callback
     * all find devices through it.
     */
    HidServices hidServices;

    // Defines what type of packet we're sending
    final byte Posi_HttpConn = 0x01;
    final byte Posi_HttpData = 0x02;
    final byte Posi_HttpClose = 0x03;

    /**
     * The In/Out groups form the desktop proxy channel: packets 0x16-0x18 are sent to the gage,
     * and incoming 0x14 and 0x17 data packets both feed the same response buffer in
     * sendInitialise.
     */
    final byte Posi_PosisoftDesktopInConn = 0x13;
    final byte Posi_PosisoftDesktopInData = 0x14;
    final byte Posi_PosisoftDesktopInClose = 0x15;

    final byte Posi_PosisoftDesktopOutConn = 0x16;
    final byte Posi_PosisoftDesktopOutData = 0x17;
    final byte Posi_PosisoftDesktopOutClose = 0x18;

    /**
     * Calibration download arrives as 0x1D data packets, each acknowledged, and ends with 0x1E;
     * calibration upload (0x1F-0x21) and template upload (0x22-0x24) are sent in the same start,
     * data, stop pattern.
     */
    final byte Posi_CalDownloadStart = 0x1C;
    final byte Posi_CalDownloadData = 0x1D;
    final byte Posi_CalDownloadStop = 0x1E;

    final byte Posi_CalUploadStart = 0x1F;
    final byte Posi_CalUploadData = 0x20;
    final byte Posi_CalUploadStop = 0x21;

    final byte Posi_TemplateUploadStart = 0x22;
    final byte Posi_TemplateUploadData = 0x23;
    final byte Posi_TemplateUploadStop = 0x24;

    /**
     * Used both ways as the type byte; an incoming ACK is what allows the next upload chunk or
     * server-response packet to go out.
     */
    final byte Posi_PacketAck = (byte) 0xFF;

    /**
     * These are byte offsets into a packet, not values: type at 0, payload length at 1, sequence
     * at 2, payload from 3. ReportType and PacketType both point at byte 0.
     */
    int ReportType = 0;
    int PacketType = 0;
    int PacketPayloadLength = 1;
    int SeqNumber = 2;
    int PayloadStart = 3;

    /**
     * Used by the readings download in pcMainLoop; getBatch declares locals with the same names,
     * so it does not touch these.
     */
    int bytesPerReading = 0;
    int totalReadingCount = 0;

    int CommandType = 3;

    /**
     * Bootloader packets for product 0x99 carry type 0x22, a length at byte 1 and the command at
     * byte 3. The values 0x22 and 0x23 match the template upload types, but these packets are only
     * written to pc.device.
     */
    static final byte Posi_BootloaderCmd = 0x22;
    static final byte Posi_BootloaderData = 0x23;
    static final byte BOOTLOADER_ENTER = 0x01;
    static final byte BOOTLOADER_EXIT = 0x02;
    static final byte BOOTLOADER_FW_REV = 0x03;
    static final byte BOOTLOADER_INFO = 0x04;
    static final byte BOOTLOADER_READ = 0x05;
    static final byte BOOTLOADER_WRITE = 0x06;
    static final byte BOOTLOADER_ERASE = 0x07;

    /**
     * A bootloader reply counts as an ACK when byte 3 is 0xff; see pcWaitForAck.
     */
    static final int BOOTLOADER_NACK = 0xfe;
    static final int BOOTLOADER_ACK = 0xff;

    /**
     * Set by pcSendCommand, pcEraseData and pcDownload to the command most recently written to the
     * bootloader device.
     */
    static byte LAST_COMMAND = 0;

    /**
     * Index of the first packet byte inside outgoing buffers, which are allocated PACKET_LENGTH +
     * sendOffset long; with 0 the type byte lands at index 0.
     */
    static int sendOffset = 0;

    /**
     * Handle for the product 0x21 gage. Attach callbacks replace it, and detach, failure or a -1
     * read set it to null, which ends the sendInitialise loop.
     */
    HidDevice positector;

    // Web socket object
    static Socket webSocket = null;

    /**
     * debug gates most console tracing; verboseDebug additionally dumps every bootloader packet
     * written or read.
     */
    static boolean debug = false;
    static boolean verboseDebug = false;
    /**
     * Request text of the latest HTTP connect from the gage; it is checked on close for the
     * batch_loader marker.
     */
    static String currentURL;

    /**
     * -1 while no gage is attached or no count is known; otherwise the count parsed from the
     * gage's update_gage reply. 0 - 1 is simply -1.
     */
    public static AtomicInteger posiTectorUpdateCount = new AtomicInteger(0 - 1);
    /**
     * Set from outside to ask the idle branch of sendInitialise to open proxy request 2; that
     * branch clears it and raises the in-process flag, so each trigger is acted on once.
     */
    public static AtomicBoolean triggerPosiTectorUpdate = new AtomicBoolean(false);
    public static AtomicBoolean inProcessPosiTectorUpdate = new AtomicBoolean(false);

    /**
     * Pounds per square inch to megapascals; 1000 psi times this is about 6.895 MPa.
     */
    double PSI_TO_MPA = 0.006894759833812714;

    /**
     * Runs on the caller's thread until threadPDM.killSwitch is set. Devices already attached are
     * handled first, and their sessions run inline: a 0x99 device blocks here in pcMainLoop and a
     * 0x21 gage blocks in sendInitialise before the listener is added and the idle import loop
     * starts.
     */
    public void executeExample() {
        try {
            //Get HID services
            hidServices = HidManager.getHidServices();

            // Register the devices that are already attached
            for (HidDevice d : hidServices.getAttachedHidDevices()) {
                // Only vendor 0x15CD is handled; product 0x21 is skipped in this pass because
                // sendInitialise registers it with its flag set to true.
                if (d.getVendorId() == 0x15CD) {
                    if (d.getProductId() != 0x21) {
                        connectedDevices.addHIDDevice(d.getSerialNumber(), d.getProductId(), false);
                        if (d.getProductId() == 0x99) {
                            pc.device = d;
                            // Blocks until the pcMainLoop session returns, so devices later in
                            // this list wait for it.
                            System.out.println("return:" + pcMainLoop(d.getSerialNumber()));
                        }
                    }
                }
            }

            //Find our device
            positector = hidServices.getHidDevice(0x15CD, 0x21, null);

            // getHidDevice with a null serial picks a 0x21 gage by ids alone; if none is present,
            // a later hidDeviceAttached starts the session instead.
            if (positector != null) {
                sendInitialise();
            } else {
                if (debug)
                    System.out.println(System.nanoTime() + ":PDM: No PosiTector Connected");
            }

            // Add the listener
            hidServices.addHidServicesListener(this);

            // Idle loop: a 10 ms poll of importCheck keeps batch imports serviced while no gage
            // session is running.
            while (!threadPDM.killSwitch.get()) {
                importCheck();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Shutdown order: close the gage handle and the web socket, reset the update count to
            // its no-gage value, then shut down HID services.
            if (debug)
                System.out.println(System.nanoTime() + ":PDM: Killed");
            if (positector != null && positector.isOpen())
                positector.close();
            if (webSocket != null && !webSocket.isClosed())
                try {
                    webSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            posiTectorUpdateCount.set(-1);
            hidServices.shutdown();

        } catch (Exception e) {
            // An exception thrown inside this try before the kill switch skips the cleanup steps
            // above.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override

    public void hidDeviceAttached(HidServicesEvent event) {
        // Runs on the HID services callback thread; the 0x21 branch and a first-time 0x99 attach
        // start their session loops inline on that thread and block it until they return.
        if (event.getHidDevice().getVendorId() == 0x15CD) {
            if (event.getHidDevice().getProductId() == 0x21) {
                if (debug)
                    System.out.println(System.nanoTime() + ":PDM: PosiTector Connected: " + event);
                // Re-fetches the gage by ids rather than using the event's device, then blocks in
                // sendInitialise until the gage goes away.
                positector = hidServices.getHidDevice(0x15CD, 0x21, null);
                if (positector != null) {
                    sendInitialise();
                }
            }
            else if (event.getHidDevice().getProductId() == 0x99)
            { 	
                HidDevice d = event.getHidDevice();
                // An attach while loopRunning is true is treated as the device coming back after
                // BOOTLOADER_ENTER. The serial, trimmed and parsed as an int, must equal
                // waitingOnPC; for example serial " 1234" parses to 1234, and if waitingOnPC holds
                // 1234 the new handle is adopted and waitingOnPC returns to -1, ending the wait in
                // pcMainLoop. A serial that is not an integer throws NumberFormatException.
                if (pc.loopRunning) {
                    log("A PC was connected.");
                    pc.connected = true;
                    if(pc.waitingOnPC.get() == Integer.valueOf(d.getSerialNumber().trim()).intValue())
                    {
                        pc.device = event.getHidDevice();
                        pc.waitingOnPC.set(-1);
                    }
                    else
                    {
                        System.out.println("DEVICE WRONG S/N :" + d.getVendorId() + ":" + d.getProductId() + ":" + d.getSerialNumber() + ":" + pc.waitingOnPC.get());
                    }
                } else {
                	// No loop running yet: register the device and run pcMainLoop on this callback
                	// thread until it returns.
                	connectedDevices.addHIDDevice(event.getHidDevice().getSerialNumber(),event.getHidDevice().getProductId(), false);
                    pc.device = event.getHidDevice();
                    System.out.println("return:" + pcMainLoop(d.getSerialNumber()));
                }
            }
            else {
                // Any other vendor 0x15CD product is only registered; getBatch later opens it by
                // product id and serial.
                connectedDevices.addHIDDevice(event.getHidDevice().getSerialNumber(),event.getHidDevice().getProductId(), false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */

    @Override

    public void hidDeviceDetached(HidServicesEvent event) {
        if (event.getHidDevice().getVendorId() == 0x15CD) {
            if (event.getHidDevice().getProductId() == 0x21) {
                // Detaching the gage resets the update count to -1 and nulls the shared handle,
                // which is the exit condition of the sendInitialise loop.
                posiTectorUpdateCount.set(-1);
                positector.close();
                positector = null;
                if (debug)
                    System.out.println(System.nanoTime() + ":PDM: Device disconnected");
            }else if (event.getHidDevice().getProductId() == 0x99) {
            	// pc.device becomes null here; during bootloader entry pcMainLoop polls
            	// getHidDevice every second until a fresh handle appears.
            	connectedDevices.removeHIDDevice(event.getHidDevice().getSerialNumber(), event.getHidDevice().getProductId());
                log("Connected PC was disconnected");
                // With connected false, the open retries in pcMainLoop stop after the current
                // attempt.
                pc.connected = false;
                pc.device.close();
                pc.device = null;
            } 
            else {
                if (debug)
                    System.out.println(System.nanoTime() + ":PDM: PosiTest Device disconnected");
        		connectedDevices.removeHIDDevice(event.getHidDevice().getSerialNumber(),event.getHidDevice().getProductId());
                event.getHidDevice().close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hidFailure(HidServicesEvent event) {
        // For the gage the shared handle is closed and cleared; for any other device only the
        // event's handle is closed.
        if (event.getHidDevice().getVendorId() == 0x15CD && event.getHidDevice().getProductId() == 0x21) {
            positector.close();
            positector = null;
        } else {
            event.getHidDevice().close();
        }
    }

    /**
     * Session loop for the 0x21 gage, returning when killSwitch is set or the handle is closed or
     * null. Each pass reads one packet without blocking: -1 disconnects, 0 means idle and may
     * start one queued job, and any other count dispatches on the type byte. After that, at most
     * one outgoing data packet is sent, and only once an ACK has set sendNext.
     */
    private void sendInitialise() {
        InputStream webInputStream = null;
        byte[] data;
        // Reused for every outgoing upload chunk and server-response packet instead of allocating
        // one per send.
        byte[] dataSend = new byte[PACKET_LENGTH + sendOffset];

        // Non-blocking, so read returns 0 when no report is waiting and the loop can go on to poll
        // the job flags.
        positector.setNonBlocking(true);

        if (debug)
            System.out.println("Manufacturer:" + positector.getManufacturer());

        // Registered with the flag true, where other products are registered with false.
        connectedDevices.addHIDDevice(positector.getSerialNumber(), positector.getProductId(), true);
        // sendNext is raised by an incoming ACK and after a handled HTTP connect or data packet,
        // and lowered after each outgoing data packet, so at most one unacknowledged chunk is
        // outstanding.
        boolean sendNext = false;

        StringBuffer userGageDownloadBuffer = new StringBuffer();
        StringBuffer userGageUploadBuffer = new StringBuffer();
        boolean userGageUploading = false;
        // requestConnection stays true until the first update check is sent or any proxy data
        // arrives; a BUSY reply from the gage sets it true again.
        boolean requestConnection = true;

        StringBuffer templateUploadBuffer = new StringBuffer();
        boolean templateUploading = false;

        // Data from HID waiting to send to the socket
        String socketStringBuffer = "";

        // The first update check waits 10 s after the session starts; an HTTP close moves this
        // deadline to 100 ms ahead and a BUSY reply to 1000 ms ahead.
        long connectAt = System.currentTimeMillis() + 10000;
        // Both flags start false for each session, so a trigger set before the gage attached is
        // dropped.
        triggerPosiTectorUpdate.set(false);
        inProcessPosiTectorUpdate.set(false);
        try {
            while (!threadPDM.killSwitch.get() && positector != null && positector.isOpen()) {
                importCheck();

                // Prepare to read a single USB packet.
                data = new byte[PACKET_LENGTH];
                for (int i = 0; i < data.length; i++) {
                    data[i] = 0;
                }

                // The handle can be nulled by hidDeviceDetached on another thread between the loop
                // test and this point.
                if (positector == null)
                    return;

                // Read the packet from the device
                int val = positector.read(data);
                int nRead = -1;

                switch (val) {
                    // A read of -1 deregisters, closes and nulls the gage, which ends the loop at
                    // the next test.
                    case -1:
                        if (debug)
                            System.err.println(System.nanoTime() + ":PDM: Disconnect");
                        connectedDevices.removeHIDDevice(positector.getSerialNumber(), positector.getProductId());
                        positector.close();
                        positector = null;
                        break;
                    case 0:
                        // While a proxied HTTP socket is open, no new job starts; only a progress
                        // dot is printed.
                        if (webSocket != null && !webSocket.isClosed()) {
                            System.out.print(".");
                        } else {
                            // check if template wants to upload to gage
                            if (template.UploadRequested.get()) {
                                // Jobs start in priority order, at most one per idle pass:
                                // template upload, calibration download, calibration upload, the
                                // delayed update check, then a triggered update. Each sets its
                                // module's Busy flag and clears the request flag before sending
                                // the start packet.
                                template.Busy.set(true);
                                template.UploadRequested.set(false);
                                templateUploadBuffer.append(template.UploadBuffer);
                                // sendNext is cleared so the first chunk waits for the gage to ACK
                                // the start packet.
                                sendNext = false;
                                templateUploadStart();
                                templateUploading = true;
                                break;
                            }
                            // check if User Gage wants to download from gage
                            if (userGage.DownloadRequested.get()) {
                                userGage.Busy.set(true);
                                userGage.DownloadRequested.set(false);
                                // A new buffer per download, so text from an earlier download is
                                // not mixed into this one.
                                userGageDownloadBuffer = new StringBuffer();
                                userGageDownloadStart();
                                break;
                            }

                            // check if User Gage wants to upload to gage
                            if (userGage.UploadRequested.get()) {
                                userGage.Busy.set(true);
                                userGage.UploadRequested.set(false);
                                userGageUploadBuffer.append(userGage.UploadBuffer);
                                sendNext = false;
                                userGageUploadStart();
                                userGageUploading = true;
                                break;
                            }

                            // Request the update check once the start-up delay has passed
                            if (requestConnection && System.currentTimeMillis() > connectAt) {
                                System.out.println("POSITECTOR UPDATE CHECK REQUESTED");
                                sendCloseHidToSocket();
                                sendConnectHidToSocket(1);
                                requestConnection = false;
                                break;
                            }

                            // Request 2 opens the proxy for an update; while the in-process flag
                            // is true, each incomplete proxy message sends an update_gage request.
                            if (triggerPosiTectorUpdate.get()) {
                                triggerPosiTectorUpdate.set(false);
                                inProcessPosiTectorUpdate.set(true);

                                sendConnectHidToSocket(2);
                            }
                        }
                        break;
                    default:

                        // Posi_PacketAck is 0xFF cast to byte, so it matches the signed -1 that
                        // Java holds for that packet byte.
                        switch (data[PacketType]) {
                            case Posi_PacketAck:
                                if (debug)
                                    System.out.println(System.nanoTime() + ":PDM: ACK recieved.");
                                // An ACK clears the transfer status, releases
                                // template.WaitingForAck and permits the next outgoing packet.
                                connectedDevices.updatePDM(positector.getSerialNumber(), positector.getProductId(), "", false);
                                template.WaitingForAck.set(false);
                                sendNext = true;
                                break;
                            case Posi_HttpConn:
                                connectedDevices.updatePDM(positector.getSerialNumber(), positector.getProductId(), "Transmitting", false);
                                if (debug)
                                    System.out.println(System.nanoTime() + ":PDM: Connection reqested.");
                                // The gage is acknowledged before the socket is opened; if the
                                // connect then fails, the exception is only printed and sendNext
                                // is left as it was.
                                sendAck();
                                // print returned http message
                                if (debug) {
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                }
                                // The payload is raw HTTP request text. split(" ")[1] takes the
                                // second token, the absolute URL of a request line such as GET
                                // <url> HTTP/1.1, and URL.getHost gives the host a socket to port
                                // 80 is opened to. The same payload bytes are then written
                                // unchanged to that socket.
                                byte[] buf = new byte[data[PacketPayloadLength]];
                                System.arraycopy(data, PayloadStart, buf, 0, data[PacketPayloadLength]); // copies the byte array received into buf from a starting point to a given length
                                String url = new String(buf);
                                currentURL = url;

                                if (debug)
                                    System.out.println(url);

                                // get rid of "GET" and "HTTP/?.?"
                                String[] split = url.split(" ");
                                url = split[1];
                                // get the host
                                url = new URL(url).getHost();
                                if (debug)
                                    System.out.println(url);

                                try {
                                    webSocket = new Socket(url, 80);
                                    OutputStream webOutputStream = webSocket.getOutputStream();
                                    webOutputStream.write(buf);
                                    webInputStream = webSocket.getInputStream();
                                    // A type-0x01 packet tells the gage the connection is up; the
                                    // server's reply is forwarded by the block at the end of the
                                    // loop.
                                    sendConnectionStarted();
                                    sendNext = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case Posi_HttpData:
                                connectedDevices.updatePDM(positector.getSerialNumber(), positector.getProductId(), "Transmitting", false);
                                if (debug)
                                    System.out.println(System.nanoTime() + ":PDM: Connection data recieved.");

                                sendAck();

                                if (debug) {
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                }

                                // Later request bytes go straight to the open socket; a connect
                                // packet earlier in the session must have opened webSocket.
                                buf = new byte[data[PacketPayloadLength]];
                                System.arraycopy(data, PayloadStart, buf, 0, data[PacketPayloadLength]);
                                webSocket.getOutputStream().write(buf);

                                sendNext = true;
                                break;
                            case Posi_HttpClose:
                                // Moving the deadline 100 ms out means that, if requestConnection
                                // is still true, the update check follows shortly after the HTTP
                                // exchange ends.
                                connectAt = System.currentTimeMillis() + 100;
                                if (debug)
                                    System.out.println(System.nanoTime() + ":PDM: Connection close requested.");
                                webSocket.close();
                                webInputStream = null;
                                sendAck();
                                connectedDevices.updatePDM(positector.getSerialNumber(), positector.getProductId(), "", true);
                                // A URL containing batch_loader schedules main.autoSyncPDM on a
                                // Timer thread 10 ms later, so this loop carries on without
                                // waiting for it.
                                if (currentURL.contains("batch_loader")) {
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            main.autoSyncPDM();
                                        }
                                    }, 10);	                               
                                }
                                break;
                            case Posi_PosisoftDesktopInData:
                            case Posi_PosisoftDesktopOutData:

                                // Desktop data from either direction is acknowledged, and any
                                // proxy traffic cancels a pending first update check.
                                sendAck();
                                requestConnection = false;

                                if (debug) {
                                    System.out.print("HID app Message [" + val + "][");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                }

                                // Payload text is appended to the buffer; a reply can span several
                                // packets and is handled only once the buffer ends with </resp>.
                                String text = new String(data);
                                socketStringBuffer += text.substring(PayloadStart, PayloadStart + data[PacketPayloadLength]);

                                // to remove any possible <msg> snippets stashed in the buffer
                                if (socketStringBuffer.contains("<msg>") && socketStringBuffer.contains("</msg>")) {
                                    // Removes one <msg>...</msg> span by joining the text before
                                    // <msg> to the text after </msg>, whose 6 characters are
                                    // skipped. Example: "a<msg>x</msg>b" becomes "ab".
                                    socketStringBuffer = socketStringBuffer.substring(0, socketStringBuffer.indexOf("<msg>")) + socketStringBuffer.substring(socketStringBuffer.indexOf("</msg>") + 6);
                                }

                                if (socketStringBuffer.endsWith("</resp>")) {
                                    // The whole reply is copied and the buffer reset before
                                    // parsing, so the next reply starts from an empty buffer.
                                    String rcv = socketStringBuffer + "";
                                    socketStringBuffer = "";
                                    log("Whole Message [" + rcv + "]");

                                    // Only a reply holding both update_gage tags is parsed; any
                                    // other complete reply just closes the proxy link.
                                    if (rcv.contains("<update_gage>") && rcv.contains("</update_gage>")) {
                                        if (rcv.contains("BUSY")) {
                                            requestConnection = true;
                                            if (debug)
                                                System.out.println("Busy received");
                                            // If the gage reports busy, the next update_gage request is made 1000 ms later.
                                            connectAt = System.currentTimeMillis() + 1000;
                                            break;
                                        }

                                        sendCloseHidToSocket();

                                        //<resp><update_gage>10 may be available for download</update_gage></resp>
                                        String message = rcv.substring(rcv.indexOf("<update_gage>") + 13);
                                        message = message.substring(0, message.indexOf(" "));
                                        int numberOfUpdates = Integer.valueOf(message);
                                        if (debug)
                                            System.out.println("UPDATES [" + numberOfUpdates + "]");

                                        pdm.posiTectorUpdateCount.set(numberOfUpdates);
                                        connectedDevices.updatePDMUpdate(positector.getSerialNumber(), positector.getProductId(), true, pdm.posiTectorUpdateCount.get() > 0);
                                    } else {
                                        sendCloseHidToSocket();
                                    }
                                } else {
                                    // Partial reply: during a triggered update, each such packet
                                    // sends an update_gage request through the proxy.
                                    if (inProcessPosiTectorUpdate.get()) {
                                        sendRequestHidProxy("<req>update_gage</req>");
                                    } else {

                                        if (debug)
                                            System.out.println("4{" + socketStringBuffer + "}");
                                    }
                                }

                                break;
                            case Posi_CalDownloadData:
                                // Calibration download packets are always dumped to the console;
                                // each payload is appended as text and acknowledged.
                                System.out.print("< [");
                                for (byte b : data) // prints byte[]
                                    System.out.printf(" %02x", b);
                                System.out.println("]");
                                byte[] buf2 = new byte[data[PacketPayloadLength]];
                                System.arraycopy(data, PayloadStart, buf2, 0, data[PacketPayloadLength]);
                                userGageDownloadBuffer.append(new String(buf2));
                                sendAck();
                                break;
                            case Posi_CalDownloadStop:
                                // End of download: the text from the first <calibration> up to,
                                // but not including, </calibrations> becomes
                                // userGage.DownloadBuffer, and with no <calibration> it is set
                                // empty. Busy is cleared in both cases, and no ACK is sent for the
                                // stop packet.
                                String userGageString = userGageDownloadBuffer.toString();
                                if (userGageString.indexOf("<calibration>") < 0) {
                                    userGage.DownloadBuffer = "";
                                    userGage.Busy.set(false);
                                    break;
                                }
                                userGageString = userGageString.substring(userGageString.indexOf("<calibration>"));
                                userGageString = userGageString.substring(0, userGageString.indexOf("</calibrations>"));
                                userGage.DownloadBuffer = userGageString;
                                userGage.Busy.set(false);
                                break;
                            default:
                                if (debug) {
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                }
                                break;
                        }

                        break;
                }

                // Upload pacing sends one chunk of at most 61 payload bytes per ACK. Example: a
                // 150-character buffer goes out as 61, 61 and 28 bytes; the next ACK then finds it
                // empty, sends the stop packet and clears the uploading and Busy flags.
                if (userGageUploading && sendNext) {
                    int numberOfBytesToSend = PACKET_LENGTH - PayloadStart;

                    if (userGageUploadBuffer.length() < numberOfBytesToSend)
                        numberOfBytesToSend = userGageUploadBuffer.length();

                    if (numberOfBytesToSend == 0) {
                        userGageUploadStop();
                        userGageUploading = false;
                        userGage.Busy.set(false);
                    } else {
                        // The chunk is taken from the front of the buffer and removed before
                        // sending; the length byte holds the character count taken.
                        byte[] bytesToSend = userGageUploadBuffer.substring(0, numberOfBytesToSend).getBytes();
                        userGageUploadBuffer.replace(0, numberOfBytesToSend, "");

                        // Chunk packet: type at sendOffset, length byte, sequence 0, then the
                        // chunk, with the payload bytes after it zeroed.
                        dataSend[sendOffset] = Posi_CalUploadData;
                        dataSend[PacketPayloadLength + sendOffset] = (byte) numberOfBytesToSend;
                        dataSend[SeqNumber + sendOffset] = 0;
                        for (int i = 0; i < bytesToSend.length; i++) {
                            dataSend[sendOffset + PayloadStart + i] = bytesToSend[i];
                        }

                        for (int i = bytesToSend.length; i < dataSend.length - PayloadStart - 1; i++) {
                            dataSend[sendOffset + PayloadStart + i] = 0;
                        }
                        if (debug)
                            System.out.println("Sending:[" + new String(dataSend) + "]");
                        positector.write(dataSend, dataSend.length, (byte) 0);
                    }
                    sendNext = false;
                }

                // Template upload follows the same chunking and ACK pacing, using the template
                // packet types.
                if (templateUploading && sendNext) {
                    int numberOfBytesToSend = PACKET_LENGTH - PayloadStart;

                    if (templateUploadBuffer.length() < numberOfBytesToSend)
                        numberOfBytesToSend = templateUploadBuffer.length();

                    if (numberOfBytesToSend == 0) {
                        templateUploadStop();
                        templateUploading = false;
                        template.Busy.set(false);
                    } else {
                        byte[] bytesToSend = templateUploadBuffer.substring(0, numberOfBytesToSend).getBytes();
                        templateUploadBuffer.replace(0, numberOfBytesToSend, "");

                        dataSend[sendOffset] = Posi_TemplateUploadData;
                        dataSend[PacketPayloadLength + sendOffset] = (byte) numberOfBytesToSend;
                        dataSend[SeqNumber + sendOffset] = 0;
                        for (int i = 0; i < bytesToSend.length; i++) {
                            dataSend[sendOffset + PayloadStart + i] = bytesToSend[i];
                        }

                        for (int i = bytesToSend.length; i < dataSend.length - PayloadStart - 1; i++) {
                            dataSend[sendOffset + PayloadStart + i] = 0;
                        }
                        if (debug)
                            System.out.println("Sending:[" + new String(dataSend) + "]");
                        positector.write(dataSend, dataSend.length, (byte) 0);
                    }

                    sendNext = false;
                }

                // Forward web server response data to the gage
                if (sendNext && webInputStream != null && webInputStream.available() > 0) {
                    connectedDevices.updatePDM(positector.getSerialNumber(), positector.getProductId(), "Transmitting", false);

                    // A read of -1 means the server closed its side; the socket is closed and the
                    // stream dropped so this block stops running.
                    if ((nRead = webInputStream.read(dataSend, PayloadStart + sendOffset, 61)) == -1) {
                        if (debug)
                            System.out.println(System.nanoTime() + ":PDM: Webserver closed connection.");
                        webSocket.close();
                        webInputStream = null;
                    }

                    if (debug)
                        System.out.println(System.nanoTime() + ":PDM: Sending Server Response Data.");
                    dataSend[0] = 0;
                    dataSend[PacketType + sendOffset] = Posi_HttpData;
                    // The length byte carries nRead, the count actually read, which can be less
                    // than 61.
                    dataSend[PacketPayloadLength + sendOffset] = (byte) nRead;
                    dataSend[SeqNumber + sendOffset] = 0;
                    positector.write(dataSend, dataSend.length, (byte) 0);
                    sendNext = false;
                }

                // A 1 ms pause per pass keeps the non-blocking poll from spinning at full speed.
                Thread.sleep(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the desktop proxy link with type 0x16, bytes 3-5 set to 01 00 00 and the request
     * number at byte 6; this class sends 1 for the update check and 2 for a triggered update.
     */
    void sendConnectHidToSocket(int request) {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Connecting Hid Proxy to Socket Server.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_PosisoftDesktopOutConn;
        message[sendOffset + 3] = 0x01;
        message[sendOffset + 4] = 0x00;
        message[sendOffset + 5] = 0x00;
        message[sendOffset + 6] = (byte) request;
        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Sends a text request over the proxy link as one type-0x17 packet; each char is cast to its
     * low byte and the length byte holds the character count, so the request has to fit in the 61
     * payload bytes.
     */
    void sendRequestHidProxy(String request) {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Sending a request to HID proxy [" + request + "].");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_PosisoftDesktopOutData;
        // number of ASCII characters to send
        message[sendOffset + PacketPayloadLength] = (byte) request.length();
        for (int i = 0; i < request.length(); i++) {
            message[PayloadStart + i] = (byte) request.charAt(i);
        }

        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Closes the proxy link with a bare type-0x18 packet.
     */
    void sendCloseHidToSocket() {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Closing Hid Proxy to Socket Server connection.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_PosisoftDesktopOutClose;

        positector.write(message, message.length, (byte) 0);
    }

    /**
     * A bare 0xFF packet, sent after each connect, data, close, calibration-data and desktop-data
     * packet that sendInitialise handles.
     */
    void sendAck() {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Sending ACK.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_PacketAck;
        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Type 0x03 is the same value as Posi_HttpClose.
     */
    void sendDone() {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Sending Transfer Done.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = (byte) 0x03;
        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Type 0x01 is the same value as Posi_HttpConn; sendInitialise sends it once the socket to the
     * server is open.
     */
    void sendConnectionStarted() {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Sending Transfer Started.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = (byte) 0x01;
        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Polled by the idle loop and on each gage-session pass. The result path, or null on failure,
     * is stored before importNow is cleared, so once the flag reads false the result is already in
     * place.
     */
    private void importCheck() {
        if (utilOldAT.importNow.get()) {
            utilOldAT.importURL = getBatch(utilOldAT.importSN, utilOldAT.importType, utilOldAT.importUnits);
            utilOldAT.importNow.set(false);
        }
    }

    /**
     * Reads one batch from a product 0x01, 0x02 or 0x03 device with the given serial and writes it
     * as a folder under a new temp directory: header.txt, one annotation.N.xml per reading and
     * readings.txt. Returns the folder path once the last reading is written, or null if the
     * device is missing, has another product id, disconnects first or an exception occurs; it
     * blocks until one of these happens.
     */
    private String getBatch(String snInput, int typeInput, int unitsInput) {
        String ret = null;

        // Find our device
        HidDevice hidDevice = hidServices.getHidDevice(0x15CD, typeInput, snInput);

        if (hidDevice == null) {
            if (debug)
                System.out.println(System.nanoTime() + ":AT:" + "Failed to connect [" + snInput + "][" + typeInput + "][" + unitsInput + "]");
            return ret;
        }
        if (debug)
            System.out.println(System.nanoTime() + ":AT:" + "Connected");

        if (debug)
            System.out.println("Manufacturer:" + hidDevice.getManufacturer());
        if (debug)
            System.out.println("SN:" + hidDevice.getSerialNumber());
        if (debug)
            System.out.println("Product:" + hidDevice.getProductId());

        hidDevice.setNonBlocking(true);

        // Locals that shadow the fields of the same names used by pcMainLoop.
        int bytesPerReading = 0;
        int totalReadingCount = 0;

        // The serial must be an integer after trimming; it goes into the folder name and the
        // header.
        int sn = Integer.valueOf(hidDevice.getSerialNumber().trim());
        String type = "";
        String units = "psi";
        int decimals = 1;

        // The product id picks type name, unit and decimals: 0x01 and 0x02 use psi with 1 decimal
        // when unitsInput is 0, otherwise MPa with 2; 0x03 uses Pa with none. Any other id returns
        // null before any file is created.
        switch (hidDevice.getProductId()) {
            case 0x01:
                type = "AT-M";
                units = unitsInput == 0 ? "psi" : "MPa";
                decimals = unitsInput == 0 ? 1 : 2;
                break;
            case 0x02:
                type = "AT-A";
                units = unitsInput == 0 ? "psi" : "MPa";
                decimals = unitsInput == 0 ? 1 : 2;
                break;
            case 0x03:
                type = "AIR";
                units = "Pa";
                decimals = 0;
                break;
            default:
                return null;
        }

        try {
            Path tempDirectory = Files.createTempDirectory(null);

            System.out.println(tempDirectory);

            // Create directory with the name of the batch, encodes SN and timestamp into name
            Date now = new Date();
            // Folder name is B00001_, then the serial zero-padded to 7 digits, then the
            // yyyyMMdd_HHmmss time; serial 1234 gives B00001_0001234_ followed by the time.
            Path batchDirectory = Files.createDirectories(Paths.get(tempDirectory.toAbsolutePath() + File.separator + String.format("B00001_%07d_%s", sn, new SimpleDateFormat("yyyyMMdd_HHmmss").format(now))));

            System.out.println(batchDirectory);

            // Write the batch header
            Path header = Files.createFile(Paths.get(batchDirectory.toAbsolutePath() + File.separator + "header.txt"));
            BufferedWriter out = new BufferedWriter(new FileWriter(header.toFile()));

            // The header fixes one value per reading labelled Pressure with the chosen type and
            // unit, and leaves batch_defn empty.
            out.write(String.format("version:4\nbatch_name:B1\ntimestamp:%s\ngageSN:%d\nprobeType:%s\nvalues_per_reading:1\nunits:%s\nlabel:Pressure\nbatch_defn:",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now), sn, type, units));

            out.close();

            StringBuffer readingsTxt = new StringBuffer();
            readingsTxt.append("set_no,index,timestamp,Pressure\n");
            //Send the command to the gage to start sending readings
            sendRequestReadings(hidDevice);

            // Loop until the device is disconnected, or we no longer want to wait for data
            while (hidDevice != null && hidDevice.isOpen()) {
                // Prepare to read a single USB packet.
                byte[] data = new byte[PACKET_LENGTH];

                // waiting for data...
                int val = hidDevice.read(data);

                // -1 closes and nulls the handle, ending the loop with no result; 0 polls again
                // straight away with no pause.
                switch (val) {
                    case -1:
                        if (debug)
                            System.err.println(System.nanoTime() + ":PDM: Disconnect");
                        hidDevice.close();
                        hidDevice = null;
                        break;
                    case 0:
                        break;
                    default:
                        switch (data[PacketType]) {
                            case (byte) 0x01:
                                if (debug) {
                                    System.out.println(System.nanoTime() + ":PDM: Data in.");
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                    System.out.println("packet #:" + data[1]);
                                }
                                // initial handshake from pdm not actual readings
                                if (data[1] == 0) {
                                    // Handshake packet (packet number 0): byte 2 is the total
                                    // reading count and byte 3 the bytes per reading, both read
                                    // unsigned; continue goes on to the next read of the while
                                    // loop.
                                    bytesPerReading = (int) data[3] & 0xff; // byte unsigned value to int
                                    totalReadingCount = (int) data[2] & 0xff;

                                    if (debug)
                                        System.out.println("bytes per reading:[" + bytesPerReading + "] total reading count:[" + totalReadingCount + "]");

                                    continue;
                                }

                                // data in
                                int startIndex = (int) data[2] & 0xff;
                                // Data packet: byte 2 is the first reading index and byte 3 the
                                // number of readings, both unsigned, with readings packed from
                                // byte 4 at bytesPerReading spacing.
                                int readingCount = (int) data[3] & 0xff;

                                // data has indices and dolly size first and AT-A readings
                                int dataIndex = 4;

                                for (int readingIndex = startIndex; readingIndex < startIndex + readingCount; readingIndex++) {
                                    // Each reading holds little-endian 16-bit pressure, rate and
                                    // duration at offsets 0, 2 and 4 and a dolly byte at 6. The
                                    // low byte is masked but the high byte is not, so values are
                                    // signed: bytes 0xD0 0x07 give 2000, and 0x38 0xFF give -200.
                                    int dollySize = (int) data[dataIndex + 6] & 0xff;
                                    int pressure = (data[dataIndex + 1] << 8) + ((int) data[dataIndex] & 0xff);
                                    int rate = (data[dataIndex + 3] << 8) + ((int) data[dataIndex + 2] & 0xff);
                                    int duration = (data[dataIndex + 5] << 8) + ((int) data[dataIndex + 4] & 0xff);

                                    if (debug)
                                        System.out.println("readingIndex:[" + readingIndex + "] startIndex:[" + startIndex + "] readingCount:[" + readingCount + "] dollySize:[" + dollySize + "] pressure:[" + pressure + "] rate:[" + rate + "] duration:[" + duration + "]");

                                    // write annotation file for each reading - index + 1 because starts at 0
                                    header = Files.createFile(Paths.get(batchDirectory.toAbsolutePath() + File.separator + "annotation." + (readingIndex + 1) + ".xml"));
                                    out = new BufferedWriter(new FileWriter(header.toFile()));

                                    // For product 0x03 the dolly byte indexes the limits table, so
                                    // 0 gives 100 and 8 gives 900, and byte 7 prints Fail for 0
                                    // and Pass otherwise. Passed as the size to convert, a dolly
                                    // byte of 0 to 8 matches no case, so rate and duration are
                                    // written unscaled.
                                    if (hidDevice.getProductId() == 0x03) {
                                        int[] limits = new int[]{100, 200, 300, 400, 500, 600, 700, 800, 900};
                                        int limit = limits[data[dataIndex + 6]];
                                        int status = data[dataIndex + 7];
                                        out.write(String.format(Locale.US, "<location><attr>Rate %d " + units + "/sec, Dur. %d sec, Limit %d " + units + ", Status: %s.</attr></location>", (int) convert(rate, dollySize, false), (int) convert(duration, dollySize, false), limit, status == 0 ? "Fail" : "Pass"));
                                    } else {
                                        // Other products: rate is scaled for the dolly and unit
                                        // then divided by 10, duration is divided by 100, and the
                                        // dolly is printed as mm. Example: duration 1234 prints
                                        // 12.34 sec.
                                        out.write(String.format(Locale.US, "<location><attr>Rate %.1f " + units + "/sec, Dur. %.2f sec, Dolly %.0f mm.</attr></location>", convert(rate, dollySize, unitsInput == 1) / 10f, duration / 100f, (float) dollySize));
                                    }

                                    out.close();

                                    // write each reading into the string buffer
                                    readingsTxt.append(String.format(Locale.US, "1,%d,,%." + decimals + "f\n", readingIndex + 1, convert(pressure, dollySize, unitsInput == 1)));

                                    // write readings.txt if done
                                    if (readingIndex == totalReadingCount - 1) {
                                        // Reaching the last index from the handshake count writes
                                        // readings.txt, sets the result path and closes the
                                        // device, which ends the outer while loop after this
                                        // packet.
                                        header = Files.createFile(Paths.get(batchDirectory.toAbsolutePath() + File.separator + "readings.txt"));
                                        out = new BufferedWriter(new FileWriter(header.toFile()));
                                        out.write(readingsTxt.toString());
                                        out.close();
                                        ret = batchDirectory.toString();
                                        hidDevice.close();
                                        hidDevice = null;
                                    }

                                    dataIndex += bytesPerReading;
                                }

                                break;
                            default:
                                if (debug) {
                                    System.out.println("type:" + data[PacketType]);
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Mutable state shared by pcMainLoop, the static bootloader helpers and the attach and detach
     * callbacks. waitingOnPC holds the serial expected to re-attach during bootloader entry and -1
     * otherwise; currentOperation is 0 idle, 1 firmware flash, 2 readings download; the actual
     * fields stay -1 until the first version reply and after the loop exits; sector, page, code
     * and flash come from BOOTLOADER_INFO.
     */
    static public class pcProbe {
        boolean loopRunning = false;
        boolean connected = false;
        AtomicInteger waitingOnPC = new AtomicInteger(-1);
        public AtomicInteger currentOperation = new AtomicInteger(0);
        /**
         * Read and written by the loop; the detach callback closes and nulls it, and the attach
         * callback can replace it.
         */
        HidDevice device;
        /**
         * Firmware image set by pcSendData; its length drives the erase range, the page count and
         * the progress scale.
         */
        byte[] transferData;
        int transferIndex;
        int transferAddress;
        int sector;
        int page;
        int code;
        int flash;
        public int actualMajor = -1;
        public int actualMinor = -1;
        public int actualBuild = -1;
        public int actualHardware = -1;
        int major;
        int minor;
        int build;

    }

    /**
     * Session loop for a product 0x99 device with the given serial. It waits up to about 10 s for
     * pc.device, opens it, reads the version, then runs whichever operation currentOperation holds
     * until the device closes or killSwitch is set. Returns false if the device never appears or
     * cannot be opened, and true after the loop ends.
     */
    private boolean pcMainLoop(String snString) {
        int sn = Integer.valueOf(snString.trim());
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        log("PC Main loop enter");

        System.out.println(System.nanoTime() + ":PC:Connecting");

        // Ten checks one second apart; on the tenth failure the update dialog is disposed and
        // false is returned.
        for (int tries = 0; tries < 10; tries++) {

            if (pc.device != null)
                break;
            System.out.println(System.nanoTime() + ":PC:Failed to connect");
            log("Failed to connect");
            if (tries == 9) {
                pcDisposeDialog();
                return false;
            }

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int attemptO = 0;

        // With the listener removed, attach and detach callbacks for this instance cannot replace
        // or close pc.device while it is being opened.
        hidServices.removeHidServicesListener(this);
        // open() is tried at least once; the 2 s retries, up to 10, only run while pc.connected is
        // true, and in this class that is set only by an attach while loopRunning is true.
        while (!pc.device.open() && attemptO < 10 && !threadPDM.killSwitch.get() && pc.connected) {
            System.out.println("][][][" + attemptO + "][" + pc.device.getLastErrorMessage());
            attemptO++;
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!pc.device.isOpen()) {
            pcDisposeDialog();
            return false;
        }

        // Once loopRunning is set just below, a 0x99 attach is matched against waitingOnPC instead
        // of starting another loop.
        hidServices.addHidServicesListener(this);

        // thread is now looping, push this to a global variable so HidAttached event
        // can use it
        pc.loopRunning = true;

        log(System.nanoTime() + ":PC:Connected");

        pc.device.setNonBlocking(true);

        log("Manufacturer:" + pc.device.getManufacturer());

        log("SN:" + pc.device.getSerialNumber());

        log("Product:" + pc.device.getProductId());

        try {

            byte[] data;

            // Initial version reply: bytes 3-5 give major, minor and build and byte 6 the
            // hardware, all unsigned. The actual fields keep what was reported, while major, minor
            // and build are rewritten later during flashing.
            pcSendCommand(BOOTLOADER_FW_REV);
            data = null;
            while (data == null) {
                data = pcWaitForData();
            }

            if (data != null) {
                pc.actualMajor = (int) data[3] & 0xff; // byte unsigned value to int
                pc.actualMinor = (int) data[4] & 0xff; // byte unsigned value to int
                pc.actualBuild = (int) data[5] & 0xff; // byte unsigned value to int
                pc.actualHardware = (int) data[6] & 0xff; // byte unsigned value to int
                pc.major = (int) data[3] & 0xff; // byte unsigned value to int
                pc.minor = (int) data[4] & 0xff; // byte unsigned value to int
                pc.build = (int) data[5] & 0xff; // byte unsigned value to int
            }

            log("FW REV: " + pc.actualMajor + "." + pc.actualMinor + "." + pc.actualBuild + " Hardware" + pc.actualHardware);

            // Operation dispatch: pcSendData sets 1 and pcGetReadings sets 2; each case sets
            // currentOperation back to 0 when it finishes, and the idle case sleeps 4 ms per pass.
            while ((pc.device != null) && pc.device.isOpen() && !threadPDM.killSwitch.get() && pc.device != null) {

                int time;
                switch (pc.currentOperation.get()) {
                    case 1:
                        log("Entering bootloader");

                        pcSendCommand(BOOTLOADER_FW_REV); // get version to get first packet of data after enter bootloader
                        // Seeding 1.1.1 makes the loop run at least once. It stops when a version
                        // reply reads 0.0.0, which this code treats as the bootloader being
                        // active; any non-zero reply sends BOOTLOADER_ENTER and waits for the
                        // device to return.
                        pc.major = 1;
                        pc.minor = 1;
                        pc.build = 1;
                        while (pc.major + pc.minor + pc.build != 0) {
                            data = pcWaitForData();
                            if (data != null) {
                                pc.major = (int) data[3] & 0xff;
                                pc.minor = (int) data[4] & 0xff;
                                pc.build = (int) data[5] & 0xff;
                                log("FW REV: " + pc.major + "." + pc.minor + "." + pc.build);
                                if (pc.major + pc.minor + pc.build != 0) {

                                    // waitingOnPC is set before ENTER so the attach callback can
                                    // recognise this serial and hand over the new handle.
                                    pc.waitingOnPC.set(sn);
                                    pcSendCommand(BOOTLOADER_ENTER);// enter bootloader

                                    // unixtime is in whole seconds, so the limit of 5 gives a wait
                                    // of between 4 and 5 s. Example: starting at 100.9 s stores
                                    // 100 and stops at 105.0, 4.1 s later.
                                    time = unixtime();
                                    while (pc.waitingOnPC.get() == sn && unixtime() - time < 5) {
                                        Thread.sleep(10);
                                    }
                                    log("Timeout or found.");
                                    // If the callback did not supply a handle, the device is
                                    // looked up by ids and serial every second and then opened
                                    // with one-second retries; neither loop has an attempt limit.
                                    while (pc.device == null) {
                                        System.out.println("Attempting to connect");
                                        pc.device = hidServices.getHidDevice(0x15CD, 0x99, snString);
                                        Thread.sleep(1000);
                                    }
                                    while (!pc.device.open()) {
                                        System.out.println("Attempting to open [" +pc.device.getLastErrorMessage() + "]");
                                        Thread.sleep(1000);
                                    }
                                    log("Not null.");
                                    // Clearing waitingOnPC here also covers the timeout path,
                                    // where the callback never cleared it.
                                    pc.waitingOnPC.set(-1);
                                    pc.device.setNonBlocking(true);
                                    log("Sending command.");
                                    pcSendCommand(BOOTLOADER_FW_REV); // request the version again after re-opening the device
                                }

                            } else {
                                log("Data was null");
                            }
                        }
                        log("In the Bootloader");
                        log("Getting flash info");
                        // The BOOTLOADER_INFO reply holds four little-endian 32-bit values at
                        // bytes 3-6, 7-10, 11-14 and 15-18: sector size, page size, code start and
                        // flash size. Example: bytes 00 10 00 00 give 0x1000.
                        this.pcSendCommand(BOOTLOADER_INFO); // get flash info
                        data = pcWaitForData();
                        pc.sector = (int) ((data[6] << 24) + (data[5] << 16) + (data[4] << 8) + ((data[3] & 0xff)));
                        pc.page = (int) ((data[10] << 24) + (data[9] << 16) + (data[8] << 8) + ((data[7] & 0xff)));
                        pc.code = (int) ((data[14] << 24) + (data[13] << 16) + (data[12] << 8) + ((data[11] & 0xff)));
                        pc.flash = (int) ((data[18] << 24) + (data[17] << 16) + (data[16] << 8) + ((data[15] & 0xff)));

                        log("sector size:" + (String.format("0x%x", pc.sector)));
                        log("page size:" + (String.format("0x%x", pc.page)));
                        log("code start:" + (String.format("0x%x", pc.code)));
                        log("flash size:" + (String.format("0x%x", pc.flash)));


                        // Start time for the elapsed-seconds log line at the end.
                        time = unixtime();
                        log("Erasing Flash");
                        // The sectors covering the image are erased before any page is written.
                        pcEraseData(pc.transferData.length);
                        log("Flash Erased");

                        log("Writing Flash");

                        // Progress runs to twice the image length: writing fills the first half
                        // and verification the second.
                        setProgressMax(pc.transferData.length * 2);
                        boolean error = false;
                        // Pages are written from the last down to the first. Example: a 1000-byte
                        // image with 256-byte pages gives ceil(3.906) = 4, so pages 3, 2, 1 and 0
                        // at code + 768 down to code + 0.
                        for (int page = (int) (Math.ceil(((float) pc.transferData.length) / pc.page) - 1); page > -1; page--) {
                            byte[] addrAsBytes = intToByteArray(pc.code + (page * pc.page));

                            //send address to device
                            byte[] message = new byte[PACKET_LENGTH + sendOffset];
                            Arrays.fill(message, (byte) 0);
                            // Address packet: type 0x22, length 5, WRITE at byte 3 and the
                            // big-endian page address at bytes 4-7; it must be ACKed before the
                            // data packets follow.
                            message[sendOffset] = Posi_BootloaderCmd;
                            message[sendOffset + 1] = (byte) 0x05;        //length
                            message[sendOffset + 3] = BOOTLOADER_WRITE;
                            message[sendOffset + 4] = addrAsBytes[0];
                            message[sendOffset + 5] = addrAsBytes[1];
                            message[sendOffset + 6] = addrAsBytes[2];
                            message[sendOffset + 7] = addrAsBytes[3];
                            pc.device.write(message, message.length, (byte) 0);

                            if (!pcWaitForAck()) {
                                log("error. message not acked!");
                                error = true;
                                break;
                            }
                            if (verboseDebug) {
                                System.out.print("write [");
                                for (byte b : message) // prints byte[]
                                    System.out.printf(" %02x", b);
                                System.out.println("]");
                            }

                            // Each page is sent as page/64 packets of 64 raw image bytes that
                            // overwrite the message buffer from sendOffset with no header, and
                            // bytes past the image end are sent as 0. Every packet must be ACKed,
                            // and a missing ACK stops the whole write.
                            for (int packet = 0; packet < (int) (pc.page / 64); packet++) {
                                // Progress rises as earlier offsets are reached: with 1000 bytes,
                                // page 3 packet 0 reports 1000 - 768 = 232, and page 0 packet 0
                                // reports 1000.
                                setProgress(pc.transferData.length - (page * pc.page + packet * 64));
                                for (int i = 0; i < 64; i++) {
                                    int dataOffset = page * pc.page + packet * 64 + i;
                                    if (dataOffset < pc.transferData.length) {
                                        message[sendOffset + i] = (byte) pc.transferData[dataOffset];
                                    } else {
                                        message[sendOffset + i] = (byte) 0;
                                    }
                                }
                                pc.device.write(message, message.length, (byte) 0);
                                //wait for packet ack
                                if (!pcWaitForAck()) {
                                    log("error. message not acked!");
                                    error = true;
                                    break;
                                }
                                if (verboseDebug) {
                                    System.out.print("data [");
                                    for (byte b : message) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                }
                            }
                            if (error) {
                                break;
                            }
                        }
                        // After a failed write, verification is skipped, failure is reported and
                        // no BOOTLOADER_EXIT is sent.
                        if (error) {
                            pcDisposeDialog();
                            log("There was a problem transmitting the new package. Try again.");
                            threadHIDCheckUpdate.infoDialog("Failed to update firmware.");
                        } else {
                            setProgress(pc.transferData.length);

                            log("Flash Written");
                            log("Verifying Flash");
                            // BOOTLOADER_EXIT is sent only after the image reads back identical.
                            if (pcVerifyData()) {
                                pcDisposeDialog();
                                log("Flash Verified Successfully");
                                pcSendCommand(BOOTLOADER_EXIT); // exit bootload mode to run app
                                threadHIDCheckUpdate.infoDialog("Firmware updated successfully.");
                            } else {
                                pcDisposeDialog();
                                log("Error Verifying. Retry.");
                                threadHIDCheckUpdate.infoDialog("Failed to update firmware.");
                            }
                            log((unixtime() - time) + " seconds elapsed");
                            setProgress(pc.transferData.length * 2);
                        }

                        // Back to idle whatever the outcome, so pcSendData can queue another
                        // image.
                        pc.currentOperation.set(0);
                        break;
                    // below is for getting readings
                    case 2:
                        System.out.println("Getting Readings");
                        // A version sum of 0 means the device last reported 0.0.0, the bootloader
                        // state used above, so no readings are requested.
                        if (pc.major + pc.minor + pc.build == 0) {
                            pc.currentOperation.set(0);
                            break;
                        }
                        boolean done = false;
                        String units = "mils";
                        ArrayList<Float> readings = new ArrayList<>();
                        log("batch download ");
                        // Sends the type-0x01 download request, then reads packets until the last
                        // reading arrives or a zero-count handshake ends the download.
                        pcDownload();
                        while (done == false) {
                            data = pcWaitForData();

                            switch (data[PacketType]) {
                                case (byte) 0x01:
                                    System.out.println(System.nanoTime() + ":PC Reading Transfer: Data in.");
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");

                                    System.out.println("packet #:" + data[1]);

                                    // initial handshake from pdm not actual readings
                                    if (data[1] == 0) {
                                        // Handshake: the count is 16-bit little-endian at bytes
                                        // 2-3 with a signed high byte, byte 4 is bytes per reading
                                        // and byte 7 the unit (0 mils, otherwise microns).
                                        // Example: bytes 2-3 of 0x2C 0x01 give 300 readings. A
                                        // count of 0 writes an empty batch at once.
                                        bytesPerReading = (int) data[4];
                                        totalReadingCount = (((int) data[3]) << 8) + ((int) data[2] & 0xff);

                                        System.out.println("reading count:" + totalReadingCount);
                                        System.out.println("bytes per reading:" + bytesPerReading);
                                        System.out.println("packet count:" + data[5]);
                                        System.out.println("protocol:" + data[6]);


                                        System.out.println("units:" + data[7]);
                                        units = data[7] == 0 ? "mils" : "microns";
                                        if (totalReadingCount == 0) {
                                            pc.currentOperation.set(0);
                                            done = true;
                                            utilPC.writeBatch(sn, units, readings);
                                        }

                                        continue;
                                    }

                                    // data in
                                    int startIndex = (((int) data[3]) << 8) + ((int) data[2] & 0xff);
                                    int readingCount = (int) data[4] & 0xff;

                                    System.out.println("start reading index:" + startIndex);
                                    System.out.println("reading count:" + readingCount);

                                    int dataIndex = 5;
                                    for (int readingIndex = startIndex; readingIndex < startIndex + readingCount; readingIndex++) {
                                        // Each reading is a signed 16-bit little-endian value in
                                        // tenths. Example: 0x7B 0x00 is 123, stored as 12.3.
                                        int value = (data[dataIndex + 1] << 8) + ((int) data[dataIndex] & 0xff);
                                        log("reading [" + readingIndex + "]:" + (float) value / 10f);
                                        readings.add((float) value / 10f);

                                        // write the batch if done
                                        if (readingIndex == totalReadingCount - 1) {
                                            // The handshake count decides the end: reaching index
                                            // count - 1 writes the batch through utilPC.writeBatch
                                            // and leaves the packet loop.
                                            pc.currentOperation.set(0);
                                            done = true;
                                            utilPC.writeBatch(sn, units, readings);
                                        }

                                        dataIndex += bytesPerReading;
                                    }

                                    break;
                                default:
                                    System.out.println("PC Reading Transfer:" + data[PacketType]);
                                    System.out.print("< [");
                                    for (byte b : data) // prints byte[]
                                        System.out.printf(" %02x", b);
                                    System.out.println("]");
                                    break;
                            }
                        }
                        break;
                    default:
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The exit path resets the operation, loopRunning and the reported version, so
        // pcGetReadings refuses until a new loop starts.
        log("PC Main loop exit");
        pc.currentOperation.set(0);
        pc.loopRunning = false;
        pc.actualMajor = -1;
        pc.actualMinor = -1;
        pc.actualBuild = -1;
        return true;
    }

    private void pcDisposeDialog() {
        // Disposal is queued through main.display.asyncExec rather than done directly on this HID
        // thread.
        main.display.asyncExec(new Runnable() {
            @Override
            public void run() {
                // Disposes only if a dialog exists and is not already disposed.
                if (threadHIDCheckUpdate.dialog != null && !threadHIDCheckUpdate.dialog.isDisposed()) threadHIDCheckUpdate.dialog.dispose();
            }
        });
    }

    /**
     * Erases sector by sector from code start while the address is below code + size + sector and
     * not beyond code + flash. Example: code 0x4000, sector 0x1000 and a 0x2800-byte image give a
     * bound of 0x7800, so erases go to 0x4000, 0x5000, 0x6000 and 0x7000. A missing ACK is only
     * logged and the loop continues.
     */
    public static void pcEraseData(int size) {
        int addr = pc.code;

        LAST_COMMAND = BOOTLOADER_ERASE;

        for (; addr < (pc.code + size + pc.sector) && addr < ((pc.code + pc.flash) + 1); addr += pc.sector) {
            byte[] addrAsBytes = intToByteArray(addr);
            //send erase command to device
            byte[] message = new byte[PACKET_LENGTH + sendOffset];
            Arrays.fill(message, (byte) 0);
            // The erase packet has the same layout as the write address packet: type 0x22, length
            // 5, ERASE at byte 3, big-endian address at bytes 4-7.
            message[sendOffset] = Posi_BootloaderCmd;
            message[sendOffset + 1] = (byte) 0x05;        //length
            message[sendOffset + 3] = BOOTLOADER_ERASE;
            message[sendOffset + 4] = addrAsBytes[0];
            message[sendOffset + 5] = addrAsBytes[1];
            message[sendOffset + 6] = addrAsBytes[2];
            message[sendOffset + 7] = addrAsBytes[3];
            pc.device.write(message, message.length, (byte) 0);

            //wait for packet ack
            if (!pcWaitForAck()) {
                log("error. message not acked!");
            }

            if (debug) {
                System.out.print("erase [");
                for (byte b : message) // prints byte[]
                    System.out.printf(" %02x", b);
                System.out.println("]");
            }
        }
    }

    /**
     * Reads the image back page by page in ascending order and compares it with transferData,
     * returning false at the first differing byte after logging both packets and the offset. Bytes
     * past the image end in the last page are not compared.
     */
    public static boolean pcVerifyData() {
        for (int page = 0; page < Math.ceil(((float) pc.transferData.length) / pc.page); page++) {

            byte[] addrAsBytes = intToByteArray(pc.code + page * pc.page);

            //send address to device
            byte[] message = new byte[PACKET_LENGTH + sendOffset];
            Arrays.fill(message, (byte) 0);
            message[sendOffset] = Posi_BootloaderCmd;
            message[sendOffset + 1] = (byte) 0x05;        //length
            message[sendOffset + 3] = BOOTLOADER_READ;
            message[sendOffset + 4] = addrAsBytes[0];
            message[sendOffset + 5] = addrAsBytes[1];
            message[sendOffset + 6] = addrAsBytes[2];
            message[sendOffset + 7] = addrAsBytes[3];
            pc.device.write(message, message.length, (byte) 0);

            if (verboseDebug) {
                System.out.print("read [");
                for (byte b : message) // prints byte[]
                    System.out.printf(" %02x", b);
                System.out.println("]");
            }


            // Each page comes back as page/64 packets, and every packet except the last one is
            // ACKed.
            for (int packet = 0; packet < (int) (pc.page / 64); packet++) {
                // Progress continues from the write phase: the image length plus the offset being
                // checked.
                setProgress(pc.transferData.length + (page * pc.page + packet * 64));
                byte[] data = pcWaitForData();
                if (packet != (int) (pc.page / 64) - 1) {
                    pcAck();
                }

                if (data != null) {
                    if (verboseDebug) {
                        System.out.print("red [");
                        for (byte b : data) // prints byte[]
                            System.out.printf(" %02x", b);
                        System.out.println("]");
                    }

                    for (int i = 0; i < 64; i++) {
                        int dataOffset = page * pc.page + packet * 64 + i;
                        if (dataOffset < pc.transferData.length && pc.transferData[dataOffset] != data[i]) {
                            String output = "Recieved:";
                            for (byte b : data)
                                output += String.format(" %02x", b);
                            log(output);

                            output = "Expecting:";
                            for (int index = dataOffset; index < (dataOffset + 64) && index < pc.transferData.length; index++)
                                output += String.format(" %02x", pc.transferData[index]);
                            log(output);
                            log("At address:" + dataOffset);

                            System.out.println("Verification fail.");
                            return false;
                        }
                    }
                } else {
                    log("error. message not acked!");
                }
            }
        }
        return true;
    }

    // progress bar updater
    static void setProgressMax(final int value) {
        // Forwards to threadHIDCheckUpdate; values follow the scale of zero to twice the image
        // length set in pcMainLoop.
        threadHIDCheckUpdate.setProgressMax(value);
    }

    static void setProgress(final int value) {
        threadHIDCheckUpdate.setProgress(value);
    }
    
    /**
     * Scales a raw value for the dolly size, then optionally converts psi to MPa. Size 10
     * multiplies by 4, 14 by 2, 50 divides by 6.25, 250 divides by 7.957747, and any other size
     * leaves the value as is. Example: 100 with size 50 gives 16.0, or about 0.1103 with
     * convertUnits.
     */
    float convert(float input, int size, boolean convertUnits) {
		float ret = input;
		switch (size) {
			case 10:
				ret = input * 4f;
				break;
			case 14:
				ret = input * 2f;
				break;
			case 50:
				ret = input / 6.25f;
				break;
			case 250:
				ret = input / 7.957747f;
				break;
			default:
				ret = input;
				break;
		}
        if (convertUnits)
            ret *= PSI_TO_MPA;
		return ret;
	}

    /**
     * A type-0x01 report only 8 bytes long (plus sendOffset) asks the getBatch device to start
     * sending readings.
     */
    void sendRequestReadings(HidDevice hidDevice) {
        if (debug)
            System.out.println(System.nanoTime() + ":PDM: Sending Reading Request.");
        byte[] message = new byte[8 + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = (byte) 0x01;
        hidDevice.write(message, message.length, (byte) 0);
    }

    /**
     * The start and stop helpers send bare type-only packets; the upload data itself goes out in
     * the chunking code of sendInitialise.
     */
    void userGageDownloadStart() {
        System.out.println(System.nanoTime() + ":PDM: User Gage Requesting Data.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_CalDownloadStart;
        positector.write(message, message.length, (byte) 0);
    }

    void userGageUploadStart() {
        System.out.println(System.nanoTime() + ":PDM: User Gage Start Upload.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_CalUploadStart;
        positector.write(message, message.length, (byte) 0);
    }

    void userGageUploadStop() {
        System.out.println(System.nanoTime() + ":PDM: User Gage Stop Upload.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_CalUploadStop;
        positector.write(message, message.length, (byte) 0);
    }

    void templateUploadStart() {
        System.out.println(System.nanoTime() + ":PDM: Template Start Upload.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_TemplateUploadStart;
        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Sends a type-0x23 packet with no length or payload; sendInitialise builds its own template
     * data packets with a length and payload.
     */
    void templateUploadData() {
        System.out.println(System.nanoTime() + ":PDM: Template Data Upload.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_TemplateUploadData;
        positector.write(message, message.length, (byte) 0);
    }

    void templateUploadStop() {
        System.out.println(System.nanoTime() + ":PDM: Template Stop Upload.");
        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_TemplateUploadStop;
        positector.write(message, message.length, (byte) 0);
    }

    /**
     * Acknowledges with command 0xff, the same value pcWaitForAck looks for in device replies.
     */
    static void pcAck() {
        pcSendCommand((byte) BOOTLOADER_ACK);
    }

    /**
     * Polls without sleeping until one report arrives and returns true only for type 0x22 with
     * 0xff at byte 3. Any other report, a read error, a closed or null device or the kill switch
     * gives false, so a stray packet fails the step instead of being skipped.
     */
    public static boolean pcWaitForAck() {

        byte[] data;
        while ((pc.device != null) && pc.device.isOpen() && !threadPDM.killSwitch.get()) {
            data = new byte[PACKET_LENGTH];
            int val = pc.device.read(data);
            if (val < 0) {
                return false;
            } else if (val > 0) {
                if (data[0] == Posi_BootloaderCmd && data[3] == (byte) BOOTLOADER_ACK) {
                    return true;
                }
                log("Expecting ACK. Received non-ACK");

                if (debug) {
                    System.out.print("ack [");
                    for (byte b : data) // prints byte[]
                        System.out.printf(" %02x", b);
                    System.out.println("]");
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Returns the first non-empty report, or null on a read error, a closed or null device or the
     * kill switch; empty reads are retried immediately with no pause.
     */
    public static byte[] pcWaitForData() {

        byte[] data;
        while ((pc.device != null) && pc.device.isOpen() && !threadPDM.killSwitch.get()) {
            data = new byte[PACKET_LENGTH];
            int val = pc.device.read(data);
            if (val < 0) {
                return null;
            } else if (val > 0) {
                if (verboseDebug) {
                    System.out.print("input [");
                    for (byte b : data) // prints byte[]
                        System.out.printf(" %02x", b);
                    System.out.println("]");
                }
                return data;
            }

        }

        return null;
    }

    /**
     * Single-byte command: type 0x22, length 1, command at byte 3.
     */
    static void pcSendCommand(byte input) {
        LAST_COMMAND = input;

        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = Posi_BootloaderCmd;
        message[sendOffset + 1] = (byte) 0x01;        //length
        message[sendOffset + 3] = input;                        //data
        pc.device.write(message, message.length, (byte) 0);
    }

    /**
     * A type-0x01 packet, the readings request for the 0x99 device; LAST_COMMAND is reset to 0 for
     * it.
     */
    static void pcDownload() {
        System.out.println(String.format("Sending download command "));

        LAST_COMMAND = 0;

        byte[] message = new byte[PACKET_LENGTH + sendOffset];
        Arrays.fill(message, (byte) 0);
        message[sendOffset] = (byte) 0x01;
        pc.device.write(message, message.length, (byte) 0);
    }

    /**
     * Queues a firmware image for pcMainLoop and is refused while another operation is set. Unlike
     * pcGetReadings it does not check loopRunning, so the image stays queued until a loop picks up
     * operation 1.
     */
    public static void pcSendData(byte[] data) {

        if (pc.currentOperation.get() != 0) {
            log("Error: operation in progress");
            return;
        }

        pc.transferData = data;
        pc.currentOperation.set(1);

    }

    /**
     * Queues a readings download; refused while another operation is set or when no loop is
     * running.
     */
    public static void pcGetReadings() {

        if (pc.currentOperation.get() != 0) {
            log("Error: operation in progress");
            return;
        }


        if (!pc.loopRunning) {
            log("Error: not connected");
            return;
        }

        pc.currentOperation.set(2);

    }

    public static void log(String log) {
        System.out.println("PC [" + log + "]");
    }

    /**
     * Big-endian split. Example: 0x00004100 gives 00 00 41 00, which the address packets place at
     * bytes 4-7.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    /**
     * Whole seconds since the epoch, truncated to int; used only to measure differences.
     */
    public int unixtime() {
        return (int) (System.currentTimeMillis() / 1000);
    }


}
