// Replaces the BeautyCircle consultation-server client: brands offering video consultation.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;
import com.google.gson.reflect.TypeToken;
import java.util.List;

public final class DoNetworkBrand {
    private DoNetworkBrand() {
    }

    public static class Result<T> extends Model {
        public T result;

        public T getResult() {
            return result;
        }
    }

    public static class BrandInfo extends Model {
        public String name;
        public String icon;

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }

    public static class PocInfo extends Model {
        public boolean isPoc;
        public String brandKey;
        public String singleBrandImage;
        public String dualBrandImage;
        public String liveChatUrl;

        public boolean isPoc() {
            return isPoc;
        }

        public String getBrandKey() {
            return brandKey;
        }

        public String getSingleBrandImage() {
            return singleBrandImage;
        }

        public String getDualBrandImage() {
            return dualBrandImage;
        }

        public String getLiveChatUrl() {
            return liveChatUrl;
        }
    }

    /** Daily consultation hours, minutes since midnight in the brand's time zone. */
    public static class ServiceHours extends Model {
        public String timeZone;
        public int startMinute;
        public int endMinute;
        /** The hours as shown to the user, e.g. "Mon-Fri, 9:00-18:00". */
        public String text;

        public String getText() {
            return text;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public int getStartMinute() {
            return startMinute;
        }

        public int getEndMinute() {
            return endMinute;
        }
    }

    public static class BrandResult extends Model {
        public long brandId;
        public BrandInfo brandInfo;
        public PocInfo pocInfo;
        public int onlineBaCount;
        public int creditCost;
        public String intro;
        public ServiceHours serviceHours;

        public long getBrandId() {
            return brandId;
        }

        public BrandInfo getBrandInfo() {
            return brandInfo;
        }

        public PocInfo getPocInfo() {
            return pocInfo;
        }

        public int getOnlineBaCount() {
            return onlineBaCount;
        }

        public int getCreditCost() {
            return creditCost;
        }

        /** How calls with the brand are paid; 0: the brand pays (no balance is shown). */
        public int creditType;

        public int getCreditType() {
            return creditType;
        }

        public String getIntro() {
            return intro;
        }

        public ServiceHours getServiceHours() {
            return serviceHours;
        }
    }

    public static class ListBrandResult extends Model {
        public BrandResult defaultBrand;
        public List<BrandResult> brands;
        public DoNetworkUser.Stats stats;

        public BrandResult getDefaultBrand() {
            return defaultBrand;
        }

        public List<BrandResult> getBrands() {
            return brands;
        }

        public DoNetworkUser.Stats getStats() {
            return stats;
        }
    }

    public static class ServiceHoursResult extends Model {
        public ServiceHours result;

        public ServiceHours getResult() {
            return result;
        }
    }

    public static class Look extends Model {
        public String productId;
        public String lookGuid;
        public String skuGuid;
        public String skuItemGuid;
        public String skuType;
        public String sourceType;
        public String productName;
        public String brandName;
        public String imageUrl;
        public String sellingPrice;
        public String originalPrice;
        public String formattedSellingPrice;
        public String formattedOriginalPrice;
        public boolean isSoldOut;

        /** The look's name: the name of its product. */
        public String getName() {
            return productName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class ProductObjects extends Model {
        public List<Look> looks;

        public List<Look> getLooks() {
            return looks;
        }
    }

    public static PromisedTask<Void, Void, ListBrandResult> listBrands(String token, Long offset, int imageWidth) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/brand/list",
                BcServer.params("token", token, "offset", offset, "imageWidth", imageWidth), ListBrandResult.class));
    }

    public static PromisedTask<Void, Void, Result<BrandResult>> queryBrand(long brandId) {
        return BcServer.promise(() -> BcServer.getJson("/doserver/brand/query", BcServer.params("brandId", brandId),
                new TypeToken<Result<BrandResult>>() { }.getType()));
    }

    public static PromisedTask<Void, Void, ServiceHoursResult> getServiceHours() {
        return BcServer.promise(() -> BcServer.getJson("/doserver/brand/service-hours", null, ServiceHoursResult.class));
    }
}
