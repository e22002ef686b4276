/*
 * Records a parent-to-children tree of arbitrary node objects in a map keyed by node, with a
 * private root object standing for the top level. Every node added gets its own list, so
 * containsObject is true for it at once, and getChildren answers an empty array for a node never
 * added.
 */
package com.bea.guardian.agent.weblogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;

/**
 * The tree of MBean names that Jmx9DomainCollector builds; children keep the order they were
 * added in.
 */
public class SimpleTree {

    private final MBeanServerConnection connection;
    private final Object rootNode = new Object();
    private final Map children = new HashMap();

    public SimpleTree(MBeanServerConnection connection) {
        this.connection = connection;
        children.put(rootNode, new ArrayList());
    }

    public Object getRootNode() {
        return rootNode;
    }

    /**
     * Adds child under parent; a null parent means the root.
     */
    public void addObject(Object parent, Object child) {
        Object node = (parent == null) ? rootNode : parent;
        List list = (List) children.get(node);
        if (list == null) {
            list = new ArrayList();
            children.put(node, list);
        }
        list.add(child);
        // A child added a second time is listed again under the new parent, but the children it
        // already has are kept.
        if (!children.containsKey(child)) {
            children.put(child, new ArrayList());
        }
    }

    public boolean containsObject(Object object) {
        return children.containsKey(object);
    }

    public Object[] getChildren(Object parent) {
        List list = (List) children.get(parent);
        if (list == null) {
            return new Object[0];
        }
        return list.toArray();
    }
}
