package unnamed;

public class MozillaKeyStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public MozillaKeyStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
