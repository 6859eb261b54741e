// Stand-in for the GPU renderer's filter chain: keeps the filters added, in order, and passes size changes on.
package com.cyberlink.clgpuimage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    public List<GPUImageFilter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }
}
