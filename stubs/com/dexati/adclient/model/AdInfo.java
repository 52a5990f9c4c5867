/*
 * Stand-in for the ad client library's promo ad description: keeps the values it is given.
 */
package com.dexati.adclient.model;

public class AdInfo {
    private int imageResource;
    private String marketUrl;
    private String packageName;
    private String imageName;

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public void setMarketUrl(String marketUrl) {
        this.marketUrl = marketUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
