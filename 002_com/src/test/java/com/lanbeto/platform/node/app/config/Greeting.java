package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.kcs.Configuration;

/**
 * Configuration data a notifier adds when a version loads.
 */
public class Greeting extends Configuration
{
    public String text;

    public Greeting(String text)
    {
        this.text = text;
    }
}
