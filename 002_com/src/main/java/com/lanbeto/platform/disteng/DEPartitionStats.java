package com.lanbeto.platform.disteng;

/**
 * The DEPartitionStats class describes various partition state change 
 * performance metrics involved in object-related operations on a partition.
 * 
 * @see com.lanbeto.platform.disteng.DEPartitionManager#getPartitionStats
 */
public class DEPartitionStats {
    /**
     * All counters are int, so each holds at most 2,147,483,647. clearPartitionStats resets them.
     */
    public int createCount;         /* Number of successful object create operations */

    public int updateCount;         /* Number of successful object update operations */

    public int deleteCount;         /* Number of successful object delete operations */

    /**
     * Failures are counted separately from the success counts above; a total of attempts is the
     * sum of both.
     */
    public int createFailures;      /* Number of object create failures */

    public int updateFailures;      /* Number of object update failures */

    public int deleteFailures;      /* Number of object delete failures */ 

    /**
     * These asynchronous failures are counted apart from createFailures and the others.
     */
    public int asyncCreateFailures; /* Number of object asynchronously delivered create failures */ 

    public int asyncUpdateFailures; /* Number of object asynchronously delivered update failures */  

    public int asyncDeleteFailures; /* Number of object asynchronously delivered delete failures */  

}
