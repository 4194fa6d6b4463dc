package dev.qualeza.mindworks.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** a player's per-illness consent flags, severities and peaks, plus their share flag. the state itself
    doesn't know what any particular illness is. */
public final class MindState {

    /** severity at or above which the state counts as critical. */
    public static final float CRITICAL = 0.85f;

    /**
     * consent and chosen are saved as lists and rebuilt into sets on load, so their order is not
     * kept.
     */
    public static final Codec<MindState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.listOf().fieldOf("consent").forGetter(s -> List.copyOf(s.consent)),
            Codec.unboundedMap(ResourceLocation.CODEC, Codec.FLOAT).fieldOf("severity").forGetter(s -> s.severity),
            // optional, so saves without a peak still load.
            Codec.unboundedMap(ResourceLocation.CODEC, Codec.FLOAT).optionalFieldOf("peak", Map.of()).forGetter(s -> s.peak),
            // illnesses already answered. a save without this field counts every consented illness as
            // answered (see the constructor).
            ResourceLocation.CODEC.listOf().optionalFieldOf("chosen", List.of()).forGetter(s -> List.copyOf(s.chosen)),
            Codec.BOOL.optionalFieldOf("share", false).forGetter(s -> s.share)
    ).apply(instance, (consent, severity, peak, chosen, share)
            -> new MindState(consent, severity, peak, chosen, share)));

    private final Set<ResourceLocation> consent;
    private final Map<ResourceLocation, Float> severity;
    private final Map<ResourceLocation, Float> peak;
    private final Set<ResourceLocation> chosen;

    /** whether the player opted to share; off by default. */
    private boolean share;

    public MindState() {
        this(List.of(), Map.of(), Map.of(), List.of(), false);
    }

    private MindState(List<ResourceLocation> consent, Map<ResourceLocation, Float> severity,
                      Map<ResourceLocation, Float> peak, List<ResourceLocation> chosen, boolean share) {
        this.consent = new HashSet<>(consent);
        this.severity = new HashMap<>(severity);
        this.peak = new HashMap<>(peak);
        // copied into mutable collections, since the no-arg constructor passes immutable List.of
        // and Map.of values.
        this.chosen = new HashSet<>(chosen);
        this.chosen.addAll(consent); // a consented illness has been answered
        this.share = share;
    }

    /** whether this illness is opted into for the player. an illness the server turned off counts as if the
        player had said no, without touching anyone's consent flag. */
    public boolean consents(ResourceLocation illness) {
        return consent.contains(illness) && ServerConfig.enabled(illness);
    }

    /** whether the player shares (opt-in, off by default). */
    public boolean shares() {
        return share;
    }

    public void setShare(boolean value) {
        share = value;
    }

    /** whether the player has answered this entry at all, yes or no. */
    public boolean hasChosen(ResourceLocation illness) {
        return chosen.contains(illness);
    }

    /** records an answer; declining also drops the illness's severity and peak. */
    public void setConsent(ResourceLocation illness, boolean value) {
        // marked as answered for both yes and no, so hasChosen stays true after a decline.
        chosen.add(illness);
        if (value) {
            consent.add(illness);
        } else {
            consent.remove(illness);
            severity.remove(illness);
            peak.remove(illness);
        }
    }

    /** whether any illness has reached the critical level. */
    public boolean isCritical() {
        // counts every stored level, whether or not the illness is still enabled. for example 0.85
        // counts and 0.849 does not.
        return severity.values().stream().anyMatch(v -> v >= CRITICAL);
    }

    /** nothing enabled is consented to on this world. */
    public boolean isSupporterOnly() {
        // also true when nothing is consented at all, as for a fresh state or one that declined
        // everything.
        return consent.stream().noneMatch(ServerConfig::enabled);
    }

    public float severity(ResourceLocation illness) {
        return severity.getOrDefault(illness, 0f);
    }

    public float peak(ResourceLocation illness) {
        return peak.getOrDefault(illness, 0f);
    }

    /** sets an illness's level, lifting its peak with it if it went higher. */
    public void setSeverity(ResourceLocation illness, float value) {
        // levels stay within 0 to 1, so 1.3 is stored as 1 and -0.2 as 0.
        float v = Math.clamp(value, 0f, 1f);
        severity.put(illness, v);
        // the peak only ever rises here. setting 0.6 and then 0.4 leaves the peak at 0.6.
        if (v > peak(illness)) peak.put(illness, v);
    }

    /** sets an illness's level and resets its peak to that level. */
    public void resetSeverity(ResourceLocation illness, float value) {
        // unlike setSeverity, this can lower the peak.
        float v = Math.clamp(value, 0f, 1f);
        severity.put(illness, v);
        peak.put(illness, v);
    }
}
