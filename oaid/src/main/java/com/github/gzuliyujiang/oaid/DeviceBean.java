/*
 * Mutable holder for one device's identifiers, brand and model, filled through its setters by
 * IDManger.loadData and then serialized to a JSON string with fastjson. Because fastjson reads
 * bean getters, renaming a getter or setter here can change the JSON handed to listeners.
 */
package com.github.gzuliyujiang.oaid;

public class DeviceBean {
    /**
     * Never null after loadData, which stores an empty string when the Android ID is null or
     * empty.
     */
    String androidID;
    String widevineID;
    String pseudoID;
    String gUID;
    /**
     * Stays false unless set, so a bean built outside loadData reports no OAID support.
     */
    boolean supportedOAID;
    /**
     * Written twice by loadData: first from DeviceIdentifier.getOAID, then overwritten by the
     * asynchronous result, or by an empty string on error.
     */
    String oAID;
    /**
     * 客户端生成的Id
     */
    String clientId;
    /**
     * 手机品牌
     */
    String brand;
    /**
     * 手机型号
     */
    String model;

    public String getAndroidID() {
        return androidID;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    public String getWidevineID() {
        return widevineID;
    }

    public void setWidevineID(String widevineID) {
        this.widevineID = widevineID;
    }

    public String getPseudoID() {
        return pseudoID;
    }

    public void setPseudoID(String pseudoID) {
        this.pseudoID = pseudoID;
    }

    public String getgUID() {
        return gUID;
    }

    public void setgUID(String gUID) {
        this.gUID = gUID;
    }

    public boolean isSupportedOAID() {
        return supportedOAID;
    }

    public void setSupportedOAID(boolean supportedOAID) {
        this.supportedOAID = supportedOAID;
    }

    public String getoAID() {
        return oAID;
    }

    public void setoAID(String oAID) {
        this.oAID = oAID;
    }

    /**
     * Set only inside the OAID callbacks, so it is null until the lookup finishes.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
