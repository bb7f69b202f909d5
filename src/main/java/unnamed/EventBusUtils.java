/*
 * Wraps the default EventBus so that posting, registering and unregistering swallow every
 * Throwable, and registration is skipped for a subscriber that is already registered.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {

	/**
	 * @param event the event to send
	 */
	public static void post(final Object event) {
		try {
			EventBus.getDefault().post(event);
		} catch (Throwable t) {
		}
	}

	public static void registerIfNeeded(final Object subscriber) {
		try {
			final EventBus eventBus = EventBus.getDefault();
			// Checking first keeps a subscriber from being registered twice.
			if(!eventBus.isRegistered(subscriber))
				eventBus.register(subscriber);
		} catch (Throwable t) {
		}
	}

	public static void unregister(final Object subscriber) {
		try {
			EventBus.getDefault().unregister(subscriber);
		} catch (Throwable t) {
		}
	}
}
