// Stands in for the event platform's backend state: the social JSON-RPC API, the hub, feeds and tweets, seeded from data.json.
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * All state lives in memory as Jackson trees: the seed's records, with ids and revisions given
 * here. Content, messages, notifications and stories share one id sequence, so ids grow with
 * time and compare as strings; every change takes the next revision of one global counter (both
 * zero-padded to a fixed width). Lists are paged newest first by a cursor that is the id of the
 * first item of the page ("0" after the last page); sync lists return what changed after a
 * revision, oldest first.
 */
final class StandInBackend {

    /** Unknown api key, bad signature or unknown device. */
    static final int NOT_AUTHORIZED = -32001;
    static final int NOT_LOGGED_IN = -32002;
    static final int NOT_FOUND = -32003;
    /** The call is understood but not allowed in the current state. */
    static final int REFUSED = -32004;
    static final int WRONG_CREDENTIALS = -32005;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;

    private static final int PAGE_SIZE = 20;
    private static final int SYNC_PAGE_SIZE = 50;
    private static final int RECENT_COUNT = 20;
    /** Reports after which content is hidden for everybody. */
    private static final int REPORTS_TO_HIDE = 3;
    private static final String OK = "ok";

    /** A failed call; code is the JSON-RPC error code. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ObjectMapper mMapper;
    private final String mAppId;
    private final ObjectNode mAppConfig;
    private final Map<String, ObjectNode> mEvents = new LinkedHashMap<>();
    private final Map<String, ObjectNode> mProfiles = new LinkedHashMap<>();
    private final Map<String, ObjectNode> mBadges = new LinkedHashMap<>();
    private final Map<String, ObjectNode> mAttendees = new LinkedHashMap<>();
    private final Map<String, ObjectNode> mDevices = new HashMap<>();
    /** Posts and photos by id. */
    private final Map<String, ObjectNode> mContent = new LinkedHashMap<>();
    private final Map<String, ObjectNode> mPolls = new LinkedHashMap<>();
    private final List<ObjectNode> mMessages = new ArrayList<>();
    private final List<ObjectNode> mAnnouncements = new ArrayList<>();
    /** Like and reply stories. */
    private final List<ObjectNode> mStories = new ArrayList<>();
    /** Briefcase entries by owner (a profile id, or "device:" + id before login), then by id. */
    private final Map<String, Map<String, ObjectNode>> mBriefcases = new HashMap<>();
    /** Password reset PINs by lowercase e-mail. */
    private final Map<String, String> mPins = new HashMap<>();
    private final List<ObjectNode> mDemoRequests = new ArrayList<>();
    private final List<JsonNode> mOrders = new ArrayList<>();
    private final List<JsonNode> mFeeds = new ArrayList<>();
    private final List<JsonNode> mTweets = new ArrayList<>();
    private long mLastId;
    private long mLastRev;

    StandInBackend(ObjectMapper mapper, JsonNode seed) {
        mMapper = mapper;
        mAppId = seed.path("app").path("id").asText();
        mAppConfig = (ObjectNode) seed.path("app").path("config");
        for (JsonNode e : seed.path("events")) {
            final ObjectNode event = e.deepCopy();
            event.put("rev", nextRev());
            mEvents.put(event.path("id").asText(), event);
        }
        for (JsonNode p : seed.path("profiles")) {
            final ObjectNode profile = p.deepCopy();
            profile.with("social");
            profile.with("settings");
            profile.put("rev", nextRev());
            mProfiles.put(profile.path("id").asText(), profile);
        }
        for (JsonNode b : seed.path("badges")) {
            final ObjectNode badge = b.deepCopy();
            badge.with("attrs");
            badge.with("settings");
            badge.put("rev", nextRev());
            mBadges.put(badge.path("id").asText(), badge);
        }
        for (JsonNode a : seed.path("attendees")) {
            final ObjectNode attendee = a.deepCopy();
            if (!attendee.has("labels")) {
                attendee.putArray("labels");
            }
            attendee.put("createdAt", attendee.path("checkedAt").asText());
            attendee.put("updatedAt", attendee.path("checkedAt").asText());
            attendee.put("checkedIn", true);
            attendee.put("rev", nextRev());
            mAttendees.put(attendee.path("id").asText(), attendee);
        }
        addAll(mOrders, seed.path("orders"));
        addAll(mFeeds, seed.path("feeds"));
        addAll(mTweets, seed.path("tweets"));
        replayActivity(seed);
    }

    /**
     * Content, likes, replies, polls, messages and announcements of the seed are made in time
     * order through the same code as the calls, so their ids and stories are as if they had been
     * sent.
     */
    private void replayActivity(JsonNode seed) {
        final List<Map.Entry<Instant, Runnable>> steps = new ArrayList<>();
        for (JsonNode c : seed.path("content")) {
            final ObjectNode[] created = new ObjectNode[1];
            steps.add(step(c, () -> created[0] = createContent(c.path("type").asText(), c.path("event").asText(),
                    c.path("owner").asText(), (ObjectNode) c.path("attrs"), c.path("createdAt").asText())));
            for (JsonNode l : c.path("likes")) {
                steps.add(step(l, () -> like(created[0], l.path("owner").asText(), l.path("createdAt").asText())));
            }
            for (JsonNode r : c.path("replies")) {
                steps.add(step(r, () -> reply(created[0], r.path("owner").asText(), r.path("text").asText(),
                        r.path("createdAt").asText())));
            }
        }
        for (JsonNode p : seed.path("polls")) {
            steps.add(step(p, () -> {
                final ObjectNode poll = p.deepCopy();
                poll.put("id", nextId());
                poll.put("rev", nextRev());
                poll.set("hidden", hidden(false, null));
                poll.with("votes");
                mPolls.put(poll.path("id").asText(), poll);
            }));
        }
        for (JsonNode m : seed.path("messages")) {
            steps.add(step(m, () -> message(m.path("from").asText(), m.path("to").asText(), m.path("text").asText(),
                    m.path("createdAt").asText())));
        }
        for (JsonNode a : seed.path("announcements")) {
            steps.add(step(a, () -> {
                final ObjectNode announcement = a.deepCopy();
                announcement.put("id", nextId());
                announcement.put("rev", nextRev());
                mAnnouncements.add(announcement);
            }));
        }
        // a stable sort: a like made at the time of its post still comes after the post
        steps.sort(Comparator.comparing(Map.Entry::getKey));
        for (Map.Entry<Instant, Runnable> s : steps) {
            s.getValue().run();
        }
    }

    private static Map.Entry<Instant, Runnable> step(JsonNode record, Runnable action) {
        return new AbstractMap.SimpleEntry<>(Instant.parse(record.path("createdAt").asText()), action);
    }

    // JSON-RPC ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Runs one call of the social API. The api key must be the app's id; every method but
     * device.register needs a registered device; the event id names the event of event calls.
     */
    synchronized JsonNode call(String method, JsonNode params, String apiKey, String eventId, String deviceId) {
        // a copy: the answer is written out after the lock is left
        return dispatch(method, params, apiKey, eventId, deviceId).deepCopy();
    }

