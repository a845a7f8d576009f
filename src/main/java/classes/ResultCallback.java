package classes;

public interface ResultCallback {
	// the message is made and about to be sent
	abstract void onComplete();

	abstract void onError(Throwable error);

	// the message was sent
	abstract void onCancel();
}
