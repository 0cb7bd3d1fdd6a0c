// Stand-in for com.amap.api.services.route.DriveRouteResult (AMap search SDK): never produced by the stand-in search.
package com.amap.api.services.route;

public class DriveRouteResult {
}
