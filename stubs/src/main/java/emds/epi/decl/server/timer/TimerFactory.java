// Stand-in for the platform's emds.epi.decl.server.timer.TimerFactory: the timer service and the
// timings deployed channels registered.
package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class TimerFactory {

	private final TimerService service = new TimerService();
	private final Map<QName, PeriodicallyTimerBase> timings = new ConcurrentHashMap<QName, PeriodicallyTimerBase>();

	public TimerService lookupService(QualityOfService qos) {
		return service;
	}

	public void registerTiming(QName key, PeriodicallyTimerBase timing) {
		timings.put(key, timing);
	}

	public void removeTiming(QName key) {
		timings.remove(key);
	}
}
