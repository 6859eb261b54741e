/*
 * Keeps a process-wide vendor list and derives lists of brand names from it. fetchVendors only
 * returns the share request's response, observed on the main thread; nothing is kept until a
 * caller passes the vendors to setVendors. Until then, both brand lists are empty.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VendorConfig {
    private List<VendorListResponse.Vendor> vendors;

    private VendorConfig() {
        this.vendors = Collections.emptyList();
    }

    public static VendorConfig getInstance() {
        return VendorConfig.Holder.INSTANCE;
    }

    public static io.reactivex.Single<VendorListResponse> fetchVendors() {
        return (new NetworkRequests.ShareRequest()).fetch().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void setVendors(List<VendorListResponse.Vendor> vendors) {
        // The list is stored as given, so later changes the caller makes to it show up in the
        // brand lists.
        this.vendors = vendors;
    }

    /**
     * Brands come out in first-seen order, each listed once; the contains check makes this
     * quadratic in the number of vendors.
     */
    public List<String> getBrands() {
        ArrayList brands = new ArrayList();
        Iterator iterator = this.vendors.iterator();

        while(iterator.hasNext()) {
            VendorListResponse.Vendor vendor = (VendorListResponse.Vendor)iterator.next();
            if(!brands.contains(vendor.getBrand())) {
                brands.add(vendor.getBrand());
            }
        }

        return brands;
    }

    /**
     * Only luxury vendors count here, and unlike getBrands, a brand appears once for each luxury
     * vendor that carries it.
     */
    public List<String> getLuxuryBrands() {
        ArrayList brands = new ArrayList();
        Iterator iterator = this.vendors.iterator();

        while(true) {
            VendorListResponse.Vendor vendor;
            do {
                if(!iterator.hasNext()) {
                    return brands;
                }

                vendor = (VendorListResponse.Vendor)iterator.next();
            } while(!vendor.isLuxury());

            brands.add(vendor.getBrand());
        }
    }

    private static class Holder {
        private static final VendorConfig INSTANCE = new VendorConfig();

        private Holder() {
        }
    }
}
