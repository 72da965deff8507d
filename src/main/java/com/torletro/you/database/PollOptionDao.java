/*
 * Maps poll options to and from the poll_options table through DatabaseHelper. updateOption fills
 * every column and passes DatabaseHelper.save the list of columns to write, keyed on OptionId.
 * loadOptions and findPollOption query the table, and read turns each cursor row back into a
 * PollOptionObj.
 */
package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

/** The poll_options table. */
public class PollOptionDao {

    /** Writes the named columns of the option; see DatabaseHelper.save. */
    public void updateOption(long optionId, PollOptionObj option, List<String> fields) {
        ContentValues values = new ContentValues();
        // Every column is put, even ones the fields list leaves out; the list passed to save names
        // those to write.
        values.put("OptionId", optionId);
        values.put("TopicId", option.topicId);
        values.put("OptionOrder", option.order);
        values.put("Description", option.description);
        values.put("VoteCount", option.voteCount);
        values.put("isVoted", option.selected);
        values.put("Comments", option.comments);
        DatabaseHelper.getInstance().save("poll_options", "OptionId", values, fields);
    }

    public void insert(PollOptionObj option, List<String> columns) {
        // The row key is the option's own id.
        updateOption(option.id, option, columns);
    }

    /** The options of a topic in their order. */
    public List<PollOptionObj> loadOptions(long topicId) {
        // Sorted by OptionOrder, so options come back in the poll's order, e.g. 0, 1, 2.
        return DatabaseHelper.getInstance().list("poll_options", "TopicId=?", "OptionOrder", PollOptionDao::read,
                String.valueOf(topicId));
    }

    public PollOptionObj findPollOption(long optionId) {
        return DatabaseHelper.getInstance().first("poll_options", "OptionId=?", PollOptionDao::read,
                String.valueOf(optionId));
    }

    static PollOptionObj read(Cursor c) {
        PollOptionObj option = new PollOptionObj(DatabaseHelper.number(c, "OptionId"), DatabaseHelper.number(c, "TopicId"),
                (int) DatabaseHelper.number(c, "OptionOrder"), DatabaseHelper.text(c, "Description"));
        // VoteCount is read as a number and narrowed to int, as OptionOrder is above.
        option.voteCount = (int) DatabaseHelper.number(c, "VoteCount");
        option.selected = DatabaseHelper.flag(c, "isVoted");
        option.comments = DatabaseHelper.text(c, "Comments");
        return option;
    }
}
