/*
 * Builds a snapshot of call quality from an array of WebRTC StatsReport objects. `from` walks the
 * reports and dispatches on each report's type: ssrc reports fill the flat counter and rate
 * fields, while localcandidate and googCandidatePair reports each become a Candidate keyed by
 * local candidate id and merged into one entry per id. Remote candidate reports only have their
 * value names checked. Unknown report types and value names are logged, not rejected, but an
 * unparsable number throws. The string helpers then render per-candidate network type, received
 * packets and rtt, in the map's iteration order.
 */
package com.mitador.spectre.calling.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

import timber.log.Timber;

public class CallQualityStats implements Cloneable {
    private final static boolean VDBG = false;

    /**
     * Keyed by local candidate id and filled only through addCandidate. HashMap iteration order is
     * unspecified, so the element order of the string helpers below is not fixed.
     */
    public Map<String, Candidate> localCandidates = new HashMap<>();

    public String remoteId;
    public String remoteDeviceId;

    /**
     * Set by addSsrcReport with plain assignment. When several ssrc reports carry the same value
     * name, the last one parsed wins; names found in only one report keep that report's value.
     */
    public long bytesSent,
            packetsSent,
            bytesReceived,
            packetsLost,
            packetsReceived,

    currentDelayMs,
            decodeCNG,
            decodeCTN,
            decodeCTSG,
            decodeNormal,
            decodePLC,
            decodePLCCNG,

    jitterBufferMs,
            preferredJitterMs;

    // Rates in Q14 fixed point (value * 16384)
    @Deprecated
    public int accelerateRateInQ14,
            expandRateInQ14,
            preemptiveExpandRateInQ14,
            speechExpandRateInQ14;

    /**
     * Holds the value exactly as parsed from the report, in the same statement that derives the
     * Q14 field. For example "0.25" stores 0.25 here and 4096 in the Q14 field.
     */
    public double accelerateRateInPct,
            expandRateInPct,
            preemptiveExpandRateInPct,
            speechExpandRateInPct;

    /**
     * Parsed with Double.valueOf from ssrc values; stays 0.0 when the value is absent.
     */
    public double jitterReceived,
            secondaryDecodeRate,
            audioInputLevel,
            audioOutputLevel,
            echoCancellationReturnLoss,

    residualEchoLikelihood;

    /**
     * This field, cellBalance and packetLossRate are not filled by `from`. They keep their
     * defaults unless assigned elsewhere, and all three appear in toString.
     */
    public boolean multistreaming;

    public double cellBalance;

    public double packetLossRate;

    // Total audio energy
    public double totalAudioEnergy;

    // Total audio Duration
    public double totalSamplesDuration;

    public enum NetworkType {
        WIFI,
        CELL,
        UNKNOWN;

        /**
         * Switching on a String throws NullPointerException if type is null. The context argument
         * is not read here.
         */
        public static NetworkType from(Context context, String type) {
            switch (type) {
                // "wlan", "wan" and "loopback" all map to WIFI.
                case "wlan":
                case "wan":
                case "loopback":
                    return WIFI;
                case "wwan":
                    return CELL;
                // Any other string is logged and becomes UNKNOWN, which Candidate.merge treats as
                // carrying no information.
                default:
                    Timber.e("unknown network type: %s", type);
                    return UNKNOWN;
            }
        }
    }

    /**
     * Multiplies by 2^14 and truncates toward zero. For example 0.5 gives 8192, and 0.00003 gives
     * 0 because 0.49 truncates. Ratios of 131072 or more saturate at Integer.MAX_VALUE, since a
     * Java double-to-int cast clamps rather than wraps.
     */
    public static final int convertToQ14(double ratioValue) {
        return (int) (ratioValue * 16384.0);
    }

