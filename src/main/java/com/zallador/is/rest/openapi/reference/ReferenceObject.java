package com.zallador.is.rest.openapi.reference;

import java.util.StringTokenizer;

/**
 * One step of a JSON pointer walk: reads its tokens from st and returns the node they point to.
 */
public abstract class ReferenceObject {

    /** The pointer tokens not read yet. */
    protected StringTokenizer st;

    public ReferenceObject(StringTokenizer st) {
        this.st = st;
    }

    /** The node pointed to, or null when there is none. */
    public abstract Object get();

    /** The next token with the JSON pointer escapes undone ("~1" is "/", "~0" is "~"), or null at the end. */
    protected String nextName() {
        return st.hasMoreTokens() ? st.nextToken().replace("~1", "/").replace("~0", "~") : null;
    }
}