    private JsonNode dispatch(String method, JsonNode params, String apiKey, String eventId, String deviceId) {
        checkApiKey(apiKey);
        if ("device.register".equals(method)) {
            return mMapper.getNodeFactory().textNode(registerDevice(params.path(0)));
        }
        final ObjectNode device = deviceId != null ? mDevices.get(deviceId) : null;
        if (device == null) {
            throw new Failure(NOT_AUTHORIZED, "Unknown device, register it first");
        }
        final Caller c = new Caller(device, eventId);
        final Params p = new Params(params);
        switch (method) {
            case "device.subscribe":
                device.with("push").put("platform", p.required(0, "platform")).put("token", p.required(1, "token"));
                return text(OK);
            case "device.login":
                return socialLogin(c, p.required(0, "network"), p.required(1, "account id"));
            case "device.loginIntoProfile":
                p.account();
                return loginIntoProfile(c, p.required(1, "email"), p.required(2, "password"));
            case "device.createProfile":
                p.account();
                return createProfile(c, p.required(1, "email"), p.required(2, "password"));
            case "device.logout":
                device.remove("profile");
                return text(OK);
            case "account.forgotPassword":
                return forgotPassword(p.required(0, "email"));
            case "account.resetPassword":
                return resetPassword(p.required(0, "email"), p.required(1, "PIN"), p.required(2, "new password"));
            case "profile.me":
                return profileJson(c.profile());
            case "profile.connect":
                return connect(c, p);
            case "profile.disconnect":
                return disconnect(c, p.required(0, "network"), p.optional(1));
            case "profile.settings":
                return profileSetting(c, p.required(0, "key"), p.optional(1));
            case "badge.list":
                return badgeList(c);
            case "badge.new":
                return badgeNew(c, p);
            case "badge.save":
                return badgeSave(c, p);
            case "badge.settings":
                return badgeSetting(c, p.required(0, "badge"), p.required(1, "key"), p.params.path(2).asBoolean());
            case "event.list":
                return eventList(c);
            case "event.checkin":
                return checkin(c, p.required(0, "badge"), false);
            case "event.checkout":
                return checkout(c);
            case "attendee.all":
                return attendeeAll(c, p.optional(0));
            case "attendee.me":
                return attendeeJson(c.requireMe());
            case "attendee.fetch":
                return attendeeJson(attendee(p.required(0, "attendee")));
            case "activity.fetch":
                return activity(c, p.required(0, "attendee"), p.optional(1));
            case "chat.send":
                return chatSend(c, p.required(0, "sender badge"), p.required(1, "receiver badge"), p.required(2, "text"));
            case "chat.fetch":
                return chatFetch(c, p.optional(0));
            case "timeline.fetch":
                return timeline(c, p.optional(0));
            case "content.post.create":
                return idAndRev(createContent("post", c.event().path("id").asText(), c.requireMe().path("id").asText(),
                        mMapper.createObjectNode().put("text", p.required(0, "text")), now()));
            case "content.photo.create":
                return idAndRev(createContent("photo", c.event().path("id").asText(), c.requireMe().path("id").asText(),
                        mMapper.createObjectNode().put("url", p.required(1, "photo url")).put("title", p.optional(0)), now()));
            case "content.like":
                return text(like(content(c, p.required(0, "content"), null), c.requireMe().path("id").asText(), now())
                        .path("id").asText());
            case "content.unlike":
                return unlike(content(c, p.required(0, "content"), null), c.requireMe().path("id").asText());
            case "content.replyTo":
                return idAndRev(reply(content(c, p.required(0, "content"), null), c.requireMe().path("id").asText(),
                        p.required(1, "text"), now()));
            case "content.post.fetchThread":
                return thread(c, content(c, p.required(0, "post"), "post"));
            case "content.photo.fetchThread":
                return thread(c, content(c, p.required(0, "photo"), "photo"));
            case "content.hide":
                return hide(c, p.required(0, "content"), true);
            case "content.unhide":
                return hide(c, p.required(0, "content"), false);
            case "content.markAsInappropriate":
                return report(c, p.required(0, "content"));
            case "recent.attendees":
                return recentAttendees(c);
            case "recent.tweets":
                return recentTweets(c);
            case "recent.news":
                return recentNews(c);
            case "notify.fetch":
                return notifications(c, p.optional(0));
            case "briefcase.save":
                return briefcaseSave(c, p.params.path(0));
            case "briefcase.sync":
                return briefcaseSync(c, p.optional(0));
            case "poll.vote":
                return vote(c, p.required(0, "poll"), p.params.path(1).asInt());
            case "eventbrite.verifyOrder":
                return verifyOrder(c, p.required(0, "email"), p.required(1, "order"));
            case "eventbrite.verifyBarcode":
                return verifyBarcode(c, p.required(0, "barcode"));
            case "eventbrite.checkin":
                return eventbriteCheckin(c, p);
            default:
                throw new Failure(METHOD_NOT_FOUND, "Method not found: " + method);
        }
    }

    /** The device and event of a call, with the profile the device is logged into. */
    private final class Caller {
        final ObjectNode device;
        final String eventId;

        Caller(ObjectNode device, String eventId) {
            this.device = device;
            this.eventId = eventId;
        }

        ObjectNode profileOrNull() {
            return mProfiles.get(device.path("profile").asText());
        }

        ObjectNode profile() {
            final ObjectNode profile = profileOrNull();
            if (profile == null) {
                throw new Failure(NOT_LOGGED_IN, "Log in first");
            }
            return profile;
        }

        String profileId() {
            final ObjectNode profile = profileOrNull();
            return profile != null ? profile.path("id").asText() : null;
        }

        ObjectNode event() {
            final ObjectNode event = eventId != null ? mEvents.get(eventId) : null;
            if (event == null) {
                throw new Failure(NOT_FOUND, "Unknown event " + eventId);
            }
            return event;
        }

        /** The user's attendee in the event, checked in or not; null if none or logged out. */
        ObjectNode me() {
            final String profileId = profileId();
            return profileId != null ? attendeeOf(profileId, event().path("id").asText()) : null;
        }

        ObjectNode requireMe() {
            final ObjectNode me = me();
            if (me == null || !me.path("checkedIn").asBoolean()) {
                // a logged-out caller is asked to log in first
                profile();
                throw new Failure(REFUSED, "Check in to the event first");
            }
            return me;
        }
    }

    /** Positional parameters. */
    private static final class Params {
        final JsonNode params;

        Params(JsonNode params) {
            this.params = params;
        }

        String optional(int index) {
            final JsonNode value = params.path(index);
            return value.isMissingNode() || value.isNull() ? null : value.asText();
        }

        String required(int index, String what) {
            final String value = optional(index);
            if (value == null || value.trim().isEmpty()) {
                throw new Failure(INVALID_PARAMS, "Missing " + what);
            }
            return value.trim();
        }

        /** Checks the account kind of e-mail logins; only the app's own accounts are kept here. */
        void account() {
            final String account = required(0, "account kind");
            if (!"brivivel".equals(account)) {
                throw new Failure(INVALID_PARAMS, "Unknown account kind " + account);
            }
        }
    }

    // devices, profiles and accounts //

    private String registerDevice(JsonNode info) {
        final String hardwareId = info.path(3).isTextual() ? info.path(3).asText() : null;
        if (hardwareId != null) {
            for (ObjectNode device : mDevices.values()) {
                if (hardwareId.equals(device.path("hardwareId").asText(null))) {
                    return device.path("id").asText();
                }
            }
        }
        final ObjectNode device = mMapper.createObjectNode()
                .put("id", "dev-" + UUID.randomUUID())
                .put("platform", info.path(0).asText())
                .put("hardwareId", hardwareId);
        mDevices.put(device.path("id").asText(), device);
        return device.path("id").asText();
    }

