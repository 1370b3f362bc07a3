/*
 * Value key for a method: its name plus its parameter type names. equals and hashCode agree, so it
 * can serve as a key in hash-based collections.
 */
package app.loader;

import java.util.Arrays;

public final class MethodSignature {
    public String name;
    public String[] paramTypes;

    public MethodSignature(String name, Class[] params) {
        this.name = name;
        // Stores Class.getName strings, so two signatures match when the names match and the
        // parameter names match in order. A null params array throws.
        this.paramTypes = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            this.paramTypes[i] = params[i].getName();
        }
    }

    public final boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        MethodSignature other = (MethodSignature) that;
        if (this.name.equals(other.name)) {
            return Arrays.equals(this.paramTypes, other.paramTypes);
        }
        return false;
    }

    public final int hashCode() {
        // Combines the name hash and the array hash the same way equals compares them, so equal
        // signatures hash alike.
        return (this.name.hashCode() * 31) + Arrays.hashCode(this.paramTypes);
    }
}
