// Replaces the BeautyCircle consultation-server client: advisors, customers, statistics, gifts and reviews.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;
import com.google.gson.reflect.TypeToken;
import java.util.List;

public final class DoNetworkUser {
    private DoNetworkUser() {
    }

    public static class Result<T> extends Model {
        public T result;
        public List<T> results;
        public List<String> reviews;

        public T getResult() {
            return result;
        }

        public List<T> getResults() {
            return results;
        }

        public List<String> getReviews() {
            return reviews;
        }
    }

    public static class User extends Model {
        public long id;
        public String displayName;
        public String avatar;

        public long getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public static class BAInfo extends Model {
        public User user;
        public DoNetworkBrand.BrandResult brand;
        public boolean online;
        public List<DoNetworkBrand.Look> looks;

        public User getUser() {
            return user;
        }

        public DoNetworkBrand.BrandResult getBrand() {
            return brand;
        }

        public boolean isOnline() {
            return online;
        }

        public List<DoNetworkBrand.Look> getLooks() {
            return looks;
        }
    }

    public static class CustomerInfo extends Model {
        public User user;

        public User getUser() {
            return user;
        }

        public Long getUserId() {
            return user != null ? user.id : null;
        }
    }

    public static class Stats extends Model {
        public long ratingCount;
        public long ratingSum;

        public long getRatingCount() {
            return ratingCount;
        }

        public long getRatingSum() {
            return ratingSum;
        }
    }

    public static class GiftInfo extends Model {
        public String type;
        public String on;
        public int amount;
        public String imageUrl;
        public String title;
        public String description;

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }

        public int getAmount() {
            return amount;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class GiftGroup extends Model {
        public long id;
        public GiftInfo info;

        public long getId() {
            return id;
        }

        public GiftInfo getInfo() {
            return info;
        }
    }

    public static class GiftCondition extends Model {
        public int enterTimes;

        public int getEnterTimes() {
            return enterTimes;
        }
    }

    public static class GiftDetail extends Model {
        public long id;
        public GiftInfo info;
        public GiftCondition condition;
        public boolean received;

        public long getId() {
            return id;
        }

        public GiftInfo getInfo() {
            return info;
        }

        public GiftCondition getCondition() {
            return condition;
        }

        public boolean isReceived() {
            return received;
        }
    }

    public static PromisedTask<Void, Void, Result<List<BAInfo>>> listCalledBA(long userId, int limit, String next, boolean forceRefresh) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/user/called-ba",
                BcServer.params("userId", userId, "limit", limit, "next", next),
                new TypeToken<Result<List<BAInfo>>>() { }.getType()));
    }

    public static PromisedTask<Void, Void, Result<Stats>> listStatistics(long userId) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/user/statistics", BcServer.params("userId", userId),
                new TypeToken<Result<Stats>>() { }.getType()));
    }

    public static PromisedTask<Void, Void, Result<List<GiftGroup>>> listGiftGroup() {
        return BcServer.promise(() -> BcServer.getJson("/doserver/gift/groups", null,
                new TypeToken<Result<List<GiftGroup>>>() { }.getType()));
    }

    public static PromisedTask<Void, Void, Result<List<GiftDetail>>> getGiftDetail(long groupId, long userId) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/gift/detail", BcServer.params("groupId", groupId, "userId", userId),
                new TypeToken<Result<List<GiftDetail>>>() { }.getType()));
    }

    public static PromisedTask<Void, Void, Result<Object>> claimGift(String token, long giftId) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/gift/claim", BcServer.params("token", token, "giftId", giftId),
                new TypeToken<Result<Object>>() { }.getType()));
    }

    public static PromisedTask<Void, Void, Result<Object>> getCustomerReviews(String token) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/user/customer-reviews", BcServer.params("token", token),
                new TypeToken<Result<Object>>() { }.getType()));
    }
}
