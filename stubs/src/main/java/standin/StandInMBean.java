/* Part of the stand-in host server (stubs/): not the real one. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/** A read-only MBean over a map of attribute values, with optional operations. */
public class StandInMBean implements DynamicMBean {

    /** An operation's body. */
    public interface Operation {
        Object invoke(Object[] params) throws Exception;
    }

    private final Map attributes;
    private final Map operations = new HashMap();

    public StandInMBean(Map attributes) {
        this.attributes = attributes;
    }

    public StandInMBean operation(String name, Operation body) {
        operations.put(name, body);
        return this;
    }

    public Object getAttribute(String name) throws AttributeNotFoundException {
        if (!attributes.containsKey(name)) {
            throw new AttributeNotFoundException(name);
        }
        return attributes.get(name);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
    }

    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            if (attributes.containsKey(names[i])) {
                list.add(new Attribute(names[i], attributes.get(names[i])));
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList list) {
        return new AttributeList();
    }

    public Object invoke(String name, Object[] params, String[] signature) throws ReflectionException {
        // The signature is ignored: an operation is found by name alone, so overloads cannot be
        // told apart, and params reach the body unchecked.
        Operation body = (Operation) operations.get(name);
        if (body == null) {
            throw new ReflectionException(new NoSuchMethodException(name));
        }
        try {
            return body.invoke(params);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public MBeanInfo getMBeanInfo() {
        List infos = new ArrayList();
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String type = entry.getValue() == null ? String.class.getName() : entry.getValue().getClass().getName();
            infos.add(new MBeanAttributeInfo((String) entry.getKey(), type, "", true, false, false));
        }
        List ops = new ArrayList();
        for (Iterator it = operations.keySet().iterator(); it.hasNext();) {
            // Each operation is described with no parameters and an Object result, whatever its
            // body takes or returns.
            ops.add(new MBeanOperationInfo((String) it.next(), "", new MBeanParameterInfo[0],
                    Object.class.getName(), MBeanOperationInfo.INFO));
        }
        return new MBeanInfo(getClass().getName(), "stand-in MBean",
                (MBeanAttributeInfo[]) infos.toArray(new MBeanAttributeInfo[infos.size()]), null,
                (MBeanOperationInfo[]) ops.toArray(new MBeanOperationInfo[ops.size()]), null);
    }
}
