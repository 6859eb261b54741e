// Replaces the BeautyCircle model: a post.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Post extends Model {
    public Long postId;
    public String title;
    public String content;
    public String postType;
}
