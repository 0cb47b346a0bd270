// Stand-in for WebRTC's PeerConnection (the real engine is native Android code that can't run on a
// JVM). It makes and takes SDP text, walks ICE through CHECKING to CONNECTED on 127.0.0.1 once
// both descriptions are set, and reports legacy stats that grow with time. No media flows.
package org.webrtc;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXCOMPAT }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum CandidateNetworkPolicy { ALL }

    public enum KeyType { ECDSA }

    /** The app only passes an empty list of these; the fake connection uses no ICE servers. */
    public static class IceServer {
        private IceServer() {
        }
    }

    /** Settings the app fills in; the fake connection does not need any of them. */
    public static class RTCConfiguration {
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public CandidateNetworkPolicy candidateNetworkPolicy;
        public int iceConnectionReceivingTimeout;
        public int iceBackupCandidatePairPingInterval;
        public boolean presumeWritableWhenFullyRelayed;
        public boolean pruneTurnPorts;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** From both descriptions being set to CHECKING, and from CHECKING to CONNECTED (real time). */
    private static final long CHECKING_DELAY_MS = 20;
    private static final long CONNECTED_DELAY_MS = 150;
    /** One 20 ms Opus frame per packet; 40 bytes of payload plus a 12 byte RTP header. */
    private static final int PACKETS_PER_SECOND = 50;
    private static final int BYTES_PER_PACKET = 52;
    private static final long HOST_PRIORITY = 2122260223L;
    private static final String LOCAL_CANDIDATE_ID = "Cand-L1";
    private static final String REMOTE_CANDIDATE_ID = "Cand-R1";
    private static final String TRANSPORT_ID = "Channel-audio-1";

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    /** Observer events (gathering, ICE, remote stream) are told on this thread, like WebRTC's. */
    private final ScheduledThreadPoolExecutor signalingThread;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();

    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String cname = randomToken(16);
    private final String fingerprint = randomFingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final long localSsrc = RANDOM.nextInt() & 0xffffffffL;
    private final long remoteSsrc = RANDOM.nextInt() & 0xffffffffL;
    private final int localPort = 50000 + RANDOM.nextInt(5000);
    private final int remotePort = 55000 + RANDOM.nextInt(5000);

    // Guarded by this.
    private int sdpVersion = 2;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private boolean iceStarted;
    private long connectedUptimeMs;
    private long connectedNanos;
    private AudioTrack remoteTrack;
    private boolean multistreaming;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        int n = COUNT.incrementAndGet();
        signalingThread = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "webrtc-signaling-" + n);
            t.setDaemon(true);
            return t;
        });
        signalingThread.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Calls back at once, on the caller's thread. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // WebRTC's createOffer reports after the call returns, on its own signaling thread, not
        // inside the call as here, and it also uses the constraints, which are ignored here.
        String sdp = null;
        synchronized (this) {
            if (!closed) {
                sdp = buildSdp(SessionDescription.Type.OFFER, "audio");
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateOffer called on a closed PeerConnection");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }
    }

    /** Calls back at once, on the caller's thread. Needs a remote offer. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String error = null;
        String sdp = null;
        synchronized (this) {
            if (closed) {
                error = "CreateAnswer called on a closed PeerConnection";
            } else if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                error = "CreateAnswer can't be called before SetRemoteDescription with an offer";
            } else {
                // The answer takes only the offer's mid and always lists the same fixed codecs,
                // whereas WebRTC's answer keeps only the codecs the offer also lists.
                sdp = buildSdp(SessionDescription.Type.ANSWER, midOf(remoteDescription.description));
            }
        }
        if (error != null) {
            sdpObserver.onCreateFailure(error);
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    /**
     * onSetSuccess / onSetFailure are called at once, on the caller's thread; the observer events
     * that follow are posted to the signaling thread.
     */
    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        // The only check is that the text starts with v=0 and has an m= line, whereas WebRTC
        // parses the whole SDP and refuses malformed text.
        String error = implausible(sdp);
        boolean firstLocal = false;
        boolean firstRemote = false;
        boolean startIce = false;
        SignalingState changedTo = null;
        synchronized (this) {
            if (error == null && closed) {
                error = "called on a closed PeerConnection";
            }
            if (error == null) {
                if (local) {
                    firstLocal = localDescription == null;
                    localDescription = sdp;
                } else {
                    firstRemote = remoteDescription == null;
                    remoteDescription = sdp;
                }
                // The next state follows from the description's type alone and no transition is
                // refused, so setting an answer with no offer still succeeds and goes to STABLE,
                // where WebRTC would fail the call.
                SignalingState next = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                        : local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                if (next != signalingState) {
                    signalingState = next;
                    changedTo = next;
                }
                if (localDescription != null && remoteDescription != null && !iceStarted) {
                    iceStarted = true;
                    startIce = true;
                }
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure((local ? "SetLocalDescription" : "SetRemoteDescription") + " failed: " + error);
            return;
        }
        // WebRTC calls onSetSuccess later, on its signaling thread, rather than on the caller's
        // thread as here.
        sdpObserver.onSetSuccess();

        final SignalingState newState = changedTo;
        if (newState != null) {
            post(0, () -> {
                if (isOpen()) {
                    observer.onSignalingChange(newState);
                }
            });
        }
        if (firstLocal) {
            post(0, this::gatherCandidates);
        }
        if (firstRemote) {
            post(0, this::addRemoteStream);
        }
        if (startIce) {
            post(CHECKING_DELAY_MS, () -> changeIceState(IceConnectionState.CHECKING));
            post(CHECKING_DELAY_MS + CONNECTED_DELAY_MS, () -> changeIceState(IceConnectionState.CONNECTED));
        }
    }

    public boolean addStream(MediaStream stream) {
        if (!localStreams.contains(stream)) {
            localStreams.add(stream);
            for (AudioTrack track : stream.audioTracks) {
                senders.add(new RtpSender(track));
            }
        }
        // Always returns true, and a stream added twice is kept once, whereas WebRTC's returns the
        // native engine's result.
        return true;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized void setMultistreaming(boolean enabled) {
        multistreaming = enabled;
    }

    /** Calls back at once, on the caller's thread; the track filter is ignored. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        StatsReport[] reports;
        synchronized (this) {
            if (closed) {
                return false;
            }
            reports = buildStats();
        }
        // WebRTC's legacy getStats reports later, from its own thread, and limits the reports to
        // the given track.
        statsObserver.onComplete(reports);
        return true;
    }

    /** Tells the observer CLOSED at once, on the caller's thread; pending events are dropped. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceConnectionState = IceConnectionState.CLOSED;
            signalingState = SignalingState.CLOSED;
        }
        signalingThread.shutdown();
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
    }

    public void dispose() {
        // This only closes, whereas WebRTC's dispose also frees the native connection, its
        // senders, receivers and local streams.
        close();
    }

    // ---- events on the signaling thread ----

    private void gatherCandidates() {
        String mid;
        synchronized (this) {
            if (closed) {
                return;
            }
            iceGatheringState = IceGatheringState.GATHERING;
            mid = midOf(localDescription.description);
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only this one candidate is ever sent and onIceCandidatesRemoved never fires, whereas
        // WebRTC may send many candidates and later remove some.
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp " + HOST_PRIORITY + " 127.0.0.1 "
                + localPort + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
        synchronized (this) {
            if (closed) {
                return;
            }
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void addRemoteStream() {
        MediaStream stream;
        RtpReceiver receiver;
        synchronized (this) {
            if (closed) {
                return;
            }
            // The stream and track ids come from the first msid line, else "default" and
            // "defaulta0". onAddStream and onAddTrack fire only for the first remote description,
            // and no remote stream is ever removed, unlike WebRTC.
            Matcher m = Pattern.compile("msid:(\\S+) (\\S+)").matcher(remoteDescription.description);
            boolean found = m.find();
            stream = new MediaStream(found ? m.group(1) : "default");
            remoteTrack = new AudioTrack(found ? m.group(2) : "defaulta0");
            stream.addTrack(remoteTrack);
            receiver = new RtpReceiver(remoteTrack);
        }
        observer.onAddStream(stream);
        observer.onAddTrack(receiver, new MediaStream[] {stream});
    }

    private void changeIceState(IceConnectionState state) {
        synchronized (this) {
            if (closed) {
                return;
            }
            iceConnectionState = state;
            // ICE stops at CONNECTED here and COMPLETED is never reached, which WebRTC can report.
            if (state == IceConnectionState.CONNECTED) {
                connectedUptimeMs = SystemClock.uptimeMillis();
                connectedNanos = System.nanoTime();
            }
        }
        observer.onIceConnectionChange(state);
    }

    private synchronized boolean isOpen() {
        return !closed;
    }

    private void post(long delayMs, Runnable task) {
        try {
            signalingThread.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closedMeanwhile) {
            // close() ran; nothing more is reported.
        }
    }

    // ---- SDP ----

    /** Caller holds this. One audio m-line: Opus 111 plus ISAC, PCMU, PCMA and telephone-event 126. */
    private String buildSdp(SessionDescription.Type type, String mid) {
        String streamId = null;
        String trackId = null;
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                streamId = stream.id;
                trackId = stream.audioTracks.get(0).id;
                break;
            }
        }
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + (sdpVersion++) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, "a=group:BUNDLE " + mid);
        line(sdp, "a=msid-semantic: WMS" + (streamId == null ? "" : " " + streamId));
        line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0 8 126");
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + iceUfrag);
        line(sdp, "a=ice-pwd:" + icePwd);
        line(sdp, "a=ice-options:trickle");
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:" + (type == SessionDescription.Type.OFFER ? "actpass" : "active"));
        line(sdp, "a=mid:" + mid);
        line(sdp, "a=sendrecv");
        line(sdp, "a=rtcp-mux");
        line(sdp, "a=rtpmap:111 opus/48000/2");
        line(sdp, "a=rtcp-fb:111 transport-cc");
        line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
        line(sdp, "a=rtpmap:103 ISAC/16000");
        line(sdp, "a=rtpmap:0 PCMU/8000");
        line(sdp, "a=rtpmap:8 PCMA/8000");
        line(sdp, "a=rtpmap:126 telephone-event/8000");
        if (trackId != null) {
            line(sdp, "a=ssrc:" + localSsrc + " cname:" + cname);
            line(sdp, "a=ssrc:" + localSsrc + " msid:" + streamId + " " + trackId);
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String midOf(String sdp) {
        Matcher m = Pattern.compile("(?m)^a=mid:(\\S+)").matcher(sdp);
        return m.find() ? m.group(1) : "audio";
    }

    /** Null when the description looks like SDP, else why not. */
    private static String implausible(SessionDescription sdp) {
        if (sdp == null || sdp.type == null) {
            return "no session description";
        }
        String text = sdp.description;
        if (text == null || text.trim().isEmpty()) {
            return "empty SDP";
        }
        if (!text.startsWith("v=0")) {
            return "SDP does not start with v=0";
        }
        if (!Pattern.compile("(?m)^m=").matcher(text).find()) {
            return "SDP has no media section";
        }
        return null;
    }

    // ---- stats ----

    /** Caller holds this. Legacy report types and names, as the native engine gives them. */
    private StatsReport[] buildStats() {
        boolean connected = iceConnectionState == IceConnectionState.CONNECTED;
        double seconds = connected ? connectedSeconds() : 0;
        // Counts are made up from time since CONNECTED rather than measured as in WebRTC. After 10
        // s, 500 packets (26000 bytes) are sent, 2 are lost (one in 200), and 498 (25896 bytes)
        // are received, with 5 connectivity checks each way.
        long packetsSent = (long) (seconds * PACKETS_PER_SECOND);
        long packetsLost = packetsSent / 200;
        long packetsReceived = packetsSent - packetsLost;
        boolean talking = false;
        String localTrackId = "";
        for (RtpSender sender : senders) {
            localTrackId = sender.track.id;
            talking |= sender.track.isEnabled();
        }
        // Levels follow a sine around 2000, ranging from 500 to 3500, not real audio. The input
        // level is nonzero only while some sender's track is enabled.
        int inputLevel = connected && talking ? level(seconds, 0) : 0;
        int outputLevel = connected && remoteTrack != null ? level(seconds, 1.7) : 0;
        double energy = seconds * Math.pow(2000.0 / 32767.0, 2);
        long decodingCalls = (long) (seconds * 100);
        int jitter = connected ? 2 + (int) Math.round(Math.sin(seconds)) : 0;

        List<StatsReport> reports = new ArrayList<>();
        reports.add(report("ssrc_" + localSsrc + "_send", "ssrc",
                "ssrc", localSsrc, "mediaType", "audio", "googCodecName", "opus",
                "googTrackId", localTrackId, "transportId", TRANSPORT_ID,
                "bytesSent", packetsSent * BYTES_PER_PACKET, "packetsSent", packetsSent,
                "audioInputLevel", inputLevel));
        reports.add(report("ssrc_" + remoteSsrc + "_recv", "ssrc",
                "ssrc", remoteSsrc, "mediaType", "audio", "googCodecName", "opus",
                "googTrackId", remoteTrack == null ? "" : remoteTrack.id, "transportId", TRANSPORT_ID,
                "bytesReceived", packetsReceived * BYTES_PER_PACKET, "packetsReceived", packetsReceived,
                "packetsLost", packetsLost, "audioOutputLevel", outputLevel,
                "googJitterReceived", jitter, "googJitterBufferMs", connected ? 40 + 5 * jitter : 0,
                "googPreferredJitterBufferMs", connected ? 40 : 0, "googCurrentDelayMs", connected ? 60 + 5 * jitter : 0,
                "googExpandRate", 0, "googSpeechExpandRate", 0, "googAccelerateRate", 0,
                "googPreemptiveExpandRate", 0, "googSecondaryDecodedRate", 0,
                "googDecodingCTN", decodingCalls, "googDecodingNormal", decodingCalls, "googDecodingPLC", 0,
                "googDecodingCNG", 0, "googDecodingPLCCNG", 0, "googDecodingCTSG", 0,
                "totalAudioEnergy", energy, "totalSamplesDuration", seconds));
        if (iceGatheringState == IceGatheringState.COMPLETE) {
            reports.add(report(LOCAL_CANDIDATE_ID, "localcandidate",
                    "ipAddress", "127.0.0.1", "portNumber", localPort, "transport", "udp",
                    "candidateType", "host", "priority", HOST_PRIORITY, "networkType", "loopback"));
        }
        if (iceConnectionState != IceConnectionState.NEW) {
            reports.add(report(REMOTE_CANDIDATE_ID, "remotecandidate",
                    "ipAddress", "127.0.0.1", "portNumber", remotePort, "transport", "udp",
                    "candidateType", "host", "priority", HOST_PRIORITY));
            long pings = 1 + (long) (seconds / 2.5);
            reports.add(report("Conn-audio-1-0", "googCandidatePair",
                    "localCandidateId", LOCAL_CANDIDATE_ID, "remoteCandidateId", REMOTE_CANDIDATE_ID,
                    "googActiveConnection", connected, "googWritable", connected, "googReadable", connected,
                    "googRtt", connected ? 1 : 0,
                    "bytesSent", packetsSent * BYTES_PER_PACKET, "bytesReceived", packetsReceived * BYTES_PER_PACKET,
                    "packetsSent", packetsSent, "rwDataPacketsReceived", packetsReceived,
                    "googLocalAddress", "127.0.0.1:" + localPort, "googRemoteAddress", "127.0.0.1:" + remotePort,
                    "googTransportType", "udp", "googLocalCandidateType", "local", "googRemoteCandidateType", "local",
                    "googChannelId", TRANSPORT_ID, "requestsSent", pings, "responsesReceived", connected ? pings : 0,
                    "requestsReceived", pings, "responsesSent", pings, "packetsDiscardedOnSend", 0));
        }
        return reports.toArray(new StatsReport[0]);
    }

    /**
     * Seconds since CONNECTED. Both the Android uptime clock (which a Robolectric test moves by
     * hand) and real time are read, and the larger is used, so the numbers grow either way.
     */
    private double connectedSeconds() {
        double byUptime = (SystemClock.uptimeMillis() - connectedUptimeMs) / 1000.0;
        double byRealTime = (System.nanoTime() - connectedNanos) / 1e9;
        return Math.max(0, Math.max(byUptime, byRealTime));
    }

    /** A speech-like level, 0..32767, wandering with time. */
    private static int level(double seconds, double phase) {
        return 2000 + (int) (1500 * Math.sin(seconds * 2.1 + phase));
    }

    private static StatsReport report(String id, String type, Object... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) namesAndValues[2 * i], String.valueOf(namesAndValues[2 * i + 1]));
        }
        return new StatsReport(id, type, values);
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String randomFingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }
}
