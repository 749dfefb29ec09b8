// Stand-in for the host platform: a query result read row by row.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.stream().map(Row::new).collect(Collectors.toList());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    /**
     * This stub ignores both arguments and always returns the number of rows, whereas the
     * platform's count tallies the values of the given field, counting only distinct ones when
     * distinct is true.
     */
    public int count(String field, boolean distinct) {
        return rows.size();
    }

    /**
     * This stub's close has nothing to release; the platform's close frees the resources the query
     * holds.
     */
    @Override
    public void close() {
    }
}
