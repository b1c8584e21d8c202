// Stand-in for the server's Service: invokes a service by name through the Java implementation registered for it.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Service {
	/** A service's Java implementation. */
	public interface Invokable {
		IData invoke(IData input) throws Exception;
	}

	private static final Map<String, Invokable> services = new ConcurrentHashMap<>();

	/** Registers the implementation run for the service of that full name. */
	public static void register(String fullName, Invokable impl) {
		services.put(fullName, impl);
	}

	/** Runs the registered implementation; a service without one returns its input unchanged. */
	public static IData doInvoke(NSName service, IData input) throws Exception {
		Invokable impl = services.get(service.getFullName());
		return impl == null ? input : impl.invoke(input);
	}
}
