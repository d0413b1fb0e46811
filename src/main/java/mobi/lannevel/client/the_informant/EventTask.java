package mobi.lannevel.client.the_informant;

/** Work posted to the bus that runs on a worker thread, so that it may block. */
public abstract class EventTask {

	public abstract void execute(EventBus bus);
}
