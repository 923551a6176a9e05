/*
 * Keeps select queries registered for live update notifications and turns persistence change
 * messages into view notifications for each listener. Each query is stored, with its join types,
 * under a key of query ID and listener ID, and each listener ID maps to the list of its keys;
 * register and unregister must keep these maps and the data filler in step. onMessage receives
 * each operation and lets the data filler add rows. It then builds a view notification for every
 * registered query and publishes the non-empty or stale ones through the handler, in one message
 * per listener.
 */
package com.adventnet.ds.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectQueryNotificationImpl implements SelectQueryNotification{
    
    /**
     * getAndIncrement starts at 0, so generated IDs run "0", "1", "2" and so on, one per call.
     */
    private AtomicLong selectQueryIDGenerator=new AtomicLong();
    
    /**
     * SQKey VS  SelectQuery
     */ 
    private Map<SelectQueryKey,SelectQuery> sqIDVsSelectQuery = new ConcurrentHashMap<SelectQueryKey,SelectQuery>();
    /**
     * Tracks the selectquery for each listener 
     * MessageListenerID VS List of SelectQuery IDs
     */ 
    private Map<String,ArrayList<SelectQueryKey>> messageListenerIDVssqIDList=new ConcurrentHashMap<String,ArrayList<SelectQueryKey>>();
    /**
     * SelectQueryKey VS JoinType[]
     */ 
    private Map<SelectQueryKey,JoinType[]> sqIDVsJoinArray = new ConcurrentHashMap<SelectQueryKey,JoinType[]>();
     
    /**
     * Holds the queries registered with CHECKOUT_DATA; onMessage asks it to fill additional rows
     * and whether a key is checked out.
     */
    SelectQueryDataFiller selectQueryDataFiller = null;
    
    SelectQueryNotificationHandler sqNotificationHandler = null;
    Logger logger = Logger.getLogger(getClass().getName());
    
    
    // constructor
    public SelectQueryNotificationImpl() throws Exception {
        // Passing true makes the handler subscribe this object to the persistence topic, so
        // onMessage can receive operations from here on.
        sqNotificationHandler = new SelectQueryNotificationHandler(this, true);
        selectQueryDataFiller = new SelectQueryDataFiller();
    }
    
    
    /**
     * register the SelectQuery for live update notification
     */ 
    public String registerForNotification(SelectQuery sq,String messageListenerID)throws NotificationServiceException{
        // The generated ID goes through the keyed overload, which throws if that key is already in
        // use.
        String sqID=String.valueOf(selectQueryIDGenerator.getAndIncrement());
        registerForNotification(sqID,sq,messageListenerID);
        return sqID;
    }
    
    /**
     * register the SelectQuery for live update notification
     */ 
    public void registerForNotification(UpdateConfiguration uc) throws NotificationServiceException{
        // Both the listener ID and the query are required. A null query ID is generated and
        // written back into the configuration, so the caller can read it afterwards.
        if(uc.getMessageListenerID()==null || uc.getSelectQuery()==null){
            throw new NotificationServiceException("Invalid argument messageListenerID or selectQuery is not set");
        }
        if(uc.getSelectQueryID()==null){
            String sqID = String.valueOf(selectQueryIDGenerator.getAndIncrement());
            uc.setSelectQueryID(sqID);
        }
        // sq is the modified query returned by the keyed overload, and that is what the data
        // filler is given.
        SelectQuery sq = registerForNotification(uc.getSelectQueryID(),uc.getSelectQuery(),uc.getMessageListenerID());
        // Only CHECKOUT_DATA registers the query with the data filler. USE_CHECKEDOUT_DATA and
        // NO_CHECKOUT change nothing more.
        switch(uc.getCheckOutType()){
            case UpdateConfiguration.CHECKOUT_DATA:
                selectQueryDataFiller.registerSelectQuery(sq,new SelectQueryKey(uc.getSelectQueryID(),uc.getMessageListenerID()));
                break;
            case UpdateConfiguration.USE_CHECKEDOUT_DATA:
                break;
            case UpdateConfiguration.NO_CHECKOUT:
                break;
        }
    }

    /**
     * To get SelectQuery object related to given SelectQuery ID and messageListenerID
     * @return SelectQuery matching the given SelectQuery ID and messageListenerID 
     *         else null will be returned.
     */     
    public SelectQuery getSelectQuery(String selectQueryID, String messageListenerID){
        // The lookup builds a fresh key from both IDs, so it relies on SelectQueryKey comparing by
        // value; an unknown pair gives null.
        SelectQueryKey sKey = new SelectQueryKey(selectQueryID,messageListenerID);
        return sqIDVsSelectQuery.get(sKey); 
    }

    /**
     * register the SelectQuery for live update notification
     */ 
    public SelectQuery registerForNotification(String sqID,SelectQuery sq,String messageListenerID)throws NotificationServiceException{
        SelectQueryKey sKey = new SelectQueryKey(sqID,messageListenerID);
        // A duplicate key is rejected before any map is touched, so the first registration stays
        // intact.
        if(sqIDVsSelectQuery.containsKey(sKey)){
            throw new NotificationServiceException("A Select query has already been registered with the same key : "+sKey);
        }
        SelectQuery  mod = null;
        try {
            // The query is rewritten by the relational API and given column data types before its
            // join types are worked out. Any failure is wrapped in a NotificationServiceException,
            // and in that case nothing is stored.
            mod = RelationalAPI.getInstance().getModifiedQuery(sq);
            RelationalAPI.getInstance().setDataType(mod);
            JoinType[] joinTypes = JoinType.findJoinTypes(mod);
            // A query without join types gets no entry, and onMessage then passes null join types
            // for it.
            if(joinTypes != null){
                sqIDVsJoinArray.put(sKey,joinTypes);
            }
       }
       catch (Exception e) {
            throw new NotificationServiceException("Exception while setting data type in the selectquery ",e);
        }
       
        // The modified query, not the caller's, is stored and returned.
        sqIDVsSelectQuery.put(sKey,mod);
        
        // computeIfAbsent creates the listener's list atomically on the concurrent map. The list
        // itself is a plain ArrayList, so each access to it is synchronized on the list.
        ArrayList<SelectQueryKey> sqIdList=messageListenerIDVssqIDList.computeIfAbsent(messageListenerID,id->new ArrayList<SelectQueryKey>());
        synchronized(sqIdList){ sqIdList.add(sKey); }
        logger.log(Level.FINER,"Registered SelectQuery Key :{0}",sKey);
        logger.log(Level.FINER,"Registered SelectQuery : {0}",mod);
        return mod;
    }
    
    /**
     * unregister a SelectQuery registered with the given messageListenerID for further notifications
     */ 
    public void unRegister(String sqID, String messageListenerID){
        // An unknown listener is only logged, and nothing is removed from the other maps.
        ArrayList list = messageListenerIDVssqIDList.get(messageListenerID);
        if(list == null){
            logger.severe("!!!!!!!!!! Given messageListenerID does not exist!!!!!!!!!! ");
            return;
        }
        unRegister(list,new SelectQueryKey(sqID,messageListenerID));
    }
    
    /**
     * unregisters the given sqid from the <code>sqIDVsSelectQuery</code>
     */ 
    private void unRegister(List list, SelectQueryKey sKey){
        // The key leaves the listener's list before the query, join types and data filler entry
        // are dropped. The list stays in the map even when it becomes empty.
        synchronized(list){ list.remove(sKey); }
        removeSQID(sKey);
    }
    
    /**
     * Removing a key that a map does not hold has no effect, so a key registered without join
     * types needs no special case.
     */
    private void removeSQID(SelectQueryKey sKey){
        logger.log(Level.FINER,"Unregistering  selectQuery  : {0}",sKey);
        sqIDVsSelectQuery.remove(sKey);
        sqIDVsJoinArray.remove(sKey);
        //unregister SelectQuery with the SelectQueryDataFiller
        selectQueryDataFiller.unregisterSelectQuery(sKey);
    }
    
    /**
     * unregisters all the sqids registered with the given messagelistenerID from the <code>sqIDVsSelectQuery</code>
     */ 
    public void unRegister(String messageListenerID){
        // The listener's entry leaves the map first, so onMessage no longer finds it, and a new
        // registration for the same listener starts a fresh list.
        ArrayList list = messageListenerIDVssqIDList.remove(messageListenerID);
        if(list == null){
            logger.severe("!!!!!!!!!! Given messageListenerID does not exist!!!!!!!!!! ");
            return;
        }
        synchronized(list){
            Iterator iter = list.iterator();
            while(iter.hasNext()){
                // Each key is dropped from the maps and the data filler, then from the list, which
                // ends up empty.
                removeSQID((SelectQueryKey)iter.next());
                iter.remove();            
            }
        }
    }

    public void onMessage(Object message){
            OperationInfo oi=null;
        try{
            // A message that is not an OperationInfo fails this cast and is logged by the outer
            // catch.
            oi=(OperationInfo)message;
            logger.log(Level.FINER,"OperationInfo received :{0}",oi);
            DataObject doo=oi.getDataObject();
            // Bulk operations and operations without a DataObject produce no notifications.
            if(oi.isBulk()){
                logger.finer("Bulk Notification not handled"); 
                return;
            }                
            if(doo==null){
                logger.finer("Not Bulk and DO is null");
                return;
            }
            logger.log(Level.FINER,"DataObject {0}",doo);
            // Additional rows are filled once per message, and the result is shared by every query
            // of every listener.
            DataObject dataObject=selectQueryDataFiller.fillAdditionalData(oi);
            // The key iterator of a ConcurrentHashMap does not throw on concurrent changes; a
            // listener added meanwhile may or may not be visited.
            Iterator iter=messageListenerIDVssqIDList.keySet().iterator();
            String mlID=null;

            while(iter.hasNext()){
                mlID=(String)iter.next();
                ArrayList<ViewNotificationInfo> viewInfoArray=new ArrayList<ViewNotificationInfo>();
                ArrayList sqidList=messageListenerIDVssqIDList.get(mlID);
                // A listener or query unregistered meanwhile is skipped. The keys are read from a
                // copy, so registering or unregistering meanwhile cannot disturb the loop.
                if(sqidList==null) continue;
                synchronized(sqidList){ sqidList=new ArrayList(sqidList); }
                for (int i=0;i<sqidList.size();i++){
                    SelectQueryKey sKey = (SelectQueryKey)sqidList.get(i);
                    logger.log(Level.FINER, "Processing SelectQuery :{0}",sKey);
                    SelectQuery sq=sqIDVsSelectQuery.get(sKey);
                    if(sq==null) continue;
                    
                    JoinType[] joinTypes=sqIDVsJoinArray.get(sKey);
                    // The last argument tells whether the data filler holds this key, that is,
                    // whether the query was registered with CHECKOUT_DATA.
                    ViewNotificationInfo viewInfo=SelectQueryNotificationUtil.getViewNotificationInfo(sq,sKey,dataObject,joinTypes,false,selectQueryDataFiller.containsSelectQueryKey(sKey));
                    logger.log(Level.FINER, "viewInfo B4 process :{0}",viewInfo);
                    try{
                        viewInfo.process(); 
                    }
                    catch(Exception e){
                        // A query whose processing fails is left out of this message only; the
                        // listener's other queries are still processed.
                        logger.log(Level.WARNING,"Exception thrown while processing the viewInfo");
                        e.printStackTrace();
                        continue;
                    }
                    logger.log(Level.FINER, "viewInfo AFTER process :{0}",viewInfo);
                    // A stale result is sent even when it is empty, so the listener is told about
                    // it.
                    if(!viewInfo.isEmpty() || viewInfo.isStale()){
                        viewInfoArray.add(viewInfo);
                    }                    
                }
                if(viewInfoArray.isEmpty()==false){
                    // All changed views of one listener travel together with the original message.
                    sqNotificationHandler.sendViewNotification(viewInfoArray, mlID, message);
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    public void cleanup(){
        // Only logs; registrations and the subscription are left as they are.
        logger.finer("Not Yet implemented ");
    }
}
