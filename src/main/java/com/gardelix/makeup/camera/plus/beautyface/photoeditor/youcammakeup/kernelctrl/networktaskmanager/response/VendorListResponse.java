/*
 * Gson model for a vendor list, where each vendor has a brand name and a luxury flag.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

@ConsultationAnnotation
public class VendorListResponse extends GsonBaseResponse {

    @ConsultationAnnotation
    public static final class Vendor {
        private final String brand;
        private final boolean luxury;
        Vendor() {
            brand = "";
            luxury = false;
        }
        public String getBrand() {
            return brand;
        }
        public boolean isLuxury() {
            return luxury;
        }
    }

    private final List<Vendor> vendors = Collections.emptyList();

    public List<Vendor> getVendors() {
        // Guards against vendors being null after parsing and returns an empty list in that case;
        // otherwise it returns a read-only view of the parsed list.
        return vendors != null ? Collections.unmodifiableList(vendors) : Collections.<Vendor>emptyList();
    }
}
