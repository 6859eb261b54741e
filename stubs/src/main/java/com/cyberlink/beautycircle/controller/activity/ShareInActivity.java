// Replaces the BeautyCircle "post to BeautyCircle" page: an AppCompat activity and the post it is given.
package com.cyberlink.beautycircle.controller.activity;

import com.cyberlink.beautycircle.BaseActivity;
import java.io.Serializable;
import java.util.ArrayList;

public class ShareInActivity extends BaseActivity {
    public static class ShareInParam implements Serializable {
        public String title;
        public String description;
        public String imageUri;
        public ArrayList<String> subImageUriList;
        public String postType;
        public String extLookUrl;
        public String categoryType;
        public long contestId;
        public int eventId;
        public boolean noResizeSubPost;
        public boolean backToLauncher;
    }
}
