/* Part of the stand-in host server (stubs/): not the real one. */
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import weblogic.management.WebLogicMBean;

/**
 * A view of one MBean through the API interface of its Type: getAttribute reads the attribute,
 * a getter (get, is, find, findOrCreate) the attribute of its name, any other method invokes the
 * operation; ObjectName values come back as views.
 */
public class View implements InvocationHandler {
    private static final String[] PACKAGES = { "weblogic.management.configuration",
            "weblogic.management.runtime", "weblogic.management.security",
            "weblogic.management.descriptors", "weblogic.security.providers.authentication" };
    private static final String[] GETTERS = { "findOrCreate", "find", "get", "is" };

    private final MBeanServer server;
    private final ObjectName name;

    private View(MBeanServer server, ObjectName name) {
        this.server = server;
        this.name = name;
    }

    /** A view implementing WebLogicMBean, the interface of the name's Type, and expected. */
    public static Object of(MBeanServer server, ObjectName name, Class expected) {
        List interfaces = new ArrayList();
        interfaces.add(WebLogicMBean.class);
        for (int i = 0; i < PACKAGES.length; i++) {
            try {
                interfaces.add(Class.forName(PACKAGES[i] + "." + name.getKeyProperty("Type") + "MBean"));
                break;
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        if (expected != null && expected.isInterface() && !interfaces.contains(expected)) {
            interfaces.add(expected);
        }
        return Proxy.newProxyInstance(WebLogicMBean.class.getClassLoader(),
                (Class[]) interfaces.toArray(new Class[interfaces.size()]), new View(server, name));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String called = method.getName();
        int count = args == null ? 0 : args.length;
        if (called.equals("equals") && count == 1) {
            return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                    && Proxy.getInvocationHandler(args[0]) instanceof View
                    && name.equals(((View) Proxy.getInvocationHandler(args[0])).name));
        } else if (called.equals("hashCode") && count == 0) {
            return Integer.valueOf(name.hashCode());
        } else if (called.equals("toString") && count == 0) {
            return name.toString();
        } else if (called.equals("getAttribute") && count == 1) {
            return server.getAttribute(name, (String) args[0]);
        } else if (called.equals("getMBeanInfo")) {
            return server.getMBeanInfo(name);
        } else if ((called.equals("getName") || called.equals("getType")) && count == 0) {
            return name.getKeyProperty(called.substring(3));
        }
        for (int i = 0; i < GETTERS.length && count == 0; i++) {
            if (called.startsWith(GETTERS[i]) && called.length() > GETTERS[i].length()) {
                return convert(server.getAttribute(name, called.substring(GETTERS[i].length())), method.getReturnType());
            }
        }
        // A setter such as setX is not treated as writing attribute X here, unlike WebLogic's
        // typed MBeans; it goes to the server as an operation named setX.
        Class[] types = method.getParameterTypes();
        String[] signature = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            signature[i] = types[i].getName();
        }
        return convert(server.invoke(name, called, args, signature), method.getReturnType());
    }

    private Object convert(Object value, Class type) {
        if (value instanceof ObjectName && type.isInterface()) {
            return of(server, (ObjectName) value, type);
        }
        if (value instanceof ObjectName[] && type.isArray() && type.getComponentType().isInterface()) {
            ObjectName[] names = (ObjectName[]) value;
            Object views = Array.newInstance(type.getComponentType(), names.length);
            for (int i = 0; i < names.length; i++) {
                Array.set(views, i, of(server, names[i], type.getComponentType()));
            }
            return views;
        }
        return value;
    }

    public String toString() {
        return name.toString();
    }
}
