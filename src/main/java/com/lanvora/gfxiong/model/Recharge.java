/*
 * Typed accessors over a stored Recharge record, where each getter and setter pair reads and
 * writes one keyed field of the AVObject. The charge price and the user are held as references to
 * other stored objects.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

@AVClassName("Recharge")
public class Recharge extends AVObject {

    public int getPaymentType() {
        return this.getInt("paymentType");
    }

    public void setPaymentType(int paymentType) {
        this.put("paymentType", paymentType);
    }

    public int getState() {
        return this.getInt("state");
    }

    public void setState(int state) {
        this.put("state", state);
    }

    /**
     * getAVObject is generic, so the declared return type fixes the cast; a field holding another
     * object type fails with ClassCastException at the call site.
     */
    public ChargePrice getChargePrice() {
        return this.getAVObject("chargePrice");
    }

    public void setChargePrice(ChargePrice price) {
        this.put("chargePrice", price);
    }

    public int getBalance() {
        return this.getInt("balance");
    }

    public void setBalance(int balance) {
        this.put("balance", balance);
    }

    public int getPay() {
        return this.getInt("pay");
    }

    public void setPay(int pay) {
        this.put("pay", pay);
    }

    public AVUser getUser() {
        return this.getAVObject("user");
    }

    public void setUser(AVUser user) {
        this.put("user", user);
    }
}
