package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A question with up to five options. voted is the option the user chose, counted from 1 (0: not
 * voted yet). Public polls show their results (votes per option, in option order) after voting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickPollEntry {

    public String id;
    public String rev;
    public String event;
    public String question;
    public List<String> options = new ArrayList<>();
    /**
     * Counts kept in option order, at the same indexes as options.
     */
    public List<Integer> results = new ArrayList<>();
    public boolean isPublic;
    /**
     * Counted from 1: the option at index i is voted == i + 1. Example: voted 2 means
     * options.get(1).
     */
    public int voted;
    public Hidden hidden = Hidden.shown();

    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
    public Date createdAt;

    /**
     * When (ms) the user voted in this session; while set, the thanks row is shown instead of the
     * question or results. Kept on the device only.
     */
    @JsonIgnore
    public long votedAt;

    /**
     * Any positive value means a vote was cast; 0 or a negative value counts as not voted.
     */
    public boolean hasVoted() {
        return voted > 0;
    }
}
