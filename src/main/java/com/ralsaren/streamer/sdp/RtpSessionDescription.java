package com.ralsaren.streamer.sdp;

import android.content.Context;

import com.ralsaren.streamer.codecs.AudioCodec;
import com.ralsaren.streamer.codecs.AudioCodecChooser;

import java.net.UnknownHostException;
import java.util.Date;

import net.sourceforge.obriza.Attribute;
import net.sourceforge.obriza.Media;
import net.sourceforge.obriza.MediaDescription;
import net.sourceforge.obriza.Origin;
import net.sourceforge.obriza.SDPException;
import net.sourceforge.obriza.SDPFactory;
import net.sourceforge.obriza.SDPParseException;
import net.sourceforge.obriza.SessionDescription;
import net.sourceforge.obriza.SessionName;
import net.sourceforge.obriza.Time;
import net.sourceforge.obriza.TimeDescription;
import net.sourceforge.obriza.Version;

/**
 * RtpSessionDescription - describes a RTP session described with SDP
 */
public class RtpSessionDescription {
    /**
     * All fields except the two direction flags are fixed at construction. The direction flags
     * have no setter either.
     */
    private final String mLocalAddress;
    private final int mLocalPort;
    private final String mRemoteAddress;
    private final int mRemotePort;
    private final AudioCodec mAudioCodec;
    private final int mPacketTime;
    private boolean mSendEnabled, mRecvEnabled;

    /**
     * Creates RTP session description with specified parameters
     * @param localAddress Local address
     * @param localPort Local port
     * @param remoteAddress Remote address
     * @param remotePort Remote port
     * @param audioCodec Audio codec
     * @param packetTime Packet time, ms
     * @param sendEnabled Send enabled flag
     * @param recvEnabled Receive enabled flag
     */
    public RtpSessionDescription(String localAddress,
                                 int localPort,
                                 String remoteAddress,
                                 int remotePort,
                                 AudioCodec audioCodec,
                                 int packetTime,
                                 boolean sendEnabled,
                                 boolean recvEnabled) {
        mLocalAddress = localAddress;
        mLocalPort = localPort;
        mRemoteAddress = remoteAddress;
        mRemotePort = remotePort;
        mAudioCodec = audioCodec;
        mPacketTime = packetTime;
        mSendEnabled = sendEnabled;
        mRecvEnabled = recvEnabled;
    }

    /**
     * Creates RTP session description with local address and port
     *  and remote party SDP.
     * @param localAddress Local address
     * @param localPort Local port
     * @param context Context
     * @param remoteSdpText Remote party SDP as a string
     */
    public RtpSessionDescription(String localAddress,
                                 int localPort,
                                 Context context,
                                 String remoteSdpText)
            throws SDPParseException, UnknownHostException {
        this(localAddress, localPort, context,
                SDPFactory.parseSessionDescription(remoteSdpText));
    }

