/*
 * Stand-in for the framework's Criteria, written from its callers in
 * com.adventnet.ds.notification: a tree of column comparisons joined by AND and OR. A Criteria
 * never changes once built.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Criteria {
    public static final int EQUAL = 0;
    public static final int IN = 8;

    private Column column;
    private Object value;
    private int comparator;
    private String operator;
    private Criteria left;
    private Criteria right;

    /**
     * @param comparator EQUAL (one value) or IN (value is an Object[])
     */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != EQUAL && comparator != IN) {
            throw new IllegalArgumentException("Unsupported comparator : " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria("AND", this, criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria("OR", this, criteria);
    }

    /**
     * Evaluates against a view row's map of Column to value; a missing or null value matches
     * nothing, as in SQL.
     */
    public boolean matches(Map values) {
        if (operator == null) {
            Object actual = values.get(column);
            Object[] candidates = comparator == IN ? (Object[]) value : new Object[]{value};
            return actual != null && Arrays.asList(candidates).contains(actual);
        }
        if (operator.equals("AND")) {
            return left.matches(values) && right.matches(values);
        }
        return left.matches(values) || right.matches(values);
    }

    /**
     * The columns this criteria compares, each once per comparison.
     */
    public List getColumns() {
        List columns = new ArrayList();
        if (operator == null) {
            columns.add(column);
        }
        else {
            columns.addAll(left.getColumns());
            columns.addAll(right.getColumns());
        }
        return columns;
    }

    /**
     * The SQL condition, with a ? for each value; the values are added to parameters in order.
     */
    public String toSQL(List parameters) {
        if (operator != null) {
            return "(" + left.toSQL(parameters) + " " + operator + " " + right.toSQL(parameters) + ")";
        }
        String sqlColumn = "\"" + column.getTableAlias() + "\".\"" + column.getColumnName() + "\"";
        if (comparator == EQUAL) {
            parameters.add(value);
            return sqlColumn + " = ?";
        }
        Object[] values = (Object[]) value;
        parameters.addAll(Arrays.asList(values));
        return sqlColumn + " IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")";
    }

    public boolean equals(Object object) {
        if (!(object instanceof Criteria)) {
            return false;
        }
        Criteria other = (Criteria) object;
        return Objects.equals(operator, other.operator) && Objects.equals(left, other.left) && Objects.equals(right, other.right)
                && Objects.equals(column, other.column) && comparator == other.comparator && Objects.deepEquals(value, other.value);
    }

    public int hashCode() {
        return Objects.hash(operator, left, right, column, comparator) * 31 + Arrays.deepHashCode(new Object[]{value});
    }
}
