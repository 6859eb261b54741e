// Replaces the maker's common library (com.pf.common.push.PushData): the content of a push message.
package com.pf.common.push;

public final class PushData {

    private PushData() {
    }

    public static final class Message {
        private final String title;
        private final String text;
        private final String link;
        private final String imageUrl;
        private final String nid;
        private final String iid;

        public Message(String title, String text, String link, String imageUrl, String nid, String iid) {
            this.title = title;
            this.text = text;
            this.link = link;
            this.imageUrl = imageUrl;
            this.nid = nid;
            this.iid = iid;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getLink() {
            return link;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /** The notification id. */
        public String getNid() {
            return nid;
        }

        /** The id of the campaign item. */
        public String getIid() {
            return iid;
        }
    }
}
