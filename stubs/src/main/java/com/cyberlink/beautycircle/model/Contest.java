// Replaces the BeautyCircle model: a contest.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Contest extends Model {
    public static class ContestInfo extends Model {
        public Long contestId;
        public String title;
        public String descriptionForPost;
    }

    public static class ContestInfoResult extends Model {
        public ContestInfo result;
    }
}
