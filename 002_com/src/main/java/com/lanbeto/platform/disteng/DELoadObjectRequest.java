package com.lanbeto.platform.disteng;

/**
 * A class must be mapped to a key before you can use mapper to
 * locate distributed objects by key.
 * Create a mapping between a key class and distributed object
 * class using a C or C++ DE_MAP_KEY man.
 * A DELoadObjectRequest object describes the keys and object type
 * being requested for a DEPartitionManager::loadObjects()
 * operation.
 * 
 */
public class DELoadObjectRequest {
    /**
     * List the remote nodes that a loadObjects() should
     * also run loadObjects() against. If objects with
     * the requested key are found on multiple nodes, each
     * of the objects is returned
     */
    public String[] remoteNodes; /* Default is null (no remote nodes) */
    
    /**
     * The type of query to perform on the distributed objects.
     */
    public DEKeyQueryType queryType;
    
    /**
     * Object domain ID that the query is searching. Currently unused.
     */
    public int objDomainId;
    
    /**
     * Object type ID that the query is searching. Only objects of this
     * type is returned in the query. If the type library id or key library
     * id is specified, that is ignored as this must be specified.
     */
    public int objTypeId;
    
    /**
     * The key domain to query against. If specified to non-zero, only
     * objects that are mapped to keys in the given domain is queried.
     */
    public int keyDomainId;
    
    /**
     * The exact key type to query against, if keyDomainId is 0.
     */
    public int keyTypeId;
    
    /**
     * Direction of query.
     * Negative means decrement. Any other value is increment.
     * Note that for the min or max operation, the extremity is
     * the start, respective the direction is only significant
     * for any subsequent operation.
     */
    public int direction;
    
    /**
     * Lock flag indicating the lock mode for returned objects. This a char
     * value that indicates the lock type, while null indicates no locking
     * is needed. Supported values are:
     * <ul>
     * <li>'s' or 'S' - for shared lock
     * <li>'u' or 'U' - for update lock
     * <li>'x' or 'X' - for exclusive lock
     * </ul>
     */
    public int objLock;
    
    /**
     * Find object key of request.
     */
    public DEKeyInfo keyInfo1;
    
    /**
     * The last find object key of a request.
     */
    public DEKeyInfo keyInfo2;
    
    /**
     * Filter array.
     */
    public DEKeyInfo[] filters; 
    
    /**
     * Specify type of range query. Currently not used.
     */
    public int rangeQueryType;
}
