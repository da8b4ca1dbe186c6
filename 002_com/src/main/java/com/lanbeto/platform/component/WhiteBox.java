/*
 * Builds a Manager from the given properties URLs and loads them without the transaction and
 * shutdown hook that Manager.loadComponents sets up. It returns the Manager as a plain Object, and
 * the other two methods need that same object to list names or to unload.
 */
package com.lanbeto.platform.component;

import java.net.URL;

public class WhiteBox {
    public static Object loadComponent(URL lanbetoProperties) throws ComponentException {
        Manager manager = new Manager();
        manager.addComponent(lanbetoProperties);
        manager.doLoadComponents();
        return manager;
    }

    public static Object loadComponents(URL[] lanbetoPropertiesList) throws ComponentException {
        Manager manager = new Manager();

        // A URL whose Component-Name was already added is logged and skipped, so the earliest
        // entry with a name wins.
        for (URL compURL : lanbetoPropertiesList) {
            manager.addComponent(compURL);
        }

        manager.doLoadComponents();
        return manager;
    }

    public static String[] loadedComponentsList(Object managerObj) {
        Manager manager = (Manager)managerObj;
        return manager.loadedComponentsList();
    }

    public static void unloadComponent(Object managerObj) {
        Manager manager = (Manager)managerObj;
        manager.unloadComponents();
    }
}
