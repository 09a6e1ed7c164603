package com.tortezo.sign;

/**
 * Interfaz para firmar con un token PKCS#11: se escribe el PIN y Continuar firma con el token.
 */
public class ETokenPanel extends PasswordPanel {

	private static final long serialVersionUID = 1L;

	@Override
	void continueSign(final String pin) {
		new Thread(() -> parentApplet.startNoBinarySign(null, pin)).start();
	}

	/**
	 * El token ya esta abierto: no se pide el PIN.
	 */
	public void hidePasswordField() {
		jLabelPwd.setVisible(false);
		jPasswordField.setVisible(false);
	}
}
