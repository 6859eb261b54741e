/*
 * Reports the prompt to continue without an account. A Builder holds the Operation, and its send
 * makes the event and sends it at once. The event's parameters are only the base map that
 * createParams builds from "1" and the operation name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

/**
 * The prompt to continue a one-to-one call without an account.
 */
public class YMKOneToOneContinueWithoutAccountEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CONTINUE("continue"),
        REGISTER("register");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneContinueWithoutAccountEvent(Operation operation) {
        super("YMK_1to1_Continue_Without_Account", "1");
        setParams(createParams("1", operation.name));
    }

    public static final class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(operation).send();
        }
    }
}
