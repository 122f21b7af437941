package com.zalreria.ksrcb.entity;

/**
 * 卡片交易记录
 */
public class Transaction {
    private float amount;
    private String date;
    private String runningNumber;
    private String type;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setRunningNumber(String runningNumber) {
        this.runningNumber = runningNumber;
    }

    public void setType(String type) {
        this.type = type;
    }
}
