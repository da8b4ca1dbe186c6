package com.lanbeto.platform.ktvmnotifier;

/**
  KVM life cycle manager class.
  This class only has static methods.
 */
final class LifeCycle
{
    //private constants
    private static final String _RuntimeType="ktvmnotifier::LifeCycle";

    /**
     * Private and empty so the class is never instantiated; only its static native method is used.
     */
    private LifeCycle()
    {
        //never instantiate, static only class.
    }

    /**
      Create a communication interface between KTVM and client.
      @param jvmName name of JVM to set as {@code ktvmadmin::Notifier} ID.
     */
    static final native void createNotifier(String jvmName);
}
