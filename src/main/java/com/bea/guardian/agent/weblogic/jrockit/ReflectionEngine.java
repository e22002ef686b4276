/*
 * Walks the management object returned by JVMFactory and renders what it reaches as XML fragments.
 * buildStack calls each public method of that object whose return type is an interface and
 * collects the results. reflect then takes each collected object to reflectClass, which asks the
 * Filter for the method names to call on that class name. introspect and validateAndExecute invoke
 * only the no-argument getters among those names. executeMethod then turns each result into a
 * method element inside a subsystem element named after the class. Failures are logged and the
 * affected piece is left out.
 */
package com.bea.guardian.agent.weblogic.jrockit;

import com.bea.guardian.agent.XmlHelper;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReflectionEngine {
    /**
     * Namespace prefix written as {0} into every element this class opens, and into the closing
     * subsystem tag built in reflectClass.
     */
    private String prefix = null;
    /**
     * Maps a fully qualified class name to the method names to call; it must be non-null, since
     * the constructor and reflectClass both dereference it.
     */
    private Filter filter = null;
    /**
     * Opens one object's block, with {0} as the prefix and {1} as the class name; reflectClass
     * appends the matching closing tag after the method elements.
     */
    private static final String CLASS_NODE = "<{0}:subsystem name=\"{1}\">\n";
    /**
     * One getter result: {0} is the prefix, {1} the escaped method name and {2} the escaped value,
     * so prefix g gives <g:method name=...>value</g:method>.
     */
    private static final String METHOD_NODE = "<{0}:method name=\"{1}\">{2}</{0}:method>\n";
    
    public ReflectionEngine(String prefix, Filter filter) {
        this.prefix = prefix;
        this.filter = filter;
        LOG.debug(filter.toString());
    }
    
    /**
     * Being static, this logger is initialized when the class loads, so the constructor can use it
     * even though it is declared further down.
     */
    private static final Log LOG = LogFactory.getLog(ReflectionEngine.class);
    
    private String buildNode(String key, String value, String cls) {
        // The method name goes through attribute-name escaping and the value through value
        // escaping before both are placed into METHOD_NODE.
        Object[] args = {prefix, XmlHelper.replaceInvalidAttributeName(key), XmlHelper.replaceInvalidValue(value) };
        return MessageFormat.format(METHOD_NODE, args);
    }
    /**
     * Invokes a no-argument method on obj. Any failure, including a method that needs arguments,
     * is logged at debug level and yields null instead of propagating.
     */
    private Object returnObject(Method method, Object obj) {
        Object retObj = null;
        try {
            retObj = method.invoke(obj, (Object[])null);
        } 
        catch (Exception e) {
            LOG.debug(e.getStackTrace());
        }
        return retObj;
                
    }

    /**
     * Each public method of the JVM object's class whose declared return type is an interface is
     * called, and its result is pushed. A call that fails still pushes null, which reflectClass
     * later logs and skips. If obtaining the JVM throws, the list built so far is returned,
     * possibly empty.
     */
    private LinkedList buildStack() {
        LinkedList stack = new LinkedList ();
        JVM jvm = null;
        try {
            jvm = JVMFactory.getJVM();
            Class jvmClass = jvm.getClass();
            Method[] methods = getAllMethodsFromClass(jvmClass);
            for(int i=0;i<methods.length;i++) {
                Class c = methods[i].getReturnType();
                if (c.isInterface()==true) {
                    LOG.debug("NAME="+c.getName()+", STRING="+c.toString());
                    Object retObj = returnObject(methods[i], jvm);
                    stack.add(retObj);
                }
            }
        }
        catch (Exception e) {
            LOG.warn(e.getMessage());
            LOG.warn("buildStack error getting JVM");
        }
        return stack;
    }
    
    private Method[] getLocalMethodsFromClass (Class c) {
        return c.getDeclaredMethods();
    }
    
    // we are interested here in inherited methods
    private Method[] getAllMethodsFromClass(Class c) {
        return c.getMethods();
    }
    private Constructor[] getAllConstructorsFromClass(Class c) {
        return c.getDeclaredConstructors();
    }
    private Field[] getFieldsFromClass (Class c) {
        return c.getDeclaredFields();
    }
    /**
     * Returns the superclass chain nearest first, excluding c itself. For java.util.ArrayList that
     * is AbstractList, AbstractCollection, Object; for Object or an interface it is empty.
     */
    private Class[] getClassesFromClass (Class c) {
        Vector superclasses = new Vector ();
                                                          
        Class cTemp = c;
        while ((cTemp = cTemp.getSuperclass()) != null) {
            superclasses.addElement(cTemp);
        }
                                                          
        Class[] result = new Class[superclasses.size()];
        for (int i=0; i<superclasses.size(); i++) {
            result[i] = (Class)superclasses.elementAt(i);
        }
        return result;
    }
    private Class[] getInterfacesFromClass(Class c) {
        return c.getInterfaces();
    }
    
    /**
     * Runs the method only if it looks like a getter, meaning its name starts with get or is and
     * it takes no parameters; anything else contributes an empty string. For example, getName()
     * runs, while size() and getX(int) do not. At debug level the method's parameter, exception
     * and return types are logged as well.
     */
    private String validateAndExecute(Object obj, Method method) {
        StringBuffer sBuff = new StringBuffer();
        Class[] paramTypes = method.getParameterTypes();
        LOG.debug("Name = "+method.getName());
        LOG.debug("DeclaringClass = "+method.getDeclaringClass());
        LOG.debug("Modifiers: " +method.getModifiers());
        if ((method.getName().startsWith("get") || method.getName().startsWith("is")) && paramTypes.length == 0) {
            // skip methods that are exactly "private native" or "private static native"
            if ((Modifier.PRIVATE | Modifier.NATIVE) != method.getModifiers()
                    && (Modifier.PRIVATE | Modifier.STATIC | Modifier.NATIVE) != method.getModifiers())
                sBuff.append(executeMethod(obj, method));
        }
        if (LOG.isDebugEnabled()) {
            for (int j=0; j<paramTypes.length; j++) {
                LOG.debug("param # "+j+" "+paramTypes[j]);
            }
            Class[] exceptionTypes = method.getExceptionTypes();
            for (int j=0; j<exceptionTypes.length; j++) {
                LOG.debug("exc # "+j+" "+exceptionTypes[j]);
            }
            LOG.debug("return type = "+method.getReturnType());
        }
        return sBuff.toString();
    }
    
    /**
     * Renders a value as text. The Integer, Long, Double and Boolean branches match toString, so
     * Double 2.5 becomes "2.5", and any other type falls back to toString. A null value throws
     * NullPointerException, which executeMethod catches.
     */
    private String primitiveToString(Object retobj) {
        if (Integer.class.isInstance(retobj)) {
            Integer retval = (Integer)retobj;
            return ""+retval.intValue();
        } else if (Long.class.isInstance(retobj)) {
            Long retval = (Long)retobj;
            return ""+retval.longValue();
        } else if (Double.class.isInstance(retobj)) {
            Double retval = (Double)retobj;
            return ""+retval.doubleValue();
        } else if (retobj instanceof Boolean) {
            Boolean retval = (Boolean)retobj;
            return ""+retval.booleanValue();
        } else if (retobj instanceof String) {
            return (String)retobj;
        } 
        return retobj.toString(); 
    }
    /**
     * Formats an Object[] as a bracketed, comma-separated list of single-quoted items: {"a","b"}
     * becomes ['a', 'b'] and an empty array becomes []. The cast requires obj to be an Object[],
     * not a primitive array.
     */
    private String arrayToString(Object obj) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("[");
        Object[] arrayObj = (Object[])obj;
        if(arrayObj.length > 0) {
            buff.append("'");
            buff.append(primitiveToString(arrayObj[0]));
            buff.append("'");
        }
        for(int k = 1; k < arrayObj.length;k++) {
            buff.append(", '");
            buff.append(primitiveToString(arrayObj[k]));
            buff.append("'");
        }
        buff.append("]");
        return buff.toString();
        
    }
    /**
     * Uses the same format as arrayToString, so a list holding 1 and 2 gives ['1', '2']. The cast
     * requires the argument to be an ArrayList.
     */
    private String listToString(Object lstObj) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("[");
        List arrayObj = (ArrayList)lstObj;
        if(arrayObj.size() > 0) {
            buff.append("'");
            buff.append(primitiveToString(arrayObj.get(0)));
            buff.append("'");
        }
        for(int k = 1; k < arrayObj.size();k++) {
            buff.append(", '");
            buff.append(primitiveToString(arrayObj.get(k)));
            buff.append("'");
        }
        buff.append("]");
        return buff.toString();
        
    }
    /**
     * Uses the same bracketed, quoted format for any collection, in iteration order. After the
     * first element, null elements are left out.
     */
    private String collectionToString(Object arrayObj) {
        StringBuffer buff = new StringBuffer();
        
        Collection collection = (Collection)arrayObj;
        Iterator iterator = collection.iterator();
        
        Object element = null;
        buff.append("[");
        if (iterator.hasNext()) {
            element = iterator.next();
            buff.append("'");
            buff.append(primitiveToString(element));
            buff.append("'");
        }

        while (iterator.hasNext() ) {
            element = iterator.next();
            if (element!=null) {
                buff.append(", '");
                buff.append(primitiveToString(element));
                buff.append("'");
                iterator.remove();
            }
        }
        buff.append("]");
        return buff.toString();
    }
    
    /**
     * Invokes the getter and wraps a non-null result in a method element named after the method. A
     * null result returns an empty buffer with no element. Arrays go through arrayToString, and
     * results reaching the last branch are rendered with toString. Exceptions from the call or
     * from formatting are logged and the buffer is returned as built, so one failing getter does
     * not stop the others.
     */
    private StringBuffer executeMethod(Object obj, Method method) {
        StringBuffer sBuff = new StringBuffer();
        Object retobj = null;
        String className = null;
        try {
            LOG.debug ("Method return type: "+method.getReturnType().toString());
            retobj = method.invoke(obj, (Object[])null);
            className = obj.getClass().getName();
            if(retobj == null) {
                LOG.debug("The executeMethod return object is null");
                sBuff.append(""); 
                return sBuff;
            }
            else if (retobj.getClass().isPrimitive()) {
                sBuff.append(buildNode(method.getName(), primitiveToString(retobj), className));
            }
            else if (retobj.getClass().isArray()) {
                sBuff.append(buildNode(method.getName(), arrayToString(retobj), className));
            }
            else if (retobj.getClass().isInterface()) {
                if(retobj instanceof List)
                    sBuff.append(buildNode(method.getName(), listToString(retobj), className));
                else if (retobj instanceof Collection) {
                    collectionToString(retobj);
                    sBuff.append(buildNode(method.getName(), collectionToString(retobj), className));
                }
            }
            else {
                sBuff.append(buildNode(method.getName(), retobj.toString(), className));
            }
            LOG.debug(sBuff.toString());
        }
        catch (Exception e) {
            LOG.error(e);
            LOG.error("Error Executing : " + obj.getClass().getName() + " Method : " + method.getName());
            e.printStackTrace();
        }
        return sBuff;
    }
    
    private void dumpClass(Class c) {
        
        
        Method[] methods = getLocalMethodsFromClass(c);
        for (int i=0; i<methods.length; i++) {
            LOG.debug("Method["+i+"]: "+methods[i]);
        }
        Class[] classes = getClassesFromClass(c);
        for (int i=0; i<classes.length; i++) {
            LOG.debug("Class["+i+"]: "+classes[i]);
        }
        Constructor[] constructors = getAllConstructorsFromClass(c);
        for (int i=0; i<constructors.length; i++) {
            LOG.debug("Constructor["+i+"]: "+constructors[i]);
        }
        Field[] fields = getFieldsFromClass(c);
        for (int i=0; i<fields.length; i++) {
            LOG.debug("Field["+i+"]: "+fields[i]);
        }
        Class[] interfaces = getInterfacesFromClass(c);
        for (int i=0; i<interfaces.length; i++) {
            LOG.debug("Interface["+i+"]: "+interfaces[i]);
        }
            
    }
    
    /**
     * Looks up each filter-supplied name as a public no-argument method; a null parameter array
     * means no parameters. Each method found is handed to validateAndExecute, and names with no
     * such method are logged and skipped. Results are concatenated in the order the filter lists
     * them.
     */
    private String introspect(Object obj, List methods) {
        StringBuffer sBuff = new StringBuffer();
        Class c = obj.getClass();
        String hitmethod = null;
        
        for (Iterator it = methods.iterator(); it.hasNext();) {
            hitmethod = (String)it.next();
            Method method = null;
            try {
                method = c.getMethod(hitmethod, (Class[])null);
            } catch (SecurityException e) {
                LOG.error(e.getStackTrace());
            } catch (NoSuchMethodException e) {
                LOG.error(e.getStackTrace());
            }
            if (method != null)
                sBuff.append(validateAndExecute(obj, method));
        }
        return sBuff.toString();
    }
    
    private void fakeItOutWithoutFilter(Object obj) {
        StringBuffer sBuff = new StringBuffer();
        Class c = obj.getClass();
        Method[] methods = c.getMethods();
        for (int i=0; i<methods.length;i++) {
            Method method = methods[i];
            sBuff.append(validateAndExecute(obj, method));
        }
        System.out.println(sBuff.toString());
    }
    
    /**
     * Emits a subsystem block for obj only when the filter lists at least one method for its
     * class, so classes the filter does not list add nothing. Errors during introspection are
     * logged with a compact stack trace, and the block is still closed so the tags stay balanced.
     * A null obj or a null method list ends in the NullPointerException handler and yields an
     * empty buffer.
     */
    private StringBuffer reflectClass(Object obj) {
        StringBuffer buff = new StringBuffer();
        try {
            String className = obj.getClass().getName();
            Object[] args = {prefix, className };
            List methods = filter.getMethods(className);
            if (methods.size()>0) {
                buff.append(MessageFormat.format(CLASS_NODE, args));
                try {
                    buff.append(introspect(obj, methods));
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (int i=0; i<stackTrace.length; i++) {
                        LOG.error(stackTrace[i].getClassName()+", "+stackTrace[i].getMethodName()+", "+stackTrace[i].getLineNumber());
                    }
                    
                }
                buff.append("</"+prefix+":subsystem>\n");
            }
        } catch (NullPointerException e) {
            LOG.warn(e.getMessage());
            LOG.warn((obj!=null) ? obj.toString() : "reflectClass called on null object");
        }
        return buff;
    }
    /**
     * Each call builds a fresh list and drains it from the end, so objects are rendered in reverse
     * of the order buildStack found them. The result is the blocks concatenated, with no root
     * element.
     */
    public String reflect() {
        StringBuffer buff = new StringBuffer();
        LinkedList list = buildStack();
        while (!list.isEmpty()) {
            buff.append(reflectClass(list.removeLast()));
        }
        return buff.toString();
    }
}
