package com.lanbeto.platform.swbuiltin;

import com.lanbeto.platform.annotation.Managed;

/** Transaction notification object.
 *
 * Allows an engine to hook into transaction processing by overriding the
 * methods on this class. Each public hook has a private native
 * counterpart:
 *   onPrepare -> onPrepare_super
 *   onCommit -> onCommit_super
 *   onRollback -> onRollback_super
 */
@Managed
public class TransactionNotifier
{
    /**
     * The public hooks are not final, so subclasses override them. The private _super counterparts
     * cannot be overridden or called from a subclass.
     */
    public native void onPrepare(
        );

    private native void onPrepare_super(
        );

    public native void onCommit(
        );

    private native void onCommit_super(
        );

    public native void onRollback(
        );

    private native void onRollback_super(
        );

    private final static String _RuntimeType = "swbuiltin::TransactionNotifier";

}
