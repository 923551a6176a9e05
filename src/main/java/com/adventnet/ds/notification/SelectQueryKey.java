package com.adventnet.ds.notification;

import java.io.Serializable;

/** A Wrapper Class to be used by the notifier layer to register Select Queries from Listener.
 * The basic idea is to have unique ids that would make the registering even if the user does
 * register with the same ID (For e.g ,user registers multiple Select Queries with the listener).
 * Also this ensures that the ids for two Listeners
 * will be unique..
 */
public class SelectQueryKey implements Serializable 
{
    private String selectQueryID ;
    private String messageListenerID ;
    
    /**
     * Creates an instance of SelectQueryKey with messageListenerID and selectQueryID.
     * @param selectQueryID specific to the select Query associated with the listener.
     * @param messageListenerID id of the listener.
     */ 
    public SelectQueryKey(String selectQueryID, String messageListenerID)
    {
        this.selectQueryID = selectQueryID;
        this.messageListenerID = messageListenerID;
    }
    
    public String getSelectQueryID()
    {
        return selectQueryID;
    }
    public String getMessageListenerID()
    {
        return messageListenerID;
    }  
    /**
     * The "##" separator only shapes the hash; equals still compares both fields, so hash
     * collisions don't merge keys.
     */
    public int hashCode()
    {
        return (selectQueryID + "##" + messageListenerID).hashCode() ; 
    }
    public boolean equals (Object object)
    {
        if(object instanceof SelectQueryKey)
        {
            SelectQueryKey sKey = (SelectQueryKey)object;
            return sKey.getSelectQueryID().equals(selectQueryID) && sKey.getMessageListenerID().equals(messageListenerID) ;
        }
        return false;
    }
    public String toString()
    {
        return "selectQueryID :" + selectQueryID + " :  messageListenerID :" + messageListenerID;
    }
}
