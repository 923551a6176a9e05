/*
 * Holds one view row as two parallel lists of column identifiers and values, which the constructor
 * and addAll keep the same length. The constructor and clone copy the lists into new ArrayLists,
 * so later changes to the caller's lists or to a clone's lists do not reach this row. The element
 * objects themselves are shared.
 */
package com.adventnet.ds.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ViewRow implements Serializable, Cloneable{
    private  List columnList;
    private List values;

    /**
     * A null column list becomes empty, so it is accepted only with an empty value list. Null
     * values are rejected outright.
     */
    public ViewRow(List columnList, List values) {
        if(values == null){
            throw new IllegalArgumentException("Values cannot be null");
        }
        this.columnList = toList(columnList);
        this.values = toList(values);
        if(this.columnList.size() != values.size()) {
            throw new IllegalArgumentException("IN ViewRowConstructor columns and values size are not equal");
        }
    }

    public Object clone() {
        try {
            ViewRow row =(ViewRow)super.clone();
            row.columnList = clone(this.columnList);
            row.values = clone(this.values);
            return row;
        }catch(CloneNotSupportedException e){
            throw new IllegalArgumentException("Cannot clone viewRow");
        }

    }

    static List clone(List list) {
        List clonedList = new ArrayList();
        for(int i=0; i< list.size(); i++) {
            clonedList.add(list.get(i));
        }
        return clonedList;
    }

    public List getColumns(){
        return columnList;
    }

    public List getValues(){
        return values;
    }

    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("<VIEWROW>\n");
        buf.append("  <COLUMN_NAMES = " +columnList+">\n");
        buf.append("  <VALUES = "+values+">\n");
        buf.append("</VIEWROW>\n");

        return buf.toString();
    }

    /**
     * Appends to the ends of both lists. Sizes are checked first, so a mismatched call changes
     * nothing.
     */
    void addAll(List columns, List values) {
        if(columns.size() != values.size()) {
            throw new IllegalArgumentException("IN ADDAL columns and values size are not equal");
        }
        columnList.addAll(columns);
        this.values.addAll(values);
    }

    List toList(List values) {
        if(values == null){
            return new ArrayList();
        }
        List retList = new ArrayList();
        retList.addAll(values);
        return retList;
    }

    /**
     * Builds a list of size nulls, used to pad a row for a left join that has no referenced row.
     */
    static List getNulls(int size){
        List nulls = new ArrayList();
        for(int i=0; i<size; i++){
            nulls.add(null);
        }
        return nulls;
    }
}
