/*
 * Keeps the registered select queries that have joins, and merges queries whose joins overlap into
 * one group query per group. It then uses those group queries to check out extra rows related to
 * the data object of a persistence operation. registerSelectQuery and unregisterSelectQuery update
 * the shared Hashtables and then call regenerateGroupSelectQuery. That method rebuilds the group's
 * combined query (select *, criteria ORed together, missing joins added as left joins) and the
 * group's master-slave table pairs, taken from foreign-key metadata. fillAdditionalData merges the
 * operation's data into a new DataObject and passes it through each group. Non-delete operations
 * run the group query restricted to the primary keys present; deletes walk the joins outward from
 * the touched tables.
 */
package com.adventnet.ds.notification;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Notification layer class which checks out the additional data required for Select Query
 * by using a Select Query registered during notification. The transactions that happens through
 * the persistence layer will be used as the base for checking out additional data. The data
 * needs to be passed to this layer before the notification is done. The class does not generate
 * any notification event.
 */
public class SelectQueryDataFiller{

    /**
     * Incremented before use, so the first group gets ID 1; it is never decremented, so IDs of
     * removed groups are not handed out again.
     */
    long groupIDGenerator = 0;

    Hashtable sKeyVsSelectQuery = new Hashtable();//Contains 'SelectQueryKey' vs 'SelectQuery'.
    //(This will be the original copy registered by user)
    Hashtable groupIDVsSelectQuery = new Hashtable();//Contains 'groupID' vs 'SelectQuery'. This
    //contains the final select query used for checking out data.
    Hashtable groupIDVsSQIDList = new Hashtable();// Contains 'groupID ' vs 'SelectQueryKeys' of
    //all the Select Queries that have been grouped and kept under one select query. This 
    //information will be used for cleaning up the information related to the Select Query, when
    //unregister Select Query is called
    Hashtable groupIDVsMSPairs = new Hashtable();// Contains 'Master' 'Slave' pairs of the
    //respective slave table for each 'groupID'.
    static Logger logger = Logger.getLogger(SelectQueryDataFiller.class.getName());
    /**
     * Method to check whether the passed SelectQueryKey already exists.
     */
    public boolean containsSelectQueryKey(SelectQueryKey sKey)
    {
        // Not synchronized, unlike register and unregister; it reads the same Hashtable they
        // modify.
        return sKeyVsSelectQuery.containsKey(sKey);
    }

    /**
     * Adds the Select Query to Notifier Layer
     */
    public synchronized void registerSelectQuery(SelectQuery sq,SelectQueryKey sKey)
    {
    	logger.log(Level.FINER,"Registering SelectQuery :{0} ",sq);
        // A query without joins is never stored, so it joins no group and a later unregister for
        // its key only logs and returns.
        if ( ( sq.getJoins() == null) || (sq.getJoins().size() == 0) ){
        	logger.log(Level.FINER,"No joins specified hencing skipping");
            return;
        }
        // Stored before grouping because regenerateGroupSelectQuery looks up every member query
        // through this map by its key.
        sKeyVsSelectQuery.put(sKey,sq);
        // Matching is done against the current group queries, which may already carry extra left
        // joins, not against the individual member queries.
        Long groupID = getMatchingGroupID(sq);
        if(groupID == null){
            // No compatible group exists, so a new group is created whose only member is this key.
            groupID = new Long(++groupIDGenerator);
            ArrayList sqIDList = new ArrayList();
            sqIDList.add(sKey);
            groupIDVsSQIDList.put(groupID,sqIDList);
            regenerateGroupSelectQuery(groupID);
        }
        else{
            ArrayList sqIDList = (ArrayList)groupIDVsSQIDList.get(groupID);
            sqIDList.add(sKey);
            // The group query is rebuilt from all members, so the new query's criteria and joins
            // are folded in.
            regenerateGroupSelectQuery(groupID);
        }
    }
    
