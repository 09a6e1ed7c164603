package com.tortezo.sign;

import java.util.Base64;

/**
 * Codifica y decodifica en base64 los datos que viajan entre el cliente y el servidor.
 */
public class Parser {

	/**
	 * Decodifica un texto base64; los saltos de linea se ignoran.
	 */
	public byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
