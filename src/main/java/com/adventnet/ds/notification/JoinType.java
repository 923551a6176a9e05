/*
 * Classifies each join of a SelectQuery by reading table metadata. For each join it records
 * whether the base-side and referenced-side columns are exactly the primary key of their table,
 * and whether the join columns follow a foreign key declared between the two tables. findJoinTypes
 * walks the joins in order and getJoinType collects the column names on each side. It then asks
 * isUnique once for each side and isForeignKey once for the direction.
 */
package com.adventnet.ds.notification;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinType {

	/**
	 * Codes returned by fk(): REFERENCE_FK when the referenced table declares a key to the base
	 * table over the join columns, BASE_FK for the reverse direction, NO_FK when neither is found.
	 */
	public static int REFERENCE_FK=100;
	public static int BASE_FK=101;
	public static int NO_FK=102;

	private boolean baseUnique;
	private boolean refUnique;
	private int fk;
	public JoinType(boolean baseUnique , boolean refUnique , int fk)
	{
		this.baseUnique=baseUnique;
		this.refUnique=refUnique;
		this.fk=fk;
	}

	public boolean isBaseUnique()
	{
		return this.baseUnique;
	}

	public boolean isReferenceUnique()
	{
		return this.refUnique;
	}

	public int fk()
	{
		return this.fk;
	}

	public static JoinType[] findJoinTypes(SelectQuery sq) throws NotificationServiceException, MetaDataException{

		// Element i describes join i of the query, so a query without joins yields an empty array.
		JoinType[] joinTypes = new JoinType[sq.getJoins().size()];

		for (int i = 0; i < sq.getJoins().size() ; i++ ) {
			joinTypes[i] = JoinType.getJoinType((Join)sq.getJoins().get(i));
		}
		return joinTypes;
	}

	private static JoinType getJoinType(Join join) throws NotificationServiceException, MetaDataException{
		String baseTable= join.getBaseTableName();
		String referencedTable= join.getReferencedTableName();
		// Join column i on the base side pairs with column i on the referenced side, so both
		// arrays share one length.
		String[] baseTColumns=new String[join.getNumberOfColumns()];
		for (int i=0 ; i < join.getNumberOfColumns() ; i++ ) {
			baseTColumns[i] = join.getBaseTableColumn(i);
		}
		String[] refTColumns = new String[join.getNumberOfColumns()];
		for (int i=0; i < join.getNumberOfColumns() ; i++ ) {
			refTColumns[i] = join.getReferencedTableColumn(i);
		}


		boolean baseUnique= isUnique(baseTable , baseTColumns);
		boolean refUnique = isUnique(referencedTable , refTColumns);

		// Both uniqueness checks run before the key lookup, so a table without a primary key
		// throws before any foreign key is examined.
		int fk = isForeignKey(baseTable , referencedTable , baseTColumns , refTColumns);

		return new JoinType(baseUnique ,refUnique  , fk);
	}

	private static int isForeignKey(String baseTable , String referencedTable , String[] baseTColumns , String[] refTColumns)
		throws MetaDataException{
		// The referenced table's keys are checked first, so when both directions match,
		// REFERENCE_FK is returned.
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(referencedTable);
		List fkList = tableDefinition.getForeignKeyList();
		if(fkList!=null){

			for (int i=0 ; i < fkList.size() ; i++ ) {
				ForeignKeyDefinition fk = (ForeignKeyDefinition)fkList.get(i);
				List fkColumns = fk.getForeignKeyColumns();
				String masterTable = fk.getMasterTableName();
				if(baseTable.equals(masterTable)){
					// Matching uses size plus containsAll, so order is ignored: local key columns
					// (A, B) match join columns (B, A).
					if(refTColumns.length == fkColumns.size())
						if(getFKColumnList(fkColumns).containsAll(Arrays.asList(refTColumns)))
							return REFERENCE_FK;
				}
			}
		}


		// Reverse direction: the base table holds a key whose master is the referenced table, over
		// the base-side columns.
		TableDefinition baseTableDefinition = MetaDataUtil.getTableDefinitionByName(baseTable);
		List baseFkList = baseTableDefinition.getForeignKeyList();
		if (baseFkList != null) {
			for (int i=0; i < baseFkList.size() ; i++ ) {
				ForeignKeyDefinition fk = (ForeignKeyDefinition )baseFkList.get(i);
				List fkColumns = fk.getForeignKeyColumns();
				String masterTable = fk.getMasterTableName();
				if(referencedTable.equals(masterTable)){
					if(baseTColumns.length == fkColumns.size())
						if(getFKColumnList(fkColumns).containsAll(Arrays.asList(baseTColumns)))
							return BASE_FK;
				}
			}
		}
		return NO_FK;
	}

	private static boolean isUnique(String tableName , String[] columns) throws NotificationServiceException , MetaDataException {
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		PrimaryKeyDefinition pk =tableDefinition.getPrimaryKey();
		// A missing primary key raises an exception instead of returning false.
		if(pk==null)
			throw new NotificationServiceException(new UnsupportedOperationException("Only Unique-unique foreign key join is supported : tableName : "+ tableName));
		List pkColumnList = pk.getColumnList();
		// Requires the same count, so a superset is not unique: with key (ID), join columns (ID,
		// NAME) give 2 against 1 and return false.
		if(pkColumnList.size()==columns.length)
			return pkColumnList.containsAll(Arrays.asList(columns));

		return false;
	}

	private static List getFKColumnList(List fkColumns)
	{
		// Holds the local column names in key order, for the set comparison against the join
		// columns.
		ArrayList list = new ArrayList();
		for (int i=0 ; i < fkColumns.size() ; i++ ) {
			ForeignKeyColumnDefinition fkc = (ForeignKeyColumnDefinition)fkColumns.get(i);
			list.add(fkc.getLocalColumnDefinition().getColumnName());
		}
		return list;
	}


}
