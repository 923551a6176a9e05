package com.adventnet.ds.notification;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

import java.util.Comparator;
import java.util.List;

/**
 * Compares two similar SelectQuery objects by their joins.
 * Returns 0 when both have the same joins; otherwise the order depends
 * on the join types of differing joins and of the extra joins.
 */
 public class JoinsComparator implements Comparator {


	/**
	 * Matches by base and referenced aliases alone, ignoring columns and join type. Returns the
	 * first match, or null when none.
	 */
	public static Join getMatchingJoin(List joins, Join join){
		for (int i=0 ; i< joins.size() ; i++ ) {
			Join join1 = (Join)joins.get(i);
			if(join1.getBaseTableAlias().equals(join.getBaseTableAlias()))
				if(join1.getReferencedTableAlias().equals(join.getReferencedTableAlias()))
					return join1;
		}
		return null;
	}

	/*
	 * Checks that every join of the shorter list has a matching join in the longer list
	 */
	public static boolean containsAll(List joins1, List joins2){

		// With equal sizes, joins2 is taken as the longer list. An empty shorter list always
		// yields true.
		List largeList=null;
		List shortList = null;
		if (joins1.size() > joins2.size()) {
			largeList = joins1;
			shortList = joins2;
		}else{
			largeList=joins2;
			shortList = joins1;
		}

		for (int i=0 ; i<shortList.size() ; i++ ) {
			Join join2 = (Join)shortList.get(i);
				Join join1=getMatchingJoin(largeList , join2);
				if(join1==null)
					return false;
		}
		return true;
	}

	private void validateSimilarities(SelectQuery sq1 , SelectQuery sq2)
	{
		if (!containsAll(sq1.getJoins() , sq2.getJoins()))
			throw new IllegalArgumentException("These 2 queries are not similar");
	}


	public int compare(Object obj1, Object obj2) throws java.lang.ClassCastException
	{
		// A null obj1 throws NullPointerException here.
		if(obj1==obj2 ||  obj1.equals(obj2))
			return 0;
		SelectQuery sq1 = (SelectQuery)obj1;
		SelectQuery sq2 = (SelectQuery)obj2;

		int minSize=sq1.getJoins().size() < sq2.getJoins().size() ? sq1.getJoins().size() : sq2.getJoins().size();
		int maxSize=sq1.getJoins().size() > sq2.getJoins().size() ? sq1.getJoins().size() : sq2.getJoins().size();

		//Query should be similar
		//other wise this comparator cannot compare
		validateSimilarities(sq1, sq2);

		// The first pair of joins that differ decides the order: 1 when sq1's join is a left join,
		// otherwise -1.
		for (int i=0 ; i<minSize ; i++ ) {
			Join join2 = (Join)sq2.getJoins().get(i);
			if (minSize < sq2.getJoins().size())
				join2 = getMatchingJoin(sq2.getJoins() , (Join)sq1.getJoins().get(i));
			Join join1 = getMatchingJoin(sq1.getJoins() , join2);
			if (join1.equals(join2))
				continue;
			else if(join1.getJoinType()==Join.LEFT_JOIN)
				return 1;
			else
				return -1;
		}

		//both are similar
		if(minSize==maxSize)
			return 0;
		//check sq2's extra joins for atleast one equi join
		else if(minSize==sq1.getJoins().size()){
			// sq1 has fewer joins; only sq2's joins that sq1 lacks are checked.
			boolean containsEqui = checkIfContainsAtleastOneEqui(sq1 , sq2);
			if(containsEqui)
				return 1;
			else
				return -1;
		}
		//check sq1's remaining joins for atleast one equi join
		else
		{
			boolean containsEqui = checkIfContainsAtleastOneEqui(sq2 , sq1);
			if (containsEqui)
				return -1;
			else
				return 1 ;
		}
	}

	// an inner join is treated as an equi join
	private boolean checkIfContainsAtleastOneEqui(SelectQuery shortSQ , SelectQuery sq)
		{
			for (int i=0 ; i< sq.getJoins().size() ; i++ ) {
				if( ((Join)sq.getJoins().get(i)).getJoinType() == Join.INNER_JOIN && getMatchingJoin(shortSQ.getJoins() , (Join)sq.getJoins().get(i)) == null )
					return true;
			}
			return false;
		}

	/**
	 * Every JoinsComparator is equal to every other, since none holds state.
	 */
	public boolean equals(Object obj)
	{
		if( obj instanceof JoinsComparator)
			return true;
		return false;
	}

}
