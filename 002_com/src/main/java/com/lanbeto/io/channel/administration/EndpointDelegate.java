package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.PluginResult;

/**
 * A delegate that allows the administrator of a Switch to remotely manage
 * <code>Endpoint</code> objects.
 * <p /> Required host method for <code>Endpoint</code>.
 * <p /> Your <code>Endpoint</code> objects only need to create an instance of 
 * this class and register it as de delegate of your endpoint object, and 
 * then they will be administratable from the Switch Administrator.
 * <p /> This class contains a class annotation defining two keys on its data 
 * member: <tt>name</tt> and <tt>serviceName</tt>. The <tt>serviceName</tt> key is
 * defined to facilitate queries by service. 
 * <p /> To fully integrate into the utilities framework both to use the 
 * framework to access the service and to be portable to other Switch 
 * applications, it is recommended that all classes which implement a service 
 * subclass this class. If the administration plugin of your Switch application 
 * is already loaded the creation of this class will automatically publish the 
 * delegate to the administrator. Otherwise you can create an instance of an 
 * administration plugin class to publish your delegate.
 * 
 * @see com.lanbeto.io.channel.Endpoint
 * @see EndpointDelegateGroup
 */
@Managed
@KeyList( keys = { 
    @Key( name = "ByName", ordered = false, unique = true, fields = { "name"} ),
    @Key( name = "ByService", ordered = false, unique = false, fields = { "serviceName"} )
}  )
public abstract class EndpointDelegate {
    
    // Kept private and static, so it is not part of any key and not an instance field; the keys
    // refer only to name and serviceName.
    private static final String _RuntimeType = "channel::administration::EndpointDelegate";
    // Field of the unique ByName key. The key list refers to it by the string "name", so renaming
    // the field also requires changing that key. Being final, the key value stays fixed once set.
    public final String name;
    // Field of the ByService key, which is not unique: several endpoints may share one service
    // name and be looked up together by it. It is also referenced by its string name in the key
    // list.
    public final String serviceName;

    /**
     * Creates a new instance of <tt>EndpointDelegate</tt> that can be used to
     * manipulate <tt>Endpoint</tt> objects within this switch through the 
     * following administrative methods: <tt>start, stop, lock, unlock, display,
     * enableTrace, and disableTrace</tt>.
     */
    public EndpointDelegate(String name, String serviceName) {
        // Both values are stored as given, with no check for null or empty strings, and become the
        // key values for this delegate.
        this.name = name;
        // These are the only assignments, and both fields are final, so subclasses cannot change
        // either key after the constructor returns.
        this.serviceName = serviceName;
    }

    /**
     * Returns the endpoint start administration result calling <code>tryStart</code> 
     * @return PluginResult
     * @param message returns error message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public
    abstract PluginResult start(OutParameter<String> message);

    /**
     * Returns the endpoint stop administration result calling <code>tryStop</code> 
     * @return PluginResult
     * @param message returns message in case value of plugin result was not Ok 
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public
    abstract PluginResult stop(OutParameter<String> message);

    /**
     * Returns the endpoint lock administration result calling <code>tryLock</code> 
     * @return PluginResult
     * @param message returns message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public
    abstract PluginResult lock(OutParameter<String> message);

    /**
     * Returns the endpoint unlock administration result calling <code>tryUnlock</code> 
     * @return PluginResult
     * @param message returns message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public
    abstract PluginResult unlock(OutParameter<String> message);

    /**
     * Returns the enable trace administration result calling <code>tryEnableTrace</code> 
     * @return PluginResult
     * @param traceLevel
     * @param tracePointName
     * @param message returns message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public
    abstract PluginResult enableTrace(int traceLevel, String tracePointName, OutParameter<String> message);

    /**
     * Returns the disable trace administration result calling <code>tryDisableTrace</code> 
     * @return PluginResult
     * @param tracePointName
     * @param message returns message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null 
     */
    public
    abstract PluginResult disableTrace(String tracePointName, OutParameter<String> message);

    /**
     * Returns the endpoint properties details 
     * @return the attributes specific to this collection of Endpoints
     * @param filter May be ignored by specialization of this method
     */
    public
    abstract String[] display(String filter);

    /**
     * Clears the statistic data for this Endpoint as long as the Endpoint
     * state is not pending
     * @param message returns an error message in case the clear operation failed
     * @return Success - statistics data was successfully cleared
     *         EndpointStillPending - this Endpoint was still in a pending state
     */
    public
    abstract PluginResult clearStatistics(OutParameter<String> message);
    
}
