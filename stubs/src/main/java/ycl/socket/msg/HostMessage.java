// Replaces the live-stream host messages: the makeup the host has on.
package ycl.socket.msg;

import java.util.List;

public class HostMessage {
    public static class Makeup {
        public String type;
        public String skuGuid;
        public String skuItemGuid;
        public String patternGuid;
    }

    public static class Info {
        public String currentType;
        public List<Makeup> makeups;
    }
}