    /**
     * Method to remove the SelectQuery from the Notifier Layer.
     */
    public synchronized void unregisterSelectQuery(SelectQueryKey sKey){
    	// Hashtable.remove returns null for an unknown key, which is how an unregistered or
    	// join-less query is detected.
    	SelectQuery registeredSQ = (SelectQuery)sKeyVsSelectQuery.remove(sKey);
        if(registeredSQ == null){
        	logger.log(Level.FINER,"SelectQuery ID :{0} does not exists during unregisterSelectQuery()",sKey);
            return; 
        }
        Long groupID = getGroupID(sKey);
        ArrayList sqList =(ArrayList) groupIDVsSQIDList.get(groupID);
        sqList.remove(sKey);
        // If this was the last member, the rebuild finds an empty list and removes every trace of
        // the group.
        regenerateGroupSelectQuery(groupID);
    }
    /**
     * To get the group id associated with this selectqeury.
     */
    Long getGroupID(SelectQueryKey sKey){
    	// Linear scan over all groups; it returns the first group whose key list contains sKey, or
    	// null when no group holds it.
    	Enumeration en = groupIDVsSQIDList.keys();
    	while(en.hasMoreElements()){
    		Long groupID = (Long)en.nextElement();
    		ArrayList list =(ArrayList) groupIDVsSQIDList.get(groupID);
    		if(list.contains(sKey)){
    			return groupID;
    		}
    	}
    	return null;
    }
    
    private void removeColumns(SelectQuery cloned){
        // Removes from the last index down, so each removal leaves the indexes still to be visited
        // unchanged; the single "*" column then makes the group query return whole rows.
        for( int k = cloned.getSelectColumns().size()-1; k >=0;k--){
            cloned.removeSelectColumn(k);
        }
        cloned.addSelectColumn(new Column(null,"*"));
    }
    static boolean containsBranch(SelectQuery sq){
        // Reports a branch when two joins start from the same base alias. Example: joins A->B and
        // A->C give true at the second join; a chain A->B, B->C gives false.
        List baseTableAliases = new ArrayList();
        for(int i=0;i<sq.getJoins().size();i++){
            Join join = (Join)sq.getJoins().get(i);
            if(baseTableAliases.contains(join.getBaseTableAlias())){
                return true;
            }
            baseTableAliases.add(join.getBaseTableAlias());
        }
        return false;
    }
    private Long  getMatchingGroupID(SelectQuery sq ){
    	// A branched query joins a group only when the joins of that group query are exactly the
    	// same set, with the same size and each contained in the other. A linear query joins a
    	// group when the longer of the two join lists contains the shorter one, as
    	// JoinsComparator.containsAll decides. The first match in Hashtable enumeration order
    	// wins.
    	boolean branched = containsBranch(sq);
    	Enumeration en = groupIDVsSelectQuery.keys();
    	while(en.hasMoreElements()){
    		Long groupID = (Long)en.nextElement();
    		SelectQuery groupedQuery = (SelectQuery)groupIDVsSelectQuery.get(groupID);
    		if( branched){
    		    // Equal sizes plus containsAll, using Join.equals, means the two join lists hold
    		    // the same joins.
    		    if((groupedQuery.getJoins().size() == sq.getJoins().size() ) && groupedQuery.getJoins().containsAll(sq.getJoins())){
    		        return groupID;
    		    }
    		    continue;
    		}
    		int sqSize = sq.getJoins().size();
    		int groupedQuerySize = groupedQuery.getJoins().size();
    		// Whichever query has more joins is passed as the containing list, so either one may
    		// be the superset.
    		if(sqSize >= groupedQuerySize){
    			if(JoinsComparator.containsAll(sq.getJoins() , groupedQuery.getJoins())){
    				return groupID;
    			}
    		}
    		else{
    			if(JoinsComparator.containsAll(groupedQuery.getJoins() , sq.getJoins())){
    				return groupID;
    			}
    		}

    	}
    	return null;
    }
    private void cleanup(Long groupID){
    	// Removes the group from all three group-keyed tables; sKeyVsSelectQuery is handled by the
    	// caller.
    	groupIDVsSelectQuery.remove(groupID);
    	groupIDVsSQIDList.remove(groupID);
    	groupIDVsMSPairs.remove(groupID);
    }
    private void regenerateGroupSelectQuery(Long groupID){
    	ArrayList sqs =new ArrayList();
    	ArrayList sqids = (ArrayList)groupIDVsSQIDList.get(groupID);
    	// The last member has been unregistered, so the group is dropped instead of being rebuilt.
    	if(sqids.size() == 0){
    		cleanup(groupID);
    		return;
    	}
    	for(int i = 0 ; i < sqids.size();i++){
    		SelectQueryKey sKey = (SelectQueryKey)sqids.get(i);
    		sqs.add(sKeyVsSelectQuery.get(sKey));
    	}
    	// sort reorders sqs in place and returns the joins of the query with most joins that the
    	// last sorted query lacks, already turned into left joins.
    	List additionalJoins = sort(sqs);
    	// The last sorted query is cloned, so removeColumns, setCriteria and addJoin below do not
    	// change the registered original.
    	SelectQuery groupedQuery = (SelectQuery)((SelectQuery)sqs.get(sqs.size()-1)).clone();
    	int size = sqs.size();
    	// If the base query has no criteria, size becomes 0 and the loop below starts at -2, so
    	// the group query stays unrestricted.
    	if(groupedQuery.getCriteria() == null){
    		size = 0;
    	}
    	removeColumns(groupedQuery);
    	Criteria previousCriteria = ((SelectQuery)sqs.get(sqs.size()-1)).getCriteria();
    	// Walks the other members from the second-to-last down. A member without criteria clears
    	// the group criteria and stops the loop, since that member needs every row. Example:
    	// criteria c1, c2, c3, with c3 on the base, give c3 OR c2 OR c1.
    	for(int i =  size - 2 ; i >=0; i-- ){
    		SelectQuery sq = (SelectQuery)sqs.get(i);
    		if(sq.getCriteria() == null){
    	    	   groupedQuery.setCriteria(null);
                   break;
    		}
    		// previousCriteria stays the base query's criteria throughout, so only criteria equal
    		// to the base's are left out of the OR.
    		if(!(compare(sq.getCriteria(),previousCriteria))){
    			groupedQuery.setCriteria(groupedQuery.getCriteria().or(sq.getCriteria()));

    		}
    	}
    	// The extra joins are added after the criteria are built, as left joins, so they do not
    	// filter out rows matched by the base joins.
    	for(int i = 0; i < additionalJoins.size();i++){
    		groupedQuery.addJoin((Join)additionalJoins.get(i));	
    	}
    	groupIDVsSelectQuery.put(groupID,groupedQuery);
    	try{
            // The old pairs are removed first, so the pairs reflect only the rebuilt joins; a
            // MetaDataException is only logged, and pairs already recorded stay in place.
            groupIDVsMSPairs.remove(groupID);
            formMasterSlavePairs(groupID,groupedQuery);
    	}catch(MetaDataException mde){
    		logger.log(Level.WARNING,"Exception forming master slave pairs",mde);
    	}
    	logger.log(Level.FINER," : GroupID for regeneratedQuery is :{0}", groupID);
    	logger.log(Level.FINER," : regeneratedQuery is :{0}", groupedQuery);

    }