    /**
     * One local candidate's data, assembled from two report kinds: priority and network type come
     * from localcandidate, traffic and rtt come from googCandidatePair.
     */
    public static class Candidate implements Cloneable {
        public String id;
        public boolean active;
        public long priority;
        public NetworkType networkType = NetworkType.UNKNOWN;
        public long rtt;
        public boolean writable;
        public long bytesReceived;
        public long bytesSent;
        public long packetsSent;
        public long packetsReceived;

        /**
         * Copies only fields that are set in other: nonzero numbers, true booleans and a known
         * network type. A zero, false or UNKNOWN in other never clears a value already held. For
         * example, an entry with priority 100 and rtt 0 merged with one having priority 0 and rtt
         * 40 ends with priority 100 and rtt 40. id is taken from other only when this one has
         * none.
         */
        Candidate merge(Candidate other) {
            if (TextUtils.isEmpty(id)) {
                this.id = other.id;
            }
            if (other.priority != 0) {
                this.priority = other.priority;
            }
            if (other.networkType != NetworkType.UNKNOWN) {
                this.networkType = other.networkType;
            }
            if (other.rtt != 0) {
                this.rtt = other.rtt;
            }
            // Booleans only ever go from false to true here, so once an entry is writable or
            // active it stays so.
            if (other.writable) {
                this.writable = other.writable;
            }
            if (other.active) {
                this.active = other.active;
            }
            if (other.bytesReceived != 0) {
                this.bytesReceived = other.bytesReceived;
            }
            if (other.bytesSent != 0) {
                this.bytesSent = other.bytesSent;
            }
            if (other.packetsSent != 0) {
                this.packetsSent = other.packetsSent;
            }
            if (other.packetsReceived != 0) {
                this.packetsReceived = other.packetsReceived;
            }
            return this;
        }

        @Override
        public String toString() {
            return "Candidate{" +
                    "id='" + id + '\'' +
                    ", active=" + active +
                    ", priority=" + priority +
                    ", networkType=" + networkType +
                    ", rtt=" + rtt +
                    ", writable=" + writable +
                    ", bytesReceived=" + bytesReceived +
                    ", bytesSent=" + bytesSent +
                    ", packetsSent=" + packetsSent +
                    ", packetsReceived=" + packetsReceived +
                    '}';
        }

        /**
         * Object.clone gives a shallow field copy. The fallback builds the same result, because
         * merging into a fresh Candidate copies every nonzero field, and the id too.
         */
        public Candidate cloneCandidate() {
            try {
                return (Candidate) super.clone();
            } catch (CloneNotSupportedException e) {
                return new Candidate().merge(this);
            }
        }
    }

    /**
     * Returns null only for a null array; an empty array yields an object with all defaults and an
     * empty candidate map. Any NumberFormatException from the parsers propagates and no partial
     * result is returned.
     */
    static CallQualityStats from(Context context, StatsReport[] reports, String remoteId, String remoteDeviceId) {
        if (reports == null)
            return null;

        CallQualityStats cqs = new CallQualityStats();
        cqs.remoteId = remoteId;
        cqs.remoteDeviceId = remoteDeviceId;

        for (StatsReport r: reports) {
            switch (r.type) {
                // These report types are skipped without logging.
                case "VideoBwe":
                case "googLibjingleSession":
                case "googCertificate":
                case "googComponent":
                case "googTrack":
                    break;

                case "ssrc":
                    cqs.addSsrcReport(r);
                    break;

                case "localcandidate":
                    cqs.parseLocalCandidate(context, r);
                    break;

                case "remotecandidate":
                    cqs.parseRemoteCandidate(r);
                    break;

                case "googCandidatePair":
                    cqs.parseGoogCandidatePair(r);
                    break;

                // Unrecognised types are logged and skipped, so new report kinds do not stop
                // parsing.
                default:
                    Timber.e("unknown webrtc report type: %s", r.type);
                    break;
            }
        }
        return cqs;
    }

