package com.lanbeto.platform.node.app.store;

import static com.lanbeto.platform.node.app.store.Run.tx;

import com.lanbeto.io.channel.administration.ServiceDelegate;
import com.lanbeto.io.channel.administration.ServiceDelegateGroup;
import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.switchadmin.PluginResult;

/** N27: a service delegate joins a delegate group by name. */
public class ChannelApp
{
    static class Feed extends ServiceDelegate
    {
        Feed(String name)
        {
            super(name);
        }

        @Override
        public PluginResult start(OutParameter<String> message)
        {
            return PluginResult.PluginOk;
        }

        @Override
        public PluginResult stop(OutParameter<String> message)
        {
            return PluginResult.PluginOk;
        }

        @Override
        public String[] display(String filter)
        {
            return new String[] {name};
        }
    }

    public static void main(String[] args)
    {
        tx(() ->
        {
            Feed feed = new Feed("quotes");
            InOutParameter<ServiceDelegate> joining = new InOutParameter<>(feed);
            new ServiceDelegateGroup("market").addService(joining);
            System.out.println("joined " + joining.getValue().display("")[0]);
        });
    }
}
