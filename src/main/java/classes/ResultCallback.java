package classes;

public interface ResultCallback {
	abstract void onComplete();

	abstract void onError(Throwable error);

	abstract void onCancel();
}
