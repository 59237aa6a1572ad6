/*
 * Holds two double values, coins and rate, which read 0.0 until their setters run.
 */
package com.lanmero.yhzx.http.resp;

public class CoinsInfo {


    private double coins;
    private double rate;


    public double getCoins() {
        return coins;
    }

    public void setCoins(double coins) {
        this.coins = coins;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }


}
