/*
 * Managed object holding only a region string, which RegionMapper reads to pick a partition.
 */
package com.lanbeto.platform.node.app.ha;

import com.lanbeto.platform.annotation.Managed;

@Managed
public class Account
{
    String region;

    public Account(String region)
    {
        this.region = region;
    }
}
