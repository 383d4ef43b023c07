// Stand-in for the maker's persistence framework (com.adventnet.persistence): a DataObject built by the caller.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