    /**
     * Creates RTP session description with local address and port
     *  and remote party SDP.
     * @param localAddress Local address
     * @param localPort Local port
     * @param context Context
     * @param remoteSd Remote party SDP as a {@link SessionDescription}
     */
    public RtpSessionDescription(String localAddress,
                                 int localPort,
                                 Context context,
                                 SessionDescription remoteSd) {
        // Check remote data
        // The session's connection line may be absent when each media line has its own.
        String remoteAddress = remoteSd.getConnection() != null ? remoteSd.getConnection().getAddress() : null;
        MediaDescription[] descriptions = remoteSd.getMediaDescriptions();
        AudioCodec bestCodec = null;
        Integer remotePort = null;
        // Starting at Integer.MAX_VALUE means the first codec with any smaller priority is
        // accepted. A codec whose priority equals MAX_VALUE is never chosen.
        int bestPriority = Integer.MAX_VALUE;
        Float packetTime = null;
        Boolean sendEnabled = null, recvEnabled = null;
        for (MediaDescription description : descriptions) {
            // Once a codec is chosen from one media description, later descriptions are skipped,
            // so only the first usable audio RTP/AVP stream sets port, codec, ptime and direction.
            if (bestCodec == null) {
                // A port of zero marks a disabled stream, so such descriptions are passed over.
                if ((description.getMedia().getPort() > 0)) {
                    // Choose audio codec
                    if ("audio".equals(description.getMedia().getMediaType())) {
                        if ("RTP/AVP".equals(description.getMedia().getProtocol())) {
                            remotePort = description.getMedia().getPort();
                            if (description.getConnection() != null) {
                                remoteAddress = description.getConnection().getAddress();
                            }
                            Attribute[] attrs = description.getAttributes("rtpmap");
                            for (Attribute a : attrs) {
                                // An rtpmap value has the form "<payload type> <encoding>". A
                                // value without a space, or with a non-numeric payload type,
                                // throws and aborts construction.
                                String[] values = a.getValue().split(" ");
                                int pt = Integer.parseInt(values[0]);
                                String rtpmap = values[1];
                                // No fmtp parameters are passed to the codec chooser.
                                String fmtp = null;
                                AudioCodec audioCodec = AudioCodecChooser.getCodec(context, pt, rtpmap, fmtp);
                                int priority = AudioCodecChooser.getPriority(context, audioCodec);
                                // A lower priority value is preferred. The comparison is strict,
                                // so on a tie the rtpmap listed earlier is kept.
                                if (priority < bestPriority) {
                                    bestPriority = priority;
                                    bestCodec = audioCodec;
                                    // Packet time and direction are read again each time a better
                                    // codec is found. They come from the same media description,
                                    // so the values do not change.
                                    Attribute packetTimeAttr = description.getAttribute("ptime");
                                    if (packetTimeAttr != null) {
                                        packetTime = Float.valueOf(packetTimeAttr.getValue());
                                    }
                                    Attribute sendrecvAttr, sendonlyAttr, recvonlyAttr, inactiveAttr;
                                    sendrecvAttr = description.getAttribute("sendrecv");
                                    sendonlyAttr = description.getAttribute("sendonly");
                                    recvonlyAttr = description.getAttribute("recvonly");
                                    inactiveAttr = description.getAttribute("inactive");
                                    // An "inactive" attribute overrides any other direction
                                    // attribute in the same media description, so both flags are
                                    // false.
                                    if (inactiveAttr == null && (sendrecvAttr != null
                                            || sendonlyAttr != null || recvonlyAttr != null)) {
                                        // Direction is mirrored from the remote side: a remote
                                        // "recvonly" means this end sends, and a remote "sendonly"
                                        // means this end receives. If no direction attribute is
                                        // present, both flags stay unset.
                                        sendEnabled = sendrecvAttr != null || recvonlyAttr != null;
                                        recvEnabled = sendrecvAttr != null || sendonlyAttr != null;
                                    } else if (inactiveAttr != null) {
                                        sendEnabled = false;
                                        recvEnabled = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A remote SDP with no acceptable audio codec is rejected with an unchecked exception, not
        // with an SDP exception.
        if (bestCodec == null) {
            throw new IllegalStateException("Reject SDP: no suitable codecs");
        }
        if (remotePort == null) {
            throw new IllegalStateException("Reject SDP: port == null");
        }
        // When no direction was derived, the session defaults to sending and receiving.
        mSendEnabled = sendEnabled != null ? sendEnabled : true;
        mRecvEnabled = recvEnabled != null ? recvEnabled : true;
        if (packetTime != null) {
            // Only a whole-number ptime is kept. For example, "20" gives 20, but "22.5" falls back
            // to 60, the same default used when no ptime attribute exists.
            if (packetTime == packetTime.intValue()) {
                mPacketTime = packetTime.intValue();
            } else {
                mPacketTime = 60;
            }
        } else {
            mPacketTime = 60;
        }
        mAudioCodec = bestCodec;
        mRemoteAddress = remoteAddress;
        mRemotePort = remotePort;
        mLocalAddress = localAddress;
        mLocalPort = localPort;
    }

    /**
     * Creates a SDP for the rtp session started with this object,
     * using the local address and port.
     *
     * @param sessionId Session identifier,
     *   sufficient uniqueness must be guaranteed for this parameter.
     *
     * @return SDP as a string.
     * @throws SDPException in case of error, message describes the cause.
     */
    public String createSdp(long sessionId) throws SDPException {
        // Only the object built through the explicit constructor can hold a null codec here. The
        // SDP-parsing constructor always sets one or throws.
        if (mAudioCodec == null) {
            throw new IllegalStateException("Cannot get SDP because the codec is not set");
        }
        // This answer lists exactly one payload type: the codec chosen or given at construction.
        int version = Version.DEFAULT_VERSION;
        // The session version is the current NTP time. As a result, two SDPs built from the same
        // sessionId carry increasing versions.
        Origin origin = new Origin("-", sessionId, Time.getNTP(new Date()), mLocalAddress);
        SessionName sessionName = new SessionName("-");
        TimeDescription timeDescription = new TimeDescription();
        SessionDescription sdp = new SessionDescription(version, origin, sessionName, timeDescription);
        sdp.setConnection(SDPFactory.createConnection(mLocalAddress));
        Media media = SDPFactory.createMedia("audio",
                mLocalPort, "RTP/AVP", String.valueOf(mAudioCodec.getPayloadType()));
        MediaDescription mediaDescription = new MediaDescription(media);
        mediaDescription.addAttribute(new Attribute("rtpmap",
                String.valueOf(mAudioCodec.getPayloadType()) + " " + mAudioCodec.getRtpmap()));
        mediaDescription.addAttribute(new Attribute("ptime",
                String.valueOf(mPacketTime)));
        // These four branches map the two flags onto a single SDP direction attribute, the inverse
        // of the parsing done in the constructor.
        if (mSendEnabled) {
            if (mRecvEnabled) {
                mediaDescription.addAttribute(new Attribute("sendrecv"));
            } else {
                mediaDescription.addAttribute(new Attribute("sendonly"));
            }
        } else {
            if (mRecvEnabled) {
                mediaDescription.addAttribute(new Attribute("recvonly"));
            } else {
                mediaDescription.addAttribute(new Attribute("inactive"));
            }
        }
        sdp.addMediaDescription(mediaDescription);
        return sdp.toString();
    }

    /**
     * Creates a SDP offer for the rtp session started with this object,
     * using the local address and port and offering all available codecs.
     *
     * @param sessionId Session identifier,
     *   sufficient uniqueness must be guaranteed for this parameter.
     *
     * @param context Context
     *
     * @return SDP as a string.
     * @throws SDPException in case of error, message describes the cause.
     */
    public String createSdpOffer(long sessionId, final Context context) throws SDPException {
        // The array must hold at least one codec, because element 0 becomes the first media
        // format. Format order in the offer follows the array order.
        final AudioCodec[] audioCodecs = AudioCodecChooser.getCodecs(context);
        int version = Version.DEFAULT_VERSION;
        Origin origin = new Origin("-", sessionId, Time.getNTP(new Date()), mLocalAddress);
        SessionName sessionName = new SessionName("-");
        TimeDescription timeDescription = new TimeDescription();
        SessionDescription sdp = new SessionDescription(version, origin, sessionName, timeDescription);
        sdp.setConnection(SDPFactory.createConnection(mLocalAddress));
        Media media = SDPFactory.createMedia("audio", mLocalPort, "RTP/AVP", String.valueOf(audioCodecs[0].getPayloadType()));
        MediaDescription mediaDescription = new MediaDescription(media);
        mediaDescription.addAttribute(new Attribute("rtpmap",
                String.valueOf(audioCodecs[0].getPayloadType()) + " " + audioCodecs[0].getRtpmap()));
        // Every later codec adds both a format number on the media line and its own rtpmap
        // attribute, so the two lists stay in step.
        for (int i = 1; i < audioCodecs.length; i++) {
            media.addMediaFormat(String.valueOf(audioCodecs[i].getPayloadType()));
            mediaDescription.addAttribute(new Attribute("rtpmap",
                    String.valueOf(audioCodecs[i].getPayloadType()) + " " + audioCodecs[i].getRtpmap()));
        }
        mediaDescription.addAttribute(new Attribute("ptime",
                String.valueOf(mPacketTime)));
        if (mSendEnabled) {
            if (mRecvEnabled) {
                mediaDescription.addAttribute(new Attribute("sendrecv"));
            } else {
                mediaDescription.addAttribute(new Attribute("sendonly"));
            }
        } else {
            if (mRecvEnabled) {
                mediaDescription.addAttribute(new Attribute("recvonly"));
            } else {
                mediaDescription.addAttribute(new Attribute("inactive"));
            }
        }
        sdp.addMediaDescription(mediaDescription);
        return sdp.toString();
    }

    /**
     * Gets local address specified at construction
     * @return Local address specified at construction
     */
    public String getLocalAddress() {
        return mLocalAddress;
    }

    /**
     * Gets local port specified at construction
     * @return Local port specified at construction
     */
    public int getLocalPort() {
        return mLocalPort;
    }

    /**
     * Gets packet time in ms specified at construction
     * @return Packet time, ms
     */
    public int getPacketTime() {
        return mPacketTime;
    }

    /**
     * Gets audio codec specified at construction
     * @return Audio codec
     */
    public AudioCodec getAudioCodec() {
        return mAudioCodec;
    }

    /**
     * Gets remote port specified at construction
     * @return Remote port
     */
    public int getRemotePort() {
        return mRemotePort;
    }

    /**
     * Gets remote address specified at construction
     * @return Remote address
     */
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public boolean isSendEnabled() {
        return mSendEnabled;
    }

    public boolean isRecvEnabled() {
        return mRecvEnabled;
    }
}
