/*
 * Carries one vote from the backend, the proxy or the test command to the reward manager: id,
 * voter name, timestamp and an optional list of commands to run instead of the configured rewards.
 */
package io.alvinia.connect.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiteVoteData {

    private final int id;
    private final String voterMc;
    private final long timestamp;
    private final List<String> commands;

    public LiteVoteData(int id, String voterMc, long timestamp, List<String> commands) {
        this.id = id;
        this.voterMc = voterMc;
        this.timestamp = timestamp;
        // The list is copied, so later changes to the caller's list don't reach the vote. Null
        // becomes an empty list, which hasCustomCommands reports as false.
        this.commands = commands != null ? new ArrayList<String>(commands) : Collections.<String>emptyList();
    }

    public LiteVoteData(int id, String voterMc, long timestamp) {
        this(id, voterMc, timestamp, null);
    }

    public int getId() {
        return id;
    }

    public String getVoterMc() {
        return voterMc;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<String> getCommands() {
        return commands;
    }

    public boolean hasCustomCommands() {
        return commands != null && !commands.isEmpty();
    }
}
