/*
 * Collects fully qualified method names into a table keyed by class name, where each entry holds
 * the list of that class's method names. includeMethod fills the table. includesClass and
 * getMethods look classes up afterwards, and toString prints the whole table.
 */
package com.bea.guardian.agent.weblogic.jrockit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the methods to be reflected, grouped by their fully qualified class name.
 */
public class Filter
{
    private static final Log LOG = LogFactory.getLog(Filter.class);

    private Map map = null;

    public void includeMethod(String name)
    {
        // Splits at the last dot, so "a.b.C.run" gives class "a.b.C" and method "run". A name with
        // no dot makes substring throw. A repeated name is added again rather than merged.
        int idx = name.lastIndexOf(".");
        String className = name.substring(0, idx);
        String methodName = name.substring(idx + 1);

        List methods = null;
        if (map.containsKey(className))
        {
            methods = (List) map.get(className);
            methods.add(methodName);
        }
        else
        {
            methods = new ArrayList();
            methods.add(methodName);
        }
        map.put(className, methods);

    }

    public Filter()
    {
        map = new HashMap();
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Filter:");
        if (map.size() > 0)
        {
            Iterator itor = map.entrySet().iterator();
            while (itor.hasNext())
            {
                Map.Entry e = (Map.Entry) itor.next();
                sb.append("\n  " + e.getKey() + ": ");
                List l = (List) e.getValue();
                ListIterator li = l.listIterator();
                while (li.hasNext())
                {
                    sb.append("\n    " + li.next().toString());
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    public boolean includesClass(String className)
    {
        return map.containsKey(className);
    }

    public List getMethods(String className)
    {

        List methods = null;
        if (map.containsKey(className))
        {
            methods = (List) map.get(className);
            // Sorts the stored list in place and returns that same list, so changes a caller makes
            // reach the table. An unknown class gets a new empty list that is not stored.
            Collections.sort(methods);
        }
        else
        {
            methods = new ArrayList();
        }

        return methods;
    }

}
