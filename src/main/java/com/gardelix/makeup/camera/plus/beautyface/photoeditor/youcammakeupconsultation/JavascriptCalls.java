package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class JavascriptCalls {
    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script showQrCode(String querySequence, String list) {
        return createScript("showQRCode", querySequence, list);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setSomething(String skuGuid, String look) {
        return createScript("setSomeThing", skuGuid, look);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setImage(String subSkuId, String largeUrl) {
        return createScript("setImage", subSkuId, largeUrl);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setAllCollage(String lookGuid, String skuData) {
        return createScript("setAllCollage", lookGuid, skuData);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setAllCollageOnline(String lookGuid, String skuData) {
        return createScript("setAllCollageOnline", lookGuid, skuData);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setAllCollageOnlineFailure() {
        return createScript("setAllCollageOnlineFailure");
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script showQrCodePage(String querySequence, String list) {
        return createScript("showQRCode", querySequence, list);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script stopGenerateQrCode(String value) {
        return createScript("stopGenerateQRCode", value);
    }

    /**
     * The flag is boxed as a Boolean, so it reaches the page as a bare true or false, not as a
     * string.
     */
    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script isEu(String countryCode, boolean isEU) {
        return createScript("isEU", countryCode, Boolean.valueOf(isEU));
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setIsEu(String targetId, boolean isEU) {
        return isEu(targetId, isEU);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setConsultant(String targetId, String consultantName) {
        return createScript("setConsultant", targetId, consultantName);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script showFreeDialog(String value) {
        return createScript("showFreeDialog", value);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setIbonQrCode(String subSkuId, String big_url) {
        return createScript("setIbonQRCode", subSkuId, big_url);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script closeDialog() {
        return createScript("closeDialog");
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setLookDetail(String lookData) {
        return createScript("setLookDetail", lookData);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setLookDetailOnline(String lookData) {
        return createScript("setLookDetailOnline", lookData);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setLookDetailOnlineFailure() {
        return createScript("setLookDetailOnlineFailure");
    }

    /**
     * Boxing as Integer makes the page count a numeric literal, for example setProductInfo("g1",
     * 5) gives javascript:setProductInfo('g1',5).
     */
    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setProductInfo(String productGuid, int maxPageNumber) {
        return createScript("setProductInfo", productGuid, Integer.valueOf(maxPageNumber));
    }

    /**
     * Five string arguments are quoted and the final maximum stays numeric, in the order the page
     * function expects them.
     */
    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setAiRecommendSetting(String skuGuid, String subSkuGuid, String svgUrl, String mgUrl, String icon, int maximum) {
        return createScript("setAIRecommendSetting", skuGuid, subSkuGuid, svgUrl, mgUrl, icon, Integer.valueOf(maximum));
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script showWebPageQrCode(String webPageQueryString, String video, String webPageUrl, int maxValue) {
        // maxValue is autoboxed to Integer through the varargs, so it too is written unquoted.
        return createScript("showWebPageQRCode", webPageQueryString, video, webPageUrl, maxValue);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script returnToQrCode() {
        return createScript("returnToQRCode");
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setEventPrefix(String value) {
        return createScript("setEventPrefix", value);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setEnv(String env) {
        return createScript("setEnv", env);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script showPrPageButton(String queries) {
        return createScript("showPRpageBtn", queries);
    }

    public static com.cyberlink.beautycircle.utility.js.JsBridge.Script setVirtualTryOnType(String queries) {
        return createScript("setVirtualTryOnType", queries);
    }

    /**
     * With no arguments the call renders with empty parentheses, for example closeDialog gives
     * javascript:closeDialog().
     */
    private static com.cyberlink.beautycircle.utility.js.JsBridge.Script createScript(String name, Object... args) {
        return new JsCall(name, new JsArguments(args));
    }

    // Booleans and integers are passed as literals, everything else as a quoted string.
    private static String toJsArgument(Object o) {
        if (o instanceof Boolean) {
            return String.valueOf(((Boolean) o).booleanValue());
        }
        if (o instanceof Integer) {
            return String.valueOf(((Integer) o).intValue());
        }
        // Any other type, a Long or a Double included, is quoted as a string rather than written
        // as a number.
        return "'" + escapeJsString(String.valueOf(o)) + "'";
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // c < 0x20 covers newline, carriage return and tab, and U+2028/U+2029 are included
            // because JavaScript treats them as line terminators.
            if (c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
                sb.append("\\u").append(String.format(Locale.ROOT, "%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Holds the arguments of one call in a fixed order, and the order is kept when they are
     * rendered.
     */
    public static class JsArguments {
        private final List<Object> values;

        /**
         * Guava's ImmutableList.copyOf throws NullPointerException on a null element, so a null
         * argument fails when the script is created, not when it is rendered.
         */
        public JsArguments(Object... args) {
            this.values = ImmutableList.copyOf(args);
        }

        /**
         * Lists.transform gives a lazy view, so each argument is encoded again on every call. For
         * example ("a", 3, true) renders as 'a',3,true.
         */
        private String toJsArgs() {
            return Joiner.on(",").join(Lists.transform(this.values, new Function<Object, Object>() {
                @Override
                public Object apply(Object o) {
                    return JavascriptCalls.toJsArgument(o);
                }
            }));
        }
    }

    /**
     * Immutable pairing of a function name and its arguments, and both must be non-null.
     */
    private static final class JsCall implements com.cyberlink.beautycircle.utility.js.JsBridge.Script {
        private final JsArguments arguments;
        private final String functionName;

        private JsCall(String name, JsArguments args) {
            this.functionName = Objects.requireNonNull(name);
            this.arguments = Objects.requireNonNull(args);
        }

        @Override
        public String toScript() {
            // The script is rebuilt on each call, for example setEnv("dev") gives
            // javascript:setEnv('dev').
            return "javascript:" + this.functionName + "(" + this.arguments.toJsArgs() + ")";
        }
    }
}
