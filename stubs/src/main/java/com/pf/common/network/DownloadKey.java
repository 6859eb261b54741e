// Replaces the maker's common library (com.pf.common.network.DownloadKey): identifies a download so a running one can be found again.
package com.pf.common.network;

public abstract class DownloadKey {

    /** The key of downloads nobody looks up. */
    public static final DownloadKey EMPTY = new GuidKey("");

    DownloadKey() {
    }

    /** A download named by the GUID (or other id) of what it fetches. */
    public static final class GuidKey extends DownloadKey {
        private final String guid;

        private GuidKey(String guid) {
            this.guid = guid == null ? "" : guid;
        }

        public static GuidKey of(String guid) {
            return new GuidKey(guid);
        }

        public static GuidKey of(long id) {
            return new GuidKey(String.valueOf(id));
        }

        public String getGuid() {
            return guid;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GuidKey && ((GuidKey) o).guid.equals(guid);
        }

        @Override
        public int hashCode() {
            return guid.hashCode();
        }

        @Override
        public String toString() {
            return "GuidKey{" + guid + "}";
        }
    }
}
