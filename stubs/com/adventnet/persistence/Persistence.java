// Stand-in for the maker's persistence framework (com.adventnet.persistence): the persistence service looked up by name; callers only hold it.
package com.adventnet.persistence;

/**
 * Empty in this stub, unlike the framework's Persistence, which carries the get, add, update and
 * delete calls.
 */
public class Persistence {
}
