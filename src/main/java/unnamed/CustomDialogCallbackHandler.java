package unnamed;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Pide el PIN de un almacen en un dialogo con el titulo y el texto dados.
 */
public class CustomDialogCallbackHandler implements CallbackHandler {

	private final String title;
	private final String text;

	public CustomDialogCallbackHandler(String title, String text) {
		this.title = title;
		this.text = text;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			JPasswordField pin = new JPasswordField();
			int option = JOptionPane.showConfirmDialog(null, new Object[] { text, pin }, title,
					JOptionPane.OK_CANCEL_OPTION);
			((PasswordCallback) callback).setPassword(option == JOptionPane.OK_OPTION ? pin.getPassword() : null);
		}
	}
}
