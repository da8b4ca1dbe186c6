/*
 * A managed Seat indexed under two ordered keys. ByName covers name alone and is unique by
 * default, while ByZone covers zone then rank, allows duplicates and is mutable, so rank changes
 * can be re-indexed. The @KeyField annotations link each constructor parameter to its key field.
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

@Managed
@KeyList(keys = {
    @Key(name = "ByName", fields = {"name"}, ordered = true),
    @Key(name = "ByZone", fields = {"zone", "rank"}, unique = false, ordered = true, mutable = true)})
public class Seat
{
    // Final, because ByName is not declared mutable.
    final String name;
    int zone;
    long rank;

    public Seat(@KeyField(fieldName = "name") String name, @KeyField(fieldName = "zone") int zone,
                @KeyField(fieldName = "rank") long rank)
    {
        this.name = name;
        this.zone = zone;
        this.rank = rank;
    }

    // For example, name "b" in zone 1 with rank 2 prints as "b1/2".
    static String show(Seat s)
    {
        return s == null ? "none" : s.name + s.zone + "/" + s.rank;
    }
}
