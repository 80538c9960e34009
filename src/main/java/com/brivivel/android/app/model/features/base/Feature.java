package com.brivivel.android.app.model.features.base;

import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * One entry of the config's feature list. The JSON "type" picks the subclass and, as visible =
 * true, is kept in {@link #type}; an unknown type is read as a plain Feature. Features made in code
 * (the fake package) have no type.
 * <p>
 * Only fields are JSON properties: the derived getters (items, bookmarkable items, the page
 * fragment) are not written when the config is saved.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        visible = true,
        defaultImpl = Feature.class
)
@JsonSubTypes({
        // Each name is matched against the JSON "type". A new type needs an entry here. Otherwise
        // it is read as a plain Feature, and with ignoreUnknown its own fields are silently
        // dropped.
        @JsonSubTypes.Type(value = ScheduleFeature.class, name = "schedule"),
        @JsonSubTypes.Type(value = MapFeature.class, name = "map"),
        @JsonSubTypes.Type(value = ExhibitMapFeature.class, name = "exhibit-map"),
        @JsonSubTypes.Type(value = ExhibitorsFeature.class, name = "exhibitors"),
        @JsonSubTypes.Type(value = SpeakersFeature.class, name = "speakers"),
        @JsonSubTypes.Type(value = SponsorsFeature.class, name = "sponsors"),
        @JsonSubTypes.Type(value = AboutFeature.class, name = "about"),
        @JsonSubTypes.Type(value = NewsFeature.class, name = "news"),
        @JsonSubTypes.Type(value = TwitterFeature.class, name = "twitter"),
        @JsonSubTypes.Type(value = WebViewFeature.class, name = "webview")
})
public class Feature implements HasPriority {

    // The features built in code set no id, so getFeatureById never finds them.
    public String id;
    // Filled from JSON only because visible is true. It is null for features built in code, so
    // compare with the literal first.
    public String type;
    public String name;
    /**
     * Icon name, resolved to the drawables guide_grid_&lt;icon&gt;, ic_left_menu_&lt;icon&gt; and
     * ic_left_menu_active_&lt;icon&gt;.
     */
    public String icon;
    /**
     * How list features group and order their items, e.g. "company", "lastName", "group";
     * any other value keeps the manual order.
     */
    public String sorting;
    // Null when the config has no priority map for this feature.
    public Map<String, Double> priority;

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // getSimpleName shows the resolved subclass, which makes a type read as a plain Feature
        // easy to spot.
        return getClass().getSimpleName() + "{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
