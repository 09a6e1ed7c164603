package unnamed;

public class LoadingObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoadingObjectException(String message) {
		super(message);
	}
}
