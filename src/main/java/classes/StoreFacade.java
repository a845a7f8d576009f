package classes;

public final class StoreFacade {
	private final ResultCallback host;
	private SmsSender store;

	public StoreFacade(final ResultCallback host) {
		this.host = host;
		store = new SmsSender(this.host);
	}

	public final synchronized void save(final String address, final String message) {
		store.send(address, message);
	}
}
