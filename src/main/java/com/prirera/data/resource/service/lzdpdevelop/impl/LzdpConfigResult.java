/*
 * Plain holder for two lists of platform names, those enabled and those enabled with spatial
 * support; nothing here fills the lists, so they stay null until their setters are called.
 */
package com.prirera.data.resource.service.lzdpdevelop.impl;

import java.util.List;

public class LzdpConfigResult {

    private List<String> spatialEnabledPlat;

    private List<String> enabledPlat;

    public List<String> getSpatialEnabledPlat() {
        return spatialEnabledPlat;
    }

    public void setSpatialEnabledPlat(List<String> spatialEnabledPlat) {
        this.spatialEnabledPlat = spatialEnabledPlat;
    }

    public List<String> getEnabledPlat() {
        return enabledPlat;
    }

    public void setEnabledPlat(List<String> enabledPlat) {
        this.enabledPlat = enabledPlat;
    }
}
