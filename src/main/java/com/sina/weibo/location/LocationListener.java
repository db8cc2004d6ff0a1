/*
 * Callback through which LocationProvider hands each location, as a LocationInfo, to its
 * subscribers.
 */
package com.sina.weibo.location;

/**
 * Told by LocationProvider of each location it learns.
 */
public interface LocationListener {

    void onLocationChanged(LocationInfo info);
}
