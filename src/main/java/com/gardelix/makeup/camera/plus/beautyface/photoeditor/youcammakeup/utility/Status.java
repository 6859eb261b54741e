/*
 * Immutable holder of five int values built through StatusBuilder; any value left unset stays -1.
 * DEFAULT is built with nothing set, so all five of its values are -1.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

public class Status {
    public static Status DEFAULT = (new StatusBuilder()).build();
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;

    private Status(Status.StatusBuilder builder) {
        this.first = builder.first;
        this.second = builder.second;
        this.third = builder.third;
        this.fourth = builder.fourth;
        this.fifth = builder.fifth;
    }

    public static class StatusBuilder {
        private int first = -1;
        private int second = -1;
        private int third = -1;
        private int fourth = -1;
        private int fifth = -1;

        public StatusBuilder() {
        }

        public Status build() {
            // build copies the builder's current values, so the same builder can be changed and
            // built again without affecting earlier results.
            return new Status(this);
        }

        public Status.StatusBuilder setFirst(int value) {
            this.first = value;
            return this;
        }

        public Status.StatusBuilder setSecond(int value) {
            this.second = value;
            return this;
        }

        public Status.StatusBuilder setThird(int value) {
            this.third = value;
            return this;
        }

        public Status.StatusBuilder setFourth(int value) {
            this.fourth = value;
            return this;
        }

        public Status.StatusBuilder setFifth(int value) {
            this.fifth = value;
            return this;
        }
    }
}
