/*
 * Admin target with two commands over one static, sorted item-count map. show fills a two-column
 * report of items at or above min, and add raises an item's count and reports who ran it. The map
 * starts at bolt 5 and nut 2 and lives for the JVM, so an add is seen by every later show,
 * whichever client runs it. Each command sets column names, adds rows, then calls commandComplete.
 */
package com.lanbeto.platform.node.app.jmx;

import java.util.Map;
import java.util.TreeMap;

import com.lanbeto.platform.management.Command;
import com.lanbeto.platform.management.Default;
import com.lanbeto.platform.management.ManagementTarget;
import com.lanbeto.platform.management.Parameter;
import com.lanbeto.platform.management.Target;

/**
 * An admin target written in Java: items in stock, as a report.
 */
@ManagementTarget(name = "stock", description = "Items in stock")
public class Stock extends Target
{
    /**
     * A TreeMap, so rows come out in item order, bolt before nut.
     */
    private static final Map<String, Integer> ITEMS = new TreeMap<>(Map.of("bolt", 5, "nut", 2));

    @Command(description = "Lists the items with at least min in stock")
    public void show(@Parameter(name = "min", defaultValue = @Default("0")) Integer min)
    {
        setColumnNames(new String[] {"Item", "Count"});
        ITEMS.forEach((item, count) ->
        {
            // With the default min of 0 every item is listed. With min 3 after nut was raised to
            // 6, both bolt 5 and nut 6 pass.
            if (count >= min)
            {
                addRow(new String[] {item, count.toString()});
            }
        });
        commandComplete();
    }

    @Command
    public void add(@Parameter(name = "item", required = true) String item,
                    @Parameter(name = "count", required = true) Integer count)
    {
        // Zero is refused as well as negatives, before the map is changed.
        if (count <= 0)
        {
            throw new IllegalArgumentException("count must be positive");
        }
        // Adds to an existing count or inserts a new item; nut 2 plus 4 gives 6.
        ITEMS.merge(item, count, Integer::sum);
        setColumnNames(new String[] {"Added by"});
        addRow(new String[] {getActivePrincipalName()});
        commandComplete();
    }
}
