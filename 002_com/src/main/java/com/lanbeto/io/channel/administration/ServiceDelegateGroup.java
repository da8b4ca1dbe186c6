package com.lanbeto.io.channel.administration;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * A collection of services that is managed as a unit.
 * 
 * @see com.lanbeto.io.channel.administration.ServiceDelegate
 */
@Managed
@KeyList(keys =
    @Key(name = "ByName", ordered = false, unique = true, fields = {"name"}))
public class ServiceDelegateGroup {
    
    private static final String _RuntimeType = "channel::administration::ServiceDelegateGroup";
    // Field of the unique ByName key, referenced by the string "name" in the key list; final, so a
    // group keeps its name for its whole life.
    public final String name;

    /**
     * Creates a new instance of <tt>ServiceDelegateGroup</tt> that can be used to
     * group one or many <tt>ServiceDelegate</tt> objects that can be managed
     * and manipulated as a unit with all the service administrative methods.
     */
    public ServiceDelegateGroup(String name) {
        // Stored as given, with no null or empty check. Services join only later through
        // addService.
        this.name = name;
    }

    /**
     * Add another ServiceDelegate to this group. Pre-existing endpoint configuration is 
     * copied to the added service.
     * @param a_service the ServiceDelegate to add to this group
     * @throws AdministrationPluginException the service delegate group is current running presently
     */
    public final native void addService(InOutParameter<ServiceDelegate> a_service);
}