    /**
     * Maps each value name onto a field of this object. Long.valueOf and Double.valueOf throw
     * NumberFormatException on malformed text, and Long.valueOf also throws on a decimal such as
     * "1.5".
     */
    private void addSsrcReport(StatsReport r) {
        for (StatsReport.Value v: r.values) {
            switch (v.name) {
                    case "googJitterBufferMs":
                        this.jitterBufferMs = Long.valueOf(v.value);
                        break;
                    case "bytesSent":
                        this.bytesSent = Long.valueOf(v.value);
                        break;
                        case "packetsSent":
                            this.packetsSent = Long.valueOf(v.value);
                            break;
                        case "bytesReceived":
                            this.bytesReceived = Long.valueOf(v.value);
                            break;
                        case "packetsLost":
                            this.packetsLost = Long.valueOf(v.value);
                            break;
                        case "packetsReceived":
                            this.packetsReceived = Long.valueOf(v.value);
                            break;
                        case "googJitterReceived":
                            this.jitterReceived = Double.valueOf(v.value);
                            break;
                        case "googCurrentDelayMs":
                            this.currentDelayMs = Long.valueOf(v.value);
                            break;
                        case "googPreferredJitterBufferMs":
                            this.preferredJitterMs = Long.valueOf(v.value);
                            break;
                        case "googAccelerateRate":
                            // The nested assignment stores the parsed double in the Pct field and
                            // passes the same value on to convertToQ14.
                            this.accelerateRateInQ14 = convertToQ14(this.accelerateRateInPct = Double.valueOf(v.value));
                            break;
                        case "googPreemptiveExpandRate":
                            this.preemptiveExpandRateInQ14 = convertToQ14(this.preemptiveExpandRateInPct = Double.valueOf(v.value));
                            break;
                        case "googExpandRate":
                            this.expandRateInQ14 = convertToQ14(this.expandRateInPct = Double.valueOf(v.value));
                            break;
                        case "googSpeechExpandRate":
                            this.speechExpandRateInQ14 = convertToQ14(this.speechExpandRateInPct = Double.valueOf(v.value));
                            break;
                        case "googSecondaryDecodedRate":
                            this.secondaryDecodeRate = Double.valueOf(v.value);
                            break;
                        case "audioInputLevel":
                            this.audioInputLevel = Double.valueOf(v.value);
                            break;
                        case "audioOutputLevel":
                            this.audioOutputLevel = Double.valueOf(v.value);
                            break;
                        case "googEchoCancellationReturnLoss":
                            this.echoCancellationReturnLoss = Double.valueOf(v.value);
                            break;
                        case "googResidualEchoLikelihood":
                            this.residualEchoLikelihood = Double.valueOf(v.value);
                            break;
                        case "googDecodingCTSG":
                            this.decodeCTSG = Long.valueOf(v.value);
                            break;
                        case "googDecodingNormal":
                            this.decodeNormal = Long.valueOf(v.value);
                            break;
                        case "googDecodingPLC":
                            this.decodePLC = Long.valueOf(v.value);
                            break;
                        case "googDecodingPLCCNG":
                            this.decodePLCCNG = Long.valueOf(v.value);
                            break;
                        case "totalAudioEnergy":
                            this.totalAudioEnergy = Double.valueOf(v.value);
                            break;
                        case "totalSamplesDuration":
                            this.totalSamplesDuration = Double.valueOf(v.value);
                            break;
                        case "googDecodingCTN":
                            this.decodeCTN = Long.valueOf(v.value);
                            break;
                        case "googDecodingCNG":
                            this.decodeCNG = Long.valueOf(v.value);
                            break;
                /* ignore this values */
                case "googCodecName":
                // Known names that are deliberately not kept; they fall through to the break.
                case "transportId":
                case "googTrackId":
                case "mediaType":
                case "googEchoCancellationEchoDelayMedian":
                case "googEchoCancellationEchoDelayStdDev":
                case "googEchoCancellationReturnLossEnhancement":
                case "googTypingNoiseState":
                case "googDecodingMuted":
                case "ssrc":
                case "googCaptureStartNtpTimeMs":
                case "googRtt":
                case "googResidualEchoLikelihoodRecentMax":
                    break;
                // Unknown names are logged only. As the last label it needs no break.
                default:
                    Timber.e("unknown ssrc report value: %s", v.name);
            }
        }
    }

