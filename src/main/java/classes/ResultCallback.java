package classes;

public interface ResultCallback {
	// the message is made and about to be sent
	abstract void onSending();

	abstract void onError(Throwable error);

	// the message was sent
	abstract void onSent();
}
