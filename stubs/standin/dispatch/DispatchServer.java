/*
 * Stand-in for the radio dispatch server, which commands the radios of a site and can't be had
 * here: a small SIP server over JAIN-SIP on an address and port given as settings, with one
 * account, its roster and its settings read from a roster file (see stubs/roster.txt). It is the
 * registrar (digest authentication), the peer of the client's extension messages, calls (PCMU
 * audio both ways) and file sessions (it keeps the files uploaded to it), and the licence server:
 * it grants no licence. Tests and the start command drive it through its public methods; run
 * alone it serves until stopped:
 *   java standin.dispatch.DispatchServer <address> <port> <roster file>
 */
package standin.dispatch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

public class DispatchServer implements SipListener {
    public static final String EXTENSION_TYPE = "application";
    public static final String EXTENSION_SUBTYPE = "mobile-extention";
    private static final AtomicInteger STACK_COUNT = new AtomicInteger();

    /** A request of the client, as the server received it. */
    public static final class Received {
        public final String method;
        public final String callId;
        public final String body;

        Received(String method, String callId, String body) {
            this.method = method;
            this.callId = callId;
            this.body = body;
        }

        /** The value of the body's first line "name=value", or null. */
        public String value(String name) {
            for (String line : body.split("\r\n")) {
                if (line.startsWith(name + "="))
                    return line.substring(name.length() + 1);
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + body;
        }
    }

    /**
     * A call of the client, set up by its INVITE (or the server's): its SDP offer, and the RTP the
     * server takes from the client, of which it decodes PCMU (payload type 0).
     */
    public final class Call {
        public final String callId;
        public final String offer;
        final Dialog dialog;
        final DatagramSocket rtp;
        final String clientSdp;
        private final java.io.ByteArrayOutputStream mHeard = new java.io.ByteArrayOutputStream();

        Call(String callId, String offer, Dialog dialog, DatagramSocket rtp, String clientSdp) {
            this.callId = callId;
            this.offer = offer;
            this.dialog = dialog;
            this.rtp = rtp;
            this.clientSdp = clientSdp;
            Thread reader = new Thread(this::listen, "call-" + callId);
            reader.setDaemon(true);
            reader.start();
        }

        private void listen() {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    rtp.receive(packet);
                    if (packet.getLength() > 12 && (buffer[1] & 0x7F) == 0) {
                        synchronized (mHeard) {
                            mHeard.write(buffer, 12, packet.getLength() - 12);
                        }
                    }
                }
            } catch (IOException closed) {
                // the call has ended
            }
        }

