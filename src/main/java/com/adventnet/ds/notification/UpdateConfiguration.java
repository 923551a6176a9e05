/*
 * Serializable settings for one registration: the query, the listener ID, an optional query ID and
 * how data is checked out. The check-out type starts as NO_CHECKOUT, and the setter accepts only
 * the three constants.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.SelectQuery;

import java.io.Serializable;

public class UpdateConfiguration implements Serializable{
    
    /**
     * registerForNotification switches on these values.
     */
    public static final int CHECKOUT_DATA = 100;
    public static final int USE_CHECKEDOUT_DATA = 101;
    public static final int NO_CHECKOUT = 102;
    
    /**
     * A configuration that never sets this gets NO_CHECKOUT, so its query is not registered with
     * the data filler.
     */
    int checkOutType = NO_CHECKOUT;
    String selectQueryID;
    String messageListenerID;
    SelectQuery selectQuery;

    public UpdateConfiguration(){
    }    
    public String getSelectQueryID() {
        return selectQueryID;
    }
    
    public void setSelectQueryID(String selectQueryID) {
        // When this is left null, registerForNotification generates an ID and stores it here.
        this.selectQueryID = selectQueryID;
    }
    
    public String getMessageListenerID() {
        return messageListenerID;
    }
    
    public void setMessageListenerID(String messageListenerID) {
        this.messageListenerID = messageListenerID;
    }
    
    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
    
    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }
    
    // Algorithm to be used for fetching data from database
    public void setCheckOutType(int checkOutType){
        // Any value other than the three constants throws IllegalArgumentException and leaves the
        // current type unchanged.
        if(checkOutType != CHECKOUT_DATA && checkOutType != NO_CHECKOUT && checkOutType != USE_CHECKEDOUT_DATA){
            throw new IllegalArgumentException("Invalid checkOutType");
        }
        this.checkOutType = checkOutType;
    }
    public int getCheckOutType(){
        return this.checkOutType;
    }
}
