package unnamed;

public class MozillaNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public MozillaNotFoundException(String message) {
		super(message);
	}
}
