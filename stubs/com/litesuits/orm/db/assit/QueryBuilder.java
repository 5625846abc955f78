package com.litesuits.orm.db.assit;

/**
 * Small working replacement for the ORM's query builder: the queried class and an ORDER BY
 * clause. Column names come from the code, never from user input.
 */
public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private String orderBy;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    /** Adds "column DESC" to the ordering. */
    public QueryBuilder<T> appendOrderDescBy(String column) {
        orderBy = (orderBy == null ? "" : orderBy + ", ") + column + " DESC";
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /** The ORDER BY clause without the keywords, or null. */
    public String getOrderBy() {
        return orderBy;
    }
}
