/*
 * Builds URLs and response parsers for content listings and for fetching templates by GUID. Each
 * create method returns a UrlProvider whose get() builds a fresh UrlBuilder from the endpoint, the
 * common parameters and the captured arguments, so no URL exists until the network layer asks for
 * one. The ContentType overload turns a content type into a ContentQuery and hands off to the
 * query-based builder. The two converters turn the raw reply text into a ContentResponse or a
 * TemplateListResponse and rethrow any parse failure through ThrowableUtils.propagate.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CollageLayoutType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.ContentQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.ContentType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.OrderType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ContentResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.List;
import java.util.Objects;

final class ContentListRequest {

    static UrlProvider createContentRequest(
            final ContentQuery query,
            final int startIndex,
            final int count,
            final long customerId,
            final boolean beforeAfterFlag,
            final String eventId,
            final String brandId,
            final String contentVer) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                // Order and category are read from the query on each get(), and their enum names
                // become the ordertype and categorytype values, for example NEWEST for
                // OrderType.NEWEST.
                OrderType orderType = query.getOrderType();
                CategoryType categoryType = query.getCategoryType();

                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getContentUrl());
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                // Paging values pass through as given: startIndex 20 with count 10 sends sindex 20
                // and count 10, and no range check is made here.
                urlBuilder.addParameter("sindex", String.valueOf((startIndex)));
                urlBuilder.addParameter("count", String.valueOf(count));
                urlBuilder.addParameter("ordertype", orderType.name());
                urlBuilder.addParameter("categorytype", categoryType.name());
                urlBuilder.addParameter("beforeAfterFlag", String.valueOf(beforeAfterFlag));
                urlBuilder.addParameter("eventId", String.valueOf(eventId));
                urlBuilder.addParameter("brandId", brandId);
                AppUtils.addCountryParam(urlBuilder, "country");

                // customerId is sent only when it is neither the default style id nor -2. In
                // either of those two cases the request has no customerId parameter.
                if (customerId != SkuStyle.DEFAULT.getId() && customerId != -2) {
                    urlBuilder.addParameter("customerId", String.valueOf(customerId));
                }
                // Only collage queries get the collagelayout parameter. For a layout of NONE the
                // value passed is null instead of a layout name.
                if (categoryType == CategoryType.COLLAGES) {
                    CollageLayoutType layoutType = query.getCollageLayoutType();
                    String layout = layoutType != CollageLayoutType.NONE ? layoutType.name() : null;
                    urlBuilder.addParameter("collagelayout", layout);
                }
                urlBuilder.addParameter("contentVer", contentVer);
                return urlBuilder;
            }
        };
    }

    /** An event's content of one kind, newest first: looks, collages (any layout) or photos. */
    static UrlProvider createContentRequest(ContentType type, int startIndex, int count, long customerId,
                                            boolean beforeAfterFlag, String eventId, String brandId, String contentVer) {
        // Every ContentType other than COLLAGE maps to CategoryType.LOOKS. The query always uses
        // NEWEST order with CollageLayoutType.NONE, so a COLLAGE request passes a null
        // collagelayout value.
        CategoryType categoryType = type == ContentType.COLLAGE ? CategoryType.COLLAGES : CategoryType.LOOKS;
        return createContentRequest(new ContentQuery(categoryType, OrderType.NEWEST, CollageLayoutType.NONE),
                startIndex, count, customerId, beforeAfterFlag, eventId, brandId, contentVer);
    }

    static ResponseConverter<ContentResponse> createContentConverter() {
        return new ResponseConverter<ContentResponse>() {
            @Override
            public ContentResponse convert(String response) {
                try {
                    // The ContentResponse constructor does the parsing. Any Throwable it raises,
                    // checked or not, goes through ThrowableUtils.propagate and is thrown from
                    // convert, and requireNonNull makes sure the thrown value is not null.
                    return new ContentResponse(response);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(t));
                }
            }
        };
    }

    public static UrlProvider createGuidsRequest(
            final List<String> templateGuids,
            final String brandId,
            final String contentVer) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                // This request names templates directly, so unlike the content list it sends no
                // paging, order or category parameters.
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getTemplatesByGuidsUrl());
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                urlBuilder.addParameter("contentVer", contentVer);
                // IdUtils.join combines all the GUIDs into a single parameter value.
                urlBuilder.addParameter("guids", IdUtils.join(templateGuids));
                urlBuilder.addParameter("brandId", brandId);
                AppUtils.addCountryParam(urlBuilder, "country");

                return urlBuilder;
            }
        };
    }

    public static ResponseConverter<TemplateListResponse> createGuidsConverter() {
        return new ResponseConverter<TemplateListResponse>() {
            @Override
            public TemplateListResponse convert(String response) {
                try {
                    // Failures are handled the same way as in createContentConverter, but the
                    // reply is parsed into a TemplateListResponse.
                    return new TemplateListResponse(response);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(t));
                }
            }
        };
    }

}
