/*
 * Creates the "YMK_Popup_Download" event. It passes the version string "2" and the chosen
 * operation's lowercase label to the inherited createParams, then stores the result with
 * setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

public class YMKPopupDownloadEvent extends AnalyticsEvent {

    public YMKPopupDownloadEvent(final YMKPopupDownloadEvent.Operation operation) {
        super("YMK_Popup_Download");
        setParams(createParams("2", operation.getName()));
    }

    public enum Operation {
        SHOW("show"),
        CONNECT_WITH_SOCIAL("connect_with_social"),
        SIGN_UP("sign_up"),
        CANCEL("cancel"),
        /**
         * The reported label is "login", without the underscore used in the constant name.
         */
        LOG_IN("login"),
        OTHERS("others")
        ;

        private final String m_name;

        Operation(final String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }
    }
}
