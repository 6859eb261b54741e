// Replaces the BeautyCircle model: tags of a post.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Tags extends Model {
    public static class RelatedPosts extends Model {
        public Long postId;
        public String title;
        public String imageUrl;
    }
}
