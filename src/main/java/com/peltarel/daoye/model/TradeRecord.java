/*
 * Holds one trade record (trade number, order id, owner and receiver global ids, a nickname, an
 * avatar and a creation time) and converts it into a React Native map with toMap. It has no
 * database access of its own and is filled through its setters.
 */
package com.peltarel.daoye.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Date;

public class TradeRecord
{

    private int id;
    private String tradeNo;
    private int orderId;
    private int globalOwnerId;
    private int globalReceiverId;
    private String nickname;
    private String avatar;
    private Date createdAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
    
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getGlobalOwnerId() {
        return globalOwnerId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGlobalOwnerId(int globalOwnerId) {
        this.globalOwnerId = globalOwnerId;
    }

    public int getGlobalReceiverId() {
        return globalReceiverId;
    }

    public void setGlobalReceiverId(int globalReceiverId) {
        this.globalReceiverId = globalReceiverId;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Key names differ in case from the keys in OrderItem's map, for example orderID and
     * globalOwnerID, so readers must use these exact spellings. createdAt must be set before
     * calling. It is sent as Unix seconds cast to int, which keeps the value only up to 2147483647
     * seconds.
     */
    public WritableMap toMap()
    {
        WritableMap tradeRecord = Arguments.createMap();
        tradeRecord.putString("nickname", getNickname());
        tradeRecord.putString("avatar", getAvatar());
        tradeRecord.putInt("orderID", getOrderId());
        tradeRecord.putInt("ID", getId());
        tradeRecord.putInt("globalOwnerID", getGlobalOwnerId());
        tradeRecord.putInt("globalReceiverID", getGlobalReceiverId());
        tradeRecord.putString("tradeNo", getTradeNo());
        tradeRecord.putInt("createdAt", (int) (getCreatedAt().getTime() / 1000));

        return tradeRecord;
    }
    

}
