package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.PluginResult;

/**
 * A delegate that allows the administrator of a Switch to remotely manage
 * Service objects.
 * <p /> Required host method for <code>Service</code>.
 * <p /> Your <code>Service</code> objects only need to create an instance of 
 *  this class and register it as de delegate of your service object, and then
 *  they will be administratable from the Switch Administrator.
 * <p /> To fully integrate into the utilities framework both to use the 
 *  framework to access the service and to be portable to other Switch 
 *  applications, it is recommended that all classes which implement a service 
 *  subclass this class. If the administration plugin of your Switch application 
 *  is already loaded the creation of this class will automatically publish the 
 *  delegate to the administrator. Otherwise you can create an instance of an 
 *  administration plugin class to publish your delegate.
 * 
 * @see com.lanbeto.io.channel.Service 
 * @see ServiceDelegateGroup
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByName", ordered = false, unique = true, fields = {"name"})
}  )
public abstract class ServiceDelegate {
    
    // Private static constant, so it belongs to no key; ByName is the only key on this class.
    private static final String _RuntimeType = "channel::administration::ServiceDelegate";
    // Field of the unique ByName key, named by the string "name" in the key list, so a rename must
    // change both. Unlike EndpointDelegate there is no second key, so services can be found only
    // by name.
    public final String name;
    
    /**
     * Creates a new instance of <tt>ServiceDelegate</tt> that can be used to
     * manipulate <tt>Service</tt> objects within this switch through the 
     * following administrative methods: <tt>start, stop and display</tt>.
     */
    public ServiceDelegate(String name) {
        // Stored as given, null and empty strings included; as the only assignment of a final
        // field it fixes the key value for this delegate.
        this.name = name;
    }
    
    /**
     * Returns the service start administration result calling <code>tryStart</code> 
     * @return PluginResult
     * @param message returns error message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public abstract PluginResult start(OutParameter<String> message);

    /**
     * Returns the service stop administration result calling <code>tryStop</code> 
     * @return PluginResult
     * @param message returns error message in case value of plugin result was not Ok
     * @throws IllegalArgumentException <tt>message</tt> was null
     */
    public abstract PluginResult stop(OutParameter<String>  message);
    
    /**
     * Display attributes and statistic data regarding this service
     * @return service state and statistics information
     * @param filter May be ignored by specialization of this method
     */
    public abstract String[] display(String filter);
}
