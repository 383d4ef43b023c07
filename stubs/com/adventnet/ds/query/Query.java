// Stand-in for the maker's query API (com.adventnet.ds.query): any query.
package com.adventnet.ds.query;

public interface Query extends Cloneable, java.io.Serializable {

    Criteria getCriteria();

    void setCriteria(Criteria criteria);
}
