/*
 * Connects a listener to the messaging layer and publishes view change messages. The constructor
 * subscribes the given listener to the persistence topic through initializeSession.
 * sendViewNotification wraps the view changes, the triggering message and a listener ID in an
 * SQNSMessage and publishes it on the view data topic.
 */
package com.adventnet.ds.notification;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectQueryNotificationHandler
{
    private String syncViewNotificationTopicName = "SyncViewDataNotificationTopic";
    Logger logger = Logger.getLogger(getClass().getName());
    private String dmJNDIName = "PersistenceTopic";
    
    public SelectQueryNotificationHandler(MessageListener mli, boolean syncNotification) throws Exception {
        initializeSession(mli, syncNotification);
    }
   
    public void initializeSession(MessageListener mli, boolean syncNotification) throws Exception {
        // When syncNotification is false nothing is subscribed, so the listener receives no
        // persistence messages.
        if(syncNotification){
            Messenger.subscribe(dmJNDIName,mli,syncNotification,null);
        }
    }
       
    public void sendViewNotification(ArrayList vinfo, String messageListenerID, Object preMessage){
        try{
            logger.log(Level.FINER,"sending view notification :{0}",messageListenerID);
            logger.log(Level.FINER,"View notification :{0}",vinfo);
            SQNSMessage sqnsMsg=new SQNSMessage(vinfo, preMessage, messageListenerID);
            Messenger.publish(syncViewNotificationTopicName,sqnsMsg);
        }catch(Exception jmse){
            // Failures are only logged, so the caller cannot tell whether the message was
            // published.
            logger.log(Level.SEVERE, jmse.getMessage(), jmse);
        }
    }   
}
