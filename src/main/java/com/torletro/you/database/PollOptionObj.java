package com.torletro.you.database;

import java.util.Arrays;
import java.util.List;

/**
 * One option of a poll (a dish of a group order): a row of the poll_options table. comments is the
 * JSON array text of the voters' comments, e.g. [{"userId":"42","comment":"no rice"}].
 */
public class PollOptionObj extends ParcelableObj {

    /**
     * The columns a save writes besides OptionId, which updateOption always puts from its own
     * argument.
     */
    public static final List<String> COLUMNS = Arrays.asList("TopicId", "OptionOrder", "Description", "VoteCount",
            "isVoted", "Comments");

    public long id;
    long topicId;
    int order;
    public String description;
    public int voteCount;
    public boolean selected;
    public String comments;

    public PollOptionObj(long id, long topicId, int order, String description) {
        this.id = id;
        this.topicId = topicId;
        this.order = order;
        this.description = description;
    }

    /** Copies a newer copy of the same option (votes, own vote, comments) into this one. */
    public void update(PollOptionObj other) {
        // id and topicId are left as they are: only what can change between copies of the same
        // option is copied.
        order = other.order;
        description = other.description;
        voteCount = other.voteCount;
        selected = other.selected;
        comments = other.comments;
    }
}