    private void formMasterSlavePairs(Long groupID,SelectQuery groupedQuery)
        throws MetaDataException
    {
    	logger.log(Level.FINER," Entering formMasterSlavePairs (groupID/groupedQuery) {0} / {1}",new Object[] {groupID,groupedQuery});
    	// Pairs are recorded in join order; compareMasterSlave stops at the first matching foreign
    	// key of each join.
    	for(int i = 0; i < groupedQuery.getJoins().size();i++){
    		Join join = (Join)groupedQuery.getJoins().get(i);
    		// Only inner joins are checked for master-slave pairs.
    		if(join.getJoinType() == Join.INNER_JOIN){
                compareMasterSlave(groupID,join);
    		}

    	}
    }
    static boolean compare(Criteria criteria,Criteria previous){
    	// Relies on Criteria.equals; a null criteria here would throw, but the caller checks for
    	// null first.
    	return criteria.equals(previous);
    }
    /**
     * For the two tables of a join, looks up their foreign keys and takes the first one whose
     * column count equals the join's. When the FK's master is the join's referenced table
     * (isReverse), the FK's local columns must cover the join's base columns and its referenced
     * columns the join's referenced columns; otherwise the sides are swapped. Columns are compared
     * as name sets, not by position. On a match, master maps to slave in the group's Properties.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
        void compareMasterSlave(Long groupID,Join join)
            throws MetaDataException
        {
            List fks = MetaDataUtil.getForeignKeys(join.getBaseTableName(),join.getReferencedTableName());
            // No foreign keys between the two tables means nothing is recorded for this join.
            if(fks == null){
                return ;
            }
            ForeignKeyDefinition fk;
            List fkColumns;
            List masterColumns;
            List slaveColumns;
            List baseColumns;
            List refColumns; 
            ForeignKeyColumnDefinition fkcd;
            ColumnDefinition slaveColumn;
            ColumnDefinition masterColumn;
            int size = fks.size();
            for(int j = 0 ;j < size;j++){
                fk = (ForeignKeyDefinition)fks.get(j);
                boolean isReverse = false;
                fkColumns = fk.getForeignKeyColumns();
                if(fkColumns.size() == join.getNumberOfColumns()){
                    if(fk.getMasterTableName().equals(join.getReferencedTableName())){
                        isReverse = true;
                    }
                    slaveColumns = new ArrayList();
                    masterColumns = new ArrayList();
                    refColumns = new ArrayList();
                    baseColumns = new ArrayList();
                    for(int k = 0 ; k < (fkColumns.size());k++){
                        fkcd = (ForeignKeyColumnDefinition)fkColumns.get(k);
                        slaveColumn = fkcd.getLocalColumnDefinition();
                        masterColumn = fkcd.getReferencedColumnDefinition();
                        slaveColumns.add(slaveColumn.getColumnName());
                        masterColumns.add(masterColumn.getColumnName());
                        baseColumns.add(join.getBaseTableColumn(k));
                        refColumns.add(join.getReferencedTableColumn(k));
                    }
                    boolean matches = false;
                    if(isReverse){
                        matches = (slaveColumns.containsAll(baseColumns) &&
                                masterColumns.containsAll(refColumns));
                    }else {
                        matches = ( slaveColumns.containsAll(refColumns) && 
                                      masterColumns.containsAll(baseColumns));
                    }
                    if(matches){
                        Properties pairs =(Properties) groupIDVsMSPairs.get(groupID);
                        if(pairs == null){
                            pairs = new Properties();
                            groupIDVsMSPairs.put(groupID , pairs);
                        }
                        // Keyed by the master table, so a later join with the same master
                        // overwrites the slave recorded earlier.
                        pairs.setProperty(fk.getMasterTableName(),fk.getSlaveTableName());
                        return;
                    }
                }
            }
        }
    /**
     * The list contains the select queries of a group. This will sort it in ascending order
     * and returns the additional joins if any.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    static List sort(List sqs){
    	// Sorts the caller's list in place, using the ordering JoinsComparator defines; callers
    	// then treat the last element as the base query.
    	Collections.sort(sqs,new JoinsComparator());
    	SelectQuery maxSel = getMaxSQ(sqs);
    	// The joins of the largest query that the last sorted query lacks; an empty list when the
    	// last one already has them all.
    	return diffJoins((SelectQuery)sqs.get(sqs.size() -1), maxSel);
    }
    static SelectQuery getMaxSQ(List sqs){
        // Every query is compared with the first element, because previous is never updated, and
        // the last index with more joins than the first wins. Example: join counts [2, 4, 3] give
        // index 2, the query with 3 joins; if no query has more joins than the first, index 0 is
        // returned.
        int large = 0;
        SelectQuery previous =(SelectQuery)sqs.get(0);
    	for(int i = 0;i < sqs.size(); i++){
            SelectQuery sq = (SelectQuery)sqs.get(i);
            if(sq.getJoins().size() > previous.getJoins().size()){
                large = i;
            }
    	}
    	return (SelectQuery)sqs.get(large);
    }
    /**
     * This method takes two select query and returns the joins which is in
     * second select query not in first query.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    static List diffJoins(SelectQuery sq,SelectQuery maxSel){
    	// Each join of maxSel that JoinsComparator.getMatchingJoin cannot find in sq is copied as
    	// a left join; the returned list is new and empty when nothing is missing.
    	List additionalJoins =new ArrayList();
    	for(int i =0 ; i < maxSel.getJoins().size();i++){
            Join join = (Join)maxSel.getJoins().get(i);
            if( JoinsComparator.getMatchingJoin(sq.getJoins() , join) == null){
                additionalJoins.add(convert(join));
            }
    	}
    	return additionalJoins;
    }
    /**
     * To convert the join to outer type.
     */
    static Join convert(Join join){
    	// Builds a new Join with the same tables, aliases and column pairs in the same order, but
    	// of type LEFT_JOIN; the passed join is not modified.
    	int num = join.getNumberOfColumns();
    	String baseColumns[] = new String[num];
    	String refColumns[] = new String[num];
    	for(int i = 0;i < num; i++){
            baseColumns[i] = (join.getBaseTableColumn(i));
            refColumns[i] = (join.getReferencedTableColumn(i));
    	}
    	Join newjoin = new Join(
                           new Table(join.getBaseTableName(),join.getBaseTableAlias()) , 
                           new Table(join.getReferencedTableName(),join.getReferencedTableAlias()),
                            baseColumns,
                            refColumns,
                            Join.LEFT_JOIN
                           );
    	return newjoin;
    }
    /**
     * Method to fill additional data to the DataObject.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    public DataObject fillAdditionalData(OperationInfo oi) throws Exception{
        // Only the first operation's code is checked; a DELETE sends every group down the delete
        // path.
        boolean isDelete = false;
        DataObject dataObject = oi.getDataObject();
        List operations = dataObject.getOperations();
        if(operations.size() > 0){
        	ActionInfo ai = (ActionInfo)operations.get(0);
        	if(ai.getOperation() == ActionInfo.DELETE){
        		isDelete = true;
        	}
        }
        // The work is done on a fresh DataObject into which the operation's data is merged, and
        // that object is returned even when no query is registered.
        DataObject doo = DataAccess.constructDataObject();
        doo.merge(dataObject);
        if(sKeyVsSelectQuery.isEmpty() ){
        	logger.finer("No query has been registered in ");
        	return doo;
        }
    	long time1=System.currentTimeMillis();
    	logger.log(Level.FINER, "doo in fillAdditionalData {0}", doo);
    	// All groups share doo, so rows merged for one group are already present when later groups
    	// build their criteria and checks.
    	Enumeration en = groupIDVsSelectQuery.keys();
    	while(en.hasMoreElements()){
    		Long groupID = (Long) en.nextElement();
    		SelectQuery doosq = (SelectQuery) groupIDVsSelectQuery.get(groupID);
    		if(doosq == null) continue;
    		// The pairs may be null when no inner join of the group matched a foreign key;
    		// isSlaveAloneInserted then always asks for a fetch.
    		fillAdditionalData(doo,oi.getTableNames(),doosq,(Properties)groupIDVsMSPairs.get(groupID),isDelete);
    	}
        logger.log(Level.FINER, "Merged data after passing through this layer{0}", doo);

        long time2=System.currentTimeMillis();
        logger.log(Level.FINER, "returning.. time taken checking out additional data{0}", new Long(time2-time1));

        return doo;
    }
    /**
     * Method which does the actual work.
     */
    public static void fillAdditionalData(DataObject doo, List tableNames, SelectQuery doosq,
            Properties msPair, boolean isDelete)  throws Exception {
        // The group is skipped when the operation touches none of the tables in its query.
        if(!doesMatching(doosq,tableNames)){ //(1)
            return;
        }
        // The group is also skipped when the operation already touched every table of the query,
        // so no related table is left to fetch.
        if(containsAllTables(tableNames,doosq.getTableList())){ //(2)
            return;
        }
        if(!isDelete){
            //PS: if there is no join then check-out shouldn't have happened.
            //So no processing is needed.
            if( !isSlaveAloneInserted(msPair,doosq,doo) ){//(3)
                logger.log(Level.FINER,"Doing nothing as master tables are alone inserted");
                return;
            }
            // The clone keeps the stored group query unchanged. setCriteria then replaces the
            // group's criteria entirely with the key criteria built from the rows in doo.
            SelectQuery forMerge = (SelectQuery)doosq.clone();
            Criteria criteria = formCriteria(doo,forMerge);
            forMerge.setCriteria(criteria);
            mergeData(doo,forMerge);
        }
        else{
            // A copy of the table names is passed because formDataforDelete adds every table it
            // reaches to the list.
            formDataforDelete(doosq.getJoins(),doo, new ArrayList(tableNames));
        }
    }
    /**
     * Resolves joins outward from the known tables. A join with both tables known is skipped. A
     * join with one side known fetches the other table's rows using the values in the known rows,
     * and the new table becomes known. Joins with neither side known are passed to the next
     * recursive call. Example: known {A}, joins [B->C, A->B]: the first pass defers B->C and
     * fetches B; the second pass fetches C.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    static void formDataforDelete(List joins,DataObject doo,List tableNames)throws Exception{
    	logger.finer("in formDataforDelete ...........");
        if(joins.size() == 0){
            return;
        }
        List currentJoins = new ArrayList();
        for(int i = 0;i < joins.size(); i++){
            Join join = (Join)joins.get(i);
            if(tableNames.contains(join.getBaseTableName()) && tableNames.contains(join.getReferencedTableName())){
                continue;
            }
            SelectQuery forMerge = null;
            if(tableNames.contains(join.getBaseTableName())){
            	forMerge = new SelectQueryImpl(new Table(join.getReferencedTableName()));
            	// With base true, values come from the base table's rows and the criteria apply to
            	// the referenced table; false reverses the roles.
            	forMerge.setCriteria(formSingleCriteria(doo,join,true));
            	tableNames.add(join.getReferencedTableName());
            }
            else if(tableNames.contains(join.getReferencedTableName())){
            	forMerge = new SelectQueryImpl(new Table(join.getBaseTableName()));
            	forMerge.setCriteria(formSingleCriteria(doo,join,false));
            	tableNames.add(join.getBaseTableName());
            }
            else{
                currentJoins.add(join);
            }
            if(forMerge != null){
            	// Selecting "*" makes the fetched rows complete before they are merged into doo.
            	forMerge.addSelectColumn(new Column(null,"*"));
            	mergeData(doo,forMerge);
            }
        }
        formDataforDelete(currentJoins,doo,tableNames);
    }

    static void mergeData(DataObject doo,SelectQuery forMerge)
        throws Exception
        {
        logger.log(Level.FINER,"query for check out  :{0}", forMerge);
            // Runs the query through DataAccess and merges the result into doo, so later joins and
            // groups see these rows.
            DataObject doo1= DataAccess.get(forMerge);
        logger.log(Level.FINER,"checked out  doo :{0}", doo1);
            
            doo.merge(doo1);
        logger.log(Level.FINER,"merged doo :{0}", doo);
        }


    
    /**
     * The join table will be either the Master or slaves table andthe side of the 
     * master slave have to be proper.
     */
    String getMasterTable(Join join,Long groupID){
        // Pairs are stored as master -> slave. Both directions of the join are tried, and the
        // stored value is returned when it names the join's other table. The result is null when
        // the group has no pairs or no pair links the two tables.
        Properties mspair =(Properties) groupIDVsMSPairs.get(groupID);
        if(mspair == null){
            return null;
        }
        String masterTable = mspair.getProperty(join.getBaseTableName());
        if(masterTable != null && masterTable.equals(join.getReferencedTableName())){
            return masterTable;
        }
        masterTable = mspair.getProperty(join.getReferencedTableName());
        if(masterTable != null && masterTable.equals(join.getBaseTableName())){
            return masterTable;
        }
        
        return null;
    }

