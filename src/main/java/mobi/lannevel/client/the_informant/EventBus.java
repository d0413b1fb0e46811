package mobi.lannevel.client.the_informant;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.lannevel.logging.Logger;
import mobi.lannevel.protocol.messages.client.ClientMessageBuilder;

/**
 * Carries messages between the endpoints. Each posted message reaches every endpoint, in the order
 * they were added, on one delivery thread; an {@link EventTask} runs on a worker instead, so that
 * a task that blocks does not stop delivery.
 */
public class EventBus {

	private static final String TAG = EventBus.class.getSimpleName();

	private static volatile EventBus instance;

	private final Context context;
	private final EndpointRegistry registry;
	private final List<Endpoint> endpoints = new CopyOnWriteArrayList<>();
	private final ExecutorService delivery = Executors.newSingleThreadExecutor(EventBus::daemon);
	private final ExecutorService workers = Executors.newCachedThreadPool(EventBus::daemon);

	public EventBus(Context context, EndpointRegistry registry) {
		this.context = context;
		this.registry = registry;
		instance = this;
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, "informant");
		thread.setDaemon(true);
		return thread;
	}

	public static EventBus getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.context;
	}

	/** The protocols that the endpoints offer on that connection. */
	public static VersionBag getVersions(Class<?> connection) {
		return instance.registry.getVersions(connection);
	}

	public static void logMessage(String tag, String prefix, Object message) {
		Logger.debug(tag, "%s%s", prefix, message);
	}

	public void addEndpoint(Endpoint endpoint) {
		endpoints.add(endpoint);
	}

	public void post(Object message) {
		if (message instanceof EventTask) {
			workers.execute(() -> ((EventTask) message).execute(this));
			return;
		}
		delivery.execute(() -> {
			for (Endpoint endpoint : endpoints) {
				try {
					endpoint.onMessage(message);
				} catch (RuntimeException e) {
					Logger.error(TAG, "%s failed on %s: %s", endpoint.getClass().getSimpleName(), message, e);
				}
			}
		});
	}

	/** Sends a message to the agent through the agent connection endpoint. */
	public void send(ClientMessageBuilder message) {
		post(message);
	}
}
