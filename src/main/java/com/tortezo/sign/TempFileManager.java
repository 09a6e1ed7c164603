package com.tortezo.sign;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Descarga a archivos temporales los PDF que se firman.
 */
public class TempFileManager {

	/**
	 * Descarga la URL en un nuevo archivo temporal .pdf y retorna su ruta.
	 */
	public static String downloadFile(String url) throws IOException {
		File tmp = File.createTempFile("sign", ".pdf");
		tmp.deleteOnExit();
		try (InputStream in = Helper.getUrlInputStream(url)) {
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return tmp.getAbsolutePath();
	}
}
