/*
 * Plain bean holding one entry of a branch list: number, id, name, address, phone, opening hours,
 * two coordinates, city id, type and distance, each exposed through a getter and setter pair with
 * no validation or conversion.
 */
package com.zalreria.ksrcb.entity;

/**
 * 获取网点列表
 */

public class BranchListInfo {
    private String branchNo;    //	网点号
    private String branchID;    //	网点id
    private String branchName;    //		网点名称
    private String branchAddress;    //	网点地址
    private String branchTel;    //	网点电话
    private String branchTime;    //	网点开放时间
    /**
     * Coordinates are primitive doubles, so an entry that was never given a position reads 0.0
     * rather than null, and a caller cannot tell a missing position from a real zero.
     */
    private double branchPOSX;    //	经度
    private double branchPOSY;    //	纬度
    private String cityID;    //	城市id
    private String branchType;    //	网点类型
    /**
     * Distance is kept as a String, unlike the double coordinates, so its units and formatting
     * come from whoever sets it; nothing here computes it from POSX and POSY.
     */
    private String branchDistance;    //距离

    public String getBranchTel() {
        return branchTel;
    }

    public void setBranchTel(String branchTel) {
        this.branchTel = branchTel;
    }

    public String getBranchTime() {
        return this.branchTime;
    }

    public void setBranchTime(String branchTime) {
        this.branchTime = branchTime;
    }

    public String getBranchType() {
        return branchType;
    }

    public void setBranchType(String branchType) {
        this.branchType = branchType;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getBranchID() {
        return branchID;
    }

    public void setBranchID(String branchID) {
        this.branchID = branchID;
    }

    public String getBranchDistance() {
        return branchDistance;
    }

    public void setBranchDistance(String branchDistance) {
        this.branchDistance = branchDistance;
    }

    public String getBranchAddress() {
        return branchAddress;
    }

    public void setBranchAddress(String branchAddress) {
        this.branchAddress = branchAddress;
    }

    public double getBranchPOSX() {
        return branchPOSX;
    }

    public void setBranchPOSX(double branchPOSX) {
        this.branchPOSX = branchPOSX;
    }

    public double getBranchPOSY() {
        return branchPOSY;
    }

    public void setBranchPOSY(double branchPOSY) {
        this.branchPOSY = branchPOSY;
    }

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String cityID) {
        this.cityID = cityID;
    }

    public String getBranchNo() {
        return branchNo;
    }

    public void setBranchNo(String branchNo) {
        this.branchNo = branchNo;
    }
}
