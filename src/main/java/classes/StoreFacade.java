package classes;

public final class StoreFacade {
	private final ResultCallback host;
	private SmsSender sender;

	public StoreFacade(final ResultCallback host) {
		this.host = host;
		sender = new SmsSender(this.host);
	}

	public final synchronized void send(final String address, final String message) {
		sender.send(address, message);
	}
}
