package com.adventnet.ds.notification;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.message.MessageListener;

public interface SelectQueryNotification extends MessageListener{    
    int ADD=100;
    int GET=101;
    int UPDATE=102;
    int DELETE=103;
    
    /**
     * Generates the selectQueryID itself and returns it, so the caller needs the result to
     * unregister later.
     */
    String registerForNotification(SelectQuery sq,String messageListenerID)throws NotificationServiceException;
    /**
     * register the SelectQuery for live update notification
     */ 
    void registerForNotification(UpdateConfiguration uc) throws NotificationServiceException;
   
    /**
     * Register a selectQuery with selectQueryID and messageListenerID for further notifications.
     * If selectQueryID already there, then NotificationServiceException will be thrown. 
     */
    SelectQuery registerForNotification(String selectQueryID, SelectQuery selectQuery, String messageListenerID) throws NotificationServiceException;
    /**
     * unregister a SelectQuery registered with the given messageListenerID for further notifications
     */
    public void unRegister(String selectQueryID,String messageListenerID);
    
    /**
     * Unregister all SelectQueries registered with the given messageListenerID for further notifications
     */
    public void unRegister(String messageListenerID);
    
    /**
     * To get SelectQuery object related to given SelectQuery ID and messageListenerID
     * @return SelectQuery matching the given SelectQuery ID and messageListenerID 
     *         else null will be returned.
     */     
    public SelectQuery getSelectQuery(String selectQueryID, String messageListenerID);
}
