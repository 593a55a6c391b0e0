/*
 * Output width and height, resize and latest flags, and the services to compose. clear() blanks
 * each tile's serviceUrl, empties and drops each service's tiles, crop info, control and name,
 * then leaves serviceInfos null; a second call does nothing.
 */
package com.garralin.screenshot.cs;

import java.util.List;

public class Param {
    public int width;
    public int height;
    public boolean resize;
    public boolean latest;
    public List<ServiceInfo> serviceInfos;

    public void clear() {
        if (serviceInfos != null) {
            for (ServiceInfo item: serviceInfos) {
                if (item.tiles != null) {
                    item.tiles.stream().forEach(t -> t.serviceUrl = null);
                    item.tiles.clear();
                    item.tiles = null;
                }
                item.tiles = null;
                item.cutInfo = null;
                item.control = null;
                item.name = null;
                item = null;
            }
            serviceInfos.clear();
            serviceInfos = null;
        }
    }
}
