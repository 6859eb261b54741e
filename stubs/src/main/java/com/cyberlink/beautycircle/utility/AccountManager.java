// Stand-in for the BeautyCircle sign-in library: signed out unless a caller signs in with setAccountInfo.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

import com.perfectcorp.model.network.account.UserInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountManager {
    private static final List<AccountListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<SignInCallback> SIGN_IN_CALLBACKS = new CopyOnWriteArrayList<>();
    private static String accountToken;
    private static UserInfo accountInfo;
    private static String locale = Locale.getDefault().toString();
    private static String appLocale;

    private AccountManager() {
    }

    public interface AccountListener {
        void onAccountChanged(UserInfo info);

        default void onUserInfoChanged(UserInfo info) {
        }
    }

    public interface AccountCallback {
        void onSuccess();

        void onError(int statusCode);
    }

    public interface SignInCallback {
        void onSuccess();

        void onFail(int errorCode);
    }

    public interface LoginCallback {
        void onLoginSuccess(String nonce);

        default void onLoginFailed() {
        }

        default void onLoginCancelled() {
        }
    }

    public interface AccountTokenCallback {
        void onSuccess(String token);

        void onFail();

        void onCancel();
    }

    public static final class LoginParams {
        final Activity activity;
        final LoginCallback callback;
        final String title;
        final String description;

        LoginParams(Builder builder) {
            activity = builder.activity;
            callback = builder.callback;
            title = builder.title;
            description = builder.description;
        }

        public static final class Builder {
            private final Activity activity;
            private final LoginCallback callback;
            private String title;
            private String description;

            public Builder(Activity activity, LoginCallback callback) {
                this.activity = activity;
                this.callback = callback;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public LoginParams build() {
                return new LoginParams(this);
            }
        }
    }

    /** Stores a signed-in account when executed; this is how a caller (or test) signs in. */
    public static final class AccountInfoUpdate {
        private final String token;
        private final UserInfo info;
        private final AccountCallback callback;
        private final boolean notify;

        AccountInfoUpdate(String token, UserInfo info, AccountCallback callback, boolean notify) {
            this.token = token;
            this.info = info;
            this.callback = callback;
            this.notify = notify;
        }

        public void execute() {
            synchronized (AccountManager.class) {
                accountToken = token;
                accountInfo = info;
            }
            if (notify) {
                dispatchAccountInfo();
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    public static AccountInfoUpdate setAccountInfo(String token, UserInfo info, AccountCallback callback, boolean notify) {
        return new AccountInfoUpdate(token, info, callback, notify);
    }

    public static void saveUserInfo(String token, UserInfo info, boolean notify) {
        setAccountInfo(token, info, null, notify).execute();
    }

    public static synchronized String getAccountToken() {
        return accountToken;
    }

    public static synchronized UserInfo getAccountInfo() {
        return accountInfo;
    }

    public static Long getUserId() {
        UserInfo info = getAccountInfo();
        return info != null ? info.id : null;
    }

    /** Id of the signed-in account, or "" when signed out. */
    public static String getAccountId() {
        Long id = getUserId();
        return id != null ? String.valueOf(id) : "";
    }

    public static String getAccountName() {
        UserInfo info = getAccountInfo();
        return info != null ? info.displayName : null;
    }

    public static String getEmail() {
        UserInfo info = getAccountInfo();
        return info != null ? info.email : null;
    }

    /** Whole years of age at the given date, or -1 when no birthday is known. */
    public static int getUserAge(Date at) {
        UserInfo info = getAccountInfo();
        if (info == null || info.birthDay == null || at == null) {
            return -1;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(info.birthDay);
        Calendar now = Calendar.getInstance();
        now.setTime(at);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    /** Key unique to the signed-in account, so per-user caches don't mix. */
    public static String getUserScopedKey(String key) {
        return key + "_" + getAccountId();
    }

    public static synchronized String getLocale() {
        return locale;
    }

    public static synchronized void setLocale(String value) {
        locale = value;
    }

    public static synchronized void setAppLocale(String countryCode) {
        appLocale = countryCode;
    }

    public static synchronized String getRegion() {
        if (accountInfo != null && accountInfo.region != null) {
            return accountInfo.region;
        }
        return appLocale != null ? appLocale : Locale.getDefault().getCountry();
    }

    public static String getCountryCode() {
        return getRegion();
    }

    public static boolean isChinaRegion() {
        return "CN".equalsIgnoreCase(getRegion());
    }

    public static void addListener(AccountListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(AccountListener listener) {
        LISTENERS.remove(listener);
    }

    public static void dispatchAccountInfo() {
        UserInfo info = getAccountInfo();
        for (AccountListener listener : LISTENERS) {
            listener.onAccountChanged(info);
        }
    }

    public static void addCallback(SignInCallback callback) {
        if (callback != null && !SIGN_IN_CALLBACKS.contains(callback)) {
            SIGN_IN_CALLBACKS.add(callback);
        }
    }

    public static void removeCallback(SignInCallback callback) {
        SIGN_IN_CALLBACKS.remove(callback);
    }

    /** No sign-in page here: an existing token is handed over, otherwise the request fails. */
    public static void requestAccountToken(Activity activity, String source, AccountTokenCallback callback) {
        String token = getAccountToken();
        if (token != null) {
            callback.onSuccess(token);
        } else {
            callback.onFail();
        }
    }

    public static void requestAccountToken(Activity activity, AccountTokenCallback callback) {
        requestAccountToken(activity, "", callback);
    }

    /** No sign-in page here: only an already signed-in account reports success. */
    public static void login(LoginParams params) {
        if (getAccountToken() != null && params.callback != null) {
            params.callback.onLoginSuccess(null);
        }
    }

    public static void requestLogin(Activity activity, String message, LoginCallback callback) {
        login(new LoginParams.Builder(activity, callback).description(message).build());
    }
}
