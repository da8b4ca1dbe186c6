package com.lanbeto.platform.disteng;

/**
 * A DEKeyObjectRequest object describes the key and object type
 * being requested for a DEPartitionManager::findObjectByKey()
 * operation.
 * <p> 
 * A class must be mapped to a key before you can use mapper to
 * locate distributed objects by key.
 * Create a mapping between a key class and distributed object
 * class using a C or C++ DE_MAP_KEY man.
 */
public class DEKeyObjectRequest {

    /**
     * List the remote nodes that a findObjectByKey() should
     * also run findObjectByKey() against. If objects with
     * the requested key are found on multiple nodes, each
     * of the objects is returned
     */
    public String[] remoteNodes; /* Default is null (no remote nodes) */
    
    /**
     * Operation to perform on the input parameters.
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
     * The object key information. This is the data that is being requested
     * on this findObjectByKey()  operation.
     */
    public DEKeyInfo keyInfo; 
}
