/*
 * Declares the per-node query operations: finding one object, finding the minimum or maximum,
 * loading objects by key, loading key ranges, loading a whole extent, and checking that nodes are
 * active. Each operation takes a QueryScope, and the searches also take integer dimension, index
 * and range index identifiers. Key values travel as byte arrays, with a separate length where one
 * is given.
 */
package com.lanbeto.platform;

/**
 * The native implementation of the method search function for a
 * single round-trip to an individual node.
 */
public interface DistributedQuery {
  void findObject (QueryScope scope, int dimension, int index, int rangeIndex, int keyFieldType,
                   byte[] value, int length);
  
  void findMinimum (QueryScope scope, int dimension, int index, int rangeIndex, int keyFieldType,
                    int options, int nextIndex, byte[] value, int length);

  void findMaximum (QueryScope scope, int dimension, int index, int rangeIndex, int keyFieldType,
                    int options, int nextIndex, byte[] value, int length);

  void loadObjects (QueryScope scope, int dimension, int index, int rangeIndex, int keyFieldType,
                    byte[] key, int lengthOfKey);

  void loadRange1 (QueryScope scope, int dimension, int index, int rangeIndex, int keyFieldType,
                   int comparisonOperatorType, int options, int nextIndex, int code, byte[] keyVector,
                   KeyInfo[] results);

  /**
   * Differs from loadRange1 by taking explicit lengths for the key vector and the results, a
   * vector count, and a firstKeys array.
   */
  void loadRange2 (QueryScope scope, int dimension, int index, int rangeIndex, int keyFieldType,
                   int comparisonOperatorType, int options, int nextIndex, int code, byte[] keyVector,
                   int lengthOfKeyVector, int countOfVectors, byte[] firstKeys, KeyInfo[] results, 
                   int lengthOfResults);

  void loadObjectExtent (QueryScope scope, int dimension, int index, int rangeIndex);

  void validateNodesActive (QueryScope scope); 
}
