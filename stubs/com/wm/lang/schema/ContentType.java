// Stand-in for the server's ContentType: the content type (datatype) of a field.
package com.wm.lang.schema;

public interface ContentType {
}
