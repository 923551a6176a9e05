/*
 * Builds view notifications from a changed DataObject and decides whether such a change qualifies
 * for a select query. getViewNotificationInfo turns the operations and rows of the query's base
 * table into view row actions. It then joins the rows of each referenced table and gives up with a
 * stale result as soon as a join reports one. matches runs the same build on a merged DataObject
 * filled with extra rows and then checks every resulting action against the query.
 */
package com.adventnet.ds.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectQueryNotificationUtil {
    
    static Logger logger = Logger.getLogger(SelectQueryNotificationUtil.class.getName());
    public static ViewNotificationInfo getViewNotificationInfo(SelectQuery selectQuery,SelectQueryKey sKey,DataObject dataObject,JoinType[] joinTypes,boolean throwException,boolean checkedOut) throws DataAccessException,MetaDataException,NotificationServiceException{
        ViewNotificationInfo vInfo=new ViewNotificationInfo(selectQuery,sKey);

        // The first table in the query's table list is taken as the base table, and its alias
        // labels the view rows.
        String baseTable = ((Table)selectQuery.getTableList().get(0)).getTableName();
        String baseTableAlias = ((Table)selectQuery.getTableList().get(0)).getTableAlias();

        // Each recorded operation on the base table becomes a view row action of the operation's
        // own type.
        List operations = getOperations(dataObject,baseTable);
        ActionInfo ai = null;
        for (int i=0;i<operations.size();i++){
            ai=(ActionInfo)operations.get(i);
            ViewRowAction va=ViewRowAction.convertViewRow(ai.getOperation(),ai.getValue(),baseTableAlias);
            vInfo.add(va); 
        }
        // Check if rows in baseTable in the dataObject are in operations, if not add as new entries
        Iterator baseRows = dataObject.getRows(baseTable);
        Row row;
        while(baseRows.hasNext()){
            row = (Row)baseRows.next();
            // Base rows already covered by an operation are not repeated; the rest are added as
            // SELECT actions.
            if(!vInfo.containsBaseRow(row, baseTableAlias)){
                ViewRowAction va=ViewRowAction.convertViewRow(ViewRowAction.SELECT,row,baseTableAlias);
                vInfo.add(va);
            }
        }
        List joins = selectQuery.getJoins();
        
        for(int i=0;i<joins.size();i++){
            Join join=(Join)joins.get(i);
            // joinTypes is read in step with the query's joins, so it must hold at least one entry
            // per join.
            JoinType joinType=joinTypes[i];
            String refTableName=join.getReferencedTableName();
            List oper=getOperations(dataObject,refTableName);
            boolean stale=false;
            
            // There are three cases. A unique referenced side is joined directly. When neither
            // side is unique the join is only logged and skipped. Otherwise the rows are joined
            // whether or not the referenced table holds the foreign key, with a warning when it
            // does not.
            if(joinType.isReferenceUnique()){
                stale = vInfo.joinRows(oper,dataObject,join,throwException,checkedOut);
            }else if(!joinType.isReferenceUnique() && !joinType.isBaseUnique()){ // neither unique
                logger.log(Level.WARNING, "nonunique column vs nonunique column not handled for join {0}", join);
            } else if(!joinType.isReferenceUnique()){
                if(joinType.fk() == JoinType.REFERENCE_FK){
                    stale = vInfo.joinRows(oper, dataObject, join, throwException, checkedOut);
                } else {
                    logger.warning("reference column is non unique and non fk avilable row alone joined");
                    stale = vInfo.joinRows(oper,dataObject,join,throwException, checkedOut);
                }
            }
            if(stale){
                logger.finer("stale notification ***************************");
                // On the first stale join the partial result is dropped and a new info marked
                // stale is returned; later joins are not examined.
                return new ViewNotificationInfo(selectQuery,sKey,true);
            }
        }
        return vInfo;
    }
    
    /**
     * Keeps the DataObject's operations whose row table name equals tableName exactly, in their
     * original order; the list is empty when none match.
     */
    static List getOperations(DataObject dataObject, String tableName){
        List allOperations = dataObject.getOperations();
        List operations = new ArrayList();
        for(int i = 0; i < allOperations.size(); i++){
            ActionInfo ai=(ActionInfo)allOperations.get(i);
            if(ai.getValue().getTableName().equals(tableName)){
                operations.add(ai);
            }
        }
        return operations;
    }
    
    public static boolean matches(SelectQuery selectQuery, OperationInfo oi) throws NotificationServiceException {
        return matches(selectQuery, oi.getDataObject(), oi.getTableNames());
    }
    
    /**
     * If a SelectQuery is given, this method tells whether the DataObject is qualified by the selectQuery
     * 
     * @param tableNames - the list of alias names of tables (String) whose rows are present in the DataObject that is to be checked  
     */ 
    public static boolean matches(SelectQuery selectQuery, DataObject dataObject, List tableNames) throws NotificationServiceException{
        // Only the first operation decides whether the whole DataObject is treated as a delete
        // when extra rows are filled.
        boolean isDelete = false;
        List operations = dataObject.getOperations();
        if(operations.size() > 0){
            ActionInfo ai=(ActionInfo)operations.get(0);
            if(ai.getOperation()==ActionInfo.DELETE){
                isDelete = true;
            }
        }
        JoinType[] joinTypes=null;
        try{
            // Join types are worked out here rather than taken from a registration, so matches
            // also works for queries that were never registered.
            RelationalAPI.getInstance().setDataType(selectQuery);
            joinTypes=JoinType.findJoinTypes(selectQuery);
        }catch(Exception e){
            throw new NotificationServiceException("Excepiton while setting datatype : ", e);
        }
        try {
            // The filler works on a new DataObject into which the given rows are merged.
            DataObject doo = DataAccess.constructDataObject();
            doo.merge(dataObject);
            SelectQueryDataFiller.fillAdditionalData(doo, tableNames, selectQuery, null, isDelete); // method to fill additional rows which are needed
            // A placeholder key stands in because no registration exists. true is passed for both
            // throwException and checkedOut.
            ViewNotificationInfo vInfo = SelectQueryNotificationUtil.getViewNotificationInfo(selectQuery, new SelectQueryKey("DUMMY","DUMMY"), doo, joinTypes, true, true);
            // Every action must pass for the change to qualify: the first failing action returns
            // false, and a null or empty result also gives false.
            if(!(vInfo == null || vInfo.isEmpty())){
                for(int i=0;i<vInfo.getViewRowActions().size();i++){
                    ViewRowAction viewRowAction = (ViewRowAction)vInfo.getViewRowActions().get(i);
                    if(viewRowAction.getViewOperation() == ActionInfo.INSERT){
                        if(!viewRowAction.insertProcess(selectQuery)){
                            return false;
                        }
                    }else if(viewRowAction.getViewOperation() == ActionInfo.UPDATE){
                        // A second action over the same rows, built before insertProcess changes
                        // this one, lets deleteProcess read the old row. Both must pass for the
                        // update to qualify.
                        ViewRowAction vr = new ViewRowAction(viewRowAction.getOldRow(),viewRowAction.getRow(),viewRowAction.getViewOperation());
                        boolean insP = viewRowAction.insertProcess(selectQuery);
                        boolean delP = vr.deleteProcess(selectQuery);
                        if(!(insP && delP)){
                            return false;
                        }
                    }else if(viewRowAction.getViewOperation() == ActionInfo.DELETE){
                        if(!viewRowAction.deleteProcess(selectQuery)){
                            return false;
                        }
                    }else{
                        // Actions of any other type are only logged and do not change the result.
                        logger.finer("INVALID ROW ACTION TYPE IN matches");
                    }
                }
                return true;
            }else{
                logger.log(Level.FINER,"vinfo is empty {0}",vInfo);
                return false;
            }
        }catch (DataAccessException dse){
            throw new NotificationServiceException(dse);
        } catch (MetaDataException me) {
            throw new NotificationServiceException(me);
        } catch (NotificationServiceException me) {
            // Unlike the other exceptions, a NotificationServiceException here is read as no match
            // rather than an error.
            return false;
        }
        catch(Exception e){
            throw new NotificationServiceException(e);
        }
    }

    static List toList(Iterator iter){
        // Drains the iterator into a new list in iteration order.
        List ret = new ArrayList();
        while(iter.hasNext()){
            ret.add(iter.next());
        }
        return ret;
    }    
}
