// Replaces the maker's common library (com.pf.common.concurrent.ResultCallback): a future callback for one kind of result.
package com.pf.common.concurrent;

import com.google.common.util.concurrent.FutureCallback;

public interface ResultCallback<T> extends FutureCallback<T> {
}
