/*
 * Service wrapper that builds the notification implementation in create and calls its cleanup in
 * destroy. The JNDI name and sync flag are only stored and returned. The implementation always
 * subscribes with its own fixed sync setting and does not read them.
 */
package com.adventnet.ds.notification;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.logging.Logger;

public class SelectQueryNotificationService implements Service{
    private HashMap contextMap;
    private String jndiName;
    private boolean syncNotification;
    private SelectQueryNotificationImpl sqns;

    public SelectQueryNotificationService() 
    {
        Logger.getLogger(getClass().getName()).finer("constructor SelectQueryNotificationService invoked");
        contextMap = new HashMap();
    }
    
    public void create(DataObject serviceDO) throws Exception
    {
        Logger.getLogger(getClass().getName()).finer("startService SelectQueryNotificationService invoked");
        // Constructing the implementation subscribes it to persistence messages, so notifications
        // begin here rather than in start.
        sqns=new SelectQueryNotificationImpl();
    }

    public void start() throws Exception{}
    public void stop() throws Exception{}
    
    
    public void destroy() throws Exception {
        sqns.cleanup();
    }
    
    public void setJndiName(String s) throws Exception{
        jndiName=s;
    }
    public void setSyncNotification(boolean s) throws Exception{
        syncNotification=s;
    }
    public boolean getSyncNotification() throws Exception{
        return syncNotification;
    }
    public String getJndiName()throws Exception{
        return jndiName;
    }    
}