    private JsonNode socialLogin(Caller c, String network, String accountId) {
        ObjectNode profile = null;
        for (ObjectNode p : mProfiles.values()) {
            if (accountId.equals(p.path("social").path(network).asText(null))) {
                profile = p;
            }
        }
        final boolean created = profile == null;
        if (created) {
            profile = newProfile(null, null);
            profile.with("social").put(network, accountId);
        }
        c.device.put("profile", profile.path("id").asText());
        return loginAnswer(created);
    }

    private JsonNode loginIntoProfile(Caller c, String email, String password) {
        final ObjectNode profile = profileByEmail(email);
        if (profile == null || !password.equals(profile.path("password").asText())) {
            throw new Failure(WRONG_CREDENTIALS, "Wrong email or password");
        }
        c.device.put("profile", profile.path("id").asText());
        return loginAnswer(false);
    }

    private JsonNode createProfile(Caller c, String email, String password) {
        checkEmail(email);
        if (profileByEmail(email) != null) {
            throw new Failure(REFUSED, "An account with this email already exists");
        }
        final ObjectNode profile = newProfile(email, password);
        c.device.put("profile", profile.path("id").asText());
        return loginAnswer(true);
    }

    private JsonNode loginAnswer(boolean registered) {
        return mMapper.createObjectNode().put("action", registered ? "register" : "login");
    }

    private ObjectNode newProfile(String email, String password) {
        final ObjectNode profile = mMapper.createObjectNode().put("id", "p-" + nextId()).put("isBanned", false);
        if (email != null) {
            profile.put("email", email).put("password", password);
            profile.putObject("social").put("brivivel", email);
        } else {
            profile.putObject("social");
        }
        profile.putObject("settings");
        profile.put("rev", nextRev());
        mProfiles.put(profile.path("id").asText(), profile);
        return profile;
    }

    private ObjectNode profileByEmail(String email) {
        for (ObjectNode p : mProfiles.values()) {
            if (email.equalsIgnoreCase(p.path("email").asText())) {
                return p;
            }
        }
        return null;
    }

