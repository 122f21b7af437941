package com.zalreria.ksrcb.entity;

import java.util.ArrayList;

/**
 * 卡片信息，由Gson转为JSON交给页面，字段名即JSON键名
 */
public class CardInfo {
    private String CARD_NUM;
    private String cardNo;
    private String aid;
    private String startDate;
    private String endDate;
    private float balance;
    private ArrayList<Transaction> transactions;
    private String MSG;
    private int STATUS;

    public void setCARD_NUM(String CARD_NUM) {
        this.CARD_NUM = CARD_NUM;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public void setTransactions(ArrayList<Transaction> transactions) {
        this.transactions = transactions;
    }

    public void setMSG(String MSG) {
        this.MSG = MSG;
    }

    public void setSTATUS(int STATUS) {
        this.STATUS = STATUS;
    }
}
