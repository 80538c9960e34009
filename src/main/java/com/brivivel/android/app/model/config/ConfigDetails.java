package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.features.base.Feature;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of an app stage: an application ("application") or one event ("event"), told apart
 * by the JSON "type", which is what {@link #getType()} returns. Only fields are JSON properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        // These names must match the served "type". There is no defaultImpl, so by default Jackson
        // fails on an unknown type rather than reading a base instance.
        @JsonSubTypes.Type(value = AppConfigDetails.class, name = "application"),
        @JsonSubTypes.Type(value = EventConfigDetails.class, name = "event")
})
public abstract class ConfigDetails {

    public enum AppStageType {
        application,
        event
    }

    public List<Feature> features;

    // getType is never written to JSON. The saved "type" comes from the registered subtype name,
    // so both must agree.
    public abstract AppStageType getType();

    /**
     * True for an application that is itself a single event.
     */
    public boolean isSingle() {
        return false;
    }

    /**
     * True when the stage is shown as an event: an event stage or a single-event application.
     */
    public boolean isEventOrSingleEvent() {
        return getType() == AppStageType.event || isSingle();
    }

    /**
     * The first feature with this id, or null when there is none (or no feature list).
     */
    public Feature getFeatureById(String id) {
        // A null id returns null rather than matching a feature whose id is null.
        if (features == null || id == null) {
            return null;
        }
        for (Feature feature : features) {
            // Null entries in the list are skipped.
            if (feature != null && id.equals(feature.id)) {
                return feature;
            }
        }
        return null;
    }

    /**
     * The features that are instances of the given class, in config order; never null.
     */
    public <T extends Feature> List<T> getFeaturesByClass(Class<T> clazz) {
        final List<T> result = new ArrayList<>();
        if (features != null) {
            for (Feature feature : features) {
                // isInstance is false for null, so null entries are skipped. Subclasses of clazz
                // are included too.
                if (clazz.isInstance(feature)) {
                    result.add(clazz.cast(feature));
                }
            }
        }
        return result;
    }
}