    /**
     * Builds a Candidate keyed by the pair's local candidate id, so its traffic data merges into
     * the same map entry as the matching localcandidate report. The remote id is discarded, so
     * pairs that share a local candidate merge into one entry. There, later nonzero values
     * overwrite earlier ones, and booleans stay true once set.
     */
    private void parseGoogCandidatePair(StatsReport r) {
        Candidate candidate = new Candidate();
        for (StatsReport.Value v: r.values) {
            switch (v.name) {
                case "localCandidateId":
                    candidate.id = v.value;
                    break;
                case "remoteCandidateId":
                    // remote candidate id, we can ignore it
                    break;
                case "googActiveConnection":
                    // Boolean.valueOf yields true only for "true", ignoring case; any other text,
                    // including null, yields false.
                    candidate.active = Boolean.valueOf(v.value);
                    break;
                case "googWritable":
                    candidate.writable = Boolean.valueOf(v.value);
                    break;
                case "googRtt":
                    candidate.rtt =Long.parseLong(v.value);
                    break;
                case "bytesReceived":
                    candidate.bytesReceived = Long.parseLong(v.value);
                    break;
                case "bytesSent":
                    candidate.bytesSent = Long.parseLong(v.value);
                    break;
                case "packetsSent":
                    candidate.packetsSent =Long.parseLong(v.value);
                    break;
                // The candidate's received count is taken from this value name, not from a
                // packetsReceived value.
                case "rwDataPacketsReceived":
                    candidate.packetsReceived = Long.valueOf(v.value);
                    break;

                /* don't process this value */
                case "googRemoteAddress":  // remote address endpoint
                case "googLocalAddress": // local address endpoint
                case "googTransportType":
                case "googRemoteCandidateType": // remote candidate type
                case "googChannelId":
                case "googLocalCandidateType":
                case "packetsDiscardedOnSend":
                case "responsesReceived":
                case "requestsReceived":
                case "requestsSent":
                case "responsesSent":
                case "consentRequestsSent":
                case "googReadable":
                    break;
                default:
                    Timber.e("unknown googCandidate report value: %s", v.name);
            }
        }
        // If no localCandidateId value was present, id is still null and addCandidate drops the
        // whole candidate.
        addCandidate(candidate);
    }

    private void parseLocalCandidate(Context context, StatsReport r) {
        Candidate candidate = new Candidate();
        // The id comes from the report's own id, which is what googCandidatePair refers to as
        // localCandidateId.
        candidate.id = r.id;
        for (StatsReport.Value v: r.values) {
            switch (v.name) {
                case "networkType":
                    candidate.networkType = NetworkType.from(context, v.value);
                    break;
                case "priority":
                    candidate.priority = Long.valueOf(v.value);
                    break;

                /* don't process this values */
                case "ipAddress":
                case "portNumber":
                case "transport":
                case "candidateType":
                    break;
                default:
                    Timber.e("unknown localCandidate report value: %s", v.name);
                    break;
            }
        }

        addCandidate(candidate);
    }

    /**
     * Candidates with a null or empty id are dropped. For an existing id, the stored object is
     * updated in place through merge. Because merge copies only set fields, the final entry does
     * not depend on which report type arrives first.
     */
    private void addCandidate(Candidate candidate) {
        if (TextUtils.isEmpty(candidate.id))
            return;

        if (this.localCandidates.containsKey(candidate.id)) {
            this.localCandidates.get(candidate.id).merge(candidate);
        } else {
            this.localCandidates.put(candidate.id, candidate);
        }
    }

    /**
     * Stores nothing; it only logs value names it does not recognise.
     */
    private void parseRemoteCandidate(StatsReport r) {
        for (StatsReport.Value v: r.values) {
            switch (v.name) {
                /* don't process this values */
                case "ipAddress":
                case "priority":
                case "portNumber":
                case "transport":
                case "candidateType":
                    break;
                default:
                    Timber.e("unknown remoteCandidate report value: %s", v.name);
            }
        }
    }