    /**
     * Returns the Critera from DataObject for the specified SelectQuery.
     *
     */
    private static Criteria formCriteria (DataObject doo, SelectQuery doosq)
        throws DataAccessException
        {
        // ORs together one key criteria for each query table that has rows in doo, in table-list
        // order; the result is null when doo holds none of the query's tables.
        Criteria ret = null;
        String tableName;
        for (int i = 0; i < doosq.getTableList().size () ; i++)
        {
            tableName = ((Table) doosq.getTableList ().get (i)).getTableName();
            if (doo.containsTable(tableName))
            {
                // The query's alias is passed so the criteria refer to the table as it is named in
                // the joined query.
                Criteria cr = formSingleCriteria (doo, tableName, ((Table) doosq.getTableList ().get (i)).getTableAlias());
                if (ret == null)
                {
                ret = cr;
                }
                else
                {
                ret = ret.or (cr);
                }
            }
        }
        return ret;
        }
    private static Criteria formSingleCriteria (DataObject doo, String tableName, String tableAlias)
        throws DataAccessException
        {
        Criteria cr = null;
        Row row;
        Criteria unitCriteria;
        Column column;
        // Primary-key columns are read from the first row; the caller has already checked that doo
        // contains the table, so a first row is expected.
        Iterator rows = doo.getRows(tableName);
        Row firstRow = doo.getFirstRow (tableName);
        List pkColumns = firstRow.getPKColumns();
        String firstPKColumn =(String) firstRow.getPKColumns().get(0);
        // A single-column key becomes one IN over all key values. A composite key becomes an OR of
        // per-row ANDs; example: key (ID, SEQ) with rows (1,1) and (1,2) gives (ID=1 AND SEQ=1) OR
        // (ID=1 AND SEQ=2).
        if (pkColumns.size () == 1)
        {
            ArrayList objects = new ArrayList();
            while (rows.hasNext())
            {
                row = (Row) rows.next ();
                objects.add(row.get (firstPKColumn));
            }
            cr = new Criteria (
                    new Column (tableAlias, firstPKColumn),
                    objects.toArray(),
                    Criteria.IN
                    );
        }
        else
        {
            while (rows.hasNext())
            {
                row = (Row) rows.next ();
                unitCriteria = null;
                for (int j = 0; j < pkColumns.size (); j++)
                {
                    column = 
                        new Column (tableAlias, ((String) pkColumns.get (j)));
                    if (unitCriteria == null)
                    {
                        unitCriteria = new Criteria(
                                column, 
                                row.get (column.getColumnName()),
                                Criteria.EQUAL
                                );
                    }
                    else
                    {
                        unitCriteria = unitCriteria.and (new Criteria(
                                    column,
                                    row.get (column.getColumnName()),
                                    Criteria.EQUAL
                                    )
                                    );
                    }
                }
                if (cr == null)
                {
                    cr = unitCriteria;
                }
                else
                {
                    cr = cr.or (unitCriteria);
                }
            }
        }
        return cr;
    }
    /**
     * Returns all the rows of a table, taken from the operations of the
     * DataObject and from the DataObject itself, without duplicates.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    static List getAllRows(DataObject dataObject,String tableName)throws Exception{
    	// Rows from the operations come first; rows of the table in doo follow, unless Row.equals
    	// finds them already in the list.
    	List allOperations = dataObject.getOperations();
    	List rows = new ArrayList();
    	for(int i = 0;i < allOperations.size();i++){
    		ActionInfo ai = (ActionInfo)allOperations.get(i);

    		if(ai.getValue().getTableName().equals(tableName)){
    			rows.add(ai.getValue());
    		}
    	}
        Iterator tableRows = dataObject.getRows(tableName);
        while(tableRows.hasNext()){
            Row row = (Row)tableRows.next();
            if(!rows.contains(row)){
                rows.add(row);
            }
        }
    	return rows;
    }
    private static Criteria formSingleCriteria(DataObject doo,Join join,boolean base)throws
    Exception
    {
        // Builds criteria on the join's other table from the values in the known table's rows.
        // These columns use table names, not aliases, because each fetch is a single-table query.
        // Example: join A.x = B.y, base true, A rows with x = 5 and 7 give B.y IN (5, 7).
        Criteria cr = null;
        String valueTable = null;
        String criteriaTable = null;
        String valueColumn1 = null;
        String criteriaColumn1 = null;

        if(base){
            valueTable = join.getBaseTableName();
            criteriaTable = join.getReferencedTableName();
            valueColumn1 = join.getBaseTableColumn(0);
            criteriaColumn1 = join.getReferencedTableColumn(0);
        }
        else{
            valueTable = join.getReferencedTableName();
            criteriaTable = join.getBaseTableName();
            valueColumn1 = join.getReferencedTableColumn(0);
            criteriaColumn1 = join.getBaseTableColumn(0);
        }

        Row row;
        // Rows come from both the operations and doo, so rows named in delete operations also give
        // values.
        Iterator rows = getAllRows(doo,valueTable).iterator();
        Criteria unitCriteria;
        Column column;
        String valueColumn;
        String criteriaColumn;
        // Only the first column pair is used in the single-column case; multi-column joins are
        // matched per row with every pair ANDed.
        if (join.getNumberOfColumns() == 1)
        {
            ArrayList objects = new ArrayList();
            while (rows.hasNext())
            {
                row = (Row) rows.next ();
                objects.add(row.get (valueColumn1));
            }
            cr = new Criteria (
                    new Column (criteriaTable, criteriaColumn1),
                    objects.toArray(),
                    Criteria.IN
                    );
        }
        else
        {
            while (rows.hasNext())
            {
                row = (Row) rows.next ();
                unitCriteria = null;
                for (int j = 0; j < join.getNumberOfColumns (); j++)
                {
                    valueColumn = null;
                    criteriaColumn = null;
                   
                    if(!base){
                        valueColumn = join.getReferencedTableColumn(j);
                        criteriaColumn =  join.getBaseTableColumn(j);
                    }
                    else{
                        valueColumn = join.getBaseTableColumn(j);
                        criteriaColumn =  join.getReferencedTableColumn(j);
                    }
                    column = 
                        new Column (criteriaTable,criteriaColumn);
                    if (unitCriteria == null)
                    {
                        unitCriteria = new Criteria(
                                column, 
                                row.get (valueColumn),
                                Criteria.EQUAL
                                );
                    }
                    else
                    {
                        unitCriteria = unitCriteria.and (new Criteria(
                                    column,
                                    row.get (valueColumn),
                                    Criteria.EQUAL
                                    )
                                    );
                    }
                }
                if (cr == null)
                {
                    cr = unitCriteria;
                }
                else
                {
                    cr = cr.or (unitCriteria);
                }
            }
        }
        return cr;
    }
    private static boolean containsTable(String tableName,SelectQuery doosq){
		String sqTable;
		// Matches by table name only; aliases are ignored.
		for (int i = 0; i < doosq.getTableList() .size() ; i++)
		{
			sqTable= ((Table) doosq.getTableList ().get (i)).getTableName();
			if (sqTable.equals(tableName) )
			{
			 return true;
	        }
		}
		return false;
    }
    /**
     * True when any UPDATE operation touches a query table. Otherwise, with pairs, true only when
     * an INSERTed row of a slave table has no related master row in doo. With no pairs it is always
     * true.
     */
    private static boolean isSlaveAloneInserted(Properties prop,SelectQuery doosq,DataObject doo)
        throws DataAccessException
        {
        // Any UPDATE on a table of the query forces a fetch, before the pairs are looked at.
        List operations = doo.getOperations();
        int size = operations.size ();
        for (int i = 0; i < size; i++)
        {
            ActionInfo ai = (ActionInfo) operations.get (i);
            if (ai.getOperation() == ActionInfo.UPDATE)
            {
                if(containsTable(ai.getValue ().getTableName() , doosq)){
                    return true;
                }
            }
        }
        // With pairs, each INSERT into a slave table is checked for related rows of its master in
        // doo; a master row already present means the related data is at hand.
        if (prop != null)
        {
            ActionInfo ai;
            Enumeration propNames = prop.propertyNames();
            String masterTable,slaveTable;
            while (propNames.hasMoreElements())
            {
                masterTable = (String) propNames.nextElement();
                slaveTable = prop.getProperty(masterTable);
                for (int i = 0; i < size; i++)
                {
                    ai = (ActionInfo) operations.get (i);
                    if (ai.getValue().getTableName().equals (slaveTable) &&
                            ai.getOperation() == ActionInfo.INSERT)
                    {
                        // doo.getRows with the inserted row as condition gives the master rows
                        // related to it; none found means the master side must be fetched.
                        Iterator masterRows = doo.getRows (masterTable,
                                ai.getValue());
                        if (!masterRows.hasNext())
                        {
                            return true;
                        }
                    }
                }
            }
            // Every inserted slave row had its master present, or there was no such insert, so no
            // check-out is needed.
            return false;
        }
        logger.finer("No master slave pair exists");
        return true;
        }
    //(1)
    private static boolean doesMatching(SelectQuery sq, List tableNames) throws Exception{
        // True when at least one table of the query, compared by name, is among the operation's
        // tables.
        List tableList  = sq.getTableList();
        if(containsAnyOne(tableNames,tableList)){
            return true;
        }
        return false;
    }
    //(2)
    static boolean containsAllTables(List tableNames,List tableList){
        // A query with an empty table list counts as fully covered and returns true.
        String tableName ;
        for(int i=0;i<tableList.size();i++){
            tableName = ((Table)tableList.get(i)).getTableName();
            if(!(tableNames.contains(tableName))){
                return false;
            }
        }
        return true;
    }
    static boolean containsAnyOne(List tableNames, List tableList){
        // Returns on the first table found by name; an empty table list returns false.
        String tableName;
        for(int i=0;i< tableList.size();i++){
            tableName = ((Table) tableList.get(i)).getTableName();
            if (tableNames.contains(tableName)){
                return true;
            }
        }
        return false;
    }
}
