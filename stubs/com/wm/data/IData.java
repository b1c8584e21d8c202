// Stand-in for the server's IData: an ordered document of keyed values.
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
