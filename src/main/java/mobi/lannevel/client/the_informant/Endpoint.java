package mobi.lannevel.client.the_informant;

/** A part of the app that talks to the agent: the bus starts it and hands it every message. */
public interface Endpoint {

	void onStart();

	void onMessage(Object message);
}
