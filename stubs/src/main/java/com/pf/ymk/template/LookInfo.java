// Stand-in for the native makeup engine's template types (value types, written for real).
package com.pf.ymk.template;

/** Description of a look written into the template store. */
public class LookInfo {
    private String name = "";

    public LookInfo() {
    }

    private LookInfo(LookInfo other) {
        name = other.name;
    }

    public LookInfo setName(String name) {
        this.name = name == null ? "" : name;
        return this;
    }

    public String getName() {
        return name;
    }

    /** A fixed copy of what was set so far. */
    public LookInfo build() {
        return new LookInfo(this);
    }
}
