package elnevo.interred.de.apppublishing.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects written by older app versions: where the stored serialVersionUID differs from
 * the local class, the local class descriptor is used.
 */
public class CustomObjectInputStream extends ObjectInputStream {

    public CustomObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass streamDescriptor = super.readClassDescriptor();
        Class<?> localClass;
        try {
            localClass = Class.forName(streamDescriptor.getName());
        } catch (ClassNotFoundException e) {
            return streamDescriptor;
        }
        ObjectStreamClass localDescriptor = ObjectStreamClass.lookup(localClass);
        if (localDescriptor != null && localDescriptor.getSerialVersionUID() != streamDescriptor.getSerialVersionUID()) {
            return localDescriptor;
        }
        return streamDescriptor;
    }
}