    private static void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(INVALID_PARAMS, "Not an email address: " + email);
        }
    }

    private JsonNode forgotPassword(String email) {
        if (profileByEmail(email) == null) {
            throw new Failure(NOT_FOUND, "No account with this email");
        }
        final String pin = String.format(Locale.US, "%06d", ThreadLocalRandom.current().nextInt(1000000));
        mPins.put(email.toLowerCase(Locale.US), pin);
        // the stand-in sends no mail; the PIN is shown where the server runs
        System.out.println("[stand-in server] mail to " + email + ": your password reset PIN is " + pin);
        return text(OK);
    }

    /** The PIN last mailed to the e-mail address and not used yet, or null. */
    synchronized String resetPin(String email) {
        return mPins.get(email.toLowerCase(Locale.US));
    }

    private JsonNode resetPassword(String email, String pin, String newPassword) {
        final ObjectNode profile = profileByEmail(email);
        if (profile == null || !pin.equals(mPins.get(email.toLowerCase(Locale.US)))) {
            throw new Failure(WRONG_CREDENTIALS, "Wrong or expired PIN");
        }
        mPins.remove(email.toLowerCase(Locale.US));
        profile.put("password", newPassword);
        return text(OK);
    }

    private JsonNode connect(Caller c, Params p) {
        final ObjectNode profile = c.profile();
        final String network = p.required(0, "network");
        if ("brivivel".equals(network)) {
            final String email = p.required(1, "email");
            final String password = p.required(2, "password");
            final ObjectNode owner = profileByEmail(email);
            if (owner == null) {
                checkEmail(email);
                if (profile.has("email")) {
                    throw new Failure(REFUSED, "This profile already has an email account");
                }
                profile.put("email", email).put("password", password);
            } else if (!password.equals(owner.path("password").asText())) {
                throw new Failure(WRONG_CREDENTIALS, "Wrong email or password");
            } else if (owner != profile) {
                throw new Failure(REFUSED, "This account belongs to another profile");
            }
            profile.with("social").put(network, email);
        } else {
            final String accountId = p.required(1, "account id");
            for (ObjectNode other : mProfiles.values()) {
                if (other != profile && accountId.equals(other.path("social").path(network).asText(null))) {
                    throw new Failure(REFUSED, "This " + network + " account is connected to another profile");
                }
            }
            profile.with("social").put(network, accountId);
        }
        touchProfile(profile);
        return text(OK);
    }

    private JsonNode disconnect(Caller c, String network, String accountId) {
        final ObjectNode profile = c.profile();
        final ObjectNode social = profile.with("social");
        if (accountId == null || accountId.equals(social.path(network).asText())) {
            social.remove(network);
            touchProfile(profile);
        }
        return text(OK);
    }

    private JsonNode profileSetting(Caller c, String key, String value) {
        final ObjectNode profile = c.profile();
        if (value == null) {
            profile.with("settings").remove(key);
        } else {
            profile.with("settings").put(key, value);
        }
        touchProfile(profile);
        return text(OK);
    }

    // badges //

    private JsonNode badgeList(Caller c) {
        final String profileId = c.profile().path("id").asText();
        final List<JsonNode> items = new ArrayList<>();
        for (ObjectNode badge : mBadges.values()) {
            if (profileId.equals(badge.path("profile").asText())) {
                items.add(badgeJson(badge));
            }
        }
        return list(items, items.size());
    }

    private JsonNode badgeNew(Caller c, Params p) {
        final ObjectNode badge = mMapper.createObjectNode().put("id", "b-" + nextId())
                .put("profile", c.profile().path("id").asText());
        badge.set("attrs", badgeAttrs(p, 0));
        badge.putObject("settings");
        badge.put("rev", nextRev());
        mBadges.put(badge.path("id").asText(), badge);
        return idAndRev(badge);
    }

    private JsonNode badgeSave(Caller c, Params p) {
        final ObjectNode badge = ownBadge(c, p.required(0, "badge"));
        final String rev = p.optional(1);
        if (rev != null && !rev.equals(badge.path("rev").asText())) {
            throw new Failure(REFUSED, "The badge was changed elsewhere; reload it");
        }
        badge.set("attrs", badgeAttrs(p, 2));
        touchBadge(badge);
        return idAndRev(badge);
    }

    /** name, icon, company, position, objective from the given position on. */
    private ObjectNode badgeAttrs(Params p, int from) {
        return mMapper.createObjectNode()
                .put("name", p.required(from, "badge name"))
                .put("icon", p.optional(from + 1))
                .put("company", p.optional(from + 2))
                .put("position", p.optional(from + 3))
                .put("objective", p.optional(from + 4));
    }

    private JsonNode badgeSetting(Caller c, String badgeId, String key, boolean value) {
        final ObjectNode badge = ownBadge(c, badgeId);
        badge.with("settings").put(key, value);
        touchBadge(badge);
        return text(OK);
    }

    private ObjectNode ownBadge(Caller c, String badgeId) {
        final ObjectNode badge = mBadges.get(badgeId);
        if (badge == null || !c.profile().path("id").asText().equals(badge.path("profile").asText())) {
            throw new Failure(NOT_FOUND, "No badge " + badgeId + " in your profile");
        }
        return badge;
    }

    // events and attendees //

    private JsonNode eventList(Caller c) {
        final String profileId = c.profileId();
        final List<JsonNode> items = new ArrayList<>();
        for (ObjectNode event : mEvents.values()) {
            final ObjectNode attendee = profileId != null ? attendeeOf(profileId, event.path("id").asText()) : null;
            final boolean attended = attendee != null && attendee.path("checkedIn").asBoolean();
            final ObjectNode item = mMapper.createObjectNode()
                    .put("id", event.path("id").asText())
                    .put("rev", event.path("rev").asText())
                    .put("attended", attended);
            item.set("attendee", attended ? attendeeJson(attendee) : null);
            item.set("hidden", hidden(false, null));
            items.add(item);
        }
        return list(items, items.size());
    }

    /** Checks the user in with the badge; ticketed check-ins pass events that require a ticket. */
    private JsonNode checkin(Caller c, String badgeId, boolean ticketed) {
        final ObjectNode badge = ownBadge(c, badgeId);
        final ObjectNode event = c.event();
        final JsonNode card = event.path("card");
        if (!ticketed && card.path("ticketing").path("settingsRequireLogin").asBoolean()) {
            throw new Failure(REFUSED, "This event needs a ticket; check in with your Eventbrite order");
        }
        final Instant now = Instant.now();
        if ("date".equals(card.path("startCheckins").asText()) && now.isBefore(instant(card.path("startCheckinsDate")))) {
            throw new Failure(REFUSED, "Check-in is not open yet");
        }
        if ("date".equals(card.path("endCheckins").asText()) && now.isAfter(instant(card.path("endCheckinsDate")))) {
            throw new Failure(REFUSED, "Check-in is closed");
        }
        ObjectNode attendee = c.me();
        if (attendee == null) {
            attendee = mMapper.createObjectNode().put("id", "a-" + nextId())
                    .put("event", event.path("id").asText()).put("createdAt", now.toString());
            attendee.putArray("labels");
            mAttendees.put(attendee.path("id").asText(), attendee);
        }
        if (!attendee.path("checkedIn").asBoolean()) {
            attendee.put("checkedAt", now.toString());
        }
        attendee.put("badge", badge.path("id").asText()).put("checkedIn", true);
        touchAttendee(attendee);
        return idAndRev(attendee);
    }

    private JsonNode checkout(Caller c) {
        c.profile();
        final ObjectNode me = c.me();
        if (me != null && me.path("checkedIn").asBoolean()) {
            me.put("checkedIn", false);
            touchAttendee(me);
        }
        return text(OK);
    }

    /** Checked-in attendees; after a revision, every attendee changed since, checked in or not. */
    private JsonNode attendeeAll(Caller c, String lastRev) {
        final String eventId = c.event().path("id").asText();
        final List<ObjectNode> changed = new ArrayList<>();
        for (ObjectNode a : mAttendees.values()) {
            if (eventId.equals(a.path("event").asText())
                    && (lastRev == null ? a.path("checkedIn").asBoolean() : a.path("rev").asText().compareTo(lastRev) > 0)) {
                changed.add(a);
            }
        }
        changed.sort(Comparator.comparing(a -> a.path("rev").asText()));
        final List<JsonNode> items = new ArrayList<>();
        for (ObjectNode a : changed.subList(0, Math.min(SYNC_PAGE_SIZE, changed.size()))) {
            items.add(attendeeJson(a));
        }
        return list(items, changed.size());
    }

    private ObjectNode attendee(String id) {
        final ObjectNode attendee = mAttendees.get(id);
        if (attendee == null) {
            throw new Failure(NOT_FOUND, "No attendee " + id);
        }
        return attendee;
    }

    private ObjectNode attendeeOf(String profileId, String eventId) {
        for (ObjectNode a : mAttendees.values()) {
            if (eventId.equals(a.path("event").asText()) && profileId.equals(profileOfAttendee(a))) {
                return a;
            }
        }
        return null;
    }

    private String profileOfAttendee(JsonNode attendee) {
        return mBadges.get(attendee.path("badge").asText()).path("profile").asText();
    }

    private JsonNode activity(Caller c, String attendeeId, String cursor) {
        attendee(attendeeId);
        final String viewer = c.profileId();
        final List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode content : mContent.values()) {
            if (attendeeId.equals(content.path("owner").asText()) && visible(content, viewer)) {
                items.add(content);
            }
        }
        for (ObjectNode story : mStories) {
            if (attendeeId.equals(story.path("actor").asText()) && visible(mContent.get(story.path("target").asText()), viewer)) {
                items.add(story);
            }
        }
        return page(items, cursor, item -> item.has("verb") ? storyJson(item) : contentItemJson(item, c));
    }

    private JsonNode recentAttendees(Caller c) {
        final String eventId = c.event().path("id").asText();
        final List<ObjectNode> checkedIn = new ArrayList<>();
        for (ObjectNode a : mAttendees.values()) {
            if (eventId.equals(a.path("event").asText()) && a.path("checkedIn").asBoolean()) {
                checkedIn.add(a);
            }
        }
        checkedIn.sort(Comparator.comparing((ObjectNode a) -> instant(a.path("checkedAt"))).reversed());
        final List<JsonNode> items = new ArrayList<>();
        for (ObjectNode a : checkedIn.subList(0, Math.min(RECENT_COUNT, checkedIn.size()))) {
            items.add(attendeeJson(a));
        }
        return list(items, checkedIn.size());
    }

    // chat //

    private JsonNode chatSend(Caller c, String fromBadgeId, String toBadgeId, String text) {
        ownBadge(c, fromBadgeId);
        final ObjectNode to = mBadges.get(toBadgeId);
        if (to == null) {
            throw new Failure(NOT_FOUND, "No badge " + toBadgeId);
        }
        if ("true".equals(mProfiles.get(to.path("profile").asText()).path("settings").path("disable_messaging").asText())) {
            throw new Failure(REFUSED, to.path("attrs").path("name").asText() + " does not take messages");
        }
        return idAndRev(message(fromBadgeId, toBadgeId, text, now()));
    }

    private ObjectNode message(String fromBadgeId, String toBadgeId, String text, String createdAt) {
        final ObjectNode message = mMapper.createObjectNode().put("id", nextId()).put("rev", nextRev())
                .put("from", fromBadgeId).put("to", toBadgeId).put("text", text).put("createdAt", createdAt);
        mMessages.add(message);
        return message;
    }

    /** Messages sent from or to any badge of the user. */
    private JsonNode chatFetch(Caller c, String cursor) {
        final String profileId = c.profile().path("id").asText();
        final List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode m : mMessages) {
            if (profileId.equals(mBadges.get(m.path("from").asText()).path("profile").asText())
                    || profileId.equals(mBadges.get(m.path("to").asText()).path("profile").asText())) {
                mine.add(m);
            }
        }
        return page(mine, cursor, m -> {
            final ObjectNode json = mMapper.createObjectNode().put("id", m.path("id").asText()).put("rev", m.path("rev").asText());
            final ObjectNode entry = json.putObject("entry");
            entry.set("fromBadge", badgeJson(mBadges.get(m.path("from").asText())));
            entry.set("toBadge", badgeJson(mBadges.get(m.path("to").asText())));
            entry.put("text", m.path("text").asText()).put("createdAt", m.path("createdAt").asText());
            return json;
        });
    }

    // timeline and content //

    /** Posts, photos (each in its own display group) and polls of the event. */
    private JsonNode timeline(Caller c, String cursor) {
        final String eventId = c.event().path("id").asText();
        final String viewer = c.profileId();
        final List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode content : mContent.values()) {
            if (eventId.equals(content.path("event").asText()) && visible(content, viewer)) {
                items.add(content);
            }
        }
        for (ObjectNode poll : mPolls.values()) {
            if (eventId.equals(poll.path("event").asText()) && !poll.path("hidden").path("status").asBoolean()) {
                items.add(poll);
            }
        }
        return page(items, cursor, item -> item.has("question") ? pollJson(item, viewer) : contentItemJson(item, c));
    }

    private ObjectNode createContent(String kind, String eventId, String ownerId, ObjectNode attrs, String createdAt) {
        final ObjectNode content = mMapper.createObjectNode().put("id", nextId()).put("kind", kind)
                .put("event", eventId).put("owner", ownerId).put("createdAt", createdAt);
        content.set("attrs", attrs.deepCopy());
        content.set("hidden", hidden(false, null));
        content.putArray("likes");
        content.putArray("replies");
        content.putArray("reports");
        content.put("rev", nextRev());
        mContent.put(content.path("id").asText(), content);
        return content;
    }

    /** Content of the caller's event that the caller may see; kind null allows posts and photos. */
    private ObjectNode content(Caller c, String id, String kind) {
        final ObjectNode content = mContent.get(id);
        if (content == null || (kind != null && !kind.equals(content.path("kind").asText()))
                || !c.event().path("id").asText().equals(content.path("event").asText())
                || !visible(content, c.profileId())) {
            throw new Failure(NOT_FOUND, "No " + (kind != null ? kind : "content") + " " + id);
        }
        return content;
    }

    /** Hidden content is shown only to its owner, and only when the owner hid it. */
    private boolean visible(ObjectNode content, String viewerProfileId) {
        if (viewerProfileId != null && contains(content.path("reports"), viewerProfileId)) {
            return false;
        }
        final JsonNode hidden = content.path("hidden");
        return !hidden.path("status").asBoolean()
                || ("owner".equals(hidden.path("by").asText())
                && viewerProfileId != null && viewerProfileId.equals(profileOfAttendee(mAttendees.get(content.path("owner").asText()))));
    }

    private ObjectNode like(ObjectNode content, String attendeeId, String createdAt) {
        for (JsonNode like : content.path("likes")) {
            if (attendeeId.equals(like.path("owner").asText())) {
                return (ObjectNode) like;
            }
        }
        final ObjectNode like = ((ArrayNode) content.path("likes")).addObject()
                .put("id", nextId()).put("rev", nextRev()).put("owner", attendeeId).put("createdAt", createdAt);
        touch(content);
        story("like-story", "like", attendeeId, like, content, createdAt);
        return like;
    }

    private JsonNode unlike(ObjectNode content, String attendeeId) {
        final Iterator<JsonNode> likes = content.path("likes").iterator();
        while (likes.hasNext()) {
            final JsonNode like = likes.next();
            if (attendeeId.equals(like.path("owner").asText())) {
                likes.remove();
                mStories.removeIf(s -> like.path("id").asText().equals(s.path("object").asText()));
                touch(content);
            }
        }
        return text(OK);
    }

    private ObjectNode reply(ObjectNode content, String attendeeId, String text, String createdAt) {
        final ObjectNode reply = ((ArrayNode) content.path("replies")).addObject()
                .put("id", nextId()).put("rev", nextRev()).put("owner", attendeeId).put("text", text)
                .put("createdAt", createdAt);
        touch(content);
        story("reply-story", "reply", attendeeId, reply, content, createdAt);
        return reply;
    }

    /** A story tells the content's owner about another attendee's like or reply. */
    private void story(String type, String verb, String actorId, ObjectNode object, ObjectNode target, String createdAt) {
        if (!actorId.equals(target.path("owner").asText())) {
            mStories.add(mMapper.createObjectNode().put("id", nextId()).put("rev", nextRev()).put("type", type)
                    .put("verb", verb).put("actor", actorId).put("object", object.path("id").asText())
                    .put("target", target.path("id").asText()).put("createdAt", createdAt));
        }
    }

    private JsonNode thread(Caller c, ObjectNode content) {
        final ObjectNode me = c.me();
        final ObjectNode json = mMapper.createObjectNode().put("id", content.path("id").asText())
                .put("rev", content.path("rev").asText()).put("event", content.path("event").asText());
        json.set("owner", attendeeJson(mAttendees.get(content.path("owner").asText())));
        json.set("attrs", content.path("attrs"));
        json.set("hidden", content.path("hidden"));
        json.put("createdAt", content.path("createdAt").asText());
        json.put("isLiked", me != null && ownedBy(content.path("likes"), me));
        json.put("isReplied", me != null && ownedBy(content.path("replies"), me));
        final ArrayNode likes = json.putArray("likes");
        for (JsonNode like : content.path("likes")) {
            likes.add(likeOrReplyJson(like));
        }
        final ArrayNode replies = json.putArray("replies");
        for (JsonNode reply : content.path("replies")) {
            replies.add(likeOrReplyJson(reply));
        }
        return json;
    }

    private JsonNode hide(Caller c, String id, boolean hide) {
        final ObjectNode content = content(c, id, null);
        if (!c.profile().path("id").asText().equals(profileOfAttendee(mAttendees.get(content.path("owner").asText())))) {
            throw new Failure(REFUSED, "Only the author can hide or show it");
        }
        final JsonNode hidden = content.path("hidden");
        if (!hide && hidden.path("status").asBoolean() && !"owner".equals(hidden.path("by").asText())) {
            throw new Failure(REFUSED, "It was hidden by the organisers");
        }
        content.set("hidden", hidden(hide, hide ? "owner" : null));
        touch(content);
        return text(OK);
    }

    /** The reporter no longer sees the content; enough reports hide it for everybody. */
    private JsonNode report(Caller c, String id) {
        final ObjectNode content = content(c, id, null);
        final String profileId = c.profile().path("id").asText();
        if (profileId.equals(profileOfAttendee(mAttendees.get(content.path("owner").asText())))) {
            throw new Failure(REFUSED, "You can not report your own content");
        }
        ((ArrayNode) content.path("reports")).add(profileId);
        if (content.path("reports").size() >= REPORTS_TO_HIDE) {
            content.set("hidden", hidden(true, "moderator"));
        }
        touch(content);
        return text(OK);
    }

    private JsonNode vote(Caller c, String pollId, int option) {
        final ObjectNode poll = mPolls.get(pollId);
        final String eventId = c.event().path("id").asText();
        if (poll == null || !eventId.equals(poll.path("event").asText())) {
            throw new Failure(NOT_FOUND, "No poll " + pollId);
        }
        c.requireMe();
        if (option < 1 || option > poll.path("options").size()) {
            throw new Failure(INVALID_PARAMS, "No option " + option);
        }
        final String profileId = c.profile().path("id").asText();
        if (poll.path("votes").has(profileId)) {
            throw new Failure(REFUSED, "You already voted");
        }
        poll.with("votes").put(profileId, option);
        touch(poll);
        return idAndRev(poll);
    }

    // notifications //

    /** The event's announcements and stories about the user's content there. */
    private JsonNode notifications(Caller c, String cursor) {
        c.profile();
        final String eventId = c.event().path("id").asText();
        final ObjectNode me = c.me();
        final List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode announcement : mAnnouncements) {
            if (eventId.equals(announcement.path("event").asText())) {
                items.add(announcement);
            }
        }
        if (me != null) {
            for (ObjectNode story : mStories) {
                final ObjectNode target = mContent.get(story.path("target").asText());
                if (eventId.equals(target.path("event").asText()) && me.path("id").asText().equals(target.path("owner").asText())) {
                    items.add(story);
                }
            }
        }
        return page(items, cursor, item -> {
            if (item.has("verb")) {
                return storyJson(item);
            }
            final ObjectNode json = mMapper.createObjectNode().put("type", "announcement")
                    .put("id", item.path("id").asText()).put("rev", item.path("rev").asText());
            json.putObject("entry").put("event", eventId).put("text", item.path("text").asText())
                    .put("createdAt", item.path("createdAt").asText());
            return json;
        });
    }

    // briefcase //

    /** The newer entry (by its timestamp) wins; each save takes a new revision. */
    private JsonNode briefcaseSave(Caller c, JsonNode briefcase) {
        final String id = briefcase.path("id").asText(null);
        if (!briefcase.isObject() || id == null || !briefcase.path("type").isTextual()) {
            throw new Failure(INVALID_PARAMS, "A briefcase entry needs an id and a type");
        }
        final Map<String, ObjectNode> entries = briefcases(c);
        final ObjectNode stored = entries.get(id);
        if (stored == null || stored.path("timestamp").asLong() <= briefcase.path("timestamp").asLong()) {
            final ObjectNode entry = briefcase.deepCopy();
            entry.put("rev", nextRev());
            entries.put(id, entry);
            return idAndRev(entry);
        }
        return idAndRev(stored);
    }

    private JsonNode briefcaseSync(Caller c, String lastRev) {
        final List<ObjectNode> changed = new ArrayList<>();
        for (ObjectNode entry : briefcases(c).values()) {
            if (lastRev == null || entry.path("rev").asText().compareTo(lastRev) > 0) {
                changed.add(entry);
            }
        }
        changed.sort(Comparator.comparing(e -> e.path("rev").asText()));
        return list(new ArrayList<>(changed.subList(0, Math.min(SYNC_PAGE_SIZE, changed.size()))), changed.size());
    }

    private Map<String, ObjectNode> briefcases(Caller c) {
        final String profileId = c.profileId();
        final String owner = profileId != null ? profileId : "device:" + c.device.path("id").asText();
        return mBriefcases.computeIfAbsent(owner, o -> new LinkedHashMap<>());
    }

    // Eventbrite //

    private JsonNode verifyOrder(Caller c, String email, String orderId) {
        final String ticketEvent = ticketEvent(c);
        for (JsonNode order : mOrders) {
            if (ticketEvent.equals(order.path("eventbriteEvent").asText()) && orderId.equals(order.path("orderId").asText())) {
                JsonNode ticket = null;
                for (JsonNode t : order.path("tickets")) {
                    if (email.equalsIgnoreCase(t.path("email").asText())) {
                        ticket = t;
                    }
                }
                if (ticket == null && email.equalsIgnoreCase(order.path("email").asText())) {
                    ticket = order.path("tickets").path(0);
                }
                return ticket != null ? verified(order, ticket) : status("The email does not match this order");
            }
        }
        return status("Order not found");
    }

    private JsonNode verifyBarcode(Caller c, String barcode) {
        final String ticketEvent = ticketEvent(c);
        for (JsonNode order : mOrders) {
            for (JsonNode ticket : order.path("tickets")) {
                if (ticketEvent.equals(order.path("eventbriteEvent").asText()) && barcode.equals(ticket.path("barcode").asText())) {
                    return verified(order, ticket);
                }
            }
        }
        return status("Unknown ticket");
    }

    /** Checks in with a ticket of the order: the one with the barcode, else the email's. */
    private JsonNode eventbriteCheckin(Caller c, Params p) {
        final String badgeId = p.required(0, "badge");
        final JsonNode verified = p.optional(3) != null
                ? verifyBarcode(c, p.required(3, "barcode"))
                : verifyOrder(c, p.required(1, "email"), p.required(2, "order"));
        if (!"verified".equals(verified.path(0).asText())) {
            throw new Failure(REFUSED, verified.path(0).asText());
        }
        final String orderId = verified.path(1).path("orderId").asText();
        if (p.optional(2) != null && !orderId.equals(p.optional(2))) {
            throw new Failure(REFUSED, "The ticket is not in this order");
        }
        final ObjectNode ticket = ticket(orderId, verified.path(1).path("barcode").asText());
        final String profileId = c.profile().path("id").asText();
        if (ticket.has("usedBy") && !profileId.equals(ticket.path("usedBy").asText())) {
            throw new Failure(REFUSED, "This ticket was used by somebody else");
        }
        final JsonNode answer = checkin(c, badgeId, true);
        ticket.put("usedBy", profileId);
        return answer;
    }

    private String ticketEvent(Caller c) {
        final String ticketEvent = c.event().path("card").path("ticketing").path("eventId").asText(null);
        if (ticketEvent == null) {
            throw new Failure(REFUSED, "This event sells no tickets");
        }
        return ticketEvent;
    }

    private ObjectNode ticket(String orderId, String barcode) {
        for (JsonNode order : mOrders) {
            for (JsonNode ticket : order.path("tickets")) {
                if (orderId.equals(order.path("orderId").asText()) && barcode.equals(ticket.path("barcode").asText())) {
                    return (ObjectNode) ticket;
                }
            }
        }
        throw new Failure(NOT_FOUND, "No ticket " + barcode);
    }

    private JsonNode verified(JsonNode order, JsonNode ticket) {
        final ArrayNode answer = status("verified");
        answer.addObject().put("name", ticket.path("name").asText()).put("email", ticket.path("email").asText())
                .put("company", ticket.path("company").asText()).put("jobTitle", ticket.path("jobTitle").asText())
                .put("orderId", order.path("orderId").asText()).put("barcode", ticket.path("barcode").asText());
        return answer;
    }

    private ArrayNode status(String status) {
        return mMapper.createArrayNode().add(status);
    }

    // recent tweets and news //

    private JsonNode recentTweets(Caller c) {
        final Map<String, JsonNode> found = new LinkedHashMap<>();
        for (JsonNode query : feature(c, "twitter").path("queries")) {
            final String q = query.path("query").asText();
            for (JsonNode tweet : q.startsWith("@") ? userTimeline(q.substring(1), 0, RECENT_COUNT) : searchTweets(q, 0, 0, RECENT_COUNT)) {
                found.put(tweet.path("id_str").asText(), tweet);
            }
        }
        final List<JsonNode> tweets = new ArrayList<>(found.values());
        tweets.sort(Comparator.comparing((JsonNode t) -> t.path("id").asLong()).reversed());
        return list(new ArrayList<>(tweets.subList(0, Math.min(RECENT_COUNT, tweets.size()))), tweets.size());
    }

    private JsonNode recentNews(Caller c) {
        final List<JsonNode> entries = new ArrayList<>();
        for (JsonNode feedRef : feature(c, "news").path("feeds")) {
            final JsonNode feed = feedByUrl(feedRef.path("url").asText());
            if (feed != null) {
                final ObjectNode feedInfo = feed.deepCopy();
                feedInfo.remove("entries");
                for (JsonNode entry : feed.path("entries")) {
                    final ObjectNode item = mMapper.createObjectNode();
                    item.set("feed", feedInfo);
                    item.set("entry", entry);
                    entries.add(item);
                }
            }
        }
        entries.sort(Comparator.comparing((JsonNode e) -> rfc822(e.path("entry").path("publishedDate").asText())).reversed());
        return list(new ArrayList<>(entries.subList(0, Math.min(RECENT_COUNT, entries.size()))), entries.size());
    }

    /** The first feature of the type in the event's own config, else in the app's. */
    private JsonNode feature(Caller c, String type) {
        final JsonNode config = c.event().has("config") ? c.event().path("config") : mAppConfig;
        for (JsonNode feature : config.path("data").path("features")) {
            if (type.equals(feature.path("type").asText())) {
                return feature;
            }
        }
        return mMapper.createObjectNode();
    }

    /**
     * Tweets with every word of the query in their text ("from:name" matches the author), newest
     * first, with ids above sinceId and (when set) up to maxId.
     */
    synchronized List<JsonNode> searchTweets(String query, long sinceId, long maxId, int count) {
        final List<JsonNode> found = new ArrayList<>();
        for (JsonNode tweet : mTweets) {
            boolean matches = true;
            for (String term : query.toLowerCase(Locale.US).trim().split("\\s+")) {
                matches &= term.startsWith("from:")
                        ? term.substring(5).equalsIgnoreCase(tweet.path("user").path("screen_name").asText())
                        : tweet.path("text").asText().toLowerCase(Locale.US).contains(term);
            }
            if (matches && inRange(tweet, sinceId, maxId)) {
                found.add(tweet);
            }
        }
        return newest(found, count);
    }

    /** The tweets of one author, newest first. */
    synchronized List<JsonNode> userTimeline(String screenName, long sinceId, int count) {
        final List<JsonNode> found = new ArrayList<>();
        for (JsonNode tweet : mTweets) {
            if (screenName.equalsIgnoreCase(tweet.path("user").path("screen_name").asText()) && inRange(tweet, sinceId, 0)) {
                found.add(tweet);
            }
        }
        return newest(found, count);
    }

    private static boolean inRange(JsonNode tweet, long sinceId, long maxId) {
        final long id = tweet.path("id").asLong();
        return id > sinceId && (maxId <= 0 || id <= maxId);
    }

    private static List<JsonNode> newest(List<JsonNode> tweets, int count) {
        tweets.sort(Comparator.comparing((JsonNode t) -> t.path("id").asLong()).reversed());
        return new ArrayList<>(tweets.subList(0, Math.min(Math.max(count, 0), tweets.size())));
    }

    /** The stored feed at the address, or null. */
    synchronized JsonNode feedByUrl(String url) {
        for (JsonNode feed : mFeeds) {
            if (feed.path("feedUrl").asText().equals(url)) {
                return feed;
            }
        }
        return null;
    }

    private static Instant rfc822(String date) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date).toInstant();
        } catch (ParseException e) {
            return Instant.EPOCH;
        }
    }

    // hub //

    /** The app's config (no event id) or an event's own config. */
    synchronized JsonNode snapshot(String apiKey, String eventId) {
        checkApiKey(apiKey);
        if (eventId == null) {
            return mAppConfig;
        }
        final ObjectNode event = mEvents.get(eventId);
        if (event == null || !event.has("config")) {
            throw new Failure(NOT_FOUND, "No config for event " + eventId);
        }
        return event.path("config");
    }

    synchronized JsonNode appConfig() {
        return mAppConfig.deepCopy();
    }

    synchronized void publishAppConfig(JsonNode config) {
        mAppConfig.removeAll();
        mAppConfig.setAll((ObjectNode) config.deepCopy());
    }

    /** For each asked event id: its card when newer than the asked version, 304 when not, 404 when unknown. */
    synchronized JsonNode eventCards(String apiKey, JsonNode versions) {
        checkApiKey(apiKey);
        final ObjectNode answer = mMapper.createObjectNode();
        final Iterator<Map.Entry<String, JsonNode>> asked = versions.fields();
        while (asked.hasNext()) {
            final Map.Entry<String, JsonNode> entry = asked.next();
            final ObjectNode event = mEvents.get(entry.getKey());
            final ObjectNode card = answer.putObject(entry.getKey());
            if (event == null) {
                card.put("code", 404);
            } else if (event.path("cardVersion").asInt() > entry.getValue().asInt()) {
                card.put("code", 200).put("version", event.path("cardVersion").asInt());
                card.set("data", event.path("card"));
            } else {
                card.put("code", 304);
            }
        }
        return answer;
    }

    synchronized JsonNode requestDemo(JsonNode params) {
        final Params p = new Params(params);
        final String email = p.required(1, "email");
        checkEmail(email);
        mDemoRequests.add(mMapper.createObjectNode().put("name", p.optional(0)).put("email", email)
                .put("company", p.optional(2)).put("phone", p.optional(3)).put("at", now()));
        return text(OK);
    }

    String appId() {
        return mAppId;
    }

    private void checkApiKey(String apiKey) {
        if (!mAppId.equals(apiKey)) {
            throw new Failure(NOT_AUTHORIZED, "Unknown api key");
        }
    }

    // JSON of the app's models //

    private ObjectNode profileJson(ObjectNode profile) {
        final ObjectNode json = mMapper.createObjectNode().put("id", profile.path("id").asText())
                .put("rev", profile.path("rev").asText()).put("isBanned", profile.path("isBanned").asBoolean());
        json.set("social", profile.path("social"));
        json.set("settings", profile.path("settings"));
        return json;
    }

    private ObjectNode badgeJson(ObjectNode badge) {
        final ObjectNode json = mMapper.createObjectNode().put("id", badge.path("id").asText())
                .put("rev", badge.path("rev").asText());
        json.set("attrs", badge.path("attrs"));
        json.set("settings", badge.path("settings"));
        return json;
    }

    private ObjectNode attendeeJson(ObjectNode attendee) {
        final ObjectNode badge = mBadges.get(attendee.path("badge").asText());
        final ObjectNode json = mMapper.createObjectNode().put("id", attendee.path("id").asText())
                .put("rev", attendee.path("rev").asText());
        json.set("badge", badgeJson(badge));
        json.set("labels", attendee.path("labels"));
        json.set("profile", profileJson(mProfiles.get(badge.path("profile").asText())));
        json.put("isBanned", attendee.path("isBanned").asBoolean())
                .put("createdAt", attendee.path("createdAt").asText())
                .put("updatedAt", attendee.path("updatedAt").asText())
                .put("checkedAt", attendee.path("checkedAt").asText())
                .put("checkedIn", attendee.path("checkedIn").asBoolean());
        return json;
    }

    /** A post, or a photo in a display group of its own. */
    private ObjectNode contentItemJson(ObjectNode content, Caller c) {
        final String kind = content.path("kind").asText();
        final ObjectNode item = mMapper.createObjectNode().put("type", kind)
                .put("id", content.path("id").asText()).put("rev", content.path("rev").asText());
        item.set("entry", contentEntryJson(content, c.me()));
        if ("post".equals(kind)) {
            return item;
        }
        final ObjectNode group = mMapper.createObjectNode().put("type", "display-group")
                .put("id", content.path("id").asText()).put("rev", content.path("rev").asText());
        group.putArray("entry").add(item);
        return group;
    }

    private ObjectNode contentEntryJson(ObjectNode content, ObjectNode viewer) {
        final ObjectNode json = mMapper.createObjectNode().put("type", content.path("kind").asText())
                .put("id", content.path("id").asText()).put("rev", content.path("rev").asText())
                .put("event", content.path("event").asText());
        json.set("owner", attendeeJson(mAttendees.get(content.path("owner").asText())));
        json.set("hidden", content.path("hidden"));
        json.put("createdAt", content.path("createdAt").asText())
                .put("isLiked", viewer != null && ownedBy(content.path("likes"), viewer))
                .put("isReplied", viewer != null && ownedBy(content.path("replies"), viewer))
                .put("likes", content.path("likes").size())
                .put("replies", content.path("replies").size());
        json.set("attrs", content.path("attrs"));
        return json;
    }

    private ObjectNode likeOrReplyJson(JsonNode likeOrReply) {
        final ObjectNode json = mMapper.createObjectNode().put("id", likeOrReply.path("id").asText())
                .put("rev", likeOrReply.path("rev").asText());
        json.set("owner", attendeeJson(mAttendees.get(likeOrReply.path("owner").asText())));
        json.set("hidden", hidden(false, null));
        json.put("createdAt", likeOrReply.path("createdAt").asText());
        if (likeOrReply.has("text")) {
            json.put("text", likeOrReply.path("text").asText());
        }
        return json;
    }

    private ObjectNode storyJson(ObjectNode story) {
        final ObjectNode target = mContent.get(story.path("target").asText());
        JsonNode object = null;
        for (JsonNode o : target.path("like".equals(story.path("verb").asText()) ? "likes" : "replies")) {
            if (o.path("id").asText().equals(story.path("object").asText())) {
                object = o;
            }
        }
        final ObjectNode json = mMapper.createObjectNode().put("type", story.path("type").asText())
                .put("id", story.path("id").asText()).put("rev", story.path("rev").asText());
        final ObjectNode entry = json.putObject("entry").put("verb", story.path("verb").asText());
        entry.set("actor", attendeeJson(mAttendees.get(story.path("actor").asText())));
        entry.set("object", object != null ? likeOrReplyJson(object) : null);
        entry.set("target", contentEntryJson(target, null));
        entry.put("createdAt", story.path("createdAt").asText());
        return json;
    }

    /** Results are shown only for public polls; voted is the viewer's option (0: none). */
    private ObjectNode pollJson(ObjectNode poll, String viewerProfileId) {
        final ObjectNode entry = mMapper.createObjectNode().put("id", poll.path("id").asText())
                .put("rev", poll.path("rev").asText()).put("event", poll.path("event").asText())
                .put("question", poll.path("question").asText());
        entry.set("options", poll.path("options"));
        final ArrayNode results = entry.putArray("results");
        if (poll.path("isPublic").asBoolean()) {
            final int[] counts = new int[poll.path("options").size()];
            for (JsonNode vote : poll.path("votes")) {
                counts[vote.asInt() - 1]++;
            }
            for (int count : counts) {
                results.add(count);
            }
        }
        entry.put("isPublic", poll.path("isPublic").asBoolean())
                .put("voted", viewerProfileId != null ? poll.path("votes").path(viewerProfileId).asInt() : 0);
        entry.set("hidden", poll.path("hidden"));
        entry.put("createdAt", poll.path("createdAt").asText());
        final ObjectNode item = mMapper.createObjectNode().put("type", "quick-poll-entry")
                .put("id", poll.path("id").asText()).put("rev", poll.path("rev").asText());
        item.set("entry", entry);
        return item;
    }

    // helpers //

    /** One page, newest first, starting at the item with the cursor id (or the newest). */
    private JsonNode page(List<ObjectNode> items, String cursor, Function<ObjectNode, JsonNode> toJson) {
        items.sort(Comparator.comparing((ObjectNode i) -> i.path("id").asText()).reversed());
        int from = 0;
        while (cursor != null && from < items.size() && items.get(from).path("id").asText().compareTo(cursor) > 0) {
            from++;
        }
        final int to = Math.min(from + PAGE_SIZE, items.size());
        final List<JsonNode> page = new ArrayList<>();
        for (ObjectNode item : items.subList(from, to)) {
            page.add(toJson.apply(item));
        }
        final ObjectNode answer = list(page, items.size());
        answer.put("cursor", to < items.size() ? items.get(to).path("id").asText() : "0");
        return answer;
    }

    private ObjectNode list(List<JsonNode> items, int total) {
        final ObjectNode answer = mMapper.createObjectNode().put("totalItems", total);
        answer.putArray("items").addAll(items);
        return answer;
    }

    private JsonNode idAndRev(JsonNode record) {
        return mMapper.createArrayNode().add(record.path("id").asText()).add(record.path("rev").asText());
    }

    private JsonNode text(String text) {
        return mMapper.getNodeFactory().textNode(text);
    }

    private ObjectNode hidden(boolean status, String by) {
        return mMapper.createObjectNode().put("status", status).put("by", by);
    }

    private static boolean ownedBy(JsonNode likesOrReplies, ObjectNode attendee) {
        for (JsonNode item : likesOrReplies) {
            if (attendee.path("id").asText().equals(item.path("owner").asText())) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode item : array) {
            if (value.equals(item.asText())) {
                return true;
            }
        }
        return false;
    }

    private static void addAll(List<JsonNode> to, JsonNode array) {
        for (JsonNode item : array) {
            to.add(item.deepCopy());
        }
    }

    private static Instant instant(JsonNode date) {
        return date.isNumber() ? Instant.ofEpochMilli(date.asLong()) : Instant.parse(date.asText());
    }

    private void touch(ObjectNode record) {
        record.put("rev", nextRev());
    }

    private void touchAttendee(ObjectNode attendee) {
        attendee.put("updatedAt", now());
        touch(attendee);
    }

    /** Attendees show their badge, so they change with it. */
    private void touchBadge(ObjectNode badge) {
        touch(badge);
        for (ObjectNode a : mAttendees.values()) {
            if (badge.path("id").asText().equals(a.path("badge").asText())) {
                touchAttendee(a);
            }
        }
    }

    /** Attendees show their profile, so they change with it. */
    private void touchProfile(ObjectNode profile) {
        touch(profile);
        for (ObjectNode a : mAttendees.values()) {
            if (profile.path("id").asText().equals(profileOfAttendee(a))) {
                touchAttendee(a);
            }
        }
    }

    private String nextId() {
        return String.format(Locale.US, "%012d", ++mLastId);
    }

    private String nextRev() {
        return String.format(Locale.US, "%012d", ++mLastRev);
    }

    /** ISO-8601 in UTC, as the app's models read dates. */
    private static String now() {
        return Instant.now().toString();
    }
}
