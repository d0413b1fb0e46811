package mobi.lannevel.client.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's event bus: the channels post what they receive, and each subscriber gets every
 * event on the posting thread.
 */
public class EventBus {

	/** Gets each event posted to the bus. */
	public interface Subscriber {
		void onEvent(Object event);
	}

	public static final EventBus instance = new EventBus();

	private final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	public void subscribe(Subscriber subscriber) {
		subscribers.addIfAbsent(subscriber);
	}

	public void unsubscribe(Subscriber subscriber) {
		subscribers.remove(subscriber);
	}

	public void post(Object event) {
		for (Subscriber subscriber : subscribers) {
			subscriber.onEvent(event);
		}
	}
}
