// Stand-in for the platform's emds.epi.decl.server.baseservices.ServiceRegistry: hands the adapters
// the platform's services by name; the host registers them.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceRegistry {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

	private ServiceRegistry() {
	}

	public static void registerService(String name, Object service) {
		SERVICES.put(name, service);
	}

	public static <T> T getServiceInstance(String name, Class<T> serviceClass) {
		Object service = SERVICES.get(name);
		if (service == null)
			throw new IllegalStateException("service " + name + " is not registered");
		return serviceClass.cast(service);
	}
}