    /**
     * The copy is shallow: both objects share the same localCandidates map and Candidate
     * instances, so changes through one are seen through the other. The class implements
     * Cloneable, so the null branch is not reached in practice.
     */
    public CallQualityStats cloneStats() {
        try {
            return (CallQualityStats) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Encodes each candidate's network type as 1 for WIFI, 0 for CELL and 8 otherwise, separated
     * by ';'. For example, one WIFI and one UNKNOWN candidate give "[1;8]" or "[8;1]", and an
     * empty map gives "[]".
     */
    public String networkTypesToString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append('[');
        for (Candidate candidate: localCandidates.values()) {
            // The first flag puts a separator before every element except the first. The same
            // pattern is used in the two helpers below.
            if (!first) {
                sb.append(';');
            }
            first = false;
            switch (candidate.networkType) {
                case WIFI:
                    sb.append(1);
                    break;
                case CELL:
                    sb.append(0);
                    break;
                default:
                    sb.append(8);
                    break;
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Lists each candidate's packetsReceived value, which comes from rwDataPacketsReceived; for
     * example "[120;0]".
     */
    public String receivedPacketsToString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append('[');
        for (Candidate candidate: localCandidates.values()) {
            if (!first) {
                sb.append(';');
            }
            first = false;
            sb.append(candidate.packetsReceived);
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Lists each candidate's rtt, which stays 0 for a candidate that had no googRtt value.
     */
    public String networkRttToString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append('[');
        for (Candidate candidate: localCandidates.values()) {
            if (!first) {
                sb.append(';');
            }
            first = false;
            sb.append(candidate.rtt);
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public String toString() {
        // Builds the candidate list by repeated String concatenation, in map iteration order.
        String candidates = "[";
        boolean first = true;
        for (Candidate candidate: localCandidates.values()) {
            if (!first) {
                candidates += ", ";
            }
            candidates += candidate.toString();
            first = false;
        }
        candidates += "]";

        // Prints the raw rate fields, not the Q14 ones, under shortened names such as
        // accelerateRate.
        return "CallQualityStats{" +
                "bytesSent=" + bytesSent +
                ", packetsSent=" + packetsSent +
                ", bytesReceived=" + bytesReceived +
                ", packetsLost=" + packetsLost +
                ", packetsReceived=" + packetsReceived +
                ", accelerateRate=" + accelerateRateInPct +
                ", currentDelayMs=" + currentDelayMs +
                ", decodeCNG=" + decodeCNG +
                ", decodeCTN=" + decodeCTN +
                ", decodeCTSG=" + decodeCTSG +
                ", decodeNormal=" + decodeNormal +
                ", decodePLC=" + decodePLC +

                ", decodePLCCNG=" + decodePLCCNG +
                ", expandRate=" + expandRateInPct +
                ", jitterBufferMs=" + jitterBufferMs +
                ", jitterReceived=" + jitterReceived +
                ", preemptiveExpandRate=" + preemptiveExpandRateInPct +
                ", preferredJitterMs=" + preferredJitterMs +
                ", secondaryDecodeRate=" + secondaryDecodeRate +
                ", audioInputLevel=" + audioInputLevel +
                ", audioOutputLevel=" + audioOutputLevel +
                ", echoCancellationReturnLoss=" + echoCancellationReturnLoss +
                ", residualEchoLikelihood=" + residualEchoLikelihood +
                ", speechExpandRate=" + speechExpandRateInPct +
                ", multistreaming=" + multistreaming +
                ", cellBalance=" + cellBalance +
                ", packetLossRate=" +  packetLossRate +
                ", totalAudioEnergy=" + totalAudioEnergy +
                ", totalSamplesDuration=" + totalSamplesDuration +
                ", localCandidates=" + candidates +
                '}';
    }
}
