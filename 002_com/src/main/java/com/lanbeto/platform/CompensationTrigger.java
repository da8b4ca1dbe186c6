package com.lanbeto.platform;

import java.io.ObjectInputStream;

/**
 * Interface implemented by a managed object that needs application compensation 
 * logic.
 */
public interface CompensationTrigger {
  
  /**
   * Compensation conflict types.
   *
   */
  public enum ConflictType {
    /** A conflict in state */
    STATE_CONFLICT,
    /** A conflict in key */
    KEY_CONFLICT,
    /** Instances duplicated */
    ADDED_INSTANCE
  }
  
  /**
   * Called to let the application resolve a compensation conflict.
   * 
   * @param conflict ConflictInfo object indicating conflict type and whether 
   *        or not the instance is mismatched
   * @param externalState ObjectInputStream with external data for the application
   */
  public void uponConflict (ConflictInfo conflict, ObjectInputStream externalState);


  /**
   * Class Definition, ConflictInfo
   * 
   * Stores information about a compensation conflict.
   *
   */
  public class ConflictInfo {
    private ConflictType m_conflictType;
    private boolean m_isMismatched;

    /** 
     * @param conflictType The ordinal of the type of conflict that occurred.
     * @param isMismatched Whether an instance is mismatched or not.
     */
    ConflictInfo (int conflictType, boolean isMismatched) {
      // conflictType indexes ConflictType.values(): 0 is STATE_CONFLICT, 1 is KEY_CONFLICT and 2
      // is ADDED_INSTANCE. Reordering the constants changes how incoming values are read, and a
      // value out of range throws ArrayIndexOutOfBoundsException.
      m_conflictType = ConflictType.values ()[conflictType];
      m_isMismatched = isMismatched;
    }

    /**
     * Returns the type of conflict
     */
    public ConflictType getConflictType () {
      return m_conflictType;
    }

    /**
     * Returns true is instance is mismatched.
     */
    public boolean isMismatched () {
      return m_isMismatched;
    }
  }
}
