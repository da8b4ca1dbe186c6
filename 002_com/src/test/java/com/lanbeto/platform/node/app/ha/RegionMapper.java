package com.lanbeto.platform.node.app.ha;

import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.PartitionMapper;

/** Maps an account to prefix + region; region "none" to no partition. */
@Managed
public class RegionMapper extends PartitionMapper
{
    String prefix;

    public RegionMapper(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public String getPartition(Object object)
    {
        String region = ((Account) object).region;
        return region.equals("none") ? NOT_PARTITIONED : prefix + region;
    }
}
