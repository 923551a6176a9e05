/*
 * Checks JoinsComparator on queries over the same tables. Equal joins compare as 0, and the first
 * join whose type differs decides, with a left join ranking above an inner one. When one query has
 * an extra join, the shorter query ranks above it if that join is inner and below it if it is
 * outer, wherever the extra join stands. Queries joining different tables are rejected.
 */
package com.adventnet.ds.notification;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import org.junit.Test;

import static org.junit.Assert.*;

public class JoinsComparatorTest {
    private final JoinsComparator comparator = new JoinsComparator();

    private static SelectQuery query(Join... joins) {
        SelectQuery query = new SelectQueryImpl(new Table("A"));
        for (Join join : joins) {
            query.addJoin(join);
        }
        return query;
    }

    /**
     * Every join uses ID on both sides, so the queries differ only in their tables and join types.
     */
    private static Join join(String base, String referenced, int joinType) {
        return TestData.join(base, referenced, "ID", "ID", joinType);
    }

    @Test
    public void sameJoinsCompareEqualAndTheFirstDifferingJoinDecides() {
        assertEquals(0, comparator.compare(query(join("A", "B", Join.INNER_JOIN)), query(join("A", "B", Join.INNER_JOIN))));
        assertEquals(1, comparator.compare(query(join("A", "B", Join.LEFT_JOIN)), query(join("A", "B", Join.INNER_JOIN))));
        assertEquals(-1, comparator.compare(query(join("A", "B", Join.INNER_JOIN)), query(join("A", "B", Join.LEFT_JOIN))));
    }

    @Test
    public void extraJoinsOrderByWhetherOneIsAnEquiJoin() {
        SelectQuery shorter = query(join("A", "B", Join.INNER_JOIN));
        SelectQuery extraEqui = query(join("A", "B", Join.INNER_JOIN), join("B", "C", Join.INNER_JOIN));
        SelectQuery extraOuter = query(join("A", "B", Join.INNER_JOIN), join("B", "C", Join.LEFT_JOIN));
        assertEquals(1, comparator.compare(shorter, extraEqui));
        assertEquals(-1, comparator.compare(shorter, extraOuter));
        assertEquals(-1, comparator.compare(extraEqui, shorter));
        assertEquals(1, comparator.compare(extraOuter, shorter));

        // The outer join listed first still counts as the extra one and gives the same results as
        // when it comes last.
        SelectQuery extraOuterFirst = query(join("B", "C", Join.LEFT_JOIN), join("A", "B", Join.INNER_JOIN));
        assertEquals(-1, comparator.compare(shorter, extraOuterFirst));
        assertEquals(1, comparator.compare(extraOuterFirst, shorter));
    }

    @Test(expected = IllegalArgumentException.class)
    public void dissimilarQueriesThrow() {
        // A–B against A–C joins different tables, so the two queries cannot be compared.
        comparator.compare(query(join("A", "B", Join.INNER_JOIN)), query(join("A", "C", Join.INNER_JOIN)));
    }
}
