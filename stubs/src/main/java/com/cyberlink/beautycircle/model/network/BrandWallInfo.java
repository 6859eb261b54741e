// Replaces the BeautyCircle brand-wall model and its request.
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;
import java.util.ArrayList;

public class BrandWallInfo extends Model {
    public ArrayList<Brand> brands = new ArrayList<>();

    public static class Brand extends Model {
        public Long brandId;
        public String name;
        public String imageUrl;
    }

    public static PromisedTask<Void, Void, BrandWallInfo> query() {
        return BcServer.promise(() -> BcServer.getJson("/brand/wall", null, BrandWallInfo.class));
    }
}
