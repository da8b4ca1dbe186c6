package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.KeyInfo;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.disteng.DEKeyInfo;
import com.lanbeto.platform.disteng.DEKeyObjectRequest;
import com.lanbeto.platform.disteng.DEKeyQueryType;
import com.lanbeto.platform.disteng.DELoadObjectRequest;
import com.lanbeto.platform.disteng.DEPartitionManager;

/**
 * Distributed query requests passed to the partition manager.
 */
final class DistributedQuery implements
    com.lanbeto.platform.DistributedQuery {
    /**
     * Find an object with a unique key.
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param keyDomainId domain id of the key
     * @param keyTypeId type id of the key object
     * @param key key data to search
     * @param objLock lock type to apply on the object
     */
    @Override
    public void findObject(QueryScope queryScope, int objDomainId,
                           int objTypeId, int keyDomainId, int keyTypeId,
                           byte[] key, int objLock) {
        // Each call builds a new partition manager and request, so no state is shared between
        // queries.
        DEPartitionManager pm = new DEPartitionManager();
        DEKeyObjectRequest keyRequest = new DEKeyObjectRequest();
        DEKeyInfo keyInfo = new DEKeyInfo();
        // A null queryScope throws NullPointerException here, before any request is sent.
        keyRequest.remoteNodes = queryScope.getNodes();
        keyRequest.queryType = DEKeyQueryType.FindObject;
        keyRequest.objDomainId = objDomainId;
        keyRequest.objTypeId = objTypeId;
        keyRequest.keyDomainId = keyDomainId;
        keyRequest.keyTypeId = keyTypeId;
        keyRequest.objLock = objLock;
        // Depth and rop are fixed at 0 for a unique-key lookup. findMinimum and findMaximum take
        // these values from the caller instead.
        keyInfo.keyDepth = 0;
        keyInfo.rop = 0;
        // The array is stored by reference, not copied, so the caller must not change it while the
        // request is in use.
        keyInfo.keyData = key;
        keyRequest.keyInfo = keyInfo;
        // Returns nothing. The request object carries everything the partition manager needs.
        pm.findObjectByKey(keyRequest);
    }

    /**
     * Find the object with the least value based on the key and rop.
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param keyDomainId domain id of the key
     * @param keyTypeId type id of the key object
     * @param keyDepth depth to apply rop
     * @param rop the relational operation to apply to the key
     * @param key key data to search
     * @param objLock lock to apply on the object
     *
     */
    @Override
    public void findMinimum(QueryScope queryScope, int objDomainId,
                            int objTypeId, int keyDomainId, int keyTypeId,
                            int keyDepth, int rop, byte[] key, int objLock) {
        DEPartitionManager pm = new DEPartitionManager();
        DEKeyObjectRequest keyRequest = new DEKeyObjectRequest();
        DEKeyInfo keyInfo = new DEKeyInfo();
        keyRequest.remoteNodes = queryScope.getNodes();
        // Identical to findMaximum except for this query type.
        keyRequest.queryType = DEKeyQueryType.FindMin;
        keyRequest.objDomainId = objDomainId;
        keyRequest.objTypeId = objTypeId;
        keyRequest.keyDomainId = keyDomainId;
        keyRequest.keyTypeId = keyTypeId;
        keyRequest.objLock = objLock;
        keyInfo.keyDepth = keyDepth;
        keyInfo.rop = rop;
        keyInfo.keyData = key;
        keyRequest.keyInfo = keyInfo;
        pm.findObjectByKey(keyRequest);
    }

    /**
     * Find the object with the largest value based on the key and rop.
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param keyDomainId domain id of the key
     * @param keyTypeId type id of the key object
     * @param keyDepth depth to apply rop
     * @param rop the relational operation to apply to the key
     * @param key key data to search
     * @param objLock lock to apply on the object
     *
     */
    @Override
    public void findMaximum(QueryScope queryScope, int objDomainId,
                            int objTypeId, int keyDomainId, int keyTypeId,
                            int keyDepth, int rop, byte[] key, int objLock) {
        DEPartitionManager pm = new DEPartitionManager();
        DEKeyObjectRequest keyRequest = new DEKeyObjectRequest();
        DEKeyInfo keyInfo = new DEKeyInfo();
        keyRequest.remoteNodes = queryScope.getNodes();
        // Identical to findMinimum except for this query type.
        keyRequest.queryType = DEKeyQueryType.FindMax;
        keyRequest.objDomainId = objDomainId;
        keyRequest.objTypeId = objTypeId;
        keyRequest.keyDomainId = keyDomainId;
        keyRequest.keyTypeId = keyTypeId;
        keyRequest.objLock = objLock;
        keyInfo.keyDepth = keyDepth;
        keyInfo.rop = rop;
        keyInfo.keyData = key;
        keyRequest.keyInfo = keyInfo;
        pm.findObjectByKey(keyRequest);
    }

    /**
     * Find all the objects matching a key.
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param keyDomainId domain id of the key
     * @param keyTypeId type id of the key object
     * @param key key data to search
     * @param objLock lock to apply on the object
     */
    @Override
    public void loadObjects(QueryScope queryScope, int objDomainId,
                            int objTypeId, int keyDomainId, int keyTypeId,
                            byte[] key, int objLock) {
        DEPartitionManager pm = new DEPartitionManager();
        DELoadObjectRequest loadRequest = new DELoadObjectRequest();
        DEKeyInfo keyInfo = new DEKeyInfo();
        loadRequest.remoteNodes = queryScope.getNodes();
        loadRequest.queryType = DEKeyQueryType.LoadObjectByKey;
        loadRequest.objDomainId = objDomainId;
        loadRequest.objTypeId = objTypeId;
        loadRequest.keyDomainId = keyDomainId;
        loadRequest.keyTypeId = keyTypeId;
        // A single-key load has no direction, so direction is fixed at 0. Only keyInfo1 is filled,
        // and keyInfo2 and filters keep their defaults.
        loadRequest.direction = 0;
        loadRequest.objLock = objLock;
        keyInfo.keyDepth = 0;
        keyInfo.rop = 0;
        keyInfo.keyData = key;
        loadRequest.keyInfo1 = keyInfo;
        pm.loadObjects(loadRequest);
    }

    /**
     * Find all objects matching a range query based on one key.
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param keyDomainId domain id of the key
     * @param keyTypeId type id of the key object
     * @param direction specifies whether the objects are found starting
     * from the first or from the last
     * @param objLock lock to be applied on the objects
     * @param keyDepth depth to apply rop
     * @param rop the relational operation to apply to the key
     * @param key the key object for which to search
     * @param filters list of filters to be applied
     */
    @Override
    public void loadRange1(QueryScope queryScope, int objDomainId,
                           int objTypeId, int keyDomainId, int keyTypeId,
                           int direction, int objLock,
                           int keyDepth, int rop, byte[] key,
                           KeyInfo[] filters) {
        DEPartitionManager pm = new DEPartitionManager();
        DELoadObjectRequest loadRequest = new DELoadObjectRequest();
        DEKeyInfo keyInfo = new DEKeyInfo();
        loadRequest.remoteNodes = queryScope.getNodes();
        loadRequest.queryType = DEKeyQueryType.LoadRange1;
        loadRequest.objDomainId = objDomainId;
        loadRequest.objTypeId = objTypeId;
        loadRequest.keyDomainId = keyDomainId;
        loadRequest.keyTypeId = keyTypeId;
        loadRequest.direction = direction;
        loadRequest.objLock = objLock;
        keyInfo.keyDepth = keyDepth;
        keyInfo.rop = rop;
        keyInfo.keyData = key;
        loadRequest.keyInfo1 = keyInfo;
        // A null filters array leaves loadRequest.filters unset. An empty array produces a
        // zero-length filters array.
        if (filters != null) {
            DEKeyInfo filInfo = null;
            loadRequest.filters = new DEKeyInfo[filters.length];
            for (int i = 0; i < filters.length; i++) {
                // Each filter is copied into a new DEKeyInfo. Its key data array is shared, not
                // copied.
                filInfo = new DEKeyInfo();
                filInfo.keyDepth = filters[i].getKeyDepth();
                filInfo.rop = filters[i].getROP();
                filInfo.keyData = filters[i].getKeyData();
                loadRequest.filters[i] = filInfo;
            }
        }

        pm.loadObjects(loadRequest);
    }

    /**
     * Find all objects matching a range query based on two keys.
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param keyDomainId domain id of the key
     * @param keyTypeId type id of the key object
     * @param direction specifies whether the objects are found starting
     * from the first or from the last
     * @param objLock lock to be applied on the objects
     * @param keyDepth1 depth to apply the first rop
     * @param rop1 relational operator for the first key
     * @param key1 key data of the first key
     * @param keyDepth2 depth to apply the second rop
     * @param rop2 relational operator for the second key
     * @param key2 key data of the second key
     * @param filters list of filters to be applied
     * @param rangeType type of the range query
     */
    @Override
    public void loadRange2(QueryScope queryScope, int objDomainId,
                           int objTypeId, int keyDomainId, int keyTypeId,
                           int direction, int objLock,
                           int keyDepth1, int rop1, byte[] key1,
                           int keyDepth2, int rop2, byte[] key2,
                           KeyInfo[] filters, int rangeType) {
        DEPartitionManager pm = new DEPartitionManager();
        DELoadObjectRequest loadRequest = new DELoadObjectRequest();
        // The two range bounds use separate DEKeyInfo objects, so the bounds never share depth or
        // rop.
        DEKeyInfo keyInfo1 = new DEKeyInfo();
        DEKeyInfo keyInfo2 = new DEKeyInfo();
        loadRequest.remoteNodes = queryScope.getNodes();
        loadRequest.queryType = DEKeyQueryType.LoadRange2;
        loadRequest.objDomainId = objDomainId;
        loadRequest.objTypeId = objTypeId;
        loadRequest.keyDomainId = keyDomainId;
        loadRequest.keyTypeId = keyTypeId;
        loadRequest.direction = direction;
        loadRequest.objLock = objLock;
        keyInfo1.keyDepth = keyDepth1;
        keyInfo1.rop = rop1;
        keyInfo1.keyData = key1;
        loadRequest.keyInfo1 = keyInfo1;
        keyInfo2.keyDepth = keyDepth2;
        keyInfo2.rop = rop2;
        keyInfo2.keyData = key2;
        loadRequest.keyInfo2 = keyInfo2;
        // rangeType is passed through unchecked.
        loadRequest.rangeQueryType = rangeType;
        if (filters != null) {
            DEKeyInfo filInfo = null;
            loadRequest.filters = new DEKeyInfo[filters.length];
            for (int i = 0; i < filters.length; i++) {
                filInfo = new DEKeyInfo();
                filInfo.keyDepth = filters[i].getKeyDepth();
                filInfo.rop = filters[i].getROP();
                filInfo.keyData = filters[i].getKeyData();
                loadRequest.filters[i] = filInfo;
            }
        }

        pm.loadObjects(loadRequest);
    }

   /**
     * Find all objects matching a object type
     *
     * @param queryScope indicate the nodes to query
     * @param objDomainId domain id of the object to search
     * @param objTypeId type id of the object to search
     * @param objLock lock to be applied on the objects
     */
    @Override
    public void loadObjectExtent(QueryScope queryScope, int objDomainId,
                                 int objTypeId, int objLock) {
        DEPartitionManager pm = new DEPartitionManager();
        DELoadObjectRequest loadRequest = new DELoadObjectRequest();
        loadRequest.remoteNodes = queryScope.getNodes();
        loadRequest.queryType = DEKeyQueryType.LoadObjectExtent;
        loadRequest.objDomainId = objDomainId;
        loadRequest.objTypeId = objTypeId;
        // An extent query uses no key, so the key ids and direction are set to 0 and no keyInfo is
        // attached.
        loadRequest.keyDomainId = 0;
        loadRequest.keyTypeId = 0;
        loadRequest.direction = 0;
        loadRequest.objLock = objLock;

        pm.loadObjects(loadRequest);
    }

    /**
     * Wait for an array of nodes to be active
     * @param queryScope The active nodes you are interested in
     */
    @Override
    public void validateNodesActive(QueryScope queryScope) {
        // Nodes are waited on one at a time, in array order. An empty array returns at once.
        String activeNodes[] = queryScope.getNodes();
        for (int i = 0; i < activeNodes.length ; i++) {
            PartitionManager.waitForNode(activeNodes[i]);
        }
    }
}