        /** What the server has decoded of the client's audio so far (PCM, 8000 Hz). */
        public short[] heard() {
            byte[] ulaw;
            synchronized (mHeard) {
                ulaw = mHeard.toByteArray();
            }
            short[] samples = new short[ulaw.length];
            for (int i = 0; i < samples.length; i++)
                samples[i] = ulawToLinear(ulaw[i]);
            return samples;
        }
    }

    /**
     * A file session of the client ({@code dataSession}): its RTP transport, TCP (each packet after
     * a 2-byte length) or UDP, and the upload or download going over it. Echo packets (payload
     * type 97) go back as they are; data packets (96) carry their offset in the file as their
     * timestamp.
     */
    private final class FileSession {
        static final int BLOCK_SIZE = 1024;
        final String id = UUID.randomUUID().toString();
        final ServerSocket tcp;
        final DatagramSocket udp;
        volatile DataOutputStream tcpOut;
        volatile SocketAddress udpPeer;
        long ssrc = -1;
        String fileId;
        byte[] upload;
        final BitSet arrived = new BitSet();
        int sequence;

        FileSession(boolean overTcp) throws IOException {
            InetAddress address = InetAddress.getByName(mAddress);
            tcp = overTcp ? new ServerSocket(0, 1, address) : null;
            udp = overTcp ? null : new DatagramSocket(0, address);
            Thread reader = new Thread(this::read, "file-session-" + id);
            reader.setDaemon(true);
            reader.start();
        }

        String path() {
            return tcp != null ? "tcp:" + tcp.getLocalPort() : "udp:" + udp.getLocalPort();
        }

        private void read() {
            try {
                if (tcp != null) {
                    Socket socket = tcp.accept();
                    tcpOut = new DataOutputStream(socket.getOutputStream());
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] packet = new byte[in.readUnsignedShort()];
                        in.readFully(packet);
                        received(packet);
                    }
                }
                byte[] buffer = new byte[65536];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    udpPeer = packet.getSocketAddress();
                    received(Arrays.copyOf(buffer, packet.getLength()));
                }
            } catch (IOException closed) {
                // the session is closed
            }
        }

        private synchronized void received(byte[] packet) throws IOException {
            int payloadType = packet[1] & 0x7F;
            if (payloadType == 97) {
                send(packet);
            } else if (payloadType == 96 && upload != null && number(packet, 8) == ssrc && !dropped()) {
                int offset = (int) number(packet, 4);
                int length = Math.min(packet.length - 12, upload.length - offset);
                System.arraycopy(packet, 12, upload, offset, length);
                arrived.set(offset, offset + length);
                notifyAll();
            }
        }

        synchronized void send(byte[] packet) throws IOException {
            if (tcpOut != null) {
                tcpOut.writeShort(packet.length);
                tcpOut.write(packet);
                tcpOut.flush();
            } else if (udpPeer != null) {
                udp.send(new DatagramPacket(packet, packet.length, udpPeer));
            }
        }

        synchronized void startUpload(String fileId, long ssrc, int length) {
            this.fileId = fileId;
            this.ssrc = ssrc;
            upload = new byte[length];
            arrived.clear();
        }

        /** The ranges of the upload still missing, after a short wait for packets on their way. */
        synchronized List<String> lost() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 500; arrived.cardinality() < upload.length
                    && end > System.currentTimeMillis(); )
                wait(50);
            List<String> lost = new ArrayList<>();
            for (int from = arrived.nextClearBit(0); from < upload.length; from = arrived.nextClearBit(from)) {
                int to = Math.min(arrived.nextSetBit(from) < 0 ? upload.length : arrived.nextSetBit(from), upload.length);
                lost.add(from + "-" + (to - 1));
                from = to;
            }
            return lost;
        }

        /** Sends bytes from..to (inclusive) of the file as data packets of the given SSRC. */
        void sendRange(byte[] file, long from, long to, long ssrc) throws Exception {
            for (long at = from; at <= to; at += BLOCK_SIZE) {
                int size = (int) Math.min(BLOCK_SIZE, to - at + 1);
                byte[] packet = rtpPacket(96, at + size == file.length, sequence++, at, ssrc,
                        Arrays.copyOfRange(file, (int) at, (int) at + size));
                if (!dropped())
                    send(packet);
                Thread.sleep(2);
            }
        }

        void close() {
            try {
                if (tcp != null)
                    tcp.close();
                if (tcpOut != null)
                    tcpOut.close();
            } catch (IOException ignored) {
                // closed already
            }
            if (udp != null)
                udp.close();
        }
    }

    private final String mAddress;
    private final int mPort;
    private final List<String[]> mRoster = new ArrayList<>();
    private final Properties mSettings = new Properties();
    private final BlockingQueue<Received> mReceived = new LinkedBlockingQueue<>();
    private final Map<String, Call> mCalls = new ConcurrentHashMap<>();
    private final Map<String, FileSession> mFileSessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final AtomicInteger mDrop = new AtomicInteger();
    private volatile boolean mTransfersRefused;
    private SipStack mSipStack;
    private SipProvider mSipProvider;
    private AddressFactory mAddressFactory;
    private HeaderFactory mHeaderFactory;
    private MessageFactory mMessageFactory;
    private DigestServerAuthenticationHelper mDigest;
    private volatile SipURI mClientContact;
    private volatile int mRegisteredExpires = -1;
    private volatile boolean mFloorBusy;
    private volatile int mFloorRefusal = Response.BUSY_HERE;

    public DispatchServer(String address, int port, File rosterFile) throws IOException {
        mAddress = address;
        mPort = port;
        for (String line : Files.readAllLines(rosterFile.toPath(), StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals < 1)
                continue;
            String name = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            if (name.startsWith("register"))
                mRoster.add(new String[] {name, value});
            else
                mSettings.setProperty(name, value);
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args[0], Integer.parseInt(args[1]), new File(args[2]));
        server.start();
        System.out.println("Dispatch server on " + args[0] + ":" + args[1]);
        Thread.currentThread().join();
    }

    public String setting(String name) {
        return mSettings.getProperty(name);
    }

    public void start() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "dispatch-server-" + STACK_COUNT.incrementAndGet());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        mSipStack = new SipStackImpl(properties);
        mAddressFactory = new AddressFactoryImpl();
        mHeaderFactory = new HeaderFactoryImpl();
        mMessageFactory = new MessageFactoryImpl();
        mDigest = new DigestServerAuthenticationHelper();
        ListeningPoint lp = mSipStack.createListeningPoint(mAddress, mPort, "udp");
        mSipProvider = mSipStack.createSipProvider(lp);
        mSipProvider.addSipListener(this);
        mSipStack.start();
    }

    public void stop() {
        for (Call call : mCalls.values())
            call.rtp.close();
        mCalls.clear();
        for (FileSession session : mFileSessions.values())
            session.close();
        mFileSessions.clear();
        if (mSipStack != null)
            mSipStack.stop();
        mSipStack = null;
    }

    // ------------------------------------------------------------ what tests look at

    /** The next request of the client whose body's first line is extention=<extension>. */
    public Received takeReceived(String extension, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Received> others = new ArrayList<>();
        try {
            for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
                Received received = mReceived.poll(left, TimeUnit.MILLISECONDS);
                if (received == null)
                    return null;
                if (extension == null || received.body.startsWith("extention=" + extension + "\r\n")
                        || received.body.equals("extention=" + extension))
                    return received;
                others.add(received);
            }
            return null;
        } finally {
            // What is passed over stays for later takes.
            for (Received received : others)
                mReceived.add(received);
        }
    }

    /** The expiry of the client's last REGISTER, 0 after it unregistered, -1 before any. */
    public int getRegisteredExpires() {
        return mRegisteredExpires;
    }

    public boolean isClientRegistered() {
        return mClientContact != null && mRegisteredExpires > 0;
    }

    /** While busy, the server refuses the client's requests for the floor (486). */
    public void setFloorBusy(boolean busy) {
        mFloorBusy = busy;
    }

    /** The status with which a busy floor is refused, 486 unless set. */
    public void setFloorRefusal(int statusCode) {
        mFloorRefusal = statusCode;
    }

    /** A file the server holds (uploaded by the client, or given by {@link #holdFile}), or null. */
    public byte[] file(String fileId) {
        return mFiles.get(fileId);
    }

    public void holdFile(String fileId, byte[] data) {
        mFiles.put(fileId, data);
    }

    /** Drops the next data packets of file transfers, received or sent, as a lossy network would. */
    public void dropPackets(int count) {
        mDrop.set(count);
    }

    private boolean dropped() {
        return mDrop.getAndUpdate(left -> Math.max(0, left - 1)) > 0;
    }

    /** While refused, the server answers uploads and downloads with 503. */
    public void setTransfersRefused(boolean refused) {
        mTransfersRefused = refused;
    }

    /** Changes a setting of the roster file, e.g. dataProtocol, for what follows. */
    public void setting(String name, String value) {
        mSettings.setProperty(name, value);
    }

    public Call getCall(String callId) {
        return mCalls.get(callId);
    }

    public List<Call> getCalls() {
        return new ArrayList<>(mCalls.values());
    }

    // ------------------------------------------------------------ what the server sends

    /** Sends an extension message to the client; returns the client's status code, or -1. */
    public int sendMessage(String body) throws Exception {
        Response response = message(body);
        return response != null ? response.getStatusCode() : -1;
    }

    /** Sends an extension message to the client; returns its final response, or null. */
    private Response message(String body) throws Exception {
        Request request = newRequest(Request.MESSAGE, mMessageFactory, mSipProvider.getNewCallId());
        request.setContent(body, mHeaderFactory.createContentTypeHeader(EXTENSION_TYPE, EXTENSION_SUBTYPE));
        try {
            return sent(mSipProvider.getNewClientTransaction(request), null).get(5, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException ex) {
            return null;
        }
    }

    /** Sends an extension message inside the call's dialog (e.g. who talks); returns the status code. */
    public int sendInDialog(Call call, String method, String body) throws Exception {
        Request request = call.dialog.createRequest(method);
        request.setContent(body, mHeaderFactory.createContentTypeHeader(EXTENSION_TYPE, EXTENSION_SUBTYPE));
        Response response = sent(mSipProvider.getNewClientTransaction(request), call.dialog).get(5, TimeUnit.SECONDS);
        return response != null ? response.getStatusCode() : -1;
    }

    /**
     * Calls the client from a radio (a private call, e.g. "radio:72:John Doe") with a PCMU offer;
     * returns the call once the client answers 200, or null.
     */
    public Call callClient(String radio) throws Exception {
        DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName(mAddress));
        Request request = newRequest(Request.INVITE, mMessageFactory, mSipProvider.getNewCallId());
        String boundary = UUID.randomUUID().toString();
        String body = "--" + boundary + "\r\nContent-Type: application/sdp\r\n\r\nv=0\r\no=- 1 1 IN IP4 " + mAddress
                + "\r\ns=-\r\nc=IN IP4 " + mAddress + "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
                + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n\r\n--" + boundary
                + "\r\nContent-Type: " + EXTENSION_TYPE + "/" + EXTENSION_SUBTYPE + "\r\n\r\nextention=voiceCall\r\nsource="
                + radio + "\r\nprivate=1\r\n\r\n--" + boundary + "--\r\n";
        ContentTypeHeader type = mHeaderFactory.createContentTypeHeader("multipart", "mixed");
        type.setParameter("boundary", boundary);
        request.setContent(body, type);
        ClientTransaction transaction = mSipProvider.getNewClientTransaction(request);
        Response response = sent(transaction, null).get(10, TimeUnit.SECONDS);
        if (response == null || response.getStatusCode() != Response.OK) {
            rtp.close();
            return null;
        }
        Call call = new Call(callIdOf(request), body, transaction.getDialog(), rtp, bodyOf(response));
        mCalls.put(call.callId, call);
        return call;
    }

    /**
     * A radio talks in the call: the client is told who talks (an in-dialog voiceCall with PTT on),
     * gets the audio (PCM, 8000 Hz) as PCMU RTP in real time, and is told the radio has stopped;
     * meanwhile the floor is refused to the client.
     */
    public void talk(Call call, String radio, short[] audio) throws Exception {
        mFloorBusy = true;
        sendInDialog(call, Request.INVITE, "extention=voiceCall\r\nsource=" + radio + "\r\nptt=ON\r\n");
        String sdp = call.clientSdp.substring(call.clientSdp.indexOf("v=0"));
        InetAddress address = InetAddress.getByName(sdp.split("c=IN IP4 ")[1].split("\r\n")[0].trim());
        int port = Integer.parseInt(sdp.split("m=audio ")[1].split(" ")[0]);
        int ssrc = new java.util.Random().nextInt();
        for (int sample = 0, sequence = 0; sample + 160 <= audio.length; sample += 160, sequence++) {
            byte[] ulaw = new byte[160];
            for (int i = 0; i < 160; i++)
                ulaw[i] = linearToUlaw(audio[sample + i]);
            byte[] packet = rtpPacket(0, false, sequence, sample, ssrc, ulaw);
            call.rtp.send(new DatagramPacket(packet, packet.length, address, port));
            Thread.sleep(20);
        }
        sendInDialog(call, Request.INVITE, "extention=voiceCall\r\nsource=" + radio + "\r\nptt=OFF\r\n");
        mFloorBusy = false;
    }

    /** G.711 mu-law to linear PCM. */
    static short ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4)) - 0x84;
        return (short) ((u & 0x80) != 0 ? -magnitude : magnitude);
    }

    /** Linear PCM to G.711 mu-law. */
    static byte linearToUlaw(short pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        int value = Math.min(Math.abs((int) pcm), 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (value & mask) == 0 && exponent > 0; mask >>= 1)
            exponent--;
        return (byte) ~(sign | (exponent << 4) | ((value >> (exponent + 3)) & 0x0F));
    }

    /** Ends the call with BYE. */
    public int hangUp(Call call) throws Exception {
        int status = sendInDialog(call, Request.BYE, "");
        mCalls.remove(call.callId);
        call.rtp.close();
        return status;
    }

    private Request newRequest(String method, MessageFactory messageFactory, CallIdHeader callId) throws Exception {
        SipURI client = mClientContact;
        if (client == null)
            throw new IllegalStateException("No client registered");
        String center = setting("dispatchCenter");
        Address from = mAddressFactory.createAddress(mAddressFactory.createSipURI(center, mAddress));
        Address to = mAddressFactory.createAddress(mAddressFactory.createSipURI(setting("account"), mAddress));
        ListeningPoint lp = mSipProvider.getListeningPoint("udp");
        Request request = messageFactory.createRequest(client, method, callId,
                mHeaderFactory.createCSeqHeader(1L, method),
                mHeaderFactory.createFromHeader(from, UUID.randomUUID().toString().substring(0, 8)),
                mHeaderFactory.createToHeader(to, null),
                Collections.singletonList(mHeaderFactory.createViaHeader(lp.getIPAddress(), lp.getPort(), "udp", null)),
                mHeaderFactory.createMaxForwardsHeader(70));
        SipURI contact = mAddressFactory.createSipURI(center, lp.getIPAddress());
        contact.setPort(lp.getPort());
        request.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress(contact)));
        return request;
    }

    /** Sends the transaction (inside the dialog, if one is given); the future gets its final response (null on a timeout). */
    private CompletableFuture<Response> sent(ClientTransaction transaction, Dialog dialog) throws Exception {
        CompletableFuture<Response> result = new CompletableFuture<>();
        transaction.setApplicationData(result);
        if (dialog != null)
            dialog.sendRequest(transaction);
        else
            transaction.sendRequest();
        return result;
    }

    // ------------------------------------------------------------ what the server receives

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (Request.ACK.equals(method))
                return;
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null)
                transaction = mSipProvider.getNewServerTransaction(request);
            if (Request.REGISTER.equals(method)) {
                onRegister(request, transaction);
            } else if (Request.INVITE.equals(method) && mCalls.containsKey(callIdOf(request))) {
                onInDialog(request, transaction);
            } else if (Request.BYE.equals(method)) {
                Call call = mCalls.remove(callIdOf(request));
                if (call != null)
                    call.rtp.close();
                respond(transaction, request, Response.OK, null);
            } else if (Request.CANCEL.equals(method)) {
                respond(transaction, request, Response.OK, null);
            } else if (!authenticated(request, transaction)) {
                return;
            } else if (Request.INVITE.equals(method)) {
                onInvite(request, transaction);
            } else if (Request.MESSAGE.equals(method)) {
                Received received = new Received(method, callIdOf(request), bodyOf(request));
                mReceived.add(received);
                onExtension(received, request, transaction);
            } else {
                respond(transaction, request, Response.OK, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The program's message rules: {@code register} is answered with the protocol version and the
     * location interval and no services (no licence is ever granted), then the roster follows as
     * {@code registerChanged} (only the radios of its radio range, if it gives one); a text or call alert to a subscriber not in the roster gets 404; a
     * text to a radio is acknowledged with {@code textMessageAck} (failed if the radio is offline)
     * and a call alert with {@code callAlertAck}; everything else gets 200.
     */
    private void onExtension(Received received, Request request, ServerTransaction transaction) throws Exception {
        String extension = received.value("extention");
        String target = received.value("target");
        String[] roster = target != null ? rosterEntry(target) : null;
        if ("dataSession".equals(extension)) {
            onDataSession(received, request, transaction);
            return;
        }
        // dispatcher 0 stands for all dispatchers
        if (target != null && roster == null && !target.startsWith("dispatcher:0:")) {
            respond(transaction, request, Response.NOT_FOUND, null);
            return;
        }
        respond(transaction, request, Response.OK, EXTENSION_SUBTYPE, "register".equals(extension)
                ? "extention=register\r\nprotocolVersion=" + setting("protocolVersion")
                + "\r\nlocationInterval=" + setting("locationInterval") + "\r\n" : null);
        StringBuilder reply = new StringBuilder();
        if ("register".equals(extension)) {
            reply.append("extention=registerChanged\r\n");
            // with a radio range ("min-max" or one id; "*" is all), only the radios in it
            String range = received.value("radioRange");
            for (String[] line : mRoster) {
                if (range != null && !range.equals("*") && line[0].equals("registerRadio")) {
                    long id = Long.parseLong(line[1].substring(0, line[1].indexOf(' ')));
                    String[] bounds = range.split("-");
                    if (id < Long.parseLong(bounds[0]) || id > Long.parseLong(bounds[bounds.length - 1]))
                        continue;
                }
                reply.append(line[0]).append('=').append(line[1]).append("\r\n");
            }
        } else if ("textMessage".equals(extension) && target.startsWith("radio:")) {
            boolean online = roster[1].contains("\" Online ");
            reply.append("extention=textMessageAck\r\nrequestId=").append(received.value("requestId"))
                    .append("\r\nsuccess=").append(online ? 1 : 0)
                    .append(online ? "" : "\r\nreason=The radio is offline").append("\r\n");
        } else if ("callAlert".equals(extension)) {
            boolean online = !target.startsWith("radio:") || roster[1].contains("\" Online ");
            reply.append("extention=callAlertAck\r\nsource=").append(target).append("\r\nsuccess=")
                    .append(online ? 1 : 0).append(online ? "" : "\r\nreason=The radio is offline").append("\r\n");
        }
        if (reply.length() > 0) {
            String body = reply.toString();
            new Thread(() -> {
                try {
                    sendMessage(body);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * A file session's command: {@code open} (answered with a session id and a path, of the
     * roster's dataProtocol), {@code upload} (the file's packets are then kept), {@code finish} of
     * an upload (answered with the ranges still missing, the file is kept once none is),
     * {@code download} of a file held (its length, then its packets and a {@code finish} of its own,
     * sending again the ranges the client reports lost), and {@code close}.
     */
    private void onDataSession(Received received, Request request, ServerTransaction transaction) throws Exception {
        String mode = received.value("mode");
        FileSession session = "open".equals(mode) ? new FileSession(!"udp".equals(setting("dataProtocol")))
                : mFileSessions.get(String.valueOf(received.value("sessionId")));
        byte[] file = "download".equals(mode) ? mFiles.get(String.valueOf(received.value("fileId"))) : null;
        if (session == null || ("download".equals(mode) && file == null)) {
            respond(transaction, request, Response.NOT_FOUND, null);
            return;
        }
        if (mTransfersRefused && ("upload".equals(mode) || "download".equals(mode))) {
            respond(transaction, request, Response.SERVICE_UNAVAILABLE, null);
            return;
        }
        StringBuilder reply = new StringBuilder("extention=dataSession\r\nmode=" + mode + "\r\nsessionId=" + session.id + "\r\n");
        if ("open".equals(mode)) {
            mFileSessions.put(session.id, session);
            reply.append("path=").append(session.path()).append("\r\n");
        } else if ("upload".equals(mode)) {
            session.startUpload(received.value("fileId"), Long.parseLong(received.value("ssrc")),
                    Integer.parseInt(received.value("length")));
        } else if ("download".equals(mode)) {
            reply.append("length=").append(file.length).append("\r\n");
        } else if ("finish".equals(mode) && received.value("reason") == null && session.upload != null) {
            List<String> lost = session.lost();
            for (String range : lost)
                reply.append("lostData=").append(range).append("\r\n");
            if (lost.isEmpty())
                mFiles.put(session.fileId, session.upload);
        } else if ("close".equals(mode)) {
            mFileSessions.remove(session.id);
            session.close();
        }
        respond(transaction, request, Response.OK, EXTENSION_SUBTYPE, reply.toString());
        if ("download".equals(mode)) {
            long ssrc = Long.parseLong(received.value("ssrc"));
            new Thread(() -> download(session, file, ssrc)).start();
        }
    }

    private void download(FileSession session, byte[] file, long ssrc) {
        try {
            // the client takes the packets once it has the answer
            Thread.sleep(100);
            session.sendRange(file, 0, file.length - 1, ssrc);
            for (int round = 0; round < 10; round++) {
                Response response = message("extention=dataSession\r\nmode=finish\r\nsessionId=" + session.id + "\r\n");
                if (response == null || response.getStatusCode() != Response.OK)
                    return;
                boolean whole = true;
                for (String line : bodyOf(response).split("\r\n")) {
                    if (line.startsWith("lostData=")) {
                        String[] range = line.substring(9).split("-");
                        session.sendRange(file, Long.parseLong(range[0]), Long.parseLong(range[1]), ssrc);
                        whole = false;
                    }
                }
                if (whole)
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static long number(byte[] packet, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++)
            value = (value << 8) | (packet[offset + i] & 0xFF);
        return value;
    }

    /** An RTP packet (version 2, no CSRC): its 12-byte header, then the payload. */
    private static byte[] rtpPacket(int payloadType, boolean marker, int sequence, long timestamp, long ssrc, byte[] payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) (payloadType | (marker ? 0x80 : 0));
        setNumber(packet, 2, 2, sequence);
        setNumber(packet, 4, 4, timestamp);
        setNumber(packet, 8, 4, ssrc);
        System.arraycopy(payload, 0, packet, 12, payload.length);
        return packet;
    }

    private static void setNumber(byte[] packet, int offset, int length, long value) {
        for (int i = length - 1; i >= 0; i--, value >>= 8)
            packet[offset + i] = (byte) value;
    }

    /** The roster line of a subscriber given as type:id:name, or null. */
    private String[] rosterEntry(String subscriber) {
        String[] parts = subscriber.split(":", 3);
        String kind = "register" + Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1);
        for (String[] line : mRoster)
            if (line[0].equals(kind) && line[1].startsWith(parts[1] + " "))
                return line;
        return null;
    }

    private boolean authenticated(Request request, ServerTransaction transaction) throws Exception {
        if (request.getHeader("Proxy-Authorization") != null
                && mDigest.doAuthenticatePlainTextPassword(request, setting("password")))
            return true;
        Response challenge = mMessageFactory.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
        mDigest.generateChallenge(mHeaderFactory, challenge, mAddress);
        transaction.sendResponse(challenge);
        return false;
    }

    private void onRegister(Request request, ServerTransaction transaction) throws Exception {
        SipURI user = (SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
        if (!setting("account").equals(user.getUser())) {
            respond(transaction, request, Response.FORBIDDEN, null);
            return;
        }
        if (!authenticated(request, transaction))
            return;
        ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        mRegisteredExpires = expires != null ? expires.getExpires() : 3600;
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        mClientContact = mRegisteredExpires > 0 ? (SipURI) contact.getAddress().getURI() : null;
        Response response = mMessageFactory.createResponse(Response.OK, request);
        response.addHeader(mHeaderFactory.createExpiresHeader(mRegisteredExpires));
        toTag(response);
        transaction.sendResponse(response);
    }

    private void onInvite(Request request, ServerTransaction transaction) throws Exception {
        String body = bodyOf(request);
        mReceived.add(new Received(request.getMethod(), callIdOf(request), body));
        DatagramSocket rtp = new DatagramSocket(0, InetAddress.getByName(mAddress));
        Call call = new Call(callIdOf(request), body, transaction.getDialog(), rtp, body);
        String answer = sdpAnswer(body, rtp.getLocalPort());
        if (answer == null) {
            rtp.close();
            respond(transaction, request, Response.NOT_ACCEPTABLE_HERE, null);
            return;
        }
        mCalls.put(call.callId, call);
        respond(transaction, request, Response.OK, answer);
    }

    private void onInDialog(Request request, ServerTransaction transaction) throws Exception {
        String body = bodyOf(request);
        mReceived.add(new Received(request.getMethod(), callIdOf(request), body));
        boolean floorAsked = body.contains("\r\nptt=ON") || body.endsWith("ptt=ON");
        respond(transaction, request, floorAsked && mFloorBusy ? mFloorRefusal : Response.OK, null);
    }

    /**
     * Answers an SDP offer (found in a plain or multipart body) with the first codec it offers,
     * with that codec's rtpmap and fmtp lines, at this server's RTP port.
     */
    static String sdpAnswer(String body, int rtpPort) {
        String offer = body.contains("v=0") ? body.substring(body.indexOf("v=0")) : null;
        if (offer == null)
            return null;
        String address = null;
        String payloadType = null;
        List<String> lines = new ArrayList<>();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("c=IN IP4 "))
                address = line.substring(9).trim();
            else if (line.startsWith("m=audio ") && payloadType == null)
                payloadType = line.split(" ")[3].trim();
            else if (payloadType != null && (line.startsWith("a=rtpmap:" + payloadType + " ")
                    || line.startsWith("a=fmtp:" + payloadType + " ") || line.startsWith("a=ptime:")))
                lines.add(line);
            else if (line.startsWith("--"))
                break;
        }
        if (address == null || payloadType == null)
            return null;
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 " + address
                + "\r\nt=0 0\r\nm=audio " + rtpPort + " RTP/AVP " + payloadType + "\r\n");
        for (String line : lines)
            sdp.append(line).append("\r\n");
        return sdp.append("a=sendrecv\r\n").toString();
    }

    private void respond(ServerTransaction transaction, Request request, int status, String sdp) throws Exception {
        respond(transaction, request, status, "sdp", sdp);
    }

    /** Answers with the status and, if there is one, a body of type application/subtype. */
    private void respond(ServerTransaction transaction, Request request, int status, String subtype, String body)
            throws Exception {
        Response response = mMessageFactory.createResponse(status, request);
        toTag(response);
        if (Request.INVITE.equals(request.getMethod())) {
            ListeningPoint lp = mSipProvider.getListeningPoint("udp");
            SipURI contact = mAddressFactory.createSipURI(setting("dispatchCenter"), lp.getIPAddress());
            contact.setPort(lp.getPort());
            response.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress(contact)));
        }
        if (body != null)
            response.setContent(body, mHeaderFactory.createContentTypeHeader("application", subtype));
        transaction.sendResponse(response);
    }

    private static void toTag(Response response) throws Exception {
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null)
            to.setTag(UUID.randomUUID().toString().substring(0, 8));
    }

    private static String callIdOf(Message message) {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String bodyOf(Message message) {
        return message.getRawContent() != null ? new String(message.getRawContent(), StandardCharsets.UTF_8) : "";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction == null || response.getStatusCode() < 200)
            return;
        if (transaction.getApplicationData() instanceof CompletableFuture)
            ((CompletableFuture<Response>) transaction.getApplicationData()).complete(response);
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (Request.INVITE.equals(cseq.getMethod()) && response.getStatusCode() < 300) {
            try {
                event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void processTimeout(TimeoutEvent event) {
        if (event.getClientTransaction() != null && event.getClientTransaction().getApplicationData() instanceof CompletableFuture)
            ((CompletableFuture<Response>) event.getClientTransaction().getApplicationData()).complete(null);
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
