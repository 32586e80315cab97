/*
 * Carries one vote from its source to RewardManager. A missing reward name becomes "" and a
 * missing command list becomes empty, so readers never check for null. The shorter constructor
 * builds the standard vote, which later falls back to the configured reward commands.
 */
package io.alvinia.connect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Panelden, proxy'den veya test komutlarından gelen tek bir oy kaydı.
 */
public class VoteData {

    private final int id;
    private final String voterMc;
    private final String voterIp;
    private final String createdAt;
    private final String rewardName;
    private final List<String> commands;

    public VoteData(int id, String voterMc, String voterIp, String createdAt, String rewardName, List<String> commands) {
        this.id = id;
        this.voterMc = voterMc;
        this.voterIp = voterIp;
        this.createdAt = createdAt;
        this.rewardName = rewardName != null ? rewardName : "";
        // The caller's list is copied, so later changes to it do not alter this vote; without a
        // list the vote shares Collections.emptyList, which cannot be modified.
        this.commands = commands != null ? new ArrayList<String>(commands) : Collections.<String>emptyList();
    }

    /**
     * Standart oy: ödül adı ve kendi komutları yoktur, config'teki ödül komutları verilir.
     */
    public VoteData(int id, String voterMc, String voterIp, String createdAt) {
        // Passing null for the commands sends this through the empty-list branch above.
        this(id, voterMc, voterIp, createdAt, "", null);
    }

    public int getId() {
        return id;
    }

    public String getVoterMc() {
        return voterMc;
    }

    /**
     * Never null; "" when the vote carries no reward name.
     */
    public String getRewardName() {
        return rewardName;
    }

    /**
     * Never null; empty when the vote has no commands of its own.
     */
    public List<String> getCommands() {
        return commands;
    }
}
