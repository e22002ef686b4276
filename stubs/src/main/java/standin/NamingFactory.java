/* Part of the stand-in host server (stubs/): not the real one. */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/** JNDI: every context shares one in-memory map of flat names. */
public class NamingFactory implements InitialContextFactory {
    private static final Map BINDINGS = new ConcurrentHashMap();

    public Context getInitialContext(Hashtable environment) {
        return (Context) Proxy.newProxyInstance(NamingFactory.class.getClassLoader(),
                new Class[] { Context.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        String name = method.getName();
                        String key = args == null || args.length == 0 ? null : String.valueOf(args[0]);
                        if (name.equals("lookup")) {
                            Object value = BINDINGS.get(key);
                            if (value == null) {
                                throw new NameNotFoundException(key);
                            }
                            return value;
                        } else if (name.equals("bind") || name.equals("rebind")) {
                            // Unlike Context.bind, which throws NameAlreadyBoundException for a
                            // name already bound, bind here overwrites as rebind does, and every
                            // context shares this one map.
                            BINDINGS.put(key, args[1]);
                        } else if (name.equals("unbind")) {
                            BINDINGS.remove(key);
                        } else if (name.equals("getEnvironment")) {
                            // Gives an empty table, not the environment passed to
                            // getInitialContext, which this stub ignores.
                            return new Hashtable();
                        } else if (name.equals("toString")) {
                            return "stand-in context";
                        } else if (name.equals("hashCode")) {
                            return Integer.valueOf(System.identityHashCode(proxy));
                        } else if (name.equals("equals")) {
                            return Boolean.valueOf(proxy == args[0]);
                        } else if (!name.equals("close")) {
                            throw new OperationNotSupportedException(name);
                        }
                        return null;
                    }
                });
    }
}
