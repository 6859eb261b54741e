// Replaces the maker's common library (com.pf.common.network.UrlProvider): supplies the URL (and parameters) of a request.
package com.pf.common.network;

import com.pf.common.utility.UrlBuilder;

public interface UrlProvider {
    UrlBuilder get();
}
